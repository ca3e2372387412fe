package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.MathUtils;

/**
 * Pressable control state:
 * - press amount (0..1, eased in {@link #update})
 * - lens warp that lags the pointer
 * - outward growth of the control rect proportional to the press
 * All no-ops under the Minecraft presentation (widgets stay flat).
 */
public final class PressFeel {

    /**
     * Press eases in faster than it eases out, at 22 versus 14 per second.
     */
    private static final float PRESS_ATTACK  = 22f;
    private static final float PRESS_RELEASE = 14f;

    /** Rate at which the warp approaches its target. */
    private static final float WARP_RATE = 16f;

    private float press;

    /** Smoothed warp toward the current pointer offset (0 = neutral). */
    private float warpX;
    private float warpY;

    /** Animated live rect, inflated outward by {@link #grow}. */
    private float gx;
    private float gy;
    private float gw;
    private float gh;

    /**
     * Advance the ease and warp lag and recompute the animated rect. Call once per render.
     *
     * @param held    pointer currently pressed down on the control
     * @param mouseX  pointer x (virtual px)
     * @param mouseY  pointer y
     * @param x       control origin x
     * @param y       control origin y
     * @param w       control width
     * @param h       control height
     * @param uiScale uniform ui scale for warp
     */
    public void update(final boolean held, final double mouseX, final double mouseY,
                       final float x, final float y, final float w, final float h,
                       final float uiScale) {
        final float dt = WLRenderSystem.frameDeltaSeconds();

        final boolean minecraft = UiStyle.minecraft();
        // Minecraft never animates the control, snap to rest (no darken, no grow).
        final boolean down = held && !minecraft;
        this.press = MathUtils.approach(this.press, down ? 1f : 0f,
                down ? PRESS_ATTACK : PRESS_RELEASE, dt);

        // Warp toward the pointer offset from the control's center; back to neutral when not held.
        final float warpTargetX = down
                ? WLButton.warpTarget(mouseX, x + w / 2f, w / 2f, uiScale)
                : 0f;
        final float warpTargetY = down
                ? WLButton.warpTarget(mouseY, y + h / 2f, h / 2f, uiScale)
                : 0f;
        this.warpX = MathUtils.approach(this.warpX, warpTargetX, WARP_RATE, dt);
        this.warpY = MathUtils.approach(this.warpY, warpTargetY, WARP_RATE, dt);

        // Outward grow, split evenly on both sides.
        final float grow = this.grow();
        // For example, w 100 fully pressed gives grow 0.06: 3 px on each side, so gx is x - 3 and
        // gw is 106.
        final float gwHalf = w * grow / 2f;
        final float ghHalf = h * grow / 2f;
        this.gx = x - gwHalf;
        this.gy = y - ghHalf;
        // Kept at least 1 px, so the glass and content stretch never get a zero size.
        this.gw = Math.max(1f, w + gwHalf * 2f);
        this.gh = Math.max(1f, h + ghHalf * 2f);
    }

    /** Animated (grown) glass rect origin x. */
    public float x() { return this.gx; }

    /** Animated (grown) glass rect origin y. */
    public float y() { return this.gy; }

    /** Animated (grown) glass rect width. */
    public float w() { return this.gw; }

    /** Animated (grown) glass rect height. */
    public float h() { return this.gh; }

    /**
     * Fractional outward press grow: 0 at rest, 0.06 when fully pressed, always 0 under Minecraft.
     */
    public float grow() {
        // Reads the style live, so switching to Minecraft drops the grow at once, even while press
        // is still easing out.
        return UiStyle.minecraft() ? 0f : WLButton.PRESS_GROW * this.press;
    }

    /**
     * A {@link WLGraphics2D.GlassBuilder} pre-positioned to the current animated (grown)
     * rect, with the pointer warp as stretch and the press-proportional corner radius.
     *
     * @param g      graphics
     * @param radius rest-state corner radius (grows with the press, capped at half the short side)
     */
    public WLGraphics2D.GlassBuilder glass(final WLGraphics2D g, final float radius) {
        // For example, radius 8 fully pressed grows to 8.48, but a 10 px tall rect caps it at 5.
        final float cornerRadius = Math.min(radius * (1f + this.grow()), Math.min(this.gw, this.gh) / 2f);

        return g.glass()
                .dimensions(this.gx, this.gy, this.gw, this.gh)
                .cornerRadius(cornerRadius)
                .stretch(this.warpX, this.warpY);
    }

    /**
     * Runs {@code body} inside a {@link ContentStretch} over the animated rect, using the same
     * warp and a scale of {@code 1 + grow}.
     */
    public void content(final WLGraphics2D g, final Runnable body) {
        // Uses the same rect and warp as glass, so content moves with the glass; values come from
        // the latest update call.
        ContentStretch.run(ContentStretch.of(g.pose(),
                this.gx, this.gy, this.gw, this.gh, this.warpX, this.warpY, 1f + this.grow()), body);
    }

    /** True while the gate is armed and the left mouse button is down. */
    public static boolean held(final PressGate gate) {
        // Requires the button to be physically down as well as an armed gate.
        return gate.isArmed() && WLButton.isLeftMouseDown();
    }
}
