/*
 * Builds a tinted textured quad whose four corners pass through the pose and then through a
 * ContentStretch, so the drawn shape can be warped rather than kept rectangular. Both emit and
 * bounds send each corner down that same pose-then-stretch path, which keeps the reported screen
 * box matched to the emitted geometry.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * A textured quad like {@link WLBlitRenderState} whose corners are moved by a
 * {@link ContentStretch} after the pose.
 */
public record StretchedBlitRenderState(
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
        ContentStretch stretch,
        @Nullable WLRect scissorArea
) implements WLElement {

    @Override
    public void emit(WLVertexSink sink) {
        vertex(sink, x0, y0).uv(u0, v0).color(color);
        vertex(sink, x0, y1).uv(u0, v1).color(color);
        vertex(sink, x1, y1).uv(u1, v1).color(color);
        vertex(sink, x1, y0).uv(u1, v0).color(color);
    }

    private WLVertexSink vertex(WLVertexSink sink, float x, float y) {
        // The stretch receives the already posed point, not the local coordinates, and a fresh
        // Vector2f is made for each corner.
        Vector2f p = stretch.apply(pose.transformPosition(x, y, new Vector2f()));
        return sink.vertex(p.x, p.y);
    }

    /** The screen box of the four stretched corners. */
    @Nullable
    @Override
    public WLRect bounds() {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner chooses x0 or x1 and bit 1 chooses y0 or y1, so corners 0 to 3 cover
            // all four combinations. The box is measured after stretching because a stretched quad
            // need not stay inside the posed rectangle's box.
            Vector2f p = stretch.apply(pose.transformPosition((corner & 1) == 0 ? x0 : x1, (corner & 2) == 0 ? y0 : y1, new Vector2f()));
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // Floor on the minimum and ceil on the maximum round outward. For example, minX 3.2 and
        // maxX 7.1 give left 3 and width 8 - 3 = 5.
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return WLRect.clipped(new WLRect(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top), scissorArea);
    }
}
