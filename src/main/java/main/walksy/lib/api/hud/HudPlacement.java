package main.walksy.lib.api.hud;

/**
 * Where a hud element currently sits on screen, in GUI-scaled pixels.
 */
public interface HudPlacement {

    /** The stable id the layout stores the placement under. */
    String id();

    /** Whether the element is currently drawn. */
    boolean visible();

    float screenX();

    float screenY();

    float width();

    float height();
}
