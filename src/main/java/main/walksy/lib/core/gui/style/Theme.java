/*
 * Holds two fixed sets of drawing values, one built for a dark look and one for a light one, and
 * hands them out through accessors. Each set is filled once by a private builder during class
 * initialization and has no setters, apart from a per-instance accent cache. Many accessors pass a
 * stored opacity through tintAlpha, while the *Argb accessors pack a color and its raw opacity
 * into one int via alpha. The accent is the only derived color: a shared static override can
 * replace it, and on the dark set it is brightened until its relative luminance reaches a floor.
 */
package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.utils.ColorUtils;

public final class Theme {

    public static final int GRAY_DARK = 0x0098989D;
    public static final int GRAY_LIGHT = 0x008E8E93;

    /**
     * Both instances are created during class initialization, before the accentOverride
     * initializer below runs; the builders touch only instance fields, so that order does not
     * affect them.
     */
    public static final Theme DARK = dark();
    public static final Theme LIGHT = light();

    /**
     * Picks the branch in accent(), hoverFillArgb(), controlTintAlpha() and chromeGlareFactor();
     * only the dark instance ever runs the luminance lift.
     */
    private final boolean dark;
    /**
     * Colors here are ARGB ints; those written with a zero top byte get their alpha separately,
     * from a matching opacity field or a fixed value, through tintAlpha or alpha.
     */
    private int label, secondaryLabel, tertiaryLabel, quaternaryLabel, separator;
    private int accent, destructive, material;
    private int menuMaterial, flatSurface;
    private float materialOpacity, menuOpacity, controlGlassOpacity, glassOutlineAlpha;
    private int fillColor;
    private float fillPrimary, fillSecondary, fillTertiary, fillQuaternary, fillQuinary;
    private int trackFill, trackFillSolid, fieldFillSolid, cardSurface, controlGlass;
    private float trackOpacity;
    private float toneFloor, toneCeiling, chroma, panelChroma;
    private int sidebarTint, fieldTint, pillTint, selectedRowTint, cardFill, cardEdge;
    private float sidebarOpacity, fieldOpacity, pillOpacity, selectedRowOpacity, cardFillAlpha, cardEdgeAlpha;
    private int rimLight;
    private int edgeDarkenColor, shadow, scrim;
    private float rimLightPanel, rimLightChrome, innerShadow, edgeDarken, outlineAlpha, outlineWidth;
    private float chromeEdgeDarken;
    private float shadowAlpha, shadowExpand, shadowFactor, shadowOffsetY;
    private float popoverShadowAlpha, popoverShadowExpand, popoverShadowFactor, popoverShadowOffsetY;
    private float chromeShadowAlpha, chromeShadowExpand, chromeShadowFactor, chromeShadowOffsetY;
    private float scrimAlpha;
    private int checkerLight, checkerDark, checkerMean;
    private int gridCheckerLight, gridCheckerDark;
    private int[] systemPalette;

    /**
     * Static, so one override applies to DARK and LIGHT alike; null means each instance falls back
     * to its own accent field.
     */
    private static Integer accentOverride = null;

    /**
     * Returns whichever instance the panel screen holds in its THEME field, so callers follow that
     * choice rather than picking DARK or LIGHT themselves.
     */
    public static Theme get() { return WalksyLibPanelScreen.THEME; }

    /**
     * Scales a stored opacity by 1/0.8 and caps it at 1.25, so results can exceed 1: 0.55 gives
     * 0.6875, 0.10 gives 0.125, and anything from 1.0 up gives 1.25. alpha() clamps such values
     * back to 1 when packing.
     */
    public static float tintAlpha(float sketchOpacity) {
        return Math.min(sketchOpacity / 0.8f, 1.25f);
    }

    /**
     * Fills each field for the dark instance; a field left unassigned here would stay 0 or null,
     * and its accessor would return that as is.
     */
    private static Theme dark() {
        Theme t = new Theme(true);

        t.label          = 0xFFFFFFFF;
        t.secondaryLabel = 0x8CFFFFFF;
        t.tertiaryLabel  = 0x40FFFFFF;
        t.quaternaryLabel= 0x1AFFFFFF;
        t.separator      = 0x24FFFFFF;

        t.accent      = 0xFF0091FF;
        t.destructive = 0xFFFF4F44;

        t.material = 0x0015171D;
        t.materialOpacity = 0.55f;
        t.controlGlass        = 0x00999999;
        t.controlGlassOpacity = 0.08f;
        t.glassOutlineAlpha = 0.74f;

        t.toneFloor = 0.02f;
        t.toneCeiling = 0.32f;
        t.chroma = 1.0f;
        t.panelChroma = 1.30f;

        t.menuMaterial = 0x0017191F;
        t.menuOpacity = 0.55f;
        t.flatSurface = 0x001E1E1E;

        t.fillColor     = 0x00FFFFFF;
        t.fillPrimary   = 0.10f;
        t.fillSecondary = 0.08f;
        t.fillTertiary  = 0.05f;
        t.fillQuaternary= 0.03f;
        t.fillQuinary   = 0.02f;
        t.trackFill        = 0x00FFFFFF;
        t.trackOpacity     = 0.10f;
        t.trackFillSolid   = 0x00646469;
        t.fieldFillSolid   = 0x00333338;
        t.cardSurface      = 0x00464648;

        t.sidebarTint = 0x00C8D0E6;
        t.sidebarOpacity = 0.10f;

        t.fieldTint = 0x00FFFFFF;
        t.fieldOpacity = 0.14f;

        t.pillTint = 0x00FFFFFF;
        t.pillOpacity = 0.18f;

        t.selectedRowTint = 0x00FFFFFF;
        t.selectedRowOpacity = 0.14f;

        t.cardFill = 0x00FFFFFF;
        t.cardFillAlpha = 0.06f;

        t.cardEdge = 0x00FFFFFF;
        t.cardEdgeAlpha = 0.14f;

        t.rimLight      = 0x00FFFFFF;
        t.rimLightPanel = 0.40f;
        t.rimLightChrome= 0.40f;
        t.innerShadow   = 0.50f;

        t.edgeDarkenColor = 0x00000000;
        t.edgeDarken      = 0f;
        t.outlineAlpha    = 0.70f;
        t.outlineWidth    = 0.6f;

        t.shadow = 0x00000000;
        t.shadowAlpha = 0.24f;
        t.shadowExpand = 8f;
        t.shadowFactor = 0.9f;
        t.shadowOffsetY = 6f;

        t.popoverShadowAlpha = 0.25f;
        t.popoverShadowExpand = 10f;
        t.popoverShadowFactor = 1.6f;
        t.popoverShadowOffsetY = 1.4f;

        t.chromeShadowAlpha = 0.22f;
        t.chromeShadowExpand = 10f;
        t.chromeShadowFactor = 1.2f;
        t.chromeShadowOffsetY = 2.5f;

        t.chromeEdgeDarken = 0f;

        t.scrim = 0x00000000;
        t.scrimAlpha = 0.45f;

        t.checkerLight = 0xFF8E8E93;
        t.checkerDark = 0xFF636366;
        t.checkerMean = 0xFF79797C;
        t.gridCheckerLight = 0xFF8C8C90;
        t.gridCheckerDark  = 0xFF7A7A7E;

        t.systemPalette = new int[]{0xFFFF4245, 0xFFFF9230, 0xFFFFD600, 0xFF30D158, 0xFF00DAC3, 0xFF00D2E0,
                0xFF3CD3FE, 0xFF0091FF, 0xFF6D7CFF, 0xFFDB34F2, 0xFFFF375F, 0xFFB78A66};
        return t;
    }

    /**
     * Sets the same fields as dark() with light values; both systemPalette arrays hold twelve
     * entries, so an index valid for one is valid for the other.
     */
    private static Theme light() {
        Theme t = new Theme(false);

        t.label          = 0xE6101018;
        t.secondaryLabel = 0x8C101018;
        t.tertiaryLabel  = 0x47101018;
        t.quaternaryLabel= 0x1A101018;
        t.separator      = 0x2B2A3048;

        t.accent      = 0xFF0088FF;
        t.destructive = 0xFFFF3B30;

        t.material = 0x00F6F7FB;
        t.materialOpacity = 0.48f;
        t.controlGlass        = 0x00F4F6FB;
        t.controlGlassOpacity = 0.25f;
        t.glassOutlineAlpha = 0.28f;

        t.toneFloor = 0.70f;
        t.toneCeiling = 0.97f;
        t.chroma = 1.0f;
        t.panelChroma = 1.30f;

        t.menuMaterial = 0x00F2F4FA;
        t.menuOpacity = 0.40f;
        t.flatSurface = 0x00FFFFFF;

        t.fillColor     = 0x00000000;
        t.fillPrimary   = 0.10f;
        t.fillSecondary = 0.08f;
        t.fillTertiary  = 0.05f;
        t.fillQuaternary= 0.03f;
        t.fillQuinary   = 0.02f;
        t.trackFill        = 0x00000000;
        t.trackOpacity     = 0.10f;
        t.trackFillSolid   = 0x00B4B9C8;
        t.fieldFillSolid   = 0x00A9AEBE;
        t.cardSurface      = 0x00CDD1DC;

        t.sidebarTint = 0x001C2033;
        t.sidebarOpacity = 0.04f;

        t.fieldTint = 0x001C2033;
        t.fieldOpacity = 0.10f;

        t.pillTint = 0x00FFFFFF;
        t.pillOpacity = 0.30f;

        t.selectedRowTint = 0x001C2033;
        t.selectedRowOpacity = 0.11f;

        t.cardFill = 0x00FFFFFF;
        t.cardFillAlpha = 0.30f;

        t.cardEdge = 0x00FFFFFF;
        t.cardEdgeAlpha = 0.80f;

        t.rimLight      = 0x00FFFFFF;
        t.rimLightPanel = 0.80f;
        t.rimLightChrome= 0.75f;
        t.innerShadow   = 0.50f;

        t.edgeDarkenColor = 0x00000000;
        t.edgeDarken      = 0f;
        t.outlineAlpha    = 0.55f;
        t.outlineWidth    = 0.6f;

        t.shadow = 0x00000000;
        t.shadowAlpha = 0.16f;
        t.shadowExpand = 5f;
        t.shadowFactor = 0.9f;
        t.shadowOffsetY = 2.5f;

        t.popoverShadowAlpha = 0.20f;
        t.popoverShadowExpand = 10f;
        t.popoverShadowFactor = 1.6f;
        t.popoverShadowOffsetY = 1.4f;

        t.chromeShadowAlpha = 0.16f;
        t.chromeShadowExpand = 10f;
        t.chromeShadowFactor = 1.45f;
        t.chromeShadowOffsetY = 2.5f;

        t.chromeEdgeDarken = 0f;

        t.scrim = 0x00000000;
        t.scrimAlpha = 0.28f;

        t.checkerLight = 0xFFFFFFFF;
        t.checkerDark = 0xFFD1D1D6;
        t.checkerMean = 0xFFE8E8EB;
        t.gridCheckerLight = 0xFF8C8C90;
        t.gridCheckerDark  = 0xFF7A7A7E;

        t.systemPalette = new int[]{0xFFFF383C, 0xFFFF8D28, 0xFFFFCC00, 0xFF34C759, 0xFF00C8B3, 0xFF00C3D0,
                0xFF00C0E8, 0xFF0088FF, 0xFF6155F5, 0xFFCB30E0, 0xFFFF2D55, 0xFFAC7F5E};
        return t;
    }

    /**
     * Private, so DARK and LIGHT are the only instances; the flag is the one value fixed at
     * construction.
     */
    private Theme(boolean dark) { this.dark = dark; }

    public boolean isDark() { return dark; }

    public int label() { return label; }
    public int secondaryLabel() { return secondaryLabel; }
    public int tertiaryLabel() { return tertiaryLabel; }
    public int quaternaryLabel() { return quaternaryLabel; }
    public int separator() { return separator; }

    public static void setAccentOverride(Integer argb) { accentOverride = argb; }
    public static Integer accentOverride() { return accentOverride; }
    /**
     * Resolves the override or own accent first, then lifts that result, so an override on the
     * dark instance is brightened too while the light instance returns it unchanged.
     */
    public int accent() {
        int base = accentOverride != null ? accentOverride : accent;
        return dark ? readableOnDark(base) : base;
    }

    // Lifts a too-dark accent toward white until it reaches the minimum luminance;
    // the last input and result are cached.
    private static final float DARK_ACCENT_MIN_LUMINANCE = 0.25f;
    private static final int LUMINANCE_STEPS = 10;
    /**
     * Both start at 0, so the cache in readableOnDark counts as empty until a lift stores a
     * nonzero result.
     */
    private int liftedFrom;
    private int liftedTo;

    /**
     * Returns argb unchanged when its luminance already reaches the floor; the dark default accent
     * gives about 0.7152*0.283 + 0.0722 ≈ 0.275, above 0.25, so it passes through.
     */
    private int readableOnDark(int argb) {
        // Single-entry cache: a repeat call with the same input skips the search. A stored result
        // of 0 never hits, so that case is recomputed on each call.
        if (argb == liftedFrom && liftedTo != 0) return liftedTo;
        int lifted = argb;
        if (luminance(argb) < DARK_ACCENT_MIN_LUMINANCE) {
            // Keeps the input's alpha byte so the blend changes only color; luminance() reads only
            // the low 24 bits anyway.
            int white = (argb & 0xFF000000) | 0xFFFFFF;
            float lo = 0f, hi = 1f;
            // Bisects the blend fraction toward white: lo stays below the floor and hi at or above
            // it, assuming luminance rises as the fraction grows. Ten halvings leave a gap of
            // 1/1024.
            for (int i = 0; i < LUMINANCE_STEPS; i++) {
                float mid = (lo + hi) * 0.5f;
                if (luminance(ColorUtils.lerpColor(argb, white, mid)) < DARK_ACCENT_MIN_LUMINANCE) lo = mid; else hi = mid;
            }
            // Uses hi, not lo, so the result lies on the side that met the floor; if no step did,
            // hi is still 1 and the blend goes fully to white.
            lifted = ColorUtils.lerpColor(argb, white, hi);
        }
        liftedFrom = argb;
        liftedTo = lifted;
        return lifted;
    }

    /**
     * Relative luminance from the Rec. 709 weights on linearized channels; the weights sum to 1,
     * so results run from 0 to 1, with 0xFFFFFF giving 1.
     */
    private static float luminance(int argb) {
        return 0.2126f * linear((argb >> 16) & 0xFF)
             + 0.7152f * linear((argb >> 8) & 0xFF)
             + 0.0722f * linear(argb & 0xFF);
    }

    /**
     * Standard sRGB decoding: values at or below 0.04045 use the linear segment, others the 2.4
     * power curve; channel 255 maps to 1 and 0 to 0.
     */
    private static float linear(int channel) {
        float c = channel / 255f;
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }
    /**
     * Strips the alpha byte from the possibly lifted accent, leaving RGB for callers that supply
     * their own alpha.
     */
    public int accentRgb() { return accent() & 0x00FFFFFF; }

    public int destructive() { return destructive; }

    /**
     * Read through fieldFillAlpha(), where tintAlpha turns 0.90 into 1.125.
     */
    public static final float SURFACE_OPACITY = 0.90f;

    public int panelTint() { return material; }
    /**
     * Panel, menu, sidebar, field, pill, selected-row, track and control-glass alphas come through
     * tintAlpha, unlike the card, outline, shadow and scrim alphas, which are returned as stored.
     */
    public float panelTintAlpha() { return tintAlpha(materialOpacity); }

    public int menuTint() { return menuMaterial; }

    public float menuTintAlpha() { return tintAlpha(menuOpacity); }

    public int flatSurface() { return flatSurface; }

    public float toneFloor() { return toneFloor; }

    public float toneCeiling() { return toneCeiling; }

    public float chroma() { return chroma; }

    public float panelChroma() { return panelChroma; }

    public int fillColor() { return fillColor; }

    /**
     * The float fill accessors are scaled by tintAlpha, but the two Argb variants pack the raw
     * opacity, so fillTertiary() gives 0.0625 while fillTertiaryArgb() carries round(0.05*255) =
     * 13 as its alpha byte.
     */
    public float fillPrimary() { return tintAlpha(fillPrimary); }
    public float fillSecondary() { return tintAlpha(fillSecondary); }
    public float fillTertiary() { return tintAlpha(fillTertiary); }
    public int fillTertiaryArgb() { return alpha(fillColor, fillTertiary); }
    public int fillSecondaryArgb() { return alpha(fillColor, fillSecondary); }
    public float fillQuaternary() { return tintAlpha(fillQuaternary); }
    public float fillQuinary() { return tintAlpha(fillQuinary); }

    public int sidebarTint() { return sidebarTint; }

    public float sidebarTintAlpha() { return tintAlpha(sidebarOpacity); }

    public int fieldTint() { return fieldTint; }

    public float fieldTintAlpha() { return tintAlpha(fieldOpacity); }

    public int pillTint() { return pillTint; }

    public float pillTintAlpha() { return tintAlpha(pillOpacity); }

    public int selectedRowTint() { return selectedRowTint; }

    public float selectedRowTintAlpha() { return tintAlpha(selectedRowOpacity); }

    /**
     * Packs the raw cardFillAlpha; on the dark instance 0.06 gives round(15.3) = 15.
     */
    public int cardFillArgb() { return alpha(cardFill, cardFillAlpha); }
    public int cardFill() { return cardFill; }

    public float cardFillAlpha() { return cardFillAlpha; }

    public int cardEdge() { return cardEdge; }

    public float cardEdgeAlpha() { return cardEdgeAlpha; }

    /**
     * Packs the raw selectedRowOpacity, whereas selectedRowTintAlpha() scales it: 0.14 becomes
     * alpha byte 36 here but 0.175 there.
     */
    public int selectedRowArgb() { return alpha(selectedRowTint, selectedRowOpacity); }
    /**
     * Black at a fixed opacity per mode, independent of any field: 0.16 packs to alpha 41 on dark,
     * 0.07 to 18 on light.
     */
    public int hoverFillArgb() { return alpha(0x000000, dark ? 0.16f : 0.07f); }

    /**
     * Chrome, control and segment pill all reuse fillColor, so changing fillColor in a builder
     * shifts all three.
     */
    public int chromeTint() { return fillColor; }

    public float chromeTintAlpha() { return fillPrimary(); }

    public int controlTint() { return fillColor; }

    /**
     * Dark returns a fixed 0.17 rather than a tintAlpha value; light returns fillSecondary(),
     * which is 0.08/0.8 = 0.1.
     */
    public float controlTintAlpha() { return dark ? 0.17f : fillSecondary(); }

    public float chromeGlareFactor() { return dark ? 5.0f : 6.0f; }

    public int segmentPill() { return fillColor; }
    public float segmentPillAlpha() { return fillPrimary(); }

    public int trackFill() { return trackFill; }
    public float trackFillAlpha() { return tintAlpha(trackOpacity); }

    public int trackFillSolid() { return trackFillSolid; }
    public int fieldFillSolid() { return fieldFillSolid; }

    /**
     * Uses the shared SURFACE_OPACITY constant, so it is 1.125 on both instances.
     */
    public float fieldFillAlpha() { return tintAlpha(SURFACE_OPACITY); }

    public int cardSurface() { return cardSurface; }

    public int controlGlassTint() { return controlGlass; }

    public float controlGlassAlpha() { return tintAlpha(controlGlassOpacity); }

    public float glassOutlineAlpha() { return glassOutlineAlpha; }

    /**
     * Fixed values not set by either builder, so both instances return the same.
     */
    public int knobBody() { return 0x00FFFFFF; }

    public int onAccent() { return 0xFFFFFFFF; }

    public int rimLightColor() { return rimLight; }
    public float rimLightPanel() { return rimLightPanel; }

    public float rimLightChrome() { return rimLightChrome; }

    public float innerShadow() { return innerShadow; }
    public int edgeDarkenColor() { return edgeDarkenColor; }
    public float edgeDarken() { return edgeDarken; }
    public float outlineAlpha() { return outlineAlpha; }
    public float outlineWidth() { return outlineWidth; }

    public int shadowColor() { return shadow; }

    public float shadowAlpha() { return shadowAlpha; }

    public float shadowExpand() { return shadowExpand; }

    public float shadowFactor() { return shadowFactor; }

    public float shadowOffsetY() { return shadowOffsetY; }

    public float popoverShadowAlpha() { return popoverShadowAlpha; }

    public float popoverShadowExpand() { return popoverShadowExpand; }

    public float popoverShadowFactor() { return popoverShadowFactor; }

    public float popoverShadowOffsetY() { return popoverShadowOffsetY; }

    public float chromeShadowAlpha() { return chromeShadowAlpha; }

    public float chromeShadowExpand() { return chromeShadowExpand; }

    public float chromeShadowFactor() { return chromeShadowFactor; }

    public float chromeShadowOffsetY() { return chromeShadowOffsetY; }

    public float chromeEdgeDarken() { return chromeEdgeDarken; }

    public int scrimColor() { return scrim; }

    public float scrimAlpha() { return scrimAlpha; }

    public int checkerLight() { return checkerLight; }
    public int checkerDark() { return checkerDark; }
    public int checkerMean() { return checkerMean; }
    public int gridCheckerLight() { return gridCheckerLight; }
    public int gridCheckerDark() { return gridCheckerDark; }

    /**
     * Returns the instance's own array rather than a copy, so writes to its entries change what
     * every later caller sees.
     */
    public int[] systemPalette() { return systemPalette; }

    // Combines an RGB value with an alpha clamped to [0,1] into an ARGB int.
    public static int alpha(int rgb, float alpha) {
        // Example: alpha 0.5 gives round(127.5) = 128, so rgb 0xFFFFFF becomes 0x80FFFFFF; values
        // above 1 from tintAlpha pack as 255, and any alpha bits already in rgb are discarded.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
}
