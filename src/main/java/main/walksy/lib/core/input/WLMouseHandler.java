package main.walksy.lib.core.input;

/**
 * The mouse as the library's screens see it.
 */
public final class WLMouseHandler {

    /** On while the left mouse button is held. */
    public boolean isLeftDown() {
        throw new UnsupportedOperationException("TODO");
    }
}
