/*
 * Lists the adjustable glass style settings, each with a UI section, label, raw range, display
 * multiplier, unit, decimal count and kind. A UI converts raw values to shown ones with toDisplay,
 * fromDisplay, format and the display bounds, and get and set move each constant's raw value to
 * and from a GlassStyle. Several settings share packed fields: the sign of the rim intensity
 * selects the rim mode, and a negative shadow expand switches the shadow fields to outline
 * meanings. Setters that take several fields, such as edgeProfile, are fed the current values of
 * the other fields so that only one changes. id and byId give each constant a camelCase key.
 */
package main.walksy.lib.api.config.value;

import java.util.Locale;

import main.walksy.lib.core.render.glass.api.GlassStyle;

public enum GlassParam {
    //Refraction
    REFRACTION_STRENGTH(Section.REFRACTION, "Refraction Strength", 0f, 3f, 100f, "%", 0, Kind.RATIO),
    /**
     * Each constant takes its section, label, raw min and max, display multiplier, unit suffix,
     * decimal places and kind; REFRACTION_STRENGTH, for example, has raw values 0 to 3 and a
     * multiplier of 100, so it shows as 0% to 300%.
     */
    INDEX(Section.REFRACTION, "Refractive Index", 0f, 3f, 1f, "", 2, Kind.RATIO),
    BEVEL(Section.REFRACTION, "Bevel", 0f, 8f, 1f, " px", 1, Kind.PIXELS),
    LENS_SHIFT(Section.REFRACTION, "Lens Offset", 0f, 8f, 1f, " px", 1, Kind.PIXELS),
    LENS_FOLD(Section.REFRACTION, "Lens Fold", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    /**
     * A multiplier of 1000 shows the raw range 0 to 0.05 as 0 to 50, with no decimals.
     */
    SHAPE_BLEND(Section.REFRACTION, "Shape Blend", 0f, 0.05f, 1000f, "", 0, Kind.RATIO),

    //Reflections & Light Effects
    INNER_LINE(Section.LIGHT, "Inner Line", 0f, 0.99f, 100f, "%", 0, Kind.RATIO),
    /**
     * Colour kinds span 0 to 16777215, which is 0xFFFFFF, a 24-bit RGB value; clamp masks these
     * values instead of bounding them.
     */
    INNER_LINE_COLOR(Section.LIGHT, "Inner Line Colour", 0f, 16777215f, 1f, "", 0, Kind.COLOR),
    TOP_GLOW(Section.LIGHT, "Top Glow", 0f, 0.5f, 100f, "%", 0, Kind.RATIO),
    BOTTOM_LINE(Section.LIGHT, "Bottom Line", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    BOTTOM_GLOW(Section.LIGHT, "Bottom Glow", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    GLOW_SIZE(Section.LIGHT, "Glow Size", 0f, 30f, 1f, " px", 1, Kind.RATIO),
    BRIGHT_EDGE(Section.LIGHT, "Bright Edge", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    GLARE(Section.LIGHT, "Glare", 0f, 200f, 1f, "%", 0, Kind.RATIO),
    GLARE_SIZE(Section.LIGHT, "Glare Size", 0f, 60f, 1f, " px", 1, Kind.PIXELS),
    GLARE_SHARPNESS(Section.LIGHT, "Glare Sharpness", 0f, 40f, 1f, "", 1, Kind.RATIO),
    GLARE_SPREAD(Section.LIGHT, "Glare Spread", 0f, 100f, 1f, "%", 0, Kind.RATIO),
    GLARE_BACK(Section.LIGHT, "Back Glare", 0f, 200f, 1f, "%", 0, Kind.RATIO),
    /**
     * Held in degrees here, while the style stores radians; get and set convert between them.
     */
    GLARE_ANGLE(Section.LIGHT, "Glare Angle", -180f, 180f, 1f, "°", 0, Kind.ABSOLUTE),
    FRESNEL(Section.LIGHT, "Edge Shine", 0f, 200f, 1f, "%", 0, Kind.RATIO),
    FRESNEL_SIZE(Section.LIGHT, "Edge Shine Size", 0f, 40f, 1f, " px", 1, Kind.PIXELS),
    FRESNEL_SHARPNESS(Section.LIGHT, "Edge Shine Sharpness", 0f, 40f, 1f, "", 1, Kind.RATIO),

    //Outline & Shadow
    OUTLINE(Section.OUTLINE, "Outline", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    OUTLINE_WIDTH(Section.OUTLINE, "Outline Width", 0f, 4f, 1f, " px", 1, Kind.RATIO),
    OUTLINE_TOP(Section.OUTLINE, "Outline Top", 0f, 3f, 100f, "%", 0, Kind.RATIO),
    OUTLINE_BOTTOM(Section.OUTLINE, "Outline Bottom", 0f, 3f, 100f, "%", 0, Kind.RATIO),
    SHADOW_STRENGTH(Section.OUTLINE, "Shadow Strength", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    SHADOW_SIZE(Section.OUTLINE, "Shadow Size", 0f, 48f, 1f, " px", 1, Kind.PIXELS),
    SHADOW_OFFSET(Section.OUTLINE, "Shadow Offset", -16f, 16f, 1f, " px", 1, Kind.PIXELS),
    SHADOW_COLOR(Section.OUTLINE, "Shadow Colour", 0f, 16777215f, 1f, "", 0, Kind.COLOR),

    //Surface
    OPACITY(Section.SURFACE, "Opacity", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    SATURATION(Section.SURFACE, "Saturation", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    EDGE_DARKEN(Section.SURFACE, "Edge Darken", 0f, 1f, 100f, "%", 0, Kind.RATIO),
    INNER_SHADOW(Section.SURFACE, "Inner Shadow", 0f, 1f, 100f, "%", 0, Kind.RATIO);

    /**
     * Scales the outline-mode shadow factor and alpha into the shown shadow strength.
     */
    private static final float SHADOW_PEAK_SCALE = 0.6f;
    /**
     * Floors the alpha used as a divisor in setShadowPeak, so a zero alpha cannot divide by zero.
     */
    private static final float MIN_OUTLINE_ALPHA = 0.001f;
    /**
     * Lets OUTLINE_WIDTH write a strictly negative radius even when the width is 0.
     */
    private static final float MIN_OUTLINE_WIDTH = 0.05f;

    public enum Section {
        REFRACTION("Refraction"),
        LIGHT("Light"),
        OUTLINE("Outline & Shadow"),
        SURFACE("Surface");

        private final String label;

        Section(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public enum Kind {
        RATIO,
        PIXELS,
        ABSOLUTE,
        COLOR
    }

    private final Section section;
    private final String label;
    private final float min;
    private final float max;
    /**
     * Multiplier from a raw value to its shown value.
     */
    private final float display;
    private final String unit;
    /**
     * Sets both the formatted precision and the slider step.
     */
    private final int decimals;
    private final Kind kind;

    GlassParam(Section section, String label, float min, float max, float display, String unit, int decimals, Kind kind) {
        this.section = section;
        this.label = label;
        this.min = min;
        this.max = max;
        this.display = display;
        this.unit = unit;
        this.decimals = decimals;
        this.kind = kind;
    }

    public Section section() {
        return section;
    }

    public String label() {
        return label;
    }

    public Kind kind() {
        return kind;
    }

    public boolean isColor() {
        return kind == Kind.COLOR;
    }

    /**
     * Turns the constant name into camelCase; GLARE_BACK gives "glareBack" and INDEX gives
     * "index".
     */
    public String id() {
        String[] words = name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder id = new StringBuilder(words[0]);
        for (int i = 1; i < words.length; i++) {
            id.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
        }
        return id.toString();
    }

    /**
     * Scans linearly and rebuilds each id; an unknown id or null returns null, because
     * equals(null) is false.
     */
    public static GlassParam byId(String id) {
        for (GlassParam param : values()) {
            if (param.id().equals(id)) {
                return param;
            }
        }
        return null;
    }

    /**
     * For colours, truncates the value to an int and keeps the low 24 bits, so 16777216 becomes 0;
     * other kinds are bounded, so OPACITY 1.4 becomes 1.
     */
    public float clamp(float value) {
        if (isColor()) {
            return ((int) value) & 0xFFFFFF;
        }
        return Math.max(min, Math.min(max, value));
    }

    public double displayMin() {
        return min * display;
    }

    public double displayMax() {
        return max * display;
    }

    /**
     * Gives 1 for 0 decimals, 0.1 for 1 and 0.01 for 2.
     */
    public double displayStep() {
        return Math.pow(10.0, -decimals);
    }

    public double toDisplay(float value) {
        return value * display;
    }

    /**
     * Divides by the multiplier and then clamps; for REFRACTION_STRENGTH, a shown 250 gives 2.5
     * and a shown 400 gives 4, clamped to 3.
     */
    public float fromDisplay(double shown) {
        return clamp((float) (shown / display));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; INDEX at 1.333 formats as "1.33".
     */
    public String format(double shown) {
        return String.format(Locale.ROOT, "%." + decimals + "f", shown) + unit;
    }

    /**
     * Returns the raw value in the units this enum uses, decoding packed fields and masking
     * colours to 24 bits.
     */
    public float get(GlassStyle style) {
        return switch (this) {
            case REFRACTION_STRENGTH -> style.getRefStrength();
            case INDEX -> style.getRefFactor();
            case BEVEL -> style.getBevelHeight();
            case LENS_SHIFT -> style.getRefractionShift();
            case LENS_FOLD -> style.getLensFold();
            case SHAPE_BLEND -> style.getSmoothing();

            // Strips the mode encoding that the sign of the intensity carries.
            case INNER_LINE -> rimStrength(style.getRimLightIntensity());
            case INNER_LINE_COLOR -> style.getRimLightColor() & 0xFFFFFF;
            case TOP_GLOW -> style.getEdgeTopGlow();
            case BOTTOM_LINE -> style.getEdgeBottomRing();
            case BOTTOM_GLOW -> style.getEdgeBottomGlow();
            case GLOW_SIZE -> style.getEdgeGlowBand();
            case BRIGHT_EDGE -> style.getBrightEdge();
            case GLARE -> style.getGlareFactor();
            case GLARE_SIZE -> style.getGlareRange();
            case GLARE_SHARPNESS -> style.getGlareHardness();
            case GLARE_SPREAD -> style.getGlareConvergence();
            case GLARE_BACK -> style.getGlareOppositeFactor();
            case GLARE_ANGLE -> (float) Math.toDegrees(style.getGlareAngleRad());
            case FRESNEL -> style.getRefFresnelFactor();
            case FRESNEL_SIZE -> style.getRefFresnelRange();
            case FRESNEL_SHARPNESS -> style.getRefFresnelHardness();

            // In outline mode the shadow alpha is the outline strength and the negated expand is
            // its width; in drop-shadow mode both read 0.
            case OUTLINE -> outlined(style) ? style.getShadowColorAlpha() : 0f;
            case OUTLINE_WIDTH -> outlined(style) ? -style.getShadowExpand() : 0f;
            case OUTLINE_TOP -> style.getEdgeOutlineTop();
            case OUTLINE_BOTTOM -> style.getEdgeOutlineBottom();
            case SHADOW_STRENGTH -> shadowPeak(style);
            // In outline mode the shadow X offset holds the shadow size; otherwise the expand
            // does, and negative values show as 0.
            case SHADOW_SIZE -> outlined(style) ? style.getShadowOffsetX() : Math.max(0f, style.getShadowExpand());
            case SHADOW_OFFSET -> style.getShadowOffsetY();
            case SHADOW_COLOR -> style.getShadowColor() & 0xFFFFFF;

            case OPACITY -> style.getOpacity();
            case SATURATION -> style.getChroma();
            // The sign of the stored value picks the darken variant, so only the magnitude is
            // shown.
            case EDGE_DARKEN -> Math.abs(style.getEdgeDarken());
            case INNER_SHADOW -> style.getInnerShadow();
        };
    }

    /**
     * Clamps the raw value before writing, so every setter gets an in-range value or a 24-bit
     * colour.
     */
    public void set(GlassStyle style, float raw) {
        float v = clamp(raw);
        switch (this) {
            case REFRACTION_STRENGTH -> style.refractionStrength(v);
            case INDEX -> style.refractionFactor(v);
            case BEVEL -> style.bevel(v);
            case LENS_SHIFT -> style.refractionShift(v);
            case LENS_FOLD -> style.lensFold(v);
            case SHAPE_BLEND -> style.smoothing(v);

            case INNER_LINE -> setRim(style, v, style.getRimLightColor());
            // A colour change keeps the current strength by decoding the packed intensity.
            case INNER_LINE_COLOR -> setRim(style, rimStrength(style.getRimLightIntensity()), (int) v);
            // edgeProfile takes all six edge values, so the other five are read back unchanged.
            case TOP_GLOW -> style.edgeProfile(style.getEdgeGlowBand(), v, style.getEdgeBottomRing(), style.getEdgeBottomGlow(), style.getEdgeOutlineTop(), style.getEdgeOutlineBottom());
            case BOTTOM_LINE -> style.edgeProfile(style.getEdgeGlowBand(), style.getEdgeTopGlow(), v, style.getEdgeBottomGlow(), style.getEdgeOutlineTop(), style.getEdgeOutlineBottom());
            case BOTTOM_GLOW -> style.edgeProfile(style.getEdgeGlowBand(), style.getEdgeTopGlow(), style.getEdgeBottomRing(), v, style.getEdgeOutlineTop(), style.getEdgeOutlineBottom());
            case GLOW_SIZE -> style.edgeProfile(v, style.getEdgeTopGlow(), style.getEdgeBottomRing(), style.getEdgeBottomGlow(), style.getEdgeOutlineTop(), style.getEdgeOutlineBottom());
            case BRIGHT_EDGE -> style.brightEdge(v);
            case GLARE -> style.glareFactor(v);
            case GLARE_SIZE -> style.glareRange(v);
            case GLARE_SHARPNESS -> style.glareHardness(v);
            case GLARE_SPREAD -> style.glareConvergence(v);
            case GLARE_BACK -> style.glareOppositeFactor(v);
            case GLARE_ANGLE -> style.glareAngleRad((float) Math.toRadians(v));
            case FRESNEL -> style.fresnelFactor(v);
            case FRESNEL_SIZE -> style.fresnelRange(v);
            case FRESNEL_SHARPNESS -> style.fresnelHardness(v);

            case OUTLINE -> setOutline(style, v);
            // Ignored in drop-shadow mode, where this setting reads as 0.
            case OUTLINE_WIDTH -> {
                if (outlined(style)) {
                    // Without the floor, a width of 0 would write -0, which is not below zero.
                    style.shadowRadius(-Math.max(MIN_OUTLINE_WIDTH, v));
                }
            }
            case OUTLINE_TOP -> style.edgeProfile(style.getEdgeGlowBand(), style.getEdgeTopGlow(), style.getEdgeBottomRing(), style.getEdgeBottomGlow(), v, style.getEdgeOutlineBottom());
            case OUTLINE_BOTTOM -> style.edgeProfile(style.getEdgeGlowBand(), style.getEdgeTopGlow(), style.getEdgeBottomRing(), style.getEdgeBottomGlow(), style.getEdgeOutlineTop(), v);
            case SHADOW_STRENGTH -> setShadowPeak(style, v);
            // Mirrors get: the X offset holds the size in outline mode and the radius holds it
            // otherwise.
            case SHADOW_SIZE -> {
                if (outlined(style)) {
                    style.shadowOffset(v, style.getShadowOffsetY());
                } else {
                    style.shadowRadius(v);
                }
            }
            case SHADOW_OFFSET -> style.shadowOffset(style.getShadowOffsetX(), v);
            // Replaces the RGB value and keeps the current alpha.
            case SHADOW_COLOR -> style.shadowColor((int) v, style.getShadowColorAlpha());

            case OPACITY -> style.opacity(v);
            case SATURATION -> style.chroma(v);
            case EDGE_DARKEN -> {
                // A negative value selects the coloured variant, so its colour is passed back in
                // to keep it.
                if (style.getEdgeDarken() < 0f) {
                    style.edgeDarken(style.getEdgeDarkenColor(), v);
                } else {
                    style.edgeDarken(v);
                }
            }
            case INNER_SHADOW -> style.innerShadow(v);
        }
    }

    // A negative shadow expand marks the style as an outline rather than a drop shadow
    private static boolean outlined(GlassStyle style) {
        return style.getShadowExpand() < 0f;
    }

    /**
     * A non-negative intensity is the strength itself. A negative one marks the inner rim: -0.4
     * gives 0.4 and -1 gives 1, and below -1 a further 1 is removed, so -1.4 also gives 0.4.
     */
    private static float rimStrength(float intensity) {
        if (intensity >= 0f) {
            return intensity;
        }
        return intensity < -1f ? (-intensity - 1f) : -intensity;
    }

    /**
     * Keeps the current mode, including the below -1 flag that innerRim receives, while changing
     * strength or colour.
     */
    private static void setRim(GlassStyle style, float strength, int color) {
        float intensity = style.getRimLightIntensity();
        if (intensity < 0f) {
            style.innerRim(color, strength, intensity < -1f);
        } else {
            style.rimLight(color, strength);
        }
    }

    /**
     * In drop-shadow mode the peak is the shadow alpha. In outline mode a size of 0 or less gives
     * 0; otherwise the peak is |factor| times max(0.001, alpha) times 0.6, so a factor of 2 and an
     * alpha of 0.5 give 0.6.
     */
    private static float shadowPeak(GlassStyle style) {
        if (!outlined(style)) {
            return style.getShadowColorAlpha();
        }
        if (style.getShadowOffsetX() <= 0f) {
            return 0f;
        }
        return Math.abs(style.getShadowFactor()) * Math.max(MIN_OUTLINE_ALPHA, style.getShadowColorAlpha()) * SHADOW_PEAK_SCALE;
    }

    /**
     * Inverts shadowPeak and keeps the sign of the factor; a peak of 0.6 with alpha 0.5 gives a
     * factor of 2.
     */
    private static void setShadowPeak(GlassStyle style, float peak) {
        if (!outlined(style)) {
            style.shadowColor(style.getShadowColor(), peak);
            return;
        }
        float sign = style.getShadowFactor() < 0f ? -1f : 1f;
        style.shadowFactor(sign * peak / (Math.max(MIN_OUTLINE_ALPHA, style.getShadowColorAlpha()) * SHADOW_PEAK_SCALE));
    }

    /**
     * Does nothing in drop-shadow mode. The peak is read before the alpha changes, because the
     * peak depends on the alpha. The factor is then rewritten so the shadow strength stays the
     * same: with a peak of 0.6, lowering alpha from 0.5 to 0.25 moves the factor from 2 to 4. The
     * rewrite is skipped when the size is 0 or less, because the peak is then 0.
     */
    private static void setOutline(GlassStyle style, float alpha) {
        if (!outlined(style)) {
            return;
        }
        float peak = shadowPeak(style);
        float shadowOffsetX = style.getShadowOffsetX();
        style.shadowColor(style.getShadowColor(), alpha);
        if (shadowOffsetX > 0f) {
            setShadowPeak(style, peak);
        }
    }
}
