package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * The game's own flat surface, used in place of glass by the game-style look.
 */
public final class MinecraftSurface {

    /** The game's dark panel grey, and the lighter grey of a hovered or focused one. */
    private static final int FILL = 0x2B2B2B, HIGHLIGHT_FILL = 0x3C3C3C;
    private static final float FILL_ALPHA = 0.9F;

    /** A black one-pixel border, white while highlighted, as on the game's buttons. */
    private static final int BORDER = 0x000000, HIGHLIGHT_BORDER = 0xFFFFFF;

    private MinecraftSurface() {
    }

    /**
     * The game-style surface for an element drawn with {@code style}.
     *
     * @param highlighted whether the element is hovered or focused
     */
    public static GlassStyle of(GlassStyle style, boolean highlighted) {
        // No blur, lens, light or shadow: a flat fill with a hard border, at the style's layer and
        // opacity.
        return style.copy().flat()
                .blurRadius(0)
                .tint(highlighted ? HIGHLIGHT_FILL : FILL, FILL_ALPHA)
                .outline(1F, highlighted ? HIGHLIGHT_BORDER : BORDER, 1F);
    }

    /** {@code style} blended toward the game-style surface by {@code amount}, 0..1. */
    public static GlassStyle blend(GlassStyle style, float amount) {
        return GlassStyle.lerp(style, of(style, false), amount);
    }
}
