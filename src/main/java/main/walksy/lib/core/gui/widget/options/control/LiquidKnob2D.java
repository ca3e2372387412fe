/*
 * Draws a two-axis glass knob that glides toward a target point and turns from a flat body into a
 * refracting lens while it moves. Each extract call steps separate X and Y position springs,
 * measures how far they lag the target, and uses that lag, or an active drag or auto-move, to
 * drive a material blend and a size spring. It then builds a style from the blend and submits one
 * circle. It must be called every frame with the elapsed time, because all motion state advances
 * only there.
 */
package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.util.Mth;

public final class LiquidKnob2D {


    private static final float AUTO_STIFFNESS = 3600f;
    /**
     * Critical damping for the unit-mass Spring1D: 2·sqrt(3600) = 120, so auto moves settle
     * quickly without overshoot.
     */
    private static final float AUTO_DAMPING = 2f * (float) Math.sqrt(AUTO_STIFFNESS);

    private static final float LENS_THICKNESS_FRACTION = 0.30f;

    private static final float LENS_REACH = 0.60f;
    private final LiquidKnob.Spring1D posSpringX;
    private final LiquidKnob.Spring1D posSpringY;
    private final LiquidKnob.Spring1D sizeSpring = new LiquidKnob.Spring1D(0f);
    private float materialAmount;
    private final float uiScale;
    private final long fadeKey;
    private final GlassStyle restStyle, glassStyle;
    private final float restDiameter, pressDiameter;

    public LiquidKnob2D(float position01X, float position01Y, float uiScale, long fadeKey,
                        int layer, float restDiameter, float pressDiameter) {
        this.posSpringX = new LiquidKnob.Spring1D(position01X);
        this.posSpringY = new LiquidKnob.Spring1D(position01Y);
        this.uiScale = uiScale;
        this.fadeKey = fadeKey;
        this.restStyle = LiquidKnob.restKnobStyle(layer);
        this.glassStyle = LiquidKnob.glassKnobStyle(layer);
        this.restDiameter = restDiameter;
        this.pressDiameter = pressDiameter;
    }

    /**
     * Changes the shared glass style in place, so every later frame draws without the inner
     * shadow.
     */
    public LiquidKnob2D withoutInnerShadow() {
        glassStyle.innerShadow(0f);
        return this;
    }

    float positionX01() { return posSpringX.value; }

    float positionY01() { return posSpringY.value; }

    /**
     * Largest diameter the knob can reach: size is clamped to 1.25, so a rest diameter of 10 and a
     * press diameter of 14 give max(10, 15) = 15, times uiScale.
     */
    float diameter() { return Math.max(restDiameter, restDiameter + (pressDiameter - restDiameter) * 1.25f) * uiScale; }

    public void extract(WLGraphics2D graphics, float deltaTime,
                        float targetX01, float targetY01, boolean dragging, boolean auto,
                        float travelMinX, float travelMaxX, float travelMinY, float travelMaxY,
                        float alpha) {
        if (!Float.isFinite(deltaTime) || deltaTime < 0f) deltaTime = 0f;

        // While dragging or auto-moving, the knob is forced to full glass and uses the pressed
        // size spring.
        boolean live = dragging || auto;
        float k = dragging ? LiquidKnob.DRAG_STIFFNESS : auto ? AUTO_STIFFNESS : LiquidKnob.SETTLE_STIFFNESS;
        float damping = dragging ? LiquidKnob.DRAG_DAMPING : auto ? AUTO_DAMPING : LiquidKnob.SETTLE_DAMPING;
        posSpringX.step(targetX01, k, damping, deltaTime);
        posSpringY.step(targetY01, k, damping, deltaTime);
        if (!Float.isFinite(posSpringX.value)) { posSpringX.value = targetX01; posSpringX.velocity = 0f; }
        if (!Float.isFinite(posSpringY.value)) { posSpringY.value = targetY01; posSpringY.velocity = 0f; }

        float lagDx = posSpringX.value - targetX01;
        float lagDy = posSpringY.value - targetY01;
        float lag = (float) Math.sqrt(lagDx * lagDx + lagDy * lagDy);
        // Lag is the straight-line distance in normalized units: a lag of 0.2 gives 0.2 / 0.4 =
        // 0.5 glass.
        float slideGlass = Mth.clamp(lag / LiquidKnob.MELT_BLEND_SPAN, 0f, 1f);
        float materialTarget = UiStyle.minecraft() ? 0f : (live ? 1f : slideGlass);
        materialAmount = MathUtils.approach(materialAmount, materialTarget,
                materialTarget > materialAmount ? LiquidKnob.MATERIAL_IN_SPEED : LiquidKnob.MATERIAL_OUT_SPEED,
                deltaTime);

        // When idle, size eases toward the material without overshoot, and its velocity is zeroed
        // so a later press starts from rest.
        if (live) sizeSpring.step(materialAmount, LiquidKnob.SIZE_STIFFNESS, LiquidKnob.SIZE_DAMPING, deltaTime);
        else { sizeSpring.value = MathUtils.approach(sizeSpring.value, materialAmount, LiquidKnob.SIZE_FOLLOW_SPEED, deltaTime); sizeSpring.velocity = 0f; }
        if (!Float.isFinite(sizeSpring.value)) { sizeSpring.value = materialAmount; sizeSpring.velocity = 0f; }
        // The upper clamp lets spring overshoot swell the knob up to 25% past its press size.
        float sizeAmount = Math.max(0f, Math.min(1.25f, sizeSpring.value));

        float loD = restDiameter + (pressDiameter - restDiameter) * sizeAmount;
        float d = loD * uiScale;
        // The spring value is clamped, so overshoot never draws the knob outside its travel box.
        float px = travelMinX + (travelMaxX - travelMinX) * Mth.clamp(posSpringX.value, 0f, 1f);
        float py = travelMinY + (travelMaxY - travelMinY) * Mth.clamp(posSpringY.value, 0f, 1f);

        GlassStyle style = GlassStyle.lerp(restStyle, glassStyle, materialAmount);
        // Maps material 0.85..1 onto 0..1: material 0.925 gives 0.5, for a lens reach of 0.30.
        float reachIn = materialAmount <= LiquidKnob.REACH_GATE_START ? 0f
                : (materialAmount - LiquidKnob.REACH_GATE_START) / (1f - LiquidKnob.REACH_GATE_START);
        style.refractionReach(LENS_REACH * reachIn);


        // Thickness is 30% of the logical diameter, and only once the lens has started forming.
        style.refractionThickness(reachIn > 0f ? loD * LENS_THICKNESS_FRACTION : 0f);


        style.refractionFactor(1f);
        style = style.fadeKey(fadeKey).scaled(uiScale).opacity(style.getOpacity() * alpha);

        // A corner radius of half the side turns the square into a circle.
        graphics.glass()
                .dimensions(px - d / 2f, py - d / 2f, d, d)
                .cornerRadius(d / 2f)
                .style(style)
                .extract();
    }
}
