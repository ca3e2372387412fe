package main.walksy.lib.core.render;

/**
 * A defocus of drawn content made of offset, faded copies ("taps"). While it is active, fills,
 * blits and text draw once per tap instead of once.
 */
public final class ContentDefocus {
    /** One tap in place and four on a ring around it. */
    private static final int TAPS = 5;
    /** Radius of the ring of taps in GUI units. */
    private static final float RADIUS = 1f;

    /** Defocus starts off; while off, every draw takes its plain path. */
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public int tapCount() {
        return TAPS;
    }

    /**
     * {@code argb} as drawn by tap {@code tap}: the same colour with the alpha that, blended
     * {@link #tapCount} times over itself, gives back the original alpha.
     */
    public int tapColor(int argb, int tap) {
        float alpha = (argb >>> 24) / 255f;
        float tapAlpha = 1f - (float) Math.pow(1f - alpha, 1.0 / TAPS);
        return Math.round(tapAlpha * 255f) << 24 | (argb & 0x00FFFFFF);
    }

    public float tapDx(int tap) {
        return tap == 0 ? 0f : RADIUS * (float) Math.cos(angle(tap));
    }

    public float tapDy(int tap) {
        return tap == 0 ? 0f : RADIUS * (float) Math.sin(angle(tap));
    }

    // The ring taps sit on the diagonals.
    private static double angle(int tap) {
        return Math.PI * (0.25 + 0.5 * (tap - 1));
    }
}
