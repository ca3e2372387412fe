/*
 * Checks two text-rendering helpers. The first test checks that a grayscale glyph bitmap is copied
 * into every channel of an RGBA atlas, with its edge texels repeated into a gutter. The second
 * checks that the pixel font sheet gives whole-device-pixel units, per-glyph widths that add up,
 * replacement of unsupported characters and ellipsis truncation.
 */
package main.walksy.lib.core.render.font.msdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class GlyphAtlasTest {

    @Test
    void glyphBitmapsAreCopiedIntoEveryChannelWithTheirEdgesRepeatedIntoTheGutter() {
        // The 4x4 atlas fits the 2x2 glyph at rows and columns 1-2 with a one-pixel gutter on
        // every side, so all 16 pixels are written; e.g. 10 also fills pixels 0, 1 and 4.
        NativeImage atlas = new NativeImage(NativeImage.Format.RGBA, 4, 4, true);
        ByteBuffer glyph = ByteBuffer.allocateDirect(4).put(new byte[] {10, 20, 30, (byte) 200}).flip();
        AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(atlas, glyph, 1, 1, 2, 2, 1);
        int[] expected = {10, 10, 20, 20, 10, 10, 20, 20, 30, 30, 200, 200, 30, 30, 200, 200};
        int[] pixels = atlas.getPixelsABGR();
        for (int i = 0; i < 16; i++) {
            int v = expected[i];
            // Each value must appear in all four bytes, so the check holds in any channel order.
            assertEquals(v << 24 | v << 16 | v << 8 | v, pixels[i], "pixel " + i);
        }
    }

    @Test
    void thePixelFontSheetHasHardWholePixelGlyphsOfTheirOwnWidths() {
        BitmapFontAtlas sheet = PixelFont.atlas();
        assertTrue(sheet != null && sheet.pixelArt());
        // One font pixel is a whole number of device pixels (GUI scale 3), at least one.
        assertEquals(3f, PixelFont.unit(9f) * 3f, 1e-4f);
        // Size 9 gives one whole GUI pixel, and size 1 gives a third of one, which is a single
        // device pixel at scale 3.
        assertEquals(1f, PixelFont.unit(1f) * 3f, 1e-4f);
        float i = PixelFont.width(sheet, "i", 10f);
        float w = PixelFont.width(sheet, "W", 10f);
        // A W more than twice as wide as an i rules out a fixed advance.
        assertTrue(i > 0f && w > 2f * i, i + " vs " + w);
        // A string's width is the sum of its characters' widths, with no added spacing between
        // pairs.
        assertEquals(PixelFont.width(sheet, "ab", 10f), PixelFont.width(sheet, "a", 10f) + PixelFont.width(sheet, "b", 10f), 1e-4f);
        // Characters the sheet lacks, here é and the snowman, each become '?'.
        assertEquals("caf? ?", PixelFont.normalize("caf\u00e9 \u2603"));
        // The limit is the width of "ab..." plus 0.01, so exactly two characters fit before the
        // ellipsis.
        assertArrayEquals(new String[] {"ab..."}, new String[] {MinecraftFont.truncate("abcdefgh", 10f, PixelFont.width(sheet, "ab...", 10f) + 0.01f)});
    }
}
