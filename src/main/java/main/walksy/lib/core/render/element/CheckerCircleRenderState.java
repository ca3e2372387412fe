package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * A circle filled with a checker pattern, drawn by the rounded-checker program. Like the corners of
 * {@link RoundedGradientRectangleState}, the UVs are offsets from the centre in units of the
 * radius, so the circle's edge lies at length 1. The checker follows the signs of the UVs, so
 * mirroring U swaps the two tile colours when {@code flip} is set. The alpha rides in the vertex
 * colour.
 */
public record CheckerCircleRenderState(
        Matrix3x2f pose,
        float cx,
        float cy,
        float radius,
        float alpha,
        boolean flip,
        @Nullable WLRect scissorArea
) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.CHECKER;
    }

    @Override
    public void emit(WLVertexSink sink) {
        int color = (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | 0x00FFFFFF;
        float u = flip ? -1f : 1f;
        sink.posed(pose, cx - radius, cy - radius).uv(-u, -1f).color(color);
        sink.posed(pose, cx - radius, cy + radius).uv(-u, 1f).color(color);
        sink.posed(pose, cx + radius, cy + radius).uv(u, 1f).color(color);
        sink.posed(pose, cx + radius, cy - radius).uv(u, -1f).color(color);
    }

    @Nullable
    @Override
    public WLRect bounds() {
        int left = (int) Math.floor(cx - radius);
        int top = (int) Math.floor(cy - radius);
        int right = (int) Math.ceil(cx + radius);
        int bottom = (int) Math.ceil(cy + radius);
        return WLRect.clipped(new WLRect(left, top, right - left, bottom - top).transformMaxBounds(pose), scissorArea);
    }
}
