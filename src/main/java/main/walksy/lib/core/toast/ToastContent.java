package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * A custom notification body, drawn instead of the icon, title and message.
 */
public interface ToastContent {

    /** The body's width at {@code scale}, without the card's padding. */
    float width(float scale);

    /** The body's height at {@code scale}, without the card's padding. */
    float height(float scale);

    /** Draws the body into the card's padded interior. */
    void extract(WLGraphics2D graphics, float x, float y, float width, float height, float opacity, float scale, int layer);
}
