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
        EASE_OUT_CUBIC;

        /** The eased progress at time {@code t}, both 0..1. */
        public float apply(float t) {
            float rest = 1F - Math.max(0F, Math.min(1F, t));
            return 1F - rest * rest * rest;
        }
    }
}
