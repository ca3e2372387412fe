package main.walksy.lib.core.toast;

/**
 * The screen corner notifications stack in.
 */
public enum ToastCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /** On for the corners on the right edge of the screen. */
    public boolean isRight() {
        return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }
}
