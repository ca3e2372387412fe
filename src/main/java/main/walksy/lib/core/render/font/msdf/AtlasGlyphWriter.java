package main.walksy.lib.core.render.font.msdf;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

/**
 * Copies one-byte-per-pixel glyph bitmaps (coverage or distance) into an RGBA atlas.
 */
final class AtlasGlyphWriter {
    private AtlasGlyphWriter() {
    }

    /**
     * Writes the {@code w} by {@code h} bitmap {@code gray8} at {@code (x, y)} with the value in all
     * four channels, and repeats its edge pixels {@code gutter} pixels outward so filtering at the
     * glyph's edge never reads a neighbour.
     */
    static void writeGrayscaleGlyphWithGutter(NativeImage img, ByteBuffer gray8, int x, int y, int w, int h, int gutter) {
        for (int dy = -gutter; dy < h + gutter; dy++) {
            int sy = Math.max(0, Math.min(h - 1, dy));
            for (int dx = -gutter; dx < w + gutter; dx++) {
                int sx = Math.max(0, Math.min(w - 1, dx));
                int value = gray8.get(sy * w + sx) & 0xFF;
                img.setPixel(x + dx, y + dy, value << 24 | value << 16 | value << 8 | value);
            }
        }
    }
}
