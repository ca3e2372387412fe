package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * A soft circular glow: full {@code color} at the centre fading linearly to transparent at
 * {@code radius}. Drawn as a fan of wedges, each a quad whose first two corners meet at the
 * centre.
 */
public record RadialGlowRenderState(
        Matrix3x2f pose,
        float cx,
        float cy,
        float radius,
        int color,
        @Nullable WLRect scissorArea
) implements WLElement {

    private static final int SEGMENTS = 32;

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
        if (radius <= 0f) {
            return;
        }
        int edge = color & 0x00FFFFFF;
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = 2.0 * Math.PI * i / SEGMENTS;
            double a1 = 2.0 * Math.PI * (i + 1) / SEGMENTS;
            sink.posed(pose, cx, cy).color(color);
            sink.posed(pose, cx, cy).color(color);
            sink.posed(pose, cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1)).color(edge);
            sink.posed(pose, cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0)).color(edge);
        }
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
