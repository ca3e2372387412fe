package main.walksy.lib.core.gui.widget;

import org.jetbrains.annotations.Nullable;

/**
 * Press gate for pressable controls: a press arms the gate with a bounds test and an action,
 * and the action runs at most once, on release, only if the release point passes the bounds
 * test. Releasing elsewhere disarms without firing.
 */
public final class PressGate {

    /** Bounds test in the same virtual-px space as {@code MouseButtonEvent}. */
    @FunctionalInterface
    public interface Target { boolean contains(double mouseX, double mouseY); }

    /**
     * target and action are set and cleared together.
     */
    @Nullable private Target target;

    @Nullable private Runnable action;

    /** Record a press with the caller's bounds test as {@code target} and its action as
     *   {@code action}. Returns {@code true}. */
    public boolean arm(final Target target, final Runnable action) {
        this.target = target; this.action = action;
        return true;
    }

    /** True if a press has been {@link #arm armed} and not yet released or cancelled. */
    public boolean isArmed() {
        // Armed state depends only on action, so arming with a null action leaves the gate
        // unarmed.
        return this.action != null;
    }

    /** Drop an armed press without firing. */
    public void cancel() { this.target = null; this.action = null; }

    /**
     * Call from {@code onRelease}. Fires {@code action} iff it was armed and the release point
     * passes the {@code target} bounds. Always disarms; returns {@code true} if it had been armed.
     */
    public boolean release(final double mouseX, final double mouseY) {
        final Runnable a = this.action;
        final Target t = this.target;
        // Disarms before running the action, so the action can re-arm the gate or throw without
        // leaving a stale press.
        this.cancel();
        if (a == null) return false;
        // A null target never fires but still reports that the gate was armed.
        if (t != null && t.contains(mouseX, mouseY)) a.run();
        return true;
    }
}
