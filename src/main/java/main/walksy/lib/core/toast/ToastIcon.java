package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * The glyph at the start of a notification.
 */
@FunctionalInterface
public interface ToastIcon {

    /** Draws the icon in a {@code size} square at {@code x, y}, tinted with the toast's accent. */
    void extract(WLGraphics2D graphics, float x, float y, float size, int accentArgb, float opacity, int layer);
}
