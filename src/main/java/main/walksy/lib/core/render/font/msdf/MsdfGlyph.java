package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * One glyph of a distance-field atlas: its advance and plane bounds in em units (y up from the
 * baseline) and its UVs in the atlas (v down from the top).
 */
final class MsdfGlyph {
    private final float advance;
    private final float planeLeft, planeTop, planeRight, planeBottom;
    private final float u0, v0, u1, v1;

    private MsdfGlyph(float advance, float planeLeft, float planeTop, float planeRight, float planeBottom, float u0, float v0, float u1, float v1) {
        this.advance = advance;
        this.planeLeft = planeLeft;
        this.planeTop = planeTop;
        this.planeRight = planeRight;
        this.planeBottom = planeBottom;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    /** A glyph read from font data, whose atlas bounds count y up from the atlas bottom. */
    MsdfGlyph(FontData.GlyphData data, float atlasW, float atlasH) {
        this(data.advance(),
                data.planeBounds() == null ? 0f : data.planeBounds().left(),
                data.planeBounds() == null ? 0f : data.planeBounds().top(),
                data.planeBounds() == null ? 0f : data.planeBounds().right(),
                data.planeBounds() == null ? 0f : data.planeBounds().bottom(),
                data.atlasBounds() == null ? 0f : data.atlasBounds().left() / atlasW,
                data.atlasBounds() == null ? 0f : 1f - data.atlasBounds().top() / atlasH,
                data.atlasBounds() == null ? 0f : data.atlasBounds().right() / atlasW,
                data.atlasBounds() == null ? 0f : 1f - data.atlasBounds().bottom() / atlasH);
    }

    /** A glyph packed at pixel rect {@code (u0px, v0px)-(u1px, v1px)}, counted from the atlas top. */
    static MsdfGlyph fromRaw(int code, float advance, float left, float top, float right, float bottom,
                             int u0px, int v0px, int u1px, int v1px, float atlasW, float atlasH) {
        return new MsdfGlyph(advance, left, top, right, bottom,
                u0px / atlasW, v0px / atlasH, u1px / atlasW, v1px / atlasH);
    }

    /** Whether the glyph has a shape to draw. */
    boolean isRenderable() {
        return planeRight > planeLeft && planeTop > planeBottom && u1 != u0 && v1 != v0;
    }

    /** Advance in em units. */
    float getAdvance() {
        return advance;
    }

    /**
     * Writes the glyph's quad with its pen at {@code x} on the baseline {@code baselineY}, and
     * returns the advance at {@code fontSize}.
     */
    float emitRaw(ByteBuffer buf, Matrix3x2f pose, float fontSize, float x, float baselineY, int color,
                  @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        float left = x + planeLeft * fontSize;
        float right = x + planeRight * fontSize;
        float top = baselineY - planeTop * fontSize;
        float bottom = baselineY - planeBottom * fontSize;
        writeVertex(buf, pose, left, top, u0, v0, color, bounds, stretch);
        writeVertex(buf, pose, left, bottom, u0, v1, color, bounds, stretch);
        writeVertex(buf, pose, right, bottom, u1, v1, color, bounds, stretch);
        writeVertex(buf, pose, right, top, u1, v0, color, bounds, stretch);
        return advance * fontSize;
    }

    /**
     * Writes one position-UV-colour vertex at {@code (x, y)} after the pose and the stretch, and
     * grows {@code bounds} by it. The colour is written as R, G, B, A bytes.
     */
    static void writeVertex(ByteBuffer buf, Matrix3x2f pose, float x, float y, float u, float v, int color,
                            @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        if (stretch != null) {
            p = stretch.apply(p);
        }
        if (bounds != null) {
            bounds.add(p.x, p.y);
        }
        buf.putFloat(p.x).putFloat(p.y).putFloat(0f).putFloat(u).putFloat(v)
                .put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
    }
}
