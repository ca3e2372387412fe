package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * The game's own flat surface, used in place of glass by the game-style look.
 */
public final class MinecraftSurface {

    private MinecraftSurface() {
    }

    /**
     * The game-style surface for an element drawn with {@code style}.
     *
     * @param highlighted whether the element is hovered or focused
     */
    public static GlassStyle of(GlassStyle style, boolean highlighted) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {@code style} blended toward the game-style surface by {@code amount}, 0..1. */
    public static GlassStyle blend(GlassStyle style, float amount) {
        return GlassStyle.lerp(style, of(style, false), amount);
    }
}
