package main.walksy.lib.core.gui.animation;

/**
 * Timing for screen transitions.
 */
public final class ScreenAnimation {

    private ScreenAnimation() {
    }

    /**
     * How a transition's progress is shaped over time.
     */
    public enum Easing {
        EASE_OUT_CUBIC
    }
}
