/*
 * Draws an on/off switch as a glass track tinted between a gray "off" style and an accent "on"
 * style, with a LiquidKnob that springs toward 0 or 1. Each extract call stores the track bounds,
 * and the hit test, the knob travel range and the mouse handlers all read them, so input is
 * handled against the bounds from the last frame drawn. A press that moves sideways past a
 * threshold becomes a drag whose fraction steers the knob. On release, onCommit gets either the
 * side the drag ended on or the flipped value. Knob spring state and track tint are kept in a
 * shared weak map under an optional key, so a new control with the same key resumes mid-animation.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.BooleanSupplier;

import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.util.Mth;

public final class ToggleControl {

    public static final float TRACK_W = 30f;
    public static final float TRACK_H = 13f;
    public static final float KNOB_REST_INSET = 1.2f;
    public static final float KNOB_PRESS_OUTSET = 3.5f;
    public static final float KNOB_WIDTH_RATIO = 1.5f;

    /**
     * Measured in unscaled pixels and multiplied by uiScale in mouseDragged; smaller horizontal
     * moves leave the press a click.
     */
    private static final float DRAG_START_THRESHOLD = 2f;

    private final BooleanSupplier value;
    private final float uiScale;
    private final long fadeKeyBase;
    private final java.util.function.Consumer<Boolean> onCommit;

    /**
     * Latched track state used for coloring; it follows the knob position rather than the value,
     * so it can lag the value during animation.
     */
    private boolean trackOn;
    /**
     * Current tint blend from 0 (off style) to 1 (on style), eased toward trackOn each frame.
     */
    private float trackColorMix;
    private float availFade = 1f;

    private final GlassStyle trackOffStyle;
    private final GlassStyle trackOnStyle;
    private final LiquidKnob knob;

    private boolean pressed;
    private boolean dragStarted;
    private float pressX;
    /**
     * Drag position as a 0..1 fraction of knob travel, valid only while dragStarted is true.
     */
    private float dragT;

    /**
     * Written by every extract call; until the first one they stay zero, so hit tests and travel
     * ranges sit at the origin.
     */
    private float trackX0;
    private float trackY0;
    private float trackX1;
    private float trackH;

    /**
     * Weak keys let an entry drop once its key object is unreachable; each array holds spring
     * value, spring velocity and trackColorMix, in that order.
     */
    private static final java.util.Map<Object, float[]> CARRIED = new java.util.WeakHashMap<>();
    private final Object animationKey;
    private ToggleMotion motion = ToggleMotion.DEFAULT;

    public ToggleControl(
            BooleanSupplier value,
            float uiScale,
            long fadeKeyBase,
            java.util.function.Consumer<Boolean> onCommit,
            Integer layerBase
    ) {
        this(value, uiScale, fadeKeyBase, onCommit, layerBase, null);
    }

    public ToggleControl(
            BooleanSupplier value,
            float uiScale,
            long fadeKeyBase,
            java.util.function.Consumer<Boolean> onCommit,
            Integer layerBase,
            Object animationKey
    ) {
        this.animationKey = animationKey;
        this.value = value;
        this.uiScale = uiScale;
        this.fadeKeyBase = fadeKeyBase;
        this.onCommit = onCommit;

        // With a layerBase the knob draws one layer above the track; otherwise it uses the knob's
        // own default layer.
        final int knobLayer = layerBase != null ? layerBase + 1 : LiquidKnob.knobLayer();
        this.knob = new LiquidKnob(value.getAsBoolean() ? 1f : 0f, KNOB_WIDTH_RATIO,
                uiScale, fadeKeyBase + 1L, knobLayer, true);

        GlassStyle off = LiquidKnob.grayTrackStyle();
        if (layerBase != null) off.layer(layerBase);
        this.trackOffStyle = off;
        // The on style starts as a copy of the off style, so it keeps any layer set just above
        // before taking the accent tint.
        this.trackOnStyle = off.copy().tint(LiquidKnob.ACCENT_COLOR(), 1.25f);
        this.trackOn = value.getAsBoolean();
        this.trackColorMix = trackOn ? 1f : 0f;

        // Resume the animation state carried over from a previous control with the same key.
        float[] carried = animationKey == null ? null : CARRIED.get(animationKey);
        if (carried != null) {
            knob.seedSpring(carried[0], carried[1]);
            trackColorMix = carried[2];
        }
    }

    public ToggleControl motion(ToggleMotion m) {
        this.motion = m == null ? ToggleMotion.DEFAULT : m;
        this.knob.motion(this.motion);
        return this;
    }

    /**
     * Called at the end of extract and settle, so the stored snapshot matches the latest frame or
     * settle.
     */
    private void carry() {
        if (animationKey != null) {
            CARRIED.put(animationKey, new float[]{knob.springValue(), knob.springVelocity(), trackColorMix});
        }
    }

    /**
     * Track height minus twice the 1.2 rest inset: (13 - 2.4) * uiScale, which is 10.6 at scale 1.
     */
    private float knobRestHeight() {
        return (TRACK_H - 2.4f) * uiScale;
    }

    /**
     * The range is for the knob center. At scale 1 half the knob width is 10.6 * 1.5 / 2 = 7.95,
     * so min is x0 + 9.15, max is x1 - 9.15, and the center travels 11.7 px on a 30 px track.
     */
    private float knobTravelMin() {
        return trackX0 + KNOB_REST_INSET * uiScale
                + knobRestHeight() * KNOB_WIDTH_RATIO / 2f;
    }

    private float knobTravelMax() {
        return trackX1 - KNOB_REST_INSET * uiScale
                - knobRestHeight() * KNOB_WIDTH_RATIO / 2f;
    }

    public boolean isOverControl(double mx, double my) {
        // Widens the hit box by 2 scaled pixels on every side of the last drawn track.
        float hit = 2f * uiScale;
        return mx >= trackX0 - hit && mx <= trackX1 + hit
                && my >= trackY0 - hit && my <= trackY0 + trackH + hit;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void extract(
            WLGraphics2D g,
            float dt,
            float alpha,
            float x1,
            float rowY,
            float h
    ) {
        final boolean toggleOn = value.getAsBoolean();
        final boolean dragging = pressed && dragStarted;

        // While dragging, the knob follows the pointer fraction; otherwise it heads to 0 or 1 from
        // the current value.
        final float knobTarget = dragging ? dragT : (toggleOn ? 1f : 0f);

        final float trackW = TRACK_W * uiScale;
        final float trackH = TRACK_H * uiScale;
        // The track is right-aligned so it ends at x1, and it is centered vertically in the row of
        // height h.
        final float x0 = x1 - trackW;
        final float y0 = rowY + (h - trackH) / 2f;
        trackX0 = x0;
        trackY0 = y0;
        trackX1 = x1;
        this.trackH = trackH;

        // 1) Advance the knob and draw it.
        knob.extract(g, dt, knobTarget, pressed, dragging, knobTravelMin(), knobTravelMax(),
                y0 + trackH / 2f, knobRestHeight(),
                (TRACK_H + motion.pressOutset * 2f) * uiScale, alpha);

        // 2) Flip the track on/off from the knob's position (with hysteresis) and ease
        //    the tint toward it.
        float pos = knob.position01();
        // Hysteresis: with trackFlip 0.98 the track turns on at position 0.98 or above and off at
        // 0.02 or below; in between it keeps its previous state.
        if (pos >= motion.trackFlip) trackOn = true;
        else if (pos <= 1f - motion.trackFlip) trackOn = false;
        trackColorMix = MathUtils.approach(trackColorMix, trackOn ? 1f : 0f, motion.trackColorSpeed, dt);

        // A press dims the track's opacity.
        float trackAlpha = alpha * (1f - motion.pressTrackDim * knob.pressAmount());
        // The animation is stored before the track is drawn, so a control made later in the same
        // frame can pick it up.
        carry();
        g.glass().dimensions(x0, y0, trackW, trackH)
                .cornerRadius(trackH / 2f)
                .style(trackMaterial().scaled(uiScale).opacity(trackAlpha))
                .extract();
    }

    // Track material, blended toward a neutral inactive style as availability drops to 0.
    private GlassStyle trackMaterial() {
        GlassStyle live = trackStyle();
        // Near-full and near-zero availability skip the lerp and use the live or inactive style
        // directly.
        if (availFade >= 0.999f) return live;
        GlassStyle off = GlassStyle.inactive(live)
                .tint(Theme.get().trackFillSolid(), Theme.tintAlpha(0.9f));
        GlassStyle blend = availFade <= 0.001f ? off : GlassStyle.lerp(off, live, availFade);
        // The blended style gets the live style's layer and fade key again, so it draws in the
        // same place and fade slot.
        blend.layer(live.getLayer());
        if (live.hasFadeKey()) blend.fadeKey(live.getFadeKey());
        return blend;
    }

    public void setAvailability(float a) {
        // The value is clamped to [0, 1] and the knob gets the same clamped value, so knob and
        // track fade together.
        availFade = Math.max(0f, Math.min(1f, a));
        knob.setAvailability(availFade);
    }

    private GlassStyle trackStyle() {
        float offA = trackOffStyle.getTintAlpha();
        float onA = trackOnStyle.getTintAlpha();
        // Alpha is mixed linearly: at mix 0.5 it lies halfway between the off and on tint alphas.
        float mixA = offA + (onA - offA) * trackColorMix;
        return trackOffStyle.copy()
                .tint(blendTint(trackOffStyle.getTintColor(), offA,
                        trackOnStyle.getTintColor(), onA, trackColorMix, mixA), mixA)
                .fadeKey(fadeKeyBase);
    }

    public void settle() {
        pressed = false;
        dragStarted = false;
        knob.settle();
        carry();
    }

    public LiquidRect anchorRect() {
        return new LiquidRect(trackX0, trackY0, trackX1 - trackX0, trackH, trackH / 2f);
    }

    public GlassStyle originStyle(int panelLayer) {
        // Uses the unblended-by-availability track style, scaled, with the caller's panel layer in
        // place of the track's own.
        return trackStyle().scaled(uiScale).layer(panelLayer);
    }

    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent click) {
        // Only button 0 inside the widened hit box starts a press; the press records x for the
        // drag threshold.
        if (click.button() != 0 || !isOverControl(click.x(), click.y())) return false;
        pressed = true;
        dragStarted = false;
        pressX = (float) click.x();
        return true;
    }

    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event) {
        if (!pressed) return false;
        // Only horizontal distance from the press point counts toward starting a drag.
        if (!dragStarted && Math.abs(event.x() - pressX) > DRAG_START_THRESHOLD * uiScale) {
            dragStarted = true;
        }
        if (dragStarted) {
            float tMin = knobTravelMin(), tMax = knobTravelMax();
            // Maps pointer x onto knob travel: at scale 1, a pointer at x0 + 15 (the travel
            // midpoint) gives 0.5. Points outside the range clamp to 0 or 1.
            dragT = Mth.clamp((float) ((event.x() - tMin) / (tMax - tMin)), 0f, 1f);
        }
        return true;
    }

    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        if (!pressed) return false;
        pressed = false;
        final boolean on = this.value.getAsBoolean();
        if (dragStarted) {
            // A drag ending exactly at 0.5 counts as off; onCommit fires only when the result
            // differs from the current value.
            final boolean target = dragT > 0.5f;
            if (target != on) onCommit.accept(target);
        } else if (isOverControl(event.x(), event.y())) {
            onCommit.accept(!on);
        }
        dragStarted = false;
        return true;
    }

    /**
     * Clears the press without committing and, unlike settle, leaves the knob and the stored
     * animation untouched.
     */
    public void cancel() {
        pressed = false;
        dragStarted = false;
    }

    // Blends two tint colors weighted by their alphas, then un-premultiplies by the mixed alpha.
    private static int blendTint(int o, float oA, int n, float nA, float t, float mixA) {
        if (mixA <= 1e-4f) return o;
        int r = premul((o >> 16) & 0xFF, oA, (n >> 16) & 0xFF, nA, t, mixA);
        int g = premul((o >> 8) & 0xFF, oA, (n >> 8) & 0xFF, nA, t, mixA);
        int b = premul(o & 0xFF, oA, n & 0xFF, nA, t, mixA);
        return (r << 16) | (g << 8) | b;
    }

    private static int premul(int oc, float oA, int nc, float nA, float t, float mixA) {
        float v = (oc * oA * (1f - t) + nc * nA * t) / mixA;
        // Rounds to the nearest integer and clamps to 0..255, since the division can push a
        // channel past the byte range.
        return (int) net.minecraft.util.Mth.clamp(Math.round(v), 0f, 255f);
    }
}
