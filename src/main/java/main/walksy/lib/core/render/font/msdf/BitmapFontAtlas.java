/*
 * Rasterizes glyphs into one texture atlas and uses it to measure strings and emit one four-vertex
 * quad per visible glyph. The atlas comes from a TrueType font through STB, or from a pixel-font
 * texture laid out 16 frames per row. Layout walks a pen in device pixels, adding the kerning to
 * the previous glyph and then the glyph's advance. Measuring and drawing use that same walk, so
 * their widths agree. Codes below 128 are looked up in flat arrays that the constructor fills from
 * the maps; all other codes are looked up in the maps.
 */
package main.walksy.lib.core.render.font.msdf;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

final class BitmapFontAtlas {
    /**
     * Empty border on each side of every packed glyph: a 10x12 bitmap takes a 14x16 cell, plus one
     * more pixel of spacing to its right and below.
     */
    private static final int GLYPH_GUTTER = 2;
    /**
     * The atlas starts at this edge length and doubles until the glyphs fit or it reaches
     * MAX_ATLAS_SIZE.
     */
    private static final int MIN_ATLAS_SIZE = 256;
    private static final int MAX_ATLAS_SIZE = 4096;
    private static final int ASCII = 128;
    private final AbstractTexture texture;
    /**
     * Keyed by UTF-16 char code; kerning offsets are in unscaled physical pixels, keyed first code
     * then second code.
     */
    private final Map<Integer, Glyph> glyphs;
    private final Map<Integer, Map<Integer, Float>> kernings;
    /**
     * Null entries mean the code has no glyph, so layout skips it.
     */
    private final Glyph[] asciiGlyphs = new Glyph[ASCII];
    // Flat ASCII x ASCII kerning table, indexed by first * ASCII + second.
    private final float[] asciiKerning = new float[ASCII * ASCII];
    /**
     * Distance from the line top to the baseline in physical pixels, before layoutScale is
     * applied.
     */
    private final float baselinePx;
    private final int physicalSize;
    private boolean pixelArt;
    @Nullable
    private WLTexture linearTexture;
    @Nullable
    private WLTexture nearestTexture;

    private BitmapFontAtlas(AbstractTexture texture, Map<Integer, Glyph> glyphs, Map<Integer, Map<Integer, Float>> kernings, float baselinePx, int physicalSize) {
        this.texture = texture;
        this.glyphs = glyphs;
        this.kernings = kernings;
        // Only keys in 0..127 are copied into the flat arrays. Kerning pairs with either side
        // outside that range stay map-only, and pairs that are absent read as 0.
        for (Map.Entry<Integer, Glyph> entry : glyphs.entrySet())
            if (entry.getKey() >= 0 && entry.getKey() < ASCII)
                asciiGlyphs[entry.getKey()] = entry.getValue();
            for (Map.Entry<Integer, Map<Integer, Float>> row : kernings.entrySet()) {
                int first = row.getKey();
                if (first < 0 || first >= ASCII)
                    continue;
                for (Map.Entry<Integer, Float> pair : row.getValue().entrySet())
                    if (pair.getKey() >= 0 && pair.getKey() < ASCII)
                        asciiKerning[first * ASCII + pair.getKey()] = pair.getValue();
            }
        this.baselinePx = baselinePx;
        this.physicalSize = physicalSize;
    }

    /**
     * Builds glyphs from a texture holding 16 frames per row, each stride texels apart. A negative
     * width means no glyph, and a zero width gives an advance-only glyph. Each quad extends one
     * texel past the cell on every side. For example, code 65 with stride 10, width 5 and cell 10
     * has its frame at (10, 40), its UVs spanning texels 10..17 by 40..52, and an advance of 6.
     */
    static BitmapFontAtlas pixel(AbstractTexture texture, int textureWidth, int textureHeight, int[] cellWidths, int cell, int stride, int ascent) {
        Map<Integer, Glyph> glyphs = new HashMap<>();
        for (int i = 0; i < cellWidths.length; i++) {
            int width = cellWidths[i];
            if (width < 0)
                continue;
            float advance = width + 1;
            if (width == 0) {
                glyphs.put(i, new Glyph(advance, 0, 0, 0, 0, 0F, 0F, 0F, 0F));
                continue;
            }
            int frameX = (i % 16) * stride;
            int frameY = (i / 16) * stride;
            glyphs.put(i, new Glyph(advance, -1, -ascent - 1, width + 2, cell + 2, (float) frameX / textureWidth, (float) frameY / textureHeight, (float) (frameX + width + 2) / textureWidth, (float) (frameY + cell + 2) / textureHeight));
        }
        // Pixel fonts carry no kerning; the ascent serves as the baseline, and the reported size
        // is cell + 1.
        BitmapFontAtlas atlas = new BitmapFontAtlas(texture, glyphs, Map.of(), ascent, cell + 1);
        atlas.pixelArt = true;
        return atlas;
    }

    /**
     * Dry run of the shelf packing in create, stopping as soon as a row would cross the bottom
     * edge. For example, 20x20 glyphs pack as 24x24 cells at a 25-pixel pitch, so a 256 atlas
     * holds 10 per row, in 10 rows, for 100 glyphs.
     */
    private static boolean fits(List<int[]> glyphSizes, int atlasSize) {
        int curX = 0, curY = 0, rowH = 0;
        for (int[] size : glyphSizes) {
            if (size[0] <= 0 || size[1] <= 0)
                continue;
            int packedW = size[0] + GLYPH_GUTTER * 2;
            int packedH = size[1] + GLYPH_GUTTER * 2;
            if (curX + packedW > atlasSize) {
                curX = 0;
                curY += rowH + 1;
                rowH = 0;
            }
            if (curY + packedH > atlasSize)
                return false;
            rowH = Math.max(rowH, packedH);
            curX += packedW + 1;
        }
        return true;
    }

    /**
     * Scales the font so its pixel height equals physicalSize and puts the baseline at (ascent +
     * line gap) * scale. Each UTF-16 char of the charset is rasterized separately, so a repeated
     * char only overwrites its own map entry. A char with no bitmap keeps its advance with an
     * empty quad.
     */
    static BitmapFontAtlas create(STBTTFontinfo info, String charset, int physicalSize) {
        float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, physicalSize);
        IntBuffer ascBuf = BufferUtils.createIntBuffer(1);
        IntBuffer dscBuf = BufferUtils.createIntBuffer(1);
        IntBuffer gapBuf = BufferUtils.createIntBuffer(1);
        STBTruetype.stbtt_GetFontVMetrics(info, ascBuf, dscBuf, gapBuf);
        float baselinePx = (ascBuf.get(0) + gapBuf.get(0)) * scale;
        IntBuffer wb = BufferUtils.createIntBuffer(1), hb = BufferUtils.createIntBuffer(1);
        IntBuffer xb = BufferUtils.createIntBuffer(1), yb = BufferUtils.createIntBuffer(1);
        IntBuffer advBuf = BufferUtils.createIntBuffer(1), lsbBuf = BufferUtils.createIntBuffer(1);
    record GlyphBitmap(int code, ByteBuffer pixels, int w, int h, int xoff, int yoff, float advance) {
    }
        Map<Integer, GlyphBitmap> bitmaps = new HashMap<>();
        for (int i = 0; i < charset.length(); i++) {
            int cp = charset.charAt(i);
            STBTruetype.stbtt_GetCodepointHMetrics(info, cp, advBuf, lsbBuf);
            float advance = advBuf.get(0) * scale;
            ByteBuffer bm = STBTruetype.stbtt_GetCodepointBitmap(info, 0, scale, cp, wb, hb, xb, yb);
            int w = wb.get(0), h = hb.get(0);
            if (bm == null || w <= 0 || h <= 0) {
                bitmaps.put(cp, new GlyphBitmap(cp, null, 0, 0, 0, 0, advance));
                continue;
            }
            bitmaps.put(cp, new GlyphBitmap(cp, bm, w, h, xb.get(0), yb.get(0), advance));
        }
        List<int[]> glyphSizes = new ArrayList<>(bitmaps.size());
        for (GlyphBitmap bm : bitmaps.values()) glyphSizes.add(new int[] {bm.w(), bm.h()});
        // Growth stops at 4096 even if the glyphs still do not fit; the placement loop below then
        // drops whatever overflows.
        int atlasSize = MIN_ATLAS_SIZE;
        while (atlasSize < MAX_ATLAS_SIZE && !fits(glyphSizes, atlasSize)) atlasSize *= 2;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, atlasSize, atlasSize, true);
        // Clears the whole image to zero, so the gutters and unused space start out empty.
        img.fillRect(0, 0, atlasSize, atlasSize, 0);
        int curX = 0, curY = 0, rowH = 0;
        Map<Integer, Glyph> glyphs = new HashMap<>();
        // Iterates the same unmodified map's values() as the size list, so the placement order
        // matches what fits predicted.
        for (GlyphBitmap bm : bitmaps.values()) {
            if (bm.w() <= 0 || bm.h() <= 0) {
                glyphs.put(bm.code(), new Glyph(bm.advance(), 0, 0, 0, 0, 0F, 0F, 0F, 0F));
                continue;
            }
            int packedW = bm.w() + GLYPH_GUTTER * 2;
            int packedH = bm.h() + GLYPH_GUTTER * 2;
            if (curX + packedW > atlasSize) {
                curX = 0;
                curY += rowH + 1;
                rowH = 0;
            }
            // Reached only when even the largest atlas overflows. The glyph gets no map entry, so
            // layout and width skip its char entirely.
            if (curY + packedH > atlasSize) {
                STBTruetype.stbtt_FreeBitmap(bm.pixels());
                continue;
            }
            int glyphX = curX + GLYPH_GUTTER;
            int glyphY = curY + GLYPH_GUTTER;
            AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(img, bm.pixels(), glyphX, glyphY, bm.w(), bm.h(), GLYPH_GUTTER);
            // The UVs cover only the bitmap, not its gutter.
            float u0 = (float) glyphX / atlasSize, v0 = (float) glyphY / atlasSize;
            float u1 = (float) (glyphX + bm.w()) / atlasSize, v1 = (float) (glyphY + bm.h()) / atlasSize;
            glyphs.put(bm.code(), new Glyph(bm.advance(), bm.xoff(), bm.yoff(), bm.w(), bm.h(), u0, v0, u1, v1));
            STBTruetype.stbtt_FreeBitmap(bm.pixels());
            rowH = Math.max(rowH, packedH);
            curX += packedW + 1;
        }
        Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
        // Queries every ordered pair of chars and keeps only nonzero kerning, converted to pixels
        // with the same scale as the advances.
        for (int ci = 0; ci < charset.length(); ci++)
            for (int cj = 0; cj < charset.length(); cj++) {
                int a = charset.charAt(ci), b = charset.charAt(cj);
                int kern = STBTruetype.stbtt_GetCodepointKernAdvance(info, a, b);
                if (kern != 0)
                    kernings.computeIfAbsent(a, key -> new HashMap<>()).put(b, kern * scale);
            }
        DynamicTexture dynTex = new DynamicTexture(img::toString, img);
        // The id differs per size and per font-info object identity, so atlases for different
        // fonts or sizes get separate texture registrations.
        Identifier texId = Identifier.fromNamespaceAndPath("walksylib", "bitmap_font_atlas/" + physicalSize + "x_" + System.identityHashCode(info));
        Minecraft.getInstance().getTextureManager().register(texId, dynTex);
        return new BitmapFontAtlas(dynTex, glyphs, kernings, baselinePx, physicalSize);
    }

    AbstractTexture texture() {
        return texture;
    }

    /**
     * Matches the number of quads that buildVerticesRaw and emitVertices write for the same text.
     */
    int countRenderable(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            Glyph g = glyph(text.charAt(i));
            if (g != null && g.renderable())
                n++;
        }
        return n;
    }

    boolean pixelArt() {
        return pixelArt;
    }

    int physicalSize() {
        return physicalSize;
    }

    /**
     * The pen runs in device pixels. The baseline is computed in logical units so that it can be
     * snapped through the pose, then converted back. For example, with y = 5, sy = 2, baselinePx =
     * 9 and layoutScale = 1, the baseline is (10 + 9) / 2 = 9.5 logical, which is 19 device
     * pixels. A char with no glyph is skipped without resetting prev, so kerning then pairs the
     * glyphs on either side of it.
     */
    void buildVerticesRaw(ByteBuffer buf, Matrix3x2f pose, String text, float x, float y, int color, @Nullable OverlayBounds bounds, float layoutScale, @Nullable ContentStretch stretch, boolean snap) {
        float sx = DevicePixels.perLogicalX(), sy = DevicePixels.perLogicalY();
        float penXPx = x * sx;
        float rawBaseY = (y * sy + baselinePx * layoutScale) / sy;
        float baseYPx = (snap ? DevicePixels.snapY(rawBaseY, pose) : rawBaseY) * sy;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            if (g == null)
                continue;
            // Kerning is added before this glyph's quad is placed, and the advance after it.
            penXPx += kerning(prev, ch) * layoutScale;
            if (g.renderable()) {
                float glyphXPx = snap ? DevicePixels.snapX(penXPx / sx, pose) * sx : penXPx;
                g.emitRaw(buf, pose, glyphXPx, baseYPx, sx, sy, color, bounds, layoutScale, stretch);
            }
            penXPx += g.advance() * layoutScale;
            prev = ch;
        }
    }

    /**
     * Same pen walk as buildVerticesRaw, but it writes to a vertex sink with no bounds or stretch.
     */
    void emitVertices(WLVertexSink sink, Matrix3x2f pose, String text, float x, float y, int color, float layoutScale, boolean snap) {
        float sx = DevicePixels.perLogicalX(), sy = DevicePixels.perLogicalY();
        float penXPx = x * sx;
        float rawBaseY = (y * sy + baselinePx * layoutScale) / sy;
        float baseYPx = (snap ? DevicePixels.snapY(rawBaseY, pose) : rawBaseY) * sy;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            if (g == null)
                continue;
            penXPx += kerning(prev, ch) * layoutScale;
            if (g.renderable()) {
                float glyphXPx = snap ? DevicePixels.snapX(penXPx / sx, pose) * sx : penXPx;
                g.emitSink(sink, pose, glyphXPx, baseYPx, sx, sy, color, layoutScale);
            }
            penXPx += g.advance() * layoutScale;
            prev = ch;
        }
    }

    /**
     * Each filter mode's texture view is created on first request and reused afterwards.
     */
    WLTexture filtered(boolean linear) {
        if (linear) {
            if (linearTexture == null)
                linearTexture = WLRenderSystem.withFilter(WLRenderSystem.texture(texture), WLFilter.LINEAR);
            return linearTexture;
        }
        if (nearestTexture == null)
            nearestTexture = WLRenderSystem.withFilter(WLRenderSystem.texture(texture), WLFilter.NEAREST);
        return nearestTexture;
    }

    /**
     * Returns logical units: 1.5 times the physical size plus the baseline, scaled and divided by
     * device pixels per logical unit.
     */
    float lineExtent(float layoutScale) {
        return (physicalSize * 1.5F + baselinePx) * layoutScale / DevicePixels.perLogicalY();
    }

    float layoutWidth(String text, float layoutScale) {
        return widthPx(text) * layoutScale / DevicePixels.perLogicalX();
    }

    @Nullable
    private Glyph glyph(int ch) {
        // Chars are never negative, so the array index is always in range.
        return ch < ASCII ? asciiGlyphs[ch] : glyphs.get(ch);
    }

    private float kerning(int prev, int ch) {
        // A negative prev means no glyph has been placed yet, so there is nothing to kern against.
        if (prev < 0)
            return 0F;
        if (prev < ASCII && ch < ASCII)
            return asciiKerning[prev * ASCII + ch];
        Map<Integer, Float> kern = kernings.get(prev);
        return kern == null ? 0F : kern.getOrDefault(ch, 0F);
    }

    float width(String text) {
        return widthPx(text) / DevicePixels.perLogicalX();
    }

    /**
     * Unscaled device-pixel width; callers apply layoutScale and convert to logical units.
     */
    private float widthPx(String text) {
        float w = 0F;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            if (g == null)
                continue;
            w += kerning(prev, ch);
            w += g.advance();
            prev = ch;
        }
        return w;
    }

    @Override
    public String toString() {
        return "BitmapFontAtlas{" + physicalSize + "px}";
    }

    /**
     * xoff and yoff are relative to the pen and the baseline, in unscaled physical pixels; u0..v1
     * span only the bitmap inside the atlas.
     */
    private record Glyph(float advance, int xoff, int yoff, int w, int h, float u0, float v0, float u1, float v1) {
    boolean renderable() {
            return w > 0 && h > 0;
        }

        /**
         * Scales the offsets by layoutScale in device pixels, then divides by sx and sy to return
         * to the logical space the pose expects. Vertices go out in order: top-left, bottom-left,
         * bottom-right, top-right.
         */
        void emitRaw(ByteBuffer buf, Matrix3x2f pose, float xPx, float baselineYPx, float sx, float sy, int color, @Nullable OverlayBounds bounds, float layoutScale, @Nullable ContentStretch stretch) {
            float px0 = (xPx + xoff * layoutScale) / sx;
            float py0 = (baselineYPx + yoff * layoutScale) / sy;
            float px1 = (xPx + (xoff + w) * layoutScale) / sx;
            float py1 = (baselineYPx + (yoff + h) * layoutScale) / sy;
            MsdfGlyph.writeVertex(buf, pose, px0, py0, u0, v0, color, bounds, stretch);
            MsdfGlyph.writeVertex(buf, pose, px0, py1, u0, v1, color, bounds, stretch);
            MsdfGlyph.writeVertex(buf, pose, px1, py1, u1, v1, color, bounds, stretch);
            MsdfGlyph.writeVertex(buf, pose, px1, py0, u1, v0, color, bounds, stretch);
        }

        void emitSink(WLVertexSink sink, Matrix3x2f pose, float xPx, float baselineYPx, float sx, float sy, int color, float layoutScale) {
            float px0 = (xPx + xoff * layoutScale) / sx;
            float py0 = (baselineYPx + yoff * layoutScale) / sy;
            float px1 = (xPx + (xoff + w) * layoutScale) / sx;
            float py1 = (baselineYPx + (yoff + h) * layoutScale) / sy;
            sink.posed(pose, px0, py0).uv(u0, v0).color(color);
            sink.posed(pose, px0, py1).uv(u0, v1).color(color);
            sink.posed(pose, px1, py1).uv(u1, v1).color(color);
            sink.posed(pose, px1, py0).uv(u1, v0).color(color);
        }
    }
}
