package main.walksy.lib.core.utils;

/**
 * Animation maths.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Eases {@code current} toward {@code target}, closing the fraction {@code 1 - e^(-rate * dt)}
     * of the gap, so the motion is the same at any frame rate and never overshoots.
     *
     * @param rate      how fast, per second
     * @param dtSeconds the time since the last step
     */
    public static float approach(float current, float target, float rate, float dtSeconds) {
        float k = 1f - (float) Math.exp(-rate * Math.max(0f, dtSeconds));
        return current + (target - current) * k;
    }
}
