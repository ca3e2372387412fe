package main.walksy.lib.api.render;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.resources.Identifier;

/**
 * Where a preview option draws: its band on screen, the UI scale, a running clock and the alpha
 * the band fades at. The text and image helpers apply that alpha themselves; colours given to
 * {@link #graphics()} directly must be faded by the caller.
 *
 * @param graphics the frame's graphics
 * @param x        left edge of the band
 * @param y        top edge of the band
 * @param width    band width
 * @param height   band height
 * @param uiScale  the UI scale
 * @param time     seconds since the preview was first drawn
 * @param alpha    the band's fade, 0..1
 */
public record PreviewCanvas(WLGraphics2D graphics, float x, float y, float width, float height,
                            float uiScale, float time, float alpha) {

    /** Draws {@code text} with its baseline at {@code baselineY}. */
    public void text(String text, float x, float baselineY, float size, int color) {
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x, Fonts.SFPRO_DISPLAY.topForBaseline(baselineY, size), size,
                ColorUtils.withAlpha(color, alpha));
    }

    /** Draws {@code text} centred on {@code centerX}, with its baseline at {@code baselineY}. */
    public void centeredText(String text, float centerX, float baselineY, float size, int color) {
        text(text, centerX - Fonts.SFPRO_DISPLAY.width(text, size) / 2f, baselineY, size, color);
    }

    /** Draws the {@code u0,v0..u1,v1} part of {@code texture} into the given rect, tinted by {@code color}. */
    public void blit(Identifier texture, float x, float y, float width, float height,
                     float u0, float v0, float u1, float v1, int color) {
        graphics.blitUv(texture, x, y, width, height, u0, v0, u1, v1, ColorUtils.withAlpha(color, alpha));
    }
}
