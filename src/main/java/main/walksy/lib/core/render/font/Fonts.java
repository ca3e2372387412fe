package main.walksy.lib.core.render.font;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

import org.jetbrains.annotations.Nullable;

/**
 * The interface fonts. They are {@code null} until {@link #load} has run once the game's
 * resources are available.
 */
public final class Fonts {
    @Nullable
    public static MsdfFont SFPRO_DISPLAY;
    @Nullable
    public static MsdfFont SFPRO_DISPLAY_MEDIUM;
    @Nullable
    public static MsdfFont SFPRO_DISPLAY_BOLD;

    private Fonts() {
    }

    /** Builds the fonts from their resources. */
    public static void load() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Builds the atlases the interface needs at {@code uiScale} ahead of the first draw. */
    public static void warm(float uiScale) {
        throw new UnsupportedOperationException("TODO");
    }
}
