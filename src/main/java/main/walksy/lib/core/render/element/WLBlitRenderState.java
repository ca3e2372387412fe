/*
 * Holds one tinted textured quad drawn with a given texture and pose. emit writes its four corners
 * through the sink's posed helper, each with its UV and the single colour, and bounds reports the
 * posed box clipped to the scissor.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * A tinted textured quad: {@code (u0, v0)} at {@code (x0, y0)} and {@code (u1, v1)} at
 * {@code (x1, y1)}.
 */
public record WLBlitRenderState(
        WLElementKind kind,
        WLTexture texture,
        Matrix3x2f pose,
        float x0,
        float y0,
        float x1,
        float y1,
        float u0,
        float u1,
        float v0,
        float v1,
        int color,
        @Nullable WLRect scissorArea
) implements WLElement {

    @Override
    public void emit(WLVertexSink sink) {
        // Each corner takes the UV of the same x and y side, so swapping u0 and u1 mirrors the
        // image horizontally.
        sink.posed(pose, x0, y0).uv(u0, v0).color(color);
        sink.posed(pose, x0, y1).uv(u0, v1).color(color);
        sink.posed(pose, x1, y1).uv(u1, v1).color(color);
        sink.posed(pose, x1, y0).uv(u1, v0).color(color);
    }

    @Nullable
    @Override
    public WLRect bounds() {
        int left = (int) Math.floor(Math.min(x0, x1));
        int top = (int) Math.floor(Math.min(y0, y1));
        int right = (int) Math.ceil(Math.max(x0, x1));
        int bottom = (int) Math.ceil(Math.max(y0, y1));
        return WLRect.clipped(new WLRect(left, top, right - left, bottom - top).transformMaxBounds(pose), scissorArea);
    }
}
