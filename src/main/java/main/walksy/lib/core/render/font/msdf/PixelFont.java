package main.walksy.lib.core.render.font.msdf;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/**
 * The game-style pixel font: one bitmap atlas cut from a sheet of cells, 16 per row, scaled so
 * that one font pixel is {@link #unit} GUI units at a given size. The sheet is built on first use
 * by rasterising the regular interface font at a small pixel size and keeping only the pixels it
 * mostly covers, so every glyph is hard-edged pixel art.
 */
final class PixelFont {
    /** The font's em in font pixels: a text size of {@code s} GUI units makes a pixel {@code s / EM}. */
    private static final int EM = 10;
    /** Rows of a cell, and of them the rows above the baseline. */
    private static final int CELL = 10;
    private static final int ASCENT = 8;
    /** A cell and its one-pixel frame, which the atlas's quads include. */
    private static final int STRIDE = CELL + 2;
    private static final int CODES = 256;
    /** Coverage from which a pixel is ink. */
    private static final int INK = 96;
    private static final char FALLBACK = '?';

    @Nullable
    private static BitmapFontAtlas atlas;
    private static boolean tried;

    private PixelFont() {
    }

    /** The atlas, or {@code null} when the sheet is not available. */
    @Nullable
    static BitmapFontAtlas atlas() {
        if (!tried) {
            tried = true;
            atlas = build(Fonts.REGULAR);
        }
        return atlas;
    }

    static float width(BitmapFontAtlas atlas, String text, float size) {
        return atlas.layoutWidth(text, layoutScale(size));
    }

    /** A line: a cell and one spacing row. */
    static float height(float size) {
        return (CELL + 1) * unit(size);
    }

    static float ascent(float size) {
        return ASCENT * unit(size);
    }

    /** One font pixel in GUI units at {@code size}, a whole number of device pixels so edges stay hard. */
    static float unit(float size) {
        float perLogical = DevicePixels.perLogicalY();
        return Math.max(1, Math.round(size / EM * perLogical)) / perLogical;
    }

    /** {@code text} reduced to the characters the sheet holds. */
    static String normalize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c >= ' ' && c < 127 ? c : FALLBACK);
        }
        return out.toString();
    }

    /** Device pixels per font pixel at {@code size}: the atlas holds one font pixel per texel. */
    static float layoutScale(float size) {
        return unit(size) * DevicePixels.perLogicalY();
    }

    /** The game's text shadow: the same alpha with each colour channel at a quarter. */
    static int shadowColor(int color) {
        return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
    }

    @Nullable
    private static BitmapFontAtlas build(Identifier fontId) {
        ByteBuffer ttf;
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(fontId)) {
            byte[] raw = stream.readAllBytes();
            ttf = BufferUtils.createByteBuffer(raw.length).put(raw).flip();
        } catch (IOException e) {
            return null;
        }
        STBTTFontinfo info = STBTTFontinfo.create();
        if (!STBTruetype.stbtt_InitFont(info, ttf)) {
            return null;
        }
        float scale = STBTruetype.stbtt_ScaleForMappingEmToPixels(info, EM);
        int size = 16 * STRIDE;
        NativeImage sheet = new NativeImage(NativeImage.Format.RGBA, size, size, true);
        sheet.fillRect(0, 0, size, size, 0);
        int[] widths = new int[CODES];
        Arrays.fill(widths, -1);
        IntBuffer w = BufferUtils.createIntBuffer(1), h = BufferUtils.createIntBuffer(1);
        IntBuffer xoff = BufferUtils.createIntBuffer(1), yoff = BufferUtils.createIntBuffer(1);
        IntBuffer advance = BufferUtils.createIntBuffer(1), bearing = BufferUtils.createIntBuffer(1);
        for (int code = ' '; code < 127; code++) {
            STBTruetype.stbtt_GetCodepointHMetrics(info, code, advance, bearing);
            ByteBuffer bitmap = STBTruetype.stbtt_GetCodepointBitmap(info, scale, scale, code, w, h, xoff, yoff);
            // An empty glyph (a space) keeps its advance less the one spacing pixel.
            widths[code] = Math.max(0, Math.round(advance.get(0) * scale) - 1);
            if (bitmap == null) continue;
            int left = Integer.MAX_VALUE, right = -1;
            int cellX = (code % 16) * STRIDE + 1, cellY = (code / 16) * STRIDE + 1;
            for (int y = 0; y < h.get(0); y++) {
                int row = ASCENT + yoff.get(0) + y;
                for (int x = 0; x < w.get(0); x++) {
                    if ((bitmap.get(y * w.get(0) + x) & 0xFF) < INK || row < 0 || row >= CELL) continue;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // The ink is moved to the cell's left edge; its width is the glyph's width.
            for (int y = 0; right >= 0 && y < h.get(0); y++) {
                int row = ASCENT + yoff.get(0) + y;
                for (int x = left; x <= right && x - left < CELL; x++) {
                    if ((bitmap.get(y * w.get(0) + x) & 0xFF) >= INK && row >= 0 && row < CELL) {
                        sheet.setPixel(cellX + x - left, cellY + row, 0xFFFFFFFF);
                    }
                }
            }
            if (right >= 0) widths[code] = Math.min(CELL, right - left + 1);
            STBTruetype.stbtt_FreeBitmap(bitmap);
        }
        DynamicTexture texture = new DynamicTexture(() -> "walksylib pixel font", sheet);
        Minecraft.getInstance().getTextureManager().register(Identifier.fromNamespaceAndPath("walksylib", "pixel_font"), texture);
        return BitmapFontAtlas.pixel(texture, size, size, widths, CELL, STRIDE, ASCENT);
    }
}
