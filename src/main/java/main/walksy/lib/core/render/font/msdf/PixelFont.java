package main.walksy.lib.core.render.font.msdf;

import main.walksy.lib.core.render.DevicePixels;

import org.jetbrains.annotations.Nullable;

/**
 * The game-style pixel font: one bitmap atlas cut from a sheet of cells, 16 per row, scaled so
 * that one font pixel is {@link #unit} GUI units at a given size.
 */
final class PixelFont {
    private PixelFont() {
    }

    /** The atlas, or {@code null} when the sheet is not available. */
    @Nullable
    static BitmapFontAtlas atlas() {
        throw new UnsupportedOperationException("TODO");
    }

    static float width(BitmapFontAtlas atlas, String text, float size) {
        return atlas.layoutWidth(text, layoutScale(size));
    }

    static float height(float size) {
        throw new UnsupportedOperationException("TODO");
    }

    static float ascent(float size) {
        throw new UnsupportedOperationException("TODO");
    }

    /** One font pixel in GUI units at {@code size}. */
    static float unit(float size) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {@code text} reduced to the characters the sheet holds. */
    static String normalize(String text) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Device pixels per font pixel at {@code size}: the atlas holds one font pixel per texel. */
    static float layoutScale(float size) {
        return unit(size) * DevicePixels.perLogicalY();
    }

    /** The game's text shadow: the same alpha with each colour channel at a quarter. */
    static int shadowColor(int color) {
        return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
    }
}
