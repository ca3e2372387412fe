package main.walksy.lib.core.render.font;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The interface fonts. They are {@code null} until {@link #load} has run once the game's
 * resources are available. The faces are Roboto Regular, Medium and Bold.
 */
public final class Fonts {
    public static final Identifier REGULAR = Identifier.fromNamespaceAndPath("walksylib", "font/roboto_regular.ttf");
    public static final Identifier MEDIUM = Identifier.fromNamespaceAndPath("walksylib", "font/roboto_medium.ttf");
    public static final Identifier BOLD = Identifier.fromNamespaceAndPath("walksylib", "font/roboto_bold.ttf");

    /** The GUI-unit text sizes the interface draws most, warmed at the UI scale. */
    private static final float[] WARM_SIZES = {9f, 10f, 11f, 12f, 14f};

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
        SFPRO_DISPLAY = MsdfFont.builder().ttf(REGULAR).build();
        SFPRO_DISPLAY_MEDIUM = MsdfFont.builder().ttf(MEDIUM).build();
        SFPRO_DISPLAY_BOLD = MsdfFont.builder().ttf(BOLD).build();
    }

    /** Builds the atlases the interface needs at {@code uiScale} ahead of the first draw. */
    public static void warm(float uiScale) {
        for (MsdfFont font : new MsdfFont[] {SFPRO_DISPLAY, SFPRO_DISPLAY_MEDIUM, SFPRO_DISPLAY_BOLD}) {
            if (font == null) continue;
            for (float size : WARM_SIZES) {
                font.warm(size * uiScale);
            }
        }
    }
}
