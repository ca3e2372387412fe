package main.walksy.lib.core.gui.liquid;

import main.walksy.lib.core.gui.animation.ScreenAnimation;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A screen's open and close transition: the panel grows out of an origin rect (or out of a seed
 * at its centre when opened in place) and shrinks back along the same path on close, drawn as
 * liquid glass. Repeated {@link #expand()} and {@link #open(LiquidRect)} calls after the first
 * only retarget the panel.
 *
 * <p>Progress runs on a spring whose overshoot follows the profile's wobble, or, when the
 * profile names an easing, on that easing over the transition's duration. The game-style look
 * has no motion: every step lands on its target.
 */
public final class LiquidTransition {

    /** Closer than this to its target, and slower than this, the spring is at rest. */
    private static final float REST = 0.001F;

    /** Longest spring step, in seconds. */
    private static final float MAX_STEP = 1F / 240F;

    /** Longest frame fed to the motion, in seconds; a stall does not jump the panel. */
    private static final float MAX_FRAME = 0.1F;

    /** How much damping full wobble takes off a critically damped spring. */
    private static final float WOBBLE_DAMPING = 0.3F;

    /** The seed of an in-place open, as a share of the panel's short side. */
    private static final float SEED_SHARE = 0.25F;

    private final LiquidProfile profile;
    private final float duration;

    /** Where the motion grows from and where it rests; set together, null before. */
    @Nullable
    private LiquidRect origin, panel;
    /** Set by the first open; later opens only retarget. */
    private boolean started;
    private boolean closing;

    /** Openness along origin to panel. */
    private final Motion openness = new Motion();
    /** Progress of a reshape from {@link #reshapeFrom} to the panel. */
    private final Motion shape = new Motion();
    @Nullable
    private LiquidRect reshapeFrom;

    /**
     * @param profile  the transition's tuning; kept and handed out by {@link #profile()}
     * @param duration seconds an eased run takes, and about how long a spring takes to settle
     */
    public LiquidTransition(LiquidProfile profile, float duration) {
        this.profile = profile;
        this.duration = Math.max(0.01F, duration);
        reset();
    }

    /** The profile this transition runs with; callers may change it in place. */
    public LiquidProfile profile() {
        return profile;
    }

    /** Forgets all progress, ready for a fresh open. */
    public void reset() {
        origin = null;
        panel = null;
        reshapeFrom = null;
        started = false;
        closing = false;
        openness.set(0F);
        shape.set(1F);
    }

    /** Sets the rect the panel grows from and the panel's resting rect. */
    public void setEndpoints(LiquidRect origin, LiquidRect panel) {
        this.origin = origin;
        this.panel = panel;
    }

    /** Grows from the origin toward the panel, or retargets when already open. */
    public void expand() {
        if (started || origin == null || panel == null) {
            return;
        }
        started = true;
        openness.set(0F);
        openness.go(1F);
    }

    /** Opens in place at {@code panel}, or retargets when already open. */
    public void open(LiquidRect panel) {
        if (started) {
            this.panel = panel;
            return;
        }
        setEndpoints(LiquidRect.seed(panel, SEED_SHARE * Math.min(panel.w(), panel.h())), panel);
        expand();
    }

    /** Morphs the open panel from {@code before} to {@code after}. */
    public void reshape(LiquidRect before, LiquidRect after) {
        // Starting from the rect on screen keeps a reshape during a reshape from jumping.
        LiquidRect from = currentPrimary();
        panel = after;
        reshapeFrom = from != null ? from : before;
        shape.set(0F);
        shape.go(1F);
    }

    /** Closes back along the path it opened on. */
    public void closeSymmetric() {
        closing = true;
        openness.go(0F);
    }

    /** Advances the transition by {@code deltaTicks}. */
    public void update(float deltaTicks) {
        if (UiStyle.minecraft()) {
            openness.snap();
            shape.snap();
            return;
        }
        float dt = Mth.clamp(deltaTicks / 20F, 0F, MAX_FRAME);
        openness.step(dt);
        shape.step(dt);
    }

    /** Openness, 0 (closed) to 1 (open). */
    public float value() {
        return Mth.clamp(openness.x, 0F, 1F);
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isDoneClosing() {
        return closing && openness.settled();
    }

    /** Whether the panel rests and nothing moves. */
    public boolean isSettled() {
        return openness.settled() && shape.settled();
    }

    /** The panel's current animated rect, or null before anything was opened. */
    @Nullable
    public LiquidRect currentPrimary() {
        if (!started || origin == null || panel == null) {
            return null;
        }
        // Past the panel (a spring's overshoot) the rect keeps growing the same way.
        LiquidRect onPath = LiquidRect.lerp(origin, panel, openness.x);
        return reshapeFrom == null || shape.settled() ? onPath : LiquidRect.lerp(reshapeFrom, onPath, shape.x);
    }

    /**
     * Draws the transition's glass.
     *
     * @param minecraftAmount the game-style blend passed to the glass, or -1 to follow the UI style
     */
    public void emit(WLGraphics2D graphics, GlassStyle style, int layer, float minecraftAmount) {
        LiquidRect body = currentPrimary();
        if (body == null || body.w() < 0.5F || body.h() < 0.5F) {
            return;
        }
        graphics.glass().dimensions(body.x(), body.y(), body.w(), body.h())
                .cornerRadius(body.clampedRadius())
                .style(style.copy().layer(layer))
                .minecraftAmount(minecraftAmount)
                .extract();
    }

    /** One progress value: a damped spring, or an eased run when the profile names an easing. */
    private final class Motion {

        float x, v, target, from, elapsed;
        @Nullable
        ScreenAnimation.Easing easing;

        /** Rests at {@code at}. */
        void set(float at) {
            x = target = from = at;
            v = 0F;
            easing = null;
        }

        /** Starts toward {@code to} from where it is, with the profile's current feel. */
        void go(float to) {
            from = x;
            target = to;
            elapsed = 0F;
            easing = profile.easing;
        }

        void snap() {
            set(target);
        }

        void step(float dt) {
            if (settled()) {
                return;
            }
            if (easing != null) {
                elapsed = Math.min(duration, elapsed + dt);
                x = from + (target - from) * easing.apply(elapsed / duration);
                return;
            }
            // The envelope e^(-zeta * omega * t) falls to REST at the duration.
            float zeta = 1F - WOBBLE_DAMPING * Mth.clamp(profile.wobble, 0F, 1F);
            float omega = (float) -Math.log(REST) / (zeta * duration);
            for (float left = dt; left > 0F; left -= MAX_STEP) {
                float h = Math.min(MAX_STEP, left);
                v += (omega * omega * (target - x) - 2F * zeta * omega * v) * h;
                x += v * h;
            }
            if (Math.abs(target - x) < REST && Math.abs(v) < REST) {
                snap();
            }
        }

        boolean settled() {
            return easing != null ? elapsed >= duration : x == target && v == 0F;
        }
    }
}
