package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * A textured quad with rounded corners. As {@link WLElementKind#TEXTURED} the corners are cut in
 * the geometry: a cross of straight bands plus a fan per corner, with UVs following the position.
 * As {@link WLElementKind#ROUNDED_TEXTURED} the stratum's rounded-texture program cuts them.
 */
public record RoundedBlitRenderState(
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
        float cornerRadius,
        @Nullable ContentStretch stretch,
        @Nullable WLRect scissorArea
) implements WLElement {

    private static final int CORNER_SEGMENTS = 6;
    private static final float SQUARE_EPSILON = 0.01f;

    @Override
    public void emit(WLVertexSink sink) {
        float left = Math.min(x0, x1), right = Math.max(x0, x1);
        float top = Math.min(y0, y1), bottom = Math.max(y0, y1);
        float r = Math.max(0f, Math.min(cornerRadius, Math.min(right - left, bottom - top) * 0.5f));
        if (kind == WLElementKind.ROUNDED_TEXTURED) {
            // The program cuts the corners: straight bands carry no arc offset, and each corner is
            // one quad from the arc centre (offset 0) to the outer corner (offset 1 on both axes).
            arcQuad(sink, left, top + r, right, bottom - r, 0f, 0f, 0f);
            arcQuad(sink, left + r, top, right - r, top + r, 0f, 0f, 0f);
            arcQuad(sink, left + r, bottom - r, right - r, bottom, 0f, 0f, 0f);
            if (r > SQUARE_EPSILON) {
                arcQuad(sink, left, top, left + r, top + r, left + r, top + r, r);
                arcQuad(sink, right - r, top, right, top + r, right - r, top + r, r);
                arcQuad(sink, right - r, bottom - r, right, bottom, right - r, bottom - r, r);
                arcQuad(sink, left, bottom - r, left + r, bottom, left + r, bottom - r, r);
            }
            return;
        }
        if (r <= SQUARE_EPSILON) {
            quad(sink, left, top, right, bottom);
            return;
        }
        quad(sink, left, top + r, right, bottom - r);
        quad(sink, left + r, top, right - r, top + r);
        quad(sink, left + r, bottom - r, right - r, bottom);
        corner(sink, left + r, top + r, r, Math.PI);
        corner(sink, right - r, top + r, r, 1.5 * Math.PI);
        corner(sink, right - r, bottom - r, r, 0.0);
        corner(sink, left + r, bottom - r, r, 0.5 * Math.PI);
    }

    private void quad(WLVertexSink sink, float ax, float ay, float bx, float by) {
        if (bx - ax <= 0f || by - ay <= 0f) {
            return;
        }
        vertex(sink, ax, ay);
        vertex(sink, ax, by);
        vertex(sink, bx, by);
        vertex(sink, bx, ay);
    }

    // A quarter circle from startAngle, as wedges whose first two corners meet at the centre.
    private void corner(WLVertexSink sink, float cx, float cy, float r, double startAngle) {
        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            double a0 = startAngle + 0.5 * Math.PI * i / CORNER_SEGMENTS;
            double a1 = startAngle + 0.5 * Math.PI * (i + 1) / CORNER_SEGMENTS;
            vertex(sink, cx, cy);
            vertex(sink, cx, cy);
            vertex(sink, cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1));
            vertex(sink, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0));
        }
    }

    private void vertex(WLVertexSink sink, float x, float y) {
        vertex(sink, x, y, color);
    }

    private void vertex(WLVertexSink sink, float x, float y, int argb) {
        float u = x1 == x0 ? u0 : u0 + (x - x0) / (x1 - x0) * (u1 - u0);
        float v = y1 == y0 ? v0 : v0 + (y - y0) / (y1 - y0) * (v1 - v0);
        Vector2f p = screen(x, y);
        sink.vertex(p.x, p.y).uv(u, v).color(argb);
    }

    /**
     * A quad whose vertex colours carry the offset from the arc centre {@code (cx, cy)} in units
     * of {@code r} in red and green, as {@code offset * 0.5 + 0.5}; {@code r = 0} gives the
     * straight parts' 0.5. Alpha stays the draw's.
     */
    private void arcQuad(WLVertexSink sink, float ax, float ay, float bx, float by, float cx, float cy, float r) {
        if (bx - ax <= 0f || by - ay <= 0f) {
            return;
        }
        vertex(sink, ax, ay, arcColor(ax, ay, cx, cy, r));
        vertex(sink, ax, by, arcColor(ax, by, cx, cy, r));
        vertex(sink, bx, by, arcColor(bx, by, cx, cy, r));
        vertex(sink, bx, ay, arcColor(bx, ay, cx, cy, r));
    }

    private int arcColor(float x, float y, float cx, float cy, float r) {
        int red = r > 0f ? arcByte((x - cx) / r) : 0x80;
        int green = r > 0f ? arcByte((y - cy) / r) : 0x80;
        return color & 0xFF0000FF | red << 16 | green << 8;
    }

    private static int arcByte(float offset) {
        return Math.max(0, Math.min(255, Math.round((offset * 0.5f + 0.5f) * 255f)));
    }

    private Vector2f screen(float x, float y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return stretch != null ? stretch.apply(p) : p;
    }

    @Nullable
    @Override
    public WLRect bounds() {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            Vector2f p = screen((corner & 1) == 0 ? x0 : x1, (corner & 2) == 0 ? y0 : y1);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return WLRect.clipped(new WLRect(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top), scissorArea);
    }
}
