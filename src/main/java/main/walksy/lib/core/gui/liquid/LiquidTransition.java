package main.walksy.lib.core.gui.liquid;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import org.jetbrains.annotations.Nullable;

/**
 * A screen's open and close transition: the panel grows out of an origin rect (or opens in
 * place) and shrinks back on close, drawn as liquid glass. Repeated {@link #expand()} and
 * {@link #open(LiquidRect)} calls after the first only retarget the panel.
 */
public final class LiquidTransition {

    private final LiquidProfile profile;
    private final float amount;

    /**
     * @param profile the transition's tuning; kept and handed out by {@link #profile()}
     * @param amount  the transition's spring amount
     */
    public LiquidTransition(LiquidProfile profile, float amount) {
        this.profile = profile;
        this.amount = amount;
    }

    /** The profile this transition runs with; callers may change it in place. */
    public LiquidProfile profile() {
        return profile;
    }

    /** Forgets all progress, ready for a fresh open. */
    public void reset() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Sets the rect the panel grows from and the panel's resting rect. */
    public void setEndpoints(LiquidRect origin, LiquidRect panel) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Grows from the origin toward the panel, or retargets when already open. */
    public void expand() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Opens in place at {@code panel}, or retargets when already open. */
    public void open(LiquidRect panel) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Morphs the open panel from {@code before} to {@code after}. */
    public void reshape(LiquidRect before, LiquidRect after) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Closes back along the path it opened on. */
    public void closeSymmetric() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Advances the transition by {@code deltaTicks}. */
    public void update(float deltaTicks) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Openness, 0 (closed) to 1 (open). */
    public float value() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isClosing() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isDoneClosing() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Whether the panel rests and nothing moves. */
    public boolean isSettled() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The panel's current animated rect, or null before anything was opened. */
    @Nullable
    public LiquidRect currentPrimary() {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Draws the transition's glass.
     *
     * @param minecraftAmount the game-style blend passed to the glass, or -1 to follow the UI style
     */
    public void emit(WLGraphics2D graphics, GlassStyle style, int layer, float minecraftAmount) {
        throw new UnsupportedOperationException("TODO");
    }
}
