package main.walksy.lib.core.utils;

/**
 * Packed {@code 0xAARRGGBB} colour helpers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** {@code argb} with its alpha multiplied by {@code alpha}, clamped to 0-1. */
    public static int withAlpha(int argb, float alpha) {
        float k = Math.max(0f, Math.min(1f, alpha));
        int a = Math.round((argb >>> 24) * k);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Each channel, alpha included, blended from {@code a} (t = 0) to {@code b} (t = 1). */
    public static int lerpColor(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = (a >>> shift) & 0xFF;
            int to = (b >>> shift) & 0xFF;
            result |= (Math.round(from + (to - from) * t) & 0xFF) << shift;
        }
        return result;
    }
}
