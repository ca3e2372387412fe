package main.walksy.lib.core.render;

/**
 * A defocus of drawn content made of offset, faded copies ("taps"). While it is active, fills,
 * blits and text draw once per tap instead of once.
 */
public final class ContentDefocus {
    /** Defocus starts off; while off, every draw takes its plain path. */
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public int tapCount() {
        throw new UnsupportedOperationException("TODO");
    }

    /** {@code argb} as drawn by tap {@code tap}. */
    public int tapColor(int argb, int tap) {
        throw new UnsupportedOperationException("TODO");
    }

    public float tapDx(int tap) {
        throw new UnsupportedOperationException("TODO");
    }

    public float tapDy(int tap) {
        throw new UnsupportedOperationException("TODO");
    }
}
