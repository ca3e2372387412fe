/*
 * Describes how one glass panel looks: tint, blur, drop shadow or outline, refraction, fresnel,
 * glare, edge and rim lighting, text treatment and tone range. Setters mutate the instance and
 * return it so calls can be chained, while copy, scaled, hoverDarken and lerp build new instances.
 * Most visual values carry a has-flag, and their getters fall back to the live
 * WLRenderSystem.glassAnim() values or to fixed constants when nothing was set. A static restyler
 * hook is shared by every instance; restyled and lerp run it on styles marked themed. lerp reads
 * both ends through those getters, so unset values are filled in at the moment of blending.
 */
package main.walksy.lib.core.render.glass.api;

import java.util.function.UnaryOperator;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.util.Mth;

import org.joml.Matrix3x2fc;

public final class GlassStyle {
    /**
     * Shared base for disabled controls, with the theme's flat surface colour read once when the
     * class initialises; inactive(null) hands out a copy of it.
     */
    public static final GlassStyle INACTIVE = new GlassStyle().tint(Theme.get().flatSurface(), GlassStyle.INACTIVE_FILL_ALPHA);
    private static final float INACTIVE_FILL_ALPHA = 0.3f;
    /**
     * Each has-flag records whether its paired value was set explicitly; when it is clear, the
     * getter ignores the stored value and returns a default.
     */
    private boolean hasTint;
    private int tintColor;
    private float tintAlpha;
    private boolean hasSmoothing;
    private float smoothingFactor;
    private boolean hasBlurRadius;
    private int blurRadius;
    private boolean blurFalloff;
    private boolean hasLayer;
    /**
     * Integer.MIN_VALUE means no separate appearance layer, so getAppearanceLayer falls back to
     * getLayer.
     */
    private int appearanceLayer = Integer.MIN_VALUE;
    private int layer;
    private boolean hasFadeKey;
    private long fadeKey;
    /**
     * A negative shadowExpand selects outline mode, where its magnitude is the outline width.
     * shadowOffsetX then holds the drop-shadow expand, and a negative shadowFactor marks the
     * directional variant.
     */
    private boolean hasShadowExpand, hasShadowFactor, hasShadowOffset, hasShadowColor;
    private float shadowExpand, shadowFactor, shadowOffsetX, shadowOffsetY;
    private int shadowColor;
    private float shadowColorAlpha;
    private boolean hasRefStrength, hasRefThickness, hasRefFactor, hasRefDispersion,
            hasRefFresnelRange, hasRefFresnelHardness, hasRefFresnelFactor,
            hasGlareRange, hasGlareHardness, hasGlareConvergence,
            hasGlareOppositeFactor, hasGlareFactor, hasGlareAngleRad;
    private float refStrength, refThickness, refFactor, refDispersion,
            refFresnelRange, refFresnelHardness, refFresnelFactor,
            glareRange, glareHardness, glareConvergence,
            glareOppositeFactor, glareFactor, glareAngleRad;
    private boolean hasEdgeDarken;
    private float edgeDarken;
    /**
     * edgeDarken is positive for edgeDarken and negative for sideDarken, with magnitude in [0, 1];
     * lerp blends straight across the sign.
     */
    private int edgeDarkenColor = 0;
    private boolean hasBrightEdge;
    private float brightEdgeStrength = 1.0f;
    private boolean hasRimLight;
    /**
     * A non-negative value is a rim-light intensity. A value in (-1, 0] is an inset rim of
     * strength -v, and a value below -1 is an all-round inset rim of strength -v - 1.
     */
    private float rimLightIntensity;
    private int rimLightColor = 0xFFFFFF;
    private float opacity = 1.0f;
    private float refractionReach = 0f;
    private float bevelHeight = 0f;
    private float refractionShift = 0f;
    private float innerShadow = 0f;
    private float lensFold = 0f;
    private boolean bakesText = true;
    private boolean softLens;
    private float textScale = 1f;
    private float textRefract = 1f;
    private boolean holdText;
    private float textWarp = 0f;
    private int textTintColor = 0xFFFFFF;
    private float textTintAmount = 0f;
    private float toneFloor = 0f;
    private float toneCeiling = 0f;

    private float chroma = 1f;

    /**
     * Set by nativePixels and scaled; lerp keeps it only when both ends had it.
     */
    private boolean scaleApplied;

    private boolean appearanceExempt;

    private boolean appearanceThemed;

    /**
     * Keeps a themed mark alive after the themed flag is dropped, for example on a lerp result,
     * which is built already restyled.
     */
    private boolean cornerThemed;

    /**
     * Static, so a single hook serves every instance; null turns restyling off in both restyled
     * and lerp.
     */
    private static UnaryOperator<GlassStyle> restyler;

    private boolean labelled;

    /**
     * Edge-profile values default to zero glow and unit outlines until edgeProfile sets them.
     */
    private boolean hasEdgeProfile;
    private float edgeGlowBand, edgeBottomRing, edgeBottomGlow, edgeTopGlow;
    private float edgeOutlineTop = 1f, edgeOutlineBottom = 1f;

    /**
     * Darkening mix used by hoverDarken for tints at or below HOVER_REFERENCE_ALPHA; stronger
     * tints get a proportionally smaller mix.
     */
    private static final float HOVER_DARKEN_MIX = 0.5f;

    private static final float HOVER_DARKEN_ALPHA = 0.02f;

    private static final float HOVER_REFERENCE_ALPHA = 0.175f;

    /**
     * Upper bound on the tint alpha after hover darkening adds HOVER_DARKEN_ALPHA.
     */
    private static final float TINT_ALPHA_CEILING = 1.25f;

    /**
     * Caps inset-rim strength so a non-round inset value stays above -1 and is not read back as
     * all-round.
     */
    private static final float MAX_INNER_RIM = 0.99f;

    /**
     * Lower bound on blended inset strength, which keeps a lerped inset rim strictly negative even
     * when both strengths are zero.
     */
    private static final float MIN_INSET_RIM = 1.0e-4f;

    /**
     * Shadow colour alpha at or below this counts as invisible when lerp decides how to cross
     * between shadow modes.
     */
    private static final float SHADOW_HIDDEN_ALPHA = 0.001f;

    private static final float MAX_CHROMA = 2f;

    private static final float MIN_SHADOW_SCALE = 1.0e-4f;

    private static final float MAX_EDGE_GLOW = 0.5f;

    public static GlassStyle create() {
        return new GlassStyle();
    }

    /**
     * Replaces the shared hook for all instances at once, including styles already built.
     */
    public static void restyler(UnaryOperator<GlassStyle> value) {
        restyler = value;
    }

    /**
     * Returns the hook's result only for themed styles; otherwise the same instance comes back
     * unchanged.
     */
    public GlassStyle restyled() {
        return appearanceThemed && restyler != null ? restyler.apply(this) : this;
    }

    /**
     * Blends two styles into a new one. t is clamped to [0, 1], and each end is restyled first if
     * it is themed. Numeric values interpolate, while booleans, layers and discrete modes switch
     * at t = 0.5. The result has no themed flag, so restyled() leaves it alone, but cornerThemed
     * records whether either end was themed. No fade key is carried over.
     */
    public static GlassStyle lerp(GlassStyle from, GlassStyle to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        GlassStyle a = from.appearanceThemed && restyler != null ? restyler.apply(from) : from;
        GlassStyle b = to.appearanceThemed && restyler != null ? restyler.apply(to) : to;
        GlassStyle s = new GlassStyle();
        // Scale resolution and exemption need both ends, while labelled and the edge profile pass
        // on from either end.
        s.scaleApplied = a.scaleApplied && b.scaleApplied;
        s.appearanceExempt = a.appearanceExempt && b.appearanceExempt;
        s.cornerThemed = a.appearanceThemed || b.appearanceThemed || a.cornerThemed || b.cornerThemed;
        s.labelled = a.labelled || b.labelled;
        s.hasEdgeProfile = a.hasEdgeProfile || b.hasEdgeProfile;
        s.edgeGlowBand = Mth.lerp(t, a.edgeGlowBand, b.edgeGlowBand);
        s.edgeBottomRing = Mth.lerp(t, a.edgeBottomRing, b.edgeBottomRing);
        s.edgeBottomGlow = Mth.lerp(t, a.edgeBottomGlow, b.edgeBottomGlow);
        s.edgeTopGlow = Mth.lerp(t, a.edgeTopGlow, b.edgeTopGlow);
        s.edgeOutlineTop = Mth.lerp(t, a.edgeOutlineTop, b.edgeOutlineTop);
        s.edgeOutlineBottom = Mth.lerp(t, a.edgeOutlineBottom, b.edgeOutlineBottom);
        s.tint(lerpColor(a.getTintColor(), b.getTintColor(), t), Mth.lerp(t, a.getTintAlpha(), b.getTintAlpha()));
        s.smoothing(Mth.lerp(t, a.getSmoothing(), b.getSmoothing()));
        // Blur radius is interpolated as a float and rounded, e.g. 4 to 9 at t = 0.5 gives 6.5,
        // which rounds to 7.
        s.blurRadius(Math.round(Mth.lerp(t, a.getBlurRadius(), b.getBlurRadius())));
        s.blurFalloff(t < 0.5f ? a.hasBlurFalloff() : b.hasBlurFalloff());
        s.layer(t < 0.5f ? a.getLayer() : b.getLayer());

        s.appearanceLayer = (t < 0.5f ? a.appearanceLayer : b.appearanceLayer);
        float ea = a.getShadowExpand(), eb = b.getShadowExpand();
        float fa = a.getShadowFactor(), fb = b.getShadowFactor();

        // Shadow sign encodes the mode (outline versus drop, and the directional factor), and a
        // sign cannot be interpolated. The steps below choose per case how to cross between modes.
        boolean aHidden = a.getShadowColorAlpha() <= SHADOW_HIDDEN_ALPHA;
        boolean bHidden = b.getShadowColorAlpha() <= SHADOW_HIDDEN_ALPHA;

        // Both ends equally visible but in different modes: the values snap at t = 0.5 and alpha
        // is scaled by |2t - 1| further down, so the shadow fades out to 0 at the switch and back
        // in. At t = 0.25 alpha is halved.
        boolean modeSwap = ((ea < 0) != (eb < 0) || (fa < 0) != (fb < 0)) && aHidden == bHidden;

        // One end is invisible and the expand sign differs: use the visible end's expand and
        // offsetX for the whole transition, so only alpha changes and no geometry jump shows.
        boolean retargetHidden = (ea < 0) != (eb < 0) && aHidden != bHidden;
        // Same-sign expands interpolate; differing signs with equal visibility snap at t = 0.5.
        float expand = retargetHidden
                ? (aHidden ? eb : ea)
                : ((ea < 0) == (eb < 0) ? Mth.lerp(t, ea, eb) : (t < 0.5f ? ea : eb));
        float offX = retargetHidden
                ? (aHidden ? b.getShadowOffsetX() : a.getShadowOffsetX())
                : Mth.lerp(t, a.getShadowOffsetX(), b.getShadowOffsetX());

        // The factor follows the same rule on its own sign, so expand and factor can be retargeted
        // independently.
        float factor = ((fa < 0) != (fb < 0) && aHidden != bHidden)
                ? (aHidden ? fb : fa)
                : ((fa < 0) == (fb < 0) ? Mth.lerp(t, fa, fb) : (t < 0.5f ? fa : fb));
        s.shadow(expand, factor, offX, Mth.lerp(t, a.getShadowOffsetY(), b.getShadowOffsetY()));
        float shadowAlpha = Mth.lerp(t, a.getShadowColorAlpha(), b.getShadowColorAlpha());
        if (modeSwap) shadowAlpha *= Math.abs(2f * t - 1f);
        s.shadowColor(lerpColor(a.getShadowColor(), b.getShadowColor(), t), shadowAlpha);
        s.refractionStrength(Mth.lerp(t, a.getRefStrength(), b.getRefStrength()));
        s.refractionThickness(Mth.lerp(t, a.getRefThickness(), b.getRefThickness()));
        s.refractionFactor(Mth.lerp(t, a.getRefFactor(), b.getRefFactor()));
        s.refractionDispersion(Mth.lerp(t, a.getRefDispersion(), b.getRefDispersion()));
        s.fresnelRange(Mth.lerp(t, a.getRefFresnelRange(), b.getRefFresnelRange()));
        s.fresnelHardness(Mth.lerp(t, a.getRefFresnelHardness(), b.getRefFresnelHardness()));
        s.fresnelFactor(Mth.lerp(t, a.getRefFresnelFactor(), b.getRefFresnelFactor()));
        s.glareRange(Mth.lerp(t, a.getGlareRange(), b.getGlareRange()));
        s.glareHardness(Mth.lerp(t, a.getGlareHardness(), b.getGlareHardness()));
        s.glareConvergence(Mth.lerp(t, a.getGlareConvergence(), b.getGlareConvergence()));
        s.glareOppositeFactor(Mth.lerp(t, a.getGlareOppositeFactor(), b.getGlareOppositeFactor()));
        s.glareFactor(Mth.lerp(t, a.getGlareFactor(), b.getGlareFactor()));
        s.glareAngleRad(Mth.lerp(t, a.getGlareAngleRad(), b.getGlareAngleRad()));
        // Edge darken and rim light are written to the fields directly, bypassing setter clamping,
        // so a blend across the positive and negative encodings keeps its sign.
        s.hasEdgeDarken = true;
        s.edgeDarkenColor = lerpColor(a.getEdgeDarkenColor(), b.getEdgeDarkenColor(), t);
        s.edgeDarken = Mth.lerp(t, a.getEdgeDarken(), b.getEdgeDarken());
        s.brightEdge(Mth.lerp(t, a.getBrightEdge(), b.getBrightEdge()));
        s.hasRimLight = true;
        s.rimLightColor = lerpColor(a.getRimLightColor(), b.getRimLightColor(), t);
        // lerpRim handles the signed rim encoding, which plain interpolation would break between
        // rim light and inset rim.
        s.rimLightIntensity = lerpRim(a.getRimLightIntensity(), b.getRimLightIntensity(), t);
        s.opacity(Mth.lerp(t, a.getOpacity(), b.getOpacity()));
        s.refractionReach(Mth.lerp(t, a.getRefractionReach(), b.getRefractionReach()));
        s.bevel(Mth.lerp(t, a.getBevelHeight(), b.getBevelHeight()));
        s.refractionShift(Mth.lerp(t, a.getRefractionShift(), b.getRefractionShift()));
        s.innerShadow(Mth.lerp(t, a.getInnerShadow(), b.getInnerShadow()));
        s.lensFold(Mth.lerp(t, a.getLensFold(), b.getLensFold()));
        s.bakesText(t < 0.5f ? a.getBakesText() : b.getBakesText());
        s.softLens(t < 0.5f ? a.isSoftLens() : b.isSoftLens());
        s.textScale(Mth.lerp(t, a.getTextScale(), b.getTextScale()));
        s.textRefract(Mth.lerp(t, a.getTextRefract(), b.getTextRefract()));
        s.holdText(t < 0.5f ? a.holdsText() : b.holdsText());
        s.textWarp(Mth.lerp(t, a.getTextWarp(), b.getTextWarp()));

        // When one end has no text tint, its colour is replaced by the other end's so only the
        // amount fades. For example, a at amount 0 and b red at 0.6 blend red to red while the
        // amount goes 0 to 0.6.
        int tintFrom = a.getTextTintAmount() > 0f ? a.getTextTintColor() : b.getTextTintColor();
        int tintTo   = b.getTextTintAmount() > 0f ? b.getTextTintColor() : a.getTextTintColor();
        s.textTint(ColorUtils.lerpColor(tintFrom, tintTo, t),
                Mth.lerp(t, a.getTextTintAmount(), b.getTextTintAmount()));
        // A style counts as toned only when the ceiling exceeds the floor; an untoned end is
        // treated as the full range 0 to 1 in the blend.
        boolean aToned = a.getToneCeiling() > a.getToneFloor();
        boolean bToned = b.getToneCeiling() > b.getToneFloor();
        if (!aToned && !bToned) {

            // Neither end is toned, so a's values pass through unchanged.
            s.toneRange(a.getToneFloor(), a.getToneCeiling());
        } else {
            // For example, a untoned and b at (0.2, 0.8) at t = 0.5 give (0.1, 0.9).
            s.toneRange(
                    Mth.lerp(t, aToned ? a.getToneFloor() : 0f, bToned ? b.getToneFloor() : 0f),
                    Mth.lerp(t, aToned ? a.getToneCeiling() : 1f, bToned ? b.getToneCeiling() : 1f));
        }
        s.chroma(Mth.lerp(t, a.getChroma(), b.getChroma()));
        return s;
    }

    /**
     * Blends the colours and strips the top byte, so tint, shadow, edge and rim colours are stored
     * as plain 24-bit RGB.
     */
    private static int lerpColor(int a, int b, float t) {
        return ColorUtils.lerpColor(a, b, t) & 0xFFFFFF;
    }

    /**
     * Turns the lens effects off in place and clears both theme marks so the restyler cannot bring
     * them back. Refraction factor goes to 1, not 0. Rim and shadow colours come from the theme at
     * zero intensity, and the shadow becomes a zero-size drop shadow. Tint, blur, layer, opacity,
     * text settings and glare convergence, opposite factor and angle are left as they were.
     */
    public GlassStyle flat() {
        appearanceThemed = false;
        cornerThemed = false;
        return refractionStrength(0f)
                .refractionThickness(0f)
                .refractionFactor(1f)
                .refractionDispersion(0f)
                .refractionReach(0f)
                .refractionShift(0f)
                .bevel(0f)
                .lensFold(0f)
                .fresnelRange(0f)
                .fresnelHardness(0f)
                .fresnelFactor(0f)
                .glareRange(0f)
                .glareHardness(0f)
                .glareFactor(0f)
                .edgeDarken(0f)
                .brightEdge(0f)
                .innerShadow(0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }

    /**
     * Decodes each signed rim value into an inset strength, with rim light counting as strength 0.
     * The round flag comes from the inset side, or switches at t = 0.5 when both are inset. The
     * result is inset whenever either end is. Example: a = 0.5, b = -1.4, t = 0.25 give strength
     * 0.1, round, so the result is -1.1.
     */
    private static float lerpRim(float a, float b, float t) {

        // Both ends are plain rim light, so a linear blend keeps the encoding valid.
        if (a >= 0f && b >= 0f) return Mth.lerp(t, a, b);

        boolean aRound = a < -1f, bRound = b < -1f;
        float aStrength = a < 0f ? (aRound ? (-a - 1f) : -a) : 0f;
        float bStrength = b < 0f ? (bRound ? (-b - 1f) : -b) : 0f;

        boolean round;
        if (a >= 0f) round = bRound;
        else if (b >= 0f) round = aRound;
        else round = t < 0.5f ? aRound : bRound;
        float strength = Math.max(MIN_INSET_RIM, Mth.lerp(t, aStrength, bStrength));
        return -(round ? (1f + strength) : strength);
    }

    /**
     * Builds a disabled look from a flattened copy, so the source stays untouched. A tint alpha at
     * or below 0.004 (which may come from the global default when no tint was set) is replaced
     * with the theme surface at 0.3 so the control stays visible.
     */
    public static GlassStyle inactive(GlassStyle source) {
        if (source == null) return INACTIVE.copy();

        GlassStyle flat = source.copy().flat();
        if (flat.getTintAlpha() <= 0.004f) {
            flat.tint(Theme.get().flatSurface(), INACTIVE_FILL_ALPHA);
        }
        return flat;
    }

    /**
     * Copies field by field, so a new field must be added here and in lerp or it is silently reset
     * on copies and blends; the static restyler is not part of the copy.
     */
    public GlassStyle copy() {
        GlassStyle s = new GlassStyle();
        s.hasTint = hasTint;
        s.tintColor = tintColor;
        s.tintAlpha = tintAlpha;
        s.hasSmoothing = hasSmoothing;
        s.smoothingFactor = smoothingFactor;
        s.hasBlurRadius = hasBlurRadius;
        s.blurRadius = blurRadius;
        s.blurFalloff = blurFalloff;
        s.hasLayer = hasLayer;
        s.layer = layer;
        s.appearanceLayer = appearanceLayer;
        s.hasFadeKey = hasFadeKey;
        s.fadeKey = fadeKey;
        s.hasShadowExpand = hasShadowExpand;
        s.shadowExpand = shadowExpand;
        s.hasShadowFactor = hasShadowFactor;
        s.shadowFactor = shadowFactor;
        s.hasShadowOffset = hasShadowOffset;
        s.shadowOffsetX = shadowOffsetX;
        s.shadowOffsetY = shadowOffsetY;
        s.hasShadowColor = hasShadowColor;
        s.shadowColor = shadowColor;
        s.shadowColorAlpha = shadowColorAlpha;
        s.hasRefStrength = hasRefStrength;
        s.refStrength = refStrength;
        s.hasRefThickness = hasRefThickness;
        s.refThickness = refThickness;
        s.hasRefFactor = hasRefFactor;
        s.refFactor = refFactor;
        s.hasRefDispersion = hasRefDispersion;
        s.refDispersion = refDispersion;
        s.hasRefFresnelRange = hasRefFresnelRange;
        s.refFresnelRange = refFresnelRange;
        s.hasRefFresnelHardness = hasRefFresnelHardness;
        s.refFresnelHardness = refFresnelHardness;
        s.hasRefFresnelFactor = hasRefFresnelFactor;
        s.refFresnelFactor = refFresnelFactor;
        s.hasGlareRange = hasGlareRange;
        s.glareRange = glareRange;
        s.hasGlareHardness = hasGlareHardness;
        s.glareHardness = glareHardness;
        s.hasGlareConvergence = hasGlareConvergence;
        s.glareConvergence = glareConvergence;
        s.hasGlareOppositeFactor = hasGlareOppositeFactor;
        s.glareOppositeFactor = glareOppositeFactor;
        s.hasGlareFactor = hasGlareFactor;
        s.glareFactor = glareFactor;
        s.hasGlareAngleRad = hasGlareAngleRad;
        s.glareAngleRad = glareAngleRad;
        s.hasEdgeDarken = hasEdgeDarken;
        s.edgeDarken = edgeDarken;
        s.edgeDarkenColor = edgeDarkenColor;
        s.hasBrightEdge = hasBrightEdge;
        s.brightEdgeStrength = brightEdgeStrength;
        s.hasRimLight = hasRimLight;
        s.rimLightIntensity = rimLightIntensity;
        s.rimLightColor = rimLightColor;
        s.scaleApplied = scaleApplied;
        s.appearanceExempt = appearanceExempt;
        s.appearanceThemed = appearanceThemed;
        s.cornerThemed = cornerThemed;
        s.labelled = labelled;
        s.hasEdgeProfile = hasEdgeProfile;
        s.edgeGlowBand = edgeGlowBand;
        s.edgeBottomRing = edgeBottomRing;
        s.edgeBottomGlow = edgeBottomGlow;
        s.edgeTopGlow = edgeTopGlow;
        s.edgeOutlineTop = edgeOutlineTop;
        s.edgeOutlineBottom = edgeOutlineBottom;
        s.opacity = opacity;
        s.refractionReach = refractionReach;
        s.bevelHeight = bevelHeight;
        s.refractionShift = refractionShift;
        s.innerShadow = innerShadow;
        s.lensFold = lensFold;
        s.bakesText = bakesText;
        s.softLens = softLens;
        s.textScale = textScale;
        s.textRefract = textRefract;
        s.holdText = holdText;
        s.textWarp = textWarp;
        s.textTintColor = textTintColor;
        s.textTintAmount = textTintAmount;
        s.toneFloor = toneFloor;
        s.toneCeiling = toneCeiling;
        s.chroma = chroma;
        return s;
    }

    public boolean isScaleResolved() { return scaleApplied; }

    public GlassStyle exemptFromAppearance() {
        appearanceExempt = true;
        return this;
    }

    public boolean isAppearanceExempt() { return appearanceExempt; }

    /**
     * Outline weights are clamped to [0, 9.99] so getEdgeOutlineCode can pack both into one float;
     * top glow is capped at MAX_EDGE_GLOW.
     */
    public GlassStyle edgeProfile(float glowBandPx, float topGlow, float bottomRing, float bottomGlow, float outlineTop, float outlineBottom) {
        hasEdgeProfile = true;
        edgeTopGlow = Math.max(0f, Math.min(MAX_EDGE_GLOW, topGlow));
        edgeGlowBand = Math.max(0f, glowBandPx);
        edgeBottomRing = Math.max(0f, bottomRing);
        edgeBottomGlow = Math.max(0f, bottomGlow);
        edgeOutlineTop = Math.max(0f, Math.min(9.99f, outlineTop));
        edgeOutlineBottom = Math.max(0f, Math.min(9.99f, outlineBottom));
        return this;
    }

    public boolean hasEdgeProfile() { return hasEdgeProfile; }
    public float getEdgeGlowBand() { return edgeGlowBand; }
    public float getEdgeBottomRing() { return edgeBottomRing; }
    public float getEdgeBottomGlow() { return edgeBottomGlow; }
    public float getEdgeTopGlow() { return edgeTopGlow; }
    public float getEdgeOutlineTop() { return edgeOutlineTop; }
    public float getEdgeOutlineBottom() { return edgeOutlineBottom; }

    /**
     * Packs both outline weights at hundredth precision: top in the low three digits, bottom times
     * 1000 above them. Top 1.0 and bottom 1.5 give 100 + 150000 = 150100, and the largest code,
     * 999999, is still exact in a float.
     */
    public float getEdgeOutlineCode() {
        return Math.round(edgeOutlineTop * 100f) + 1000f * Math.round(edgeOutlineBottom * 100f);
    }

    public GlassStyle themed() {
        appearanceThemed = true;
        return this;
    }

    public boolean isThemed() { return appearanceThemed; }

    public boolean isCornerThemed() { return appearanceThemed || cornerThemed; }

    /**
     * Labelled styles drop blur by forcing an explicit radius of 0.
     */
    public GlassStyle labelled() {
        labelled = true;
        return blurRadius(0);
    }

    public boolean isLabelled() { return labelled; }

    /**
     * Marks the values as already in native pixels without changing them, unlike scaled.
     */
    public GlassStyle nativePixels() {
        scaleApplied = true;
        return this;
    }

    /**
     * Returns a copy with pixel-length values multiplied by k, e.g. a bevel of 3 at k = 2 becomes
     * 6. Values read through getters become explicit, so the copy stops following later global
     * defaults.
     */
    public GlassStyle scaled(float k) {
        GlassStyle s = copy();
        s.scaleApplied = true;
        s.refractionThickness(getRefThickness() * k);
        s.refractionShift(getRefractionShift() * k);
        s.bevel(getBevelHeight() * k);
        s.fresnelRange(getRefFresnelRange() * k);
        s.glareRange(getGlareRange() * k);
        float expand = getShadowExpand();
        // A negative expand is the outline width and is kept as is. Offsets scale in both modes,
        // so in outline mode the drop-shadow expand stored in offsetX scales too.
        s.shadowRadius(expand < 0f ? expand : expand * k);
        s.shadowOffset(getShadowOffsetX() * k, getShadowOffsetY() * k);
        return s;
    }

    /**
     * Returns this itself for hover at or below 0.001; otherwise a copy whose tint is pulled
     * toward black and whose alpha rises. For hover 1, alpha 0.1 and colour 0x808080, the mix is
     * 0.5, the colour becomes 0x404040 and alpha becomes 0.12.
     */
    public GlassStyle hoverDarken(float hover) {
        if (hover <= 0.001f) return this;
        float k = Math.min(1f, hover);
        float alpha = getTintAlpha();

        return copy()
                .tint(towardBlack(getTintColor(), mixFor(alpha) * k),
                        Math.min(TINT_ALPHA_CEILING, alpha + HOVER_DARKEN_ALPHA * k));
    }

    /**
     * Darkening mix falls off inversely above the reference alpha, so strong tints are not
     * crushed: alpha 0.35 gives 0.5 * 0.175 / 0.35 = 0.25.
     */
    private static float mixFor(float tintAlpha) {
        return tintAlpha <= HOVER_REFERENCE_ALPHA
                ? HOVER_DARKEN_MIX
                : HOVER_DARKEN_MIX * (HOVER_REFERENCE_ALPHA / tintAlpha);
    }

    /**
     * Scales each RGB channel by (1 - t) and keeps the top byte as is.
     */
    private static int towardBlack(int rgb, float t) {
        int r = Math.round(((rgb >> 16) & 0xFF) * (1f - t));
        int g = Math.round(((rgb >> 8) & 0xFF) * (1f - t));
        int b = Math.round((rgb & 0xFF) * (1f - t));
        return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    public GlassStyle tint(int color, float alpha) {
        hasTint = true;
        tintColor = color;
        tintAlpha = alpha;
        return this;
    }

    public GlassStyle smoothing(float factor) {
        hasSmoothing = true;
        smoothingFactor = factor;
        return this;
    }

    public GlassStyle layer(int v) {
        hasLayer = true;
        layer = v;
        return this;
    }

    public GlassStyle fadeKey(long key) {
        hasFadeKey = true;
        fadeKey = key;
        return this;
    }

    /**
     * Negative radii are clamped to 0.
     */
    public GlassStyle blurRadius(int radius) {
        hasBlurRadius = true;
        blurRadius = Math.max(0, radius);
        return this;
    }

    /**
     * Has no has-flag; an unset falloff is simply false.
     */
    public GlassStyle blurFalloff(boolean falloff) {
        blurFalloff = falloff;
        return this;
    }

    public GlassStyle shadow(float expand, float factor, float offsetX, float offsetY) {
        hasShadowExpand = true;
        shadowExpand = expand;
        hasShadowFactor = true;
        shadowFactor = factor;
        hasShadowOffset = true;
        shadowOffsetX = offsetX;
        shadowOffsetY = offsetY;
        return this;
    }

    /**
     * Sets only the expand, leaving factor and offsets as they were; its sign alone switches
     * between drop-shadow and outline mode.
     */
    public GlassStyle shadowRadius(float expand) {
        hasShadowExpand = true;
        shadowExpand = expand;
        return this;
    }

    public GlassStyle shadowFactor(float factor) {
        hasShadowFactor = true;
        shadowFactor = factor;
        return this;
    }

    public GlassStyle shadowOffset(float offsetX, float offsetY) {
        hasShadowOffset = true;
        shadowOffsetX = offsetX;
        shadowOffsetY = offsetY;
        return this;
    }

    /**
     * A plain outline has no drop shadow, so the factor is 1 and offsetX is 0.
     */
    public GlassStyle outline(float widthPx, int color, float alpha) {
        return outlineWithShadow(widthPx, color, alpha, 0f, 0f, 0f);
    }

    /**
     * Same layout as outlineWithShadow, with the factor forced negative to mark the directional
     * variant.
     */
    public GlassStyle outlineDirectional(float widthPx, int flankColor, float outlineAlpha,
                                         float shadowPeak, float shadowExpand, float shadowOffsetY) {
        outlineWithShadow(widthPx, flankColor, outlineAlpha, shadowPeak, shadowExpand, shadowOffsetY);
        shadowFactor = -Math.abs(shadowFactor);
        return this;
    }

    /**
     * The parameter shadowExpand shadows the field: this.shadowExpand receives the negated outline
     * width (at least 0.05), while the bare name reads the drop-shadow expand.
     */
    public GlassStyle outlineWithShadow(float widthPx, int color, float outlineAlpha,
                                        float shadowPeak, float shadowExpand, float shadowOffsetY) {
        hasShadowExpand = true;
        this.shadowExpand = -Math.max(0.05f, widthPx);
        hasShadowFactor = true;

        float a = Math.max(0.001f, outlineAlpha);
        // The shadow peak is divided by 0.6 times the outline alpha, floored at 0.001. With peak
        // 0.07 and outline alpha 0.5 the factor is 0.07 / 0.3, about 0.233; with no drop-shadow
        // expand it is 1.
        shadowFactor = shadowExpand > 0f ? shadowPeak / (a * 0.6f) : 1f;
        hasShadowOffset = true;
        // In outline mode offsetX carries the drop-shadow expand, floored at 0.
        shadowOffsetX = Math.max(0f, shadowExpand);
        this.shadowOffsetY = shadowOffsetY;
        return shadowColor(color, outlineAlpha);
    }

    public GlassStyle shadowColor(int color, float alpha) {
        hasShadowColor = true;
        shadowColor = color;
        shadowColorAlpha = alpha;
        return this;
    }

    public GlassStyle refractionStrength(float v) {
        hasRefStrength = true;
        refStrength = Math.max(0f, v);
        return this;
    }

    public GlassStyle refractionThickness(float v) {
        hasRefThickness = true;
        refThickness = v;
        return this;
    }

    public GlassStyle refractionFactor(float v) {
        hasRefFactor = true;
        refFactor = v;
        return this;
    }

    public GlassStyle refractionDispersion(float v) {
        hasRefDispersion = true;
        refDispersion = v;
        return this;
    }

    public GlassStyle fresnelRange(float v) {
        hasRefFresnelRange = true;
        refFresnelRange = v;
        return this;
    }

    public GlassStyle fresnelHardness(float v) {
        hasRefFresnelHardness = true;
        refFresnelHardness = v;
        return this;
    }

    public GlassStyle fresnelFactor(float v) {
        hasRefFresnelFactor = true;
        refFresnelFactor = v;
        return this;
    }

    public GlassStyle glareRange(float v) {
        hasGlareRange = true;
        glareRange = v;
        return this;
    }

    public GlassStyle glareHardness(float v) {
        hasGlareHardness = true;
        glareHardness = v;
        return this;
    }

    public GlassStyle glareConvergence(float v) {
        hasGlareConvergence = true;
        glareConvergence = v;
        return this;
    }

    public GlassStyle glareOppositeFactor(float v) {
        hasGlareOppositeFactor = true;
        glareOppositeFactor = v;
        return this;
    }

    public GlassStyle glareFactor(float v) {
        hasGlareFactor = true;
        glareFactor = v;
        return this;
    }

    public GlassStyle glareAngleRad(float v) {
        hasGlareAngleRad = true;
        glareAngleRad = v;
        return this;
    }

    public GlassStyle edgeDarken(float v) {
        hasEdgeDarken = true;
        edgeDarken = Math.max(0f, Math.min(1f, v));
        return this;
    }

    public GlassStyle edgeDarken(int color, float amount) {
        hasEdgeDarken = true;
        edgeDarkenColor = color;
        edgeDarken = Math.max(0f, Math.min(1f, amount));
        return this;
    }

    /**
     * Stores the amount negated so the same field tells side darkening apart from edge darkening.
     */
    public GlassStyle sideDarken(int color, float amount) {
        hasEdgeDarken = true;
        edgeDarkenColor = color;
        edgeDarken = -Math.max(0f, Math.min(1f, amount));
        return this;
    }

    public GlassStyle brightEdge(float v) {
        hasBrightEdge = true;
        brightEdgeStrength = Math.max(0f, Math.min(1f, v));
        return this;
    }

    /**
     * An unset bright edge reads as full strength 1, not 0.
     */
    public float getBrightEdge() {
        return hasBrightEdge ? brightEdgeStrength : 1f;
    }

    public GlassStyle innerRim(int color, float intensity) {
        return innerRim(color, intensity, true);
    }

    /**
     * Encodes the inset rim as a negative intensity: strength 0.4 gives -1.4 for all-round and
     * -0.4 otherwise.
     */
    public GlassStyle innerRim(int color, float intensity, boolean allRound) {
        float strength = Math.max(0f, Math.min(MAX_INNER_RIM, intensity));
        hasRimLight = true;
        rimLightColor = color;

        rimLightIntensity = -(allRound ? (1f + strength) : strength);
        return this;
    }

    public GlassStyle rimLight(int color, float intensity) {
        hasRimLight = true;
        rimLightColor = color;
        rimLightIntensity = Math.max(0f, intensity);
        return this;
    }

    public GlassStyle opacity(float v) {
        opacity = Math.max(0f, Math.min(1f, v));
        return this;
    }

    public float getOpacity() {
        return opacity;
    }

    public GlassStyle refractionReach(float v) {
        refractionReach = Math.max(-1f, Math.min(1f, v));
        return this;
    }

    public float getRefractionReach() {
        return refractionReach;
    }

    public GlassStyle bevel(float px) {
        bevelHeight = Math.max(0f, px);
        return this;
    }

    public float getBevelHeight() {
        return bevelHeight;
    }

    public GlassStyle refractionShift(float px) {
        refractionShift = px;
        return this;
    }

    public float getRefractionShift() {
        return refractionShift;
    }

    /**
     * Uses the theme's outline width, shadow colour and outline alpha, together with its inner
     * shadow, through the directional outline.
     */
    public GlassStyle standardShadow() {
        return standardShadowDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(),
                Theme.get().outlineAlpha());
    }

    /**
     * Fixed drop-shadow shape: peak 0.07, expand 1.25 and offsetY 3.0, on top of the theme inner
     * shadow.
     */
    public GlassStyle standardShadowDirectional(float widthPx, int flankColor, float outlineAlpha) {
        return innerShadow(Theme.get().innerShadow())
                .outlineDirectional(widthPx, flankColor, outlineAlpha, 0.07f, 1.25f, 3.0f);
    }

    public GlassStyle innerShadow(float amount) {
        innerShadow = Math.max(0f, Math.min(4f, amount));
        return this;
    }

    /**
     * Outside outline mode, only the shadow colour alpha is scaled, capped at 1. In outline mode
     * the factor is scaled, e.g. -0.233 at 0.5 becomes about -0.117. A scale at or below
     * MIN_SHADOW_SCALE resets the factor to plus or minus 1 and zeroes offsetX, which removes the
     * drop shadow and keeps the outline.
     */
    public GlassStyle dropShadowStrength(float scale) {
        float k = Math.max(0f, scale);
        if (getShadowExpand() >= 0f) return shadowColor(getShadowColor(), Math.min(1f, getShadowColorAlpha() * k));
        if (k <= MIN_SHADOW_SCALE) {
            shadowFactor(getShadowFactor() < 0f ? -1f : 1f);
            return shadowOffset(0f, getShadowOffsetY());
        }
        return shadowFactor(getShadowFactor() * k);
    }

    /**
     * Runs dropShadowStrength(0) and then clears the inner shadow, so any outline remains.
     */
    public GlassStyle withoutShadows() {
        return dropShadowStrength(0f).innerShadow(0f);
    }

    /**
     * An existing inner shadow is scaled by strength. With none set, only strength above 1 adds
     * theme inner shadow. The wanted value is divided by dropShadowScale and clamped to [0, 4].
     * With no inner shadow, a theme value of 0.5, strength 1.6 and dropShadowScale 0.5 give 0.3 /
     * 0.5 = 0.6.
     */
    public GlassStyle innerShadowStrength(float strength, float dropShadowScale) {
        float k = Math.max(0f, strength);
        float wanted = innerShadow > 0f
                ? innerShadow * k
                : Theme.get().innerShadow() * Math.max(0f, k - 1f);
        // A drop-shadow scale at or below MIN_SHADOW_SCALE yields 0 instead of dividing by a
        // near-zero value.
        return innerShadow(dropShadowScale > MIN_SHADOW_SCALE ? wanted / dropShadowScale : 0f);
    }

    public float getInnerShadow() {
        return innerShadow;
    }

    public GlassStyle lensFold(float amount) {
        lensFold = Math.max(0f, Math.min(1f, amount));
        return this;
    }

    public float getLensFold() {
        return lensFold;
    }

    public GlassStyle bakesText(boolean value) {
        bakesText = value;
        return this;
    }

    public boolean getBakesText() {
        return bakesText;
    }

    public GlassStyle softLens(boolean value) {
        softLens = value;
        return this;
    }

    public boolean isSoftLens() {
        return softLens;
    }

    /**
     * Half the height times the pose's absolute vertical scale, plus growPx divided by
     * DevicePixels.perLogicalY(). Height 20, m11 1.5, growPx 4 and a divisor of 2 give 15 + 2 =
     * 17.
     */
    public static float centreLensBand(Matrix3x2fc pose, float height, float growPx) {
        return height / 2f * Math.abs(pose.m11())
                + growPx / DevicePixels.perLogicalY();
    }

    public GlassStyle textScale(float value) {
        textScale = Math.max(0.05f, Math.min(4f, value));
        return this;
    }

    public float getTextScale() {
        return textScale;
    }

    public GlassStyle textRefract(float value) {
        textRefract = Math.max(0f, Math.min(1f, value));
        return this;
    }

    public float getTextRefract() {
        return textRefract;
    }

    public GlassStyle holdText(boolean value) {
        holdText = value;
        return this;
    }

    public boolean holdsText() {
        return holdText;
    }

    public GlassStyle textWarp(float value) {
        textWarp = Math.max(0f, Math.min(1f, value));
        return this;
    }

    public float getTextWarp() {
        return textWarp;
    }

    /**
     * The colour is masked to RGB and the amount clamped to [0, 1]; an amount of 0 also tells lerp
     * that the tint colour does not matter.
     */
    public GlassStyle textTint(int rgb, float amount) {
        textTintColor = rgb & 0xFFFFFF;
        textTintAmount = Math.max(0f, Math.min(1f, amount));
        return this;
    }

    public int getTextTintColor() {
        return textTintColor;
    }

    public float getTextTintAmount() {
        return textTintAmount;
    }

    /**
     * Each bound is clamped to [0, 1] but the order is not enforced; a ceiling at or below the
     * floor means no tone range.
     */
    public GlassStyle toneRange(float lo, float hi) {
        toneFloor = Math.max(0f, Math.min(1f, lo));
        toneCeiling = Math.max(0f, Math.min(1f, hi));
        return this;
    }

    public float getToneFloor() {
        return toneFloor;
    }

    public float getToneCeiling() {
        return toneCeiling;
    }

    public GlassStyle chroma(float k) {
        chroma = Math.max(0f, Math.min(MAX_CHROMA, k));
        return this;
    }

    public float getChroma() {
        return chroma;
    }

    public int getTintColor() {
        return hasTint ? tintColor : 0;
    }

    public float getTintAlpha() {
        // An unset tint takes its alpha from the live global animation value, so it can change
        // between frames.
        return hasTint ? tintAlpha : WLRenderSystem.glassAnim().tintAlpha();
    }

    public float getSmoothing() {
        return hasSmoothing ? smoothingFactor : WLRenderSystem.glassAnim().smoothing();
    }

    public int getLayer() {
        // Layer 10 applies when none was set.
        return hasLayer ? layer : 10;
    }

    public GlassStyle appearanceAs(int layer) {
        appearanceLayer = layer;
        return this;
    }

    public int getAppearanceLayer() {
        // Falls back to getLayer while appearanceLayer still holds the Integer.MIN_VALUE sentinel.
        return appearanceLayer != Integer.MIN_VALUE ? appearanceLayer : getLayer();
    }

    public boolean hasFadeKey() {
        return hasFadeKey;
    }

    /**
     * Only meaningful when hasFadeKey is true; otherwise it returns the zero default.
     */
    public long getFadeKey() {
        return fadeKey;
    }

    public int getBlurRadius() {
        return hasBlurRadius ? blurRadius : WLRenderSystem.glassAnim().blurRadiusInt();
    }

    public boolean hasBlurFalloff() {
        return blurFalloff;
    }

    public float getShadowExpand() {
        return hasShadowExpand ? shadowExpand : WLRenderSystem.glassAnim().shadowExpand();
    }

    public float getShadowFactor() {
        return hasShadowFactor ? shadowFactor : WLRenderSystem.glassAnim().shadowFactor();
    }

    public float getShadowOffsetX() {
        return hasShadowOffset ? shadowOffsetX : WLRenderSystem.glassAnim().shadowOffsetX();
    }

    public float getShadowOffsetY() {
        return hasShadowOffset ? shadowOffsetY : WLRenderSystem.glassAnim().shadowOffsetY();
    }

    public int getShadowColor() {
        return hasShadowColor ? shadowColor : 0;
    }

    public float getShadowColorAlpha() {
        // No explicit shadow colour means black (0) at full alpha 1.
        return hasShadowColor ? shadowColorAlpha : 1.0f;
    }

    public float getRefStrength() {
        return hasRefStrength ? refStrength : WLRenderSystem.glassAnim().refStrength();
    }

    public float getRefThickness() {
        return hasRefThickness ? refThickness : WLRenderSystem.glassAnim().refThickness();
    }

    public float getRefFactor() {
        return hasRefFactor ? refFactor : WLRenderSystem.glassAnim().refFactor();
    }

    public float getRefDispersion() {
        return hasRefDispersion ? refDispersion : WLRenderSystem.glassAnim().refDispersion();
    }

    public float getRefFresnelRange() {
        return hasRefFresnelRange ? refFresnelRange : WLRenderSystem.glassAnim().refFresnelRange();
    }

    public float getRefFresnelHardness() {
        return hasRefFresnelHardness ? refFresnelHardness : WLRenderSystem.glassAnim().refFresnelHardness();
    }

    public float getRefFresnelFactor() {
        return hasRefFresnelFactor ? refFresnelFactor : WLRenderSystem.glassAnim().refFresnelFactor();
    }

    public float getGlareRange() {
        return hasGlareRange ? glareRange : WLRenderSystem.glassAnim().glareRange();
    }

    public float getGlareHardness() {
        return hasGlareHardness ? glareHardness : WLRenderSystem.glassAnim().glareHardness();
    }

    public float getGlareConvergence() {
        return hasGlareConvergence ? glareConvergence : WLRenderSystem.glassAnim().glareConvergence();
    }

    public float getGlareOppositeFactor() {
        return hasGlareOppositeFactor ? glareOppositeFactor : WLRenderSystem.glassAnim().glareOppositeFactor();
    }

    public float getGlareFactor() {
        return hasGlareFactor ? glareFactor : WLRenderSystem.glassAnim().glareFactor();
    }

    public float getGlareAngleRad() {
        return hasGlareAngleRad ? glareAngleRad : WLRenderSystem.glassAnim().glareAngleRad();
    }

    /**
     * True only after glareFactor has been set explicitly, which flat, lerp and any direct call
     * all do.
     */
    public boolean hasDirectionalGlare() {
        return hasGlareFactor;
    }

    public float getEdgeDarken() {
        return hasEdgeDarken ? edgeDarken : 0f;
    }

    public int getEdgeDarkenColor() {
        return edgeDarkenColor;
    }

    public float getRimLightIntensity() {
        // Signed value: see the rim-light field for how to decode it.
        return hasRimLight ? rimLightIntensity : 0f;
    }

    public int getRimLightColor() {
        return rimLightColor;
    }
}
