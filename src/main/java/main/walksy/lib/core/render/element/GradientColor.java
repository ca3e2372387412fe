package main.walksy.lib.core.render.element;

/**
 * Bilinear colour interpolation over a rectangle with one ARGB colour per corner.
 */
final class GradientColor {
    private GradientColor() {
    }

    /**
     * The colour at {@code (x, y)}, where {@code (x0, y0)} carries {@code tl} and {@code (x1, y1)}
     * carries {@code br}. Points outside the rectangle take the nearest edge colour.
     */
    static int at(float x, float y, float x0, float y0, float x1, float y1, int tl, int tr, int br, int bl) {
        float tx = fraction(x, x0, x1);
        float ty = fraction(y, y0, y1);
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = channel(tl, shift) + (channel(tr, shift) - channel(tl, shift)) * tx;
            float bottom = channel(bl, shift) + (channel(br, shift) - channel(bl, shift)) * tx;
            int value = Math.round(top + (bottom - top) * ty);
            color |= (Math.max(0, Math.min(255, value)) & 0xFF) << shift;
        }
        return color;
    }

    private static float fraction(float v, float a, float b) {
        if (a == b) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (v - a) / (b - a)));
    }

    private static int channel(int argb, int shift) {
        return (argb >>> shift) & 0xFF;
    }
}
