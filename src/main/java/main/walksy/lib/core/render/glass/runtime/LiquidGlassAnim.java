package main.walksy.lib.core.render.glass.runtime;

/**
 * The global glass animation state and the default values of every glass parameter a
 * {@link main.walksy.lib.core.render.glass.api.GlassStyle} leaves unset. A debug step of 1.5 or
 * less turns off the compositing shortcuts (scissors, fast interiors, the HUD layer).
 */
public final class LiquidGlassAnim {
    /** Every compositing step on; 1.5 or less would turn the shortcuts off. */
    private static final float DEBUG_STEP = 3f;
    /** Lengths in device pixels unless marked; percentages as the glass editor shows them. */
    private static final float HOVER_SCALE_PX = 2f;
    private static final float FOCUS_SCALE_PX = 2f;
    private static final float FOCUS_BORDER_WIDTH_PX = 2f;
    private static final float FOCUS_BORDER_INTENSITY = 0.6f;
    /** Pulses of the focus ring per second. */
    private static final float FOCUS_BORDER_SPEED = 1f;
    /** GUI units, like a style's own shadow; the offset points down. */
    private static final float SHADOW_EXPAND = 6f;
    private static final float SHADOW_FACTOR = 0.5f;
    private static final float SHADOW_OFFSET_Y = 3f;
    private static final int BLUR_RADIUS = 10;
    /** Index of refraction; 1 bends nothing. */
    private static final float REF_FACTOR = 1.5f;
    private static final float REF_THICKNESS = 6f;
    private static final float REF_DISPERSION = 0.15f;
    private static final float FRESNEL_RANGE = 8f;
    private static final float FRESNEL_HARDNESS = 10f;
    private static final float FRESNEL_FACTOR = 20f;
    private static final float GLARE_RANGE = 10f;
    private static final float GLARE_HARDNESS = 10f;
    private static final float GLARE_CONVERGENCE = 50f;
    private static final float GLARE_OPPOSITE_FACTOR = 50f;
    /** Toward the upper left, like the rim light. */
    private static final float GLARE_ANGLE_RAD = (float) Math.toRadians(135.0);

    /** Called once per frame; none of these settings moves with time. */
    public void update(double dtSeconds) {
    }

    public float debugStep() { return DEBUG_STEP; }

    /** 0: the glass is drawn at full resolution, not on a coarse grid. */
    public float pixelatedGridSize() { return 0f; }

    public float hoverScalePx() { return HOVER_SCALE_PX; }

    public float focusScalePx() { return FOCUS_SCALE_PX; }

    public float focusBorderWidthPx() { return FOCUS_BORDER_WIDTH_PX; }

    public float focusBorderIntensity() { return FOCUS_BORDER_INTENSITY; }

    public float focusBorderSpeed() { return FOCUS_BORDER_SPEED; }

    public float shadowExpand() { return SHADOW_EXPAND; }

    public float shadowFactor() { return SHADOW_FACTOR; }

    public float shadowOffsetX() { return 0f; }

    public float shadowOffsetY() { return SHADOW_OFFSET_Y; }

    /** Clear glass: an unset tint adds no colour. */
    public float tintAlpha() { return 0f; }

    /** Shapes do not melt into each other unless a style asks. */
    public float smoothing() { return 0f; }

    public int blurRadiusInt() { return BLUR_RADIUS; }

    public float refStrength() { return 1f; }

    public float refThickness() { return REF_THICKNESS; }

    public float refFactor() { return REF_FACTOR; }

    public float refDispersion() { return REF_DISPERSION; }

    public float refFresnelRange() { return FRESNEL_RANGE; }

    public float refFresnelHardness() { return FRESNEL_HARDNESS; }

    public float refFresnelFactor() { return FRESNEL_FACTOR; }

    public float glareRange() { return GLARE_RANGE; }

    public float glareHardness() { return GLARE_HARDNESS; }

    public float glareConvergence() { return GLARE_CONVERGENCE; }

    public float glareOppositeFactor() { return GLARE_OPPOSITE_FACTOR; }

    /** No directional glare unless a style sets one, so a blend of two unset styles adds none. */
    public float glareFactor() { return 0f; }

    public float glareAngleRad() { return GLARE_ANGLE_RAD; }
}
