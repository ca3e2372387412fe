package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.util.Mth;

public final class LiquidKnob {

    /** 3.5 px glass band, in device pixels. */
    private static final float GLASS_BAND_PX = 3.5f;
    /** Blur radius of the knob. 0 = no blur. */
    public static final int GLASS_BLUR = 0;
    /** Liquid lens reach. */
    private static final float KNOB_LENS_REACH = 0.30f;
    /** Liquid lens thickness. */
    private static final float KNOB_LENS_BAND = 2.0f;
    private static final float KNOB_LENS_FACTOR = 1.6f;
    /** Lens chromatic dispersion along the rim. */
    private static final float KNOB_LENS_DISPERSION = 10.0f;
    /** Bevel relief per glass band. */
    private static final float GLASS_BEVEL_PER_BAND = 0.34f;


    private static final int   GLASS_RING_COLOR  = 0xFFFFFF;
    private static final float LIGHT_TOP_RING    = 0.21f, DARK_TOP_RING    = 0.19f;
    private static final float LIGHT_TOP_GLOW    = 0.07f, DARK_TOP_GLOW    = 0.06f;
    private static final float LIGHT_BOTTOM_RING = 0.21f, DARK_BOTTOM_RING = 0.14f;
    private static final float LIGHT_BOTTOM_GLOW = 0.08f, DARK_BOTTOM_GLOW = 0.06f;
    private static final float LIGHT_OUTLINE_TOP = 0.45f, LIGHT_OUTLINE_BOTTOM = 1.00f;
    private static final float DARK_OUTLINE_TOP  = 0.45f, DARK_OUTLINE_BOTTOM = 0.60f;
    private static final float GLOW_BAND_PX      = 10f;

    public static final int   PANEL_RING_COLOR = 0xFFFFFF;
    public static final float PANEL_RING       = 0.22f;

    /** Refraction factor of the bevel surface. */
    private static final float GLASS_REFRACTION_FACTOR = 1.5f;
    /** Fresnel factor of the specular shine. */
    private static final float GLASS_SHINE = 30f;
    private static final float GLASS_SHINE_TIGHTNESS = 30f;
    private static final float GLASS_OUTLINE_WIDTH = 1.0f;
    /** A dark hairline outline. */
    private static final int GLASS_OUTLINE_COLOR = 0x000000;

    /** Drag spring. */
    static final float DRAG_STIFFNESS = 300f, DRAG_DAMPING = 34.6f;
    /** Drop settle. */
    static final float SETTLE_STIFFNESS = 120f, SETTLE_DAMPING = 15f;
    /** Jelly stretch spring. */
    private static final float STRETCH_STIFFNESS = 150f, STRETCH_DAMPING = 9f;
    /** Stretch in pixels per pixel of velocity. */
    private static final float STRETCH_PER_VELOCITY = 0.035f;
    /** Max jelly stretch. */
    private static final float MAX_KNOB_STRETCH = 4f;
    /** Minimum squash ratio at full stretch. */
    private static final float MIN_HEIGHT_SCALE = 0.80f;
    private static final float DISABLED_MIX = 0.5f;
    /** Material crossfade: fast to glass, slower back to rest. */
    static final float MATERIAL_IN_SPEED = 40f, MATERIAL_OUT_SPEED = 12f;
    /** Position lag that maps to a full glass blend. */
    static final float MELT_BLEND_SPAN = 0.4f;
    /** Size spring while pressed. */
    static final float SIZE_STIFFNESS = 400f, SIZE_DAMPING = 20f;
    /** Idle size follow speed. */
    static final float SIZE_FOLLOW_SPEED = 40f;
    /** Material amount at which the refractive lens starts forming. */
    static final float REACH_GATE_START = 0.85f;

    public static int ACCENT_COLOR() { return Theme.get().accentRgb(); }

    static final class Spring1D {
        /**
         * Caps the integration substep so a long frame is split into several short strides rather
         * than taken in one large jump.
         */
        private static final float MAX_STEP = 1f / 240f;
        float value, velocity;
        Spring1D(float v) { this.value = v; }

        /**
         * Semi-implicit Euler: velocity is updated first, and the position then moves with the new
         * velocity. A frame of dt = 0.05 s runs ceil(0.05 * 240) = 12 substeps of about 0.0042 s
         * each. In Minecraft style the spring snaps straight to the target and drops its velocity.
         * A dt of zero or below leaves the state unchanged.
         */
        void step(float target, float k, float d, float dt) {
            if (UiStyle.minecraft()) {
                value = target;
                velocity = 0f;
                return;
            }
            if (dt <= 0f) return;
            int steps = (int) Math.ceil(dt / MAX_STEP);
            float h = dt / steps;
            for (int i = 0; i < steps; i++) {
                float a = (target - value) * k - velocity * d;
                velocity += a * h;
                value += velocity * h;
            }
        }
    }

    private final Spring1D posSpring;
    private final Spring1D stretchSpring = new Spring1D(0f);
    private float materialAmount;
    private final Spring1D sizeSpring = new Spring1D(0f);
    private final float uiScale;
    private final float widthRatio;
    private float restWidthRatio;
    private final GlassStyle restStyle, glassStyle;
    private final long fadeKey;

    /** Availability fade (0..1); below 1 the knob blends toward its inactive style. */
    private float availFade = 1f;
    /**
     * Clamped to 0..1, so out-of-range callers still land on a valid blend.
     */
    public void setAvailability(float fade) { availFade = Math.max(0f, Math.min(1f, fade)); }

    /**
     * Returns s itself when fade is at least 0.999. At 0.001 or below it returns the fully
     * inactive style. In between it lerps from inactive (fade 0) toward s (fade 1).
     */
    static GlassStyle dimmed(GlassStyle s, float fade) {
        if (fade >= 0.999f) return s;
        // Tint toward the track fill and keep the tint alpha at least at the 0.9 level.
        GlassStyle g = GlassStyle.inactive(s);
        g.tint(ColorUtils.lerpColor(g.getTintColor(), Theme.get().trackFillSolid(), DISABLED_MIX),
                Math.max(g.getTintAlpha(), Theme.tintAlpha(0.9f)));
        GlassStyle lerped = fade <= 0.001f ? g : GlassStyle.lerp(g, s, fade);
        // The layer and fade key are reapplied from s after the lerp, so the dimmed style keeps
        // the source's values.
        lerped.layer(s.getLayer());
        if (s.hasFadeKey()) lerped.fadeKey(s.getFadeKey());
        return lerped;
    }

    /** Layer for a knob. */
    public static int knobLayer() { return 12; }

    public LiquidKnob(float position01, float widthRatio, float uiScale, long fadeKey) {
        this(position01, widthRatio, uiScale, fadeKey, knobLayer());
    }

    public LiquidKnob(float position01, float widthRatio, float uiScale, long fadeKey, int layer) {
        this(position01, widthRatio, uiScale, fadeKey, layer, false);
    }

    /**
     * restWidthRatio starts equal to widthRatio until restWidthRatio(float) overrides it.
     */
    public LiquidKnob(float position01, float widthRatio, float uiScale, long fadeKey,
                      int layer, boolean accent) {
        this.posSpring = new Spring1D(position01);
        this.widthRatio = widthRatio;
        this.restWidthRatio = widthRatio;
        this.uiScale = uiScale;
        this.fadeKey = fadeKey;
        this.restStyle = restKnobStyle(layer);
        // The moving material is the lensed style, not glassKnobStyle, so it carries no control
        // tint.
        this.glassStyle = lensedKnobStyle(layer);
    }

    /** Sets this knob's spring-motion profile; null falls back to the default. Chainable. */
    public LiquidKnob motion(ToggleMotion motion) {
        this.motion = motion == null ? ToggleMotion.DEFAULT : motion;
        return this;
    }

    private ToggleMotion motion = ToggleMotion.DEFAULT;

    /** Width ratio of the knob at rest; the pressed widening starts from this ratio. */
    LiquidKnob restWidthRatio(float ratio) { this.restWidthRatio = ratio; return this; }

    /** Rest knob: flat, unlensed body. */
    static GlassStyle restKnobStyle(int layer) {
        return new GlassStyle()
                .layer(layer)
                .blurRadius(GLASS_BLUR)
                // Solid knob body rather than a translucent glass tint.
                .tint(Theme.get().knobBody(), 1.25f)
                .refractionStrength(0f)
                .refractionThickness(0f)
                .refractionFactor(1f)
                .refractionDispersion(0f)
                .refractionReach(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .brightEdge(0f)
                .sideDarken(0, 0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .innerShadow(0f)
                .outlineDirectional(Theme.get().outlineWidth(),
                        Theme.get().shadowColor(), 0f, 0f, 0f, 0f);
    }

    /** Lensed knob tinted with the control tint. */
    static GlassStyle glassKnobStyle(int layer) {
        return lensedKnobStyle(layer)
                .tint(Theme.get().controlTint(), Theme.get().controlTintAlpha());
    }

    /** Flush control bevel: tinted glass with a faint inner rim, edge profile and outline. The
     * lens styles below are built on top of this. */
    public static GlassStyle bevelKnobStyle(int layer) {
        // Glass band in logical units.
        float perPixel = Math.max(1f, DevicePixels.perLogicalY());
        float px = GLASS_BAND_PX / perPixel;
        boolean dark = Theme.get().isDark();
        return new GlassStyle()
                .layer(layer)
                .blurRadius(GLASS_BLUR)
                .tint(Theme.get().controlGlassTint(), Theme.get().controlGlassAlpha())
                .bevel(px * GLASS_BEVEL_PER_BAND)
                .refractionThickness(px)
                .refractionFactor(GLASS_REFRACTION_FACTOR)
                .refractionDispersion(0f)
                .refractionShift(0f)
                .fresnelRange(0f).fresnelFactor(GLASS_SHINE).fresnelHardness(GLASS_SHINE_TIGHTNESS)
                .glareRange(0f).glareHardness(0f)
                .edgeDarken(0f)
                .innerShadow(0f)
                .brightEdge(0f)
                .innerRim(GLASS_RING_COLOR, dark ? DARK_TOP_RING : LIGHT_TOP_RING, false)
                .edgeProfile(GLOW_BAND_PX / perPixel, dark ? DARK_TOP_GLOW : LIGHT_TOP_GLOW, dark ? DARK_BOTTOM_RING : LIGHT_BOTTOM_RING, dark ? DARK_BOTTOM_GLOW : LIGHT_BOTTOM_GLOW, dark ? DARK_OUTLINE_TOP : LIGHT_OUTLINE_TOP, dark ? DARK_OUTLINE_BOTTOM : LIGHT_OUTLINE_BOTTOM)
                .outlineWithShadow(GLASS_OUTLINE_WIDTH, GLASS_OUTLINE_COLOR,
                        Theme.get().glassOutlineAlpha(),
                        0.07f, 1.25f, 3.0f)
                .themed();
    }

    /** Liquid lens: the bevel surface with the liquid refraction layered on. */
    public static GlassStyle lensedKnobStyle(int layer) {
        // Calls later in the chain override the bevel's values. Tint alpha becomes 0,
        // refractionThickness becomes 2.0 instead of px, and the bevel becomes 0.68.
        return bevelKnobStyle(layer)
                .tint(Theme.get().knobBody(), 0f)
                .innerShadow(Theme.get().innerShadow())
                .refractionReach(KNOB_LENS_REACH)
                .refractionThickness(KNOB_LENS_BAND)
                .bevel(0.68f)
                .refractionFactor(KNOB_LENS_FACTOR)
                .refractionDispersion(KNOB_LENS_DISPERSION)
                .lensFold(1f);
    }

    /** The plain convex lens preset, without the bevel surface. */
    public static GlassStyle lensKnobStyle(int layer) {
        return new GlassStyle()
                .layer(layer)
                .blurRadius(GLASS_BLUR)
                .tint(Theme.get().knobBody(), 0f)
                .bevel(0f)
                .refractionReach(KNOB_LENS_REACH)
                .refractionThickness(KNOB_LENS_BAND)
                .refractionFactor(KNOB_LENS_FACTOR)
                .refractionDispersion(KNOB_LENS_DISPERSION)
                .fresnelRange(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .lensFold(1f)
                .refractionShift(0f)
                .edgeDarken(0f)
                .brightEdge(0.45f)
                .sideDarken(0, 0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .standardShadowDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), Theme.get().outlineAlpha())
                .themed();
    }

    /** Toggle knob material: same as {@link #lensedKnobStyle}. */
    public static GlassStyle toggleBevelKnobStyle(int layer) {
        return lensedKnobStyle(layer);
    }

    /**
     * The neutral track of a toggle: the theme's track fill, no refraction, no rim and no shadow.
     */
    public static GlassStyle grayTrackStyle() {
        return new GlassStyle()
                .layer(10)
                .blurRadius(GLASS_BLUR)
                .tint(Theme.get().trackFill(), Theme.get().trackFillAlpha())
                .refractionStrength(0f)
                .refractionThickness(0f)
                .refractionFactor(1f)
                .refractionDispersion(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .edgeDarken(0f)
                .brightEdge(0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }

    /**
     * The accent-colored (on) state for a toggle: a solid accent fill on the same plain surface as
     * {@link #grayTrackStyle()}, one layer above it.
     */
    public static GlassStyle accentFillStyle() {
        return grayTrackStyle()
                .layer(11)
                .tint(ACCENT_COLOR(), 1.25f) // >1 = solid accent body edge to edge
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }

    public float position01() { return posSpring.value; }

    /** Access to the position spring state, so it can be read and reseeded. */
    float springValue() { return posSpring.value; }
    float springVelocity() { return posSpring.velocity; }
    /**
     * Overwrites position and velocity together; the next step continues from this state.
     */
    void seedSpring(float v, float vel) { posSpring.value = v; posSpring.velocity = vel; }

    /** Snaps the material, size and stretch state to rest. The position spring is left as is. */
    void settle() {
        materialAmount = 0f;
        sizeSpring.value = 0f; sizeSpring.velocity = 0f;
        stretchSpring.value = 0f; stretchSpring.velocity = 0f;
    }

    /**
     * Advances the position, material, size and stretch state by deltaTime, then submits one
     * rounded glass rectangle. Diameters are blended between restDiameter and busyDiameter.
     */
    public void extract(WLGraphics2D graphics, float deltaTime,
                        float targetPosition01, boolean pressed, boolean dragging,
                        float travelMin, float travelMax, float knobY,
                        float restDiameter, float busyDiameter, float alpha) {

        final ToggleMotion m = this.motion;

        // A non-finite or negative frame time becomes 0, so the springs do not step this frame.
        if (!Float.isFinite(deltaTime) || deltaTime < 0f) deltaTime = 0f;
        posSpring.step(targetPosition01, dragging ? m.dragStiffness : m.settleStiffness, dragging ? m.dragDamping : m.settleDamping, deltaTime);
        // A non-finite spring value is reset onto the target and its velocity is dropped.
        if (!Float.isFinite(posSpring.value)) { posSpring.value = targetPosition01; posSpring.velocity = 0f; }
        // Material follows how far the knob lags its target; a press forces full glass.
        float slideGlass = Mth.clamp(Math.abs(posSpring.value - targetPosition01) / MELT_BLEND_SPAN, 0f, 1f);
        // Minecraft style always keeps the rest material.
        float materialTarget = UiStyle.minecraft() ? 0f : (pressed ? 1f : slideGlass);
        // The material rises at materialIn and falls at materialOut.
        materialAmount = MathUtils.approach(materialAmount, materialTarget,
                materialTarget > materialAmount ? m.materialIn : m.materialOut, deltaTime);

        if (pressed) sizeSpring.step(materialAmount, m.sizeStiffness, m.sizeDamping, deltaTime);
        else if (m.springRelease) sizeSpring.step(materialAmount, m.releaseStiffness, m.releaseDamping, deltaTime);
        else { sizeSpring.value = MathUtils.approach(sizeSpring.value, materialAmount, m.sizeFollow, deltaTime); sizeSpring.velocity = 0f; }
        if (!Float.isFinite(sizeSpring.value)) { sizeSpring.value = materialAmount; sizeSpring.velocity = 0f; }

        // The upper bound of 1.25 lets the spring overshoot the busy size by up to a quarter of
        // the press growth.
        float sizeAmount = Math.max(0f, Math.min(1.25f, sizeSpring.value));

        // Jelly stretch from the position velocity, capped at 1.5x the profile's max stretch.
        float travelSpan = travelMax - travelMin;
        // The velocity is in travel fractions per second, so scaling by the span gives pixels per
        // second. For example, 2/s across 100 px is 200 px/s, which at 0.035 gives 7 px of stretch
        // before the cap.
        float vPx = Math.abs(posSpring.velocity) * travelSpan;
        float desiredIncoming = Math.min(m.maxStretch * uiScale, vPx * m.stretchPerVelocity);
        stretchSpring.step(desiredIncoming, m.stretchStiffness, m.stretchDamping, deltaTime);
        if (!Float.isFinite(stretchSpring.value)) { stretchSpring.value = 0f; stretchSpring.velocity = 0f; }
        else stretchSpring.value = Math.min(stretchSpring.value, m.maxStretch * 1.5f * uiScale);
        // A negative rebound of the stretch spring never narrows the knob.
        float incoming = Math.max(0f, stretchSpring.value);

        float baseDiameter = restDiameter + (busyDiameter - restDiameter) * sizeAmount;
        // The press width comes from the profile, or from this knob's width ratio if unset.
        float phw = m.pressWidthRatio > 0f ? m.pressWidthRatio : widthRatio;
        // Unlike the diameter, the widening stops at the full press width and does not follow the
        // overshoot.
        float widenAllow = Math.min(1f, sizeAmount);
        float ratio = restWidthRatio + (phw - restWidthRatio) * widenAllow;
        float baseWidth = baseDiameter * ratio;
        float width = baseWidth + incoming;
        // Squash the height by baseWidth/width, but not below the profile's minimum.
        float heightScale = Math.max(m.minHeightScale, baseWidth / width);
        float height = baseDiameter * heightScale;
        // Clamped so an overshooting spring never draws the knob past either end of the travel.
        float pos01 = Mth.clamp(posSpring.value, 0f, 1f);
        // (2 * pos01 - 1) runs from -1 at the start to +1 at the end and is 0 at the midpoint. For
        // example, pressShift 0.1, restDiameter 20, full press at the end gives +2 px.
        float centerX = travelMin + travelSpan * pos01
                + m.pressShift * restDiameter * sizeAmount * (2f * pos01 - 1f);

        GlassStyle style = GlassStyle.lerp(restStyle, glassStyle, materialAmount);
        if (m.lensRefraction != 1f && materialAmount > 0f) {
            // The factor runs from 1 with no material to lensRefraction at full glass.
            float rk = 1f + (m.lensRefraction - 1f) * materialAmount;
            style.refractionReach(style.getRefractionReach() * rk)
                 .refractionThickness(style.getRefThickness() * rk);
        }
        // Scale the edge profile's glow and bottom ring with the profile's lens rim factor.
        if (m.lensRim != 1f && materialAmount > 0f && style.hasEdgeProfile()) {
            float rk = 1f + (m.lensRim - 1f) * materialAmount;
            style.edgeProfile(style.getEdgeGlowBand(), style.getEdgeTopGlow() * rk,
                    style.getEdgeBottomRing() * rk, style.getEdgeBottomGlow() * rk,
                    style.getEdgeOutlineTop(), style.getEdgeOutlineBottom());
            // a negative rim intensity marks an inner rim that scales along
            if (style.getRimLightIntensity() < 0f)
                style.innerRim(style.getRimLightColor(),
                        -style.getRimLightIntensity() * rk, false);
        }

        // Blend the tint toward the knob body by the profile's lens tint and release frost.
        float milk = Mth.clamp(m.lensTint * materialAmount
                + m.releaseFrost * sizeAmount * (1f - materialAmount), 0f, 1f);
        // Near-zero blends skip the tint rewrite.
        if (milk > 0.001f) {
            // Tint alpha moves toward 0.95 by the same amount.
            style.tint(ColorUtils.lerpColor(style.getTintColor(), Theme.get().knobBody(), milk), Mth.lerp(milk, style.getTintAlpha(), 0.95f));
        }
        // Dimming comes after every material adjustment, so it applies to the final look.
        style = dimmed(style, availFade);

        style = style.fadeKey(fadeKey).scaled(uiScale).opacity(style.getOpacity() * alpha);

        graphics.glass()
                .dimensions(centerX - width / 2f, knobY - height / 2f, width, height)
                .cornerRadius(height / 2f)
                .style(style)
                .extract();
    }

    /** Current press amount, 0..1. */
    public float pressAmount() { return Math.max(0f, Math.min(1f, sizeSpring.value)); }
}
