package main.walksy.lib.core.gui.liquid;

import main.walksy.lib.core.gui.animation.ScreenAnimation;

import org.jetbrains.annotations.Nullable;

/**
 * Tuning for a screen's open and close transition. All fields are plain mutables; each preset
 * returns a fresh instance, so a caller may change its copy without touching other screens.
 */
public final class LiquidProfile {

    /**
     * Spring wobble amount, 0..1 (0 = no overshoot).
     */
    public float wobble = 1.0F;

    /**
     * Easing that shapes the progress, or null to let the spring alone drive it.
     */
    @Nullable
    public ScreenAnimation.Easing easing;

    /**
     * The default feel: a springy grow with full wobble.
     */
    public static LiquidProfile smooth() {
        return new LiquidProfile();
    }
}
