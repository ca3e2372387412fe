package main.walksy.lib.api.config.value;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.util.Mth;

/**
 * One Liquid Glass appearance.
 */
public record LiquidGlass(int blur, int tint, int tintStrength, int refraction, int shadow, int innerShadow,
						  boolean shadows, int cornerRadius, float lensWidth, float fringe,
						  Map<GlassParam, Float> advanced) {
	/**
	 * Field caps, in slider units.
	 */
	public static final int MAX_BLUR = 128;
	/**
	 * Tint value that follows the active theme.
	 */
	public static final int THEME_TINT = -1;
	public static final int MAX_TINT_STRENGTH = 200;
	public static final int MAX_REFRACTION = 100;
	public static final int MAX_SHADOW = 300;
	public static final int MAX_INNER_SHADOW = 300;
	public static final int DEFAULT_INNER_SHADOW = 100;

	public static final int MAX_CORNER_RADIUS = 24;
	public static final float MAX_LENS_WIDTH = 24f;
	public static final float MAX_FRINGE = 20f;
	private static final int WHITE = 0xFFFFFF;
	private static final int BLACK = 0x000000;
	/**
	 * Arguments are blur, tint, tintStrength, refraction, shadow, cornerRadius, lensWidth, fringe.
	 * Inner shadow defaults to 100 and shadows are on.
	 */
	public static final LiquidGlass POPOVER = new LiquidGlass(10, WHITE, 18, 30, 100, 14, 2f, 10f);
	public static final LiquidGlass CARD = new LiquidGlass(2, WHITE, 25, 34, 100, 12, 6f, 0f);

	/**
	 * Built-in presets.
	 */
	public static final LiquidGlass CLEAR = new LiquidGlass(0, WHITE, 0, 30, 100, 14, 2f, 10f);
	public static final LiquidGlass FROSTED = new LiquidGlass(24, WHITE, 35, 20, 100, 14, 2f, 0f);
	public static final LiquidGlass LIGHT = new LiquidGlass(12, WHITE, 55, 30, 100, 14, 2f, 10f);
	public static final LiquidGlass DARK = new LiquidGlass(12, BLACK, 60, 30, 100, 14, 2f, 10f);
	/**
	 * The named presets, in order.
	 */
	public static final List<Preset> PRESETS = List.of(
		new Preset("Clear", CLEAR),
		new Preset("Frosted", FROSTED),
		new Preset("Light", LIGHT),
		new Preset("Dark", DARK)
	);

	/**
	 * A named preset.
	 */
	public record Preset(String name, LiquidGlass look) {
	}

	/**
	 * Constructor with no {@link #advanced} tuning.
	 */
	public LiquidGlass(int blur, int tint, int tintStrength, int refraction, int shadow, int cornerRadius, float lensWidth, float fringe) {
		this(blur, tint, tintStrength, refraction, shadow, cornerRadius, lensWidth, fringe, Map.of());
	}

	/**
	 * Constructor with shadows on and the inner shadow at {@link #DEFAULT_INNER_SHADOW}.
	 */
	public LiquidGlass(int blur, int tint, int tintStrength, int refraction, int shadow, int cornerRadius, float lensWidth, float fringe, Map<GlassParam, Float> advanced) {
		this(blur, tint, tintStrength, refraction, shadow, DEFAULT_INNER_SHADOW, true, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass {
		// Every field is clamped here. Because all constructors and with* copies end up in this
		// constructor, no instance ever holds a value outside its cap.
		blur = Mth.clamp(blur, 0, MAX_BLUR);
		// Any negative value becomes THEME_TINT, including an ARGB color with its alpha byte at
		// 0x80 or above. Otherwise the alpha byte is dropped, so 0x12345678 is stored as 0x345678.
		tint = tint < 0 ? THEME_TINT : tint & 0xFFFFFF;
		tintStrength = Mth.clamp(tintStrength, 0, MAX_TINT_STRENGTH);
		refraction = Mth.clamp(refraction, 0, MAX_REFRACTION);
		shadow = Mth.clamp(shadow, 0, MAX_SHADOW);
		innerShadow = Mth.clamp(innerShadow, 0, MAX_INNER_SHADOW);
		cornerRadius = Mth.clamp(cornerRadius, 0, MAX_CORNER_RADIUS);
		lensWidth = Mth.clamp(lensWidth, 0, MAX_LENS_WIDTH);
		fringe = Mth.clamp(fringe, 0, MAX_FRINGE);
		// Null or empty maps become Map.of(). This lets looks with no tuning compare equal
		// whichever way they were built.
		advanced = cleanAdvanced(advanced);
	}

	/**
	 * Drops null keys, null values and NaN or infinite values, then clamps each survivor through
	 * its param. The result is unmodifiable and iterates in GlassParam declaration order.
	 */
	private static Map<GlassParam, Float> cleanAdvanced(Map<GlassParam, Float> source) {
		if (source == null || source.isEmpty()) return Map.of();
		EnumMap<GlassParam, Float> clean = new EnumMap<>(GlassParam.class);
		source.forEach((param, value) -> {
			if (param == null || value == null || !Float.isFinite(value)) return;
			clean.put(param, param.clamp(value));
		});
		return clean.isEmpty() ? Map.of() : Collections.unmodifiableMap(clean);
	}

	public LiquidGlass withBlur(int value) {
		return new LiquidGlass(value, tint, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withTint(int value) {
		return new LiquidGlass(blur, value, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withTintStrength(int value) {
		return new LiquidGlass(blur, tint, value, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withRefraction(int value) {
		return new LiquidGlass(blur, tint, tintStrength, value, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withShadow(int value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, value, innerShadow, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withInnerShadow(int value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, value, shadows, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withShadows(boolean value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, value, cornerRadius, lensWidth, fringe, advanced);
	}

	public LiquidGlass withLensWidth(float value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, value, fringe, advanced);
	}

	public LiquidGlass withFringe(float value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, value, advanced);
	}

	/**
	 * Returns a copy with a different corner radius.
	 */
	public LiquidGlass withCornerRadius(int value) {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, shadows, value, lensWidth, fringe, advanced);
	}

	/**
	 * Swaps in another look, keeping the current corner radius.
	 */
	public LiquidGlass withLook(LiquidGlass look) {
		// Every field except cornerRadius comes from look, including its shadows flag and advanced
		// tunes.
		return new LiquidGlass(look.blur, look.tint, look.tintStrength, look.refraction, look.shadow, look.innerShadow, look.shadows, cornerRadius, look.lensWidth, look.fringe, look.advanced);
	}

	/**
	 * Returns a copy with one {@link GlassParam} pinned to {@code value}, leaving every other tune untouched.
	 */
	public LiquidGlass withAdvanced(GlassParam param, float value) {
		// new EnumMap(Map) throws on an empty map that is not an EnumMap. The stored map never is
		// an EnumMap, so the empty case must start fresh.
		EnumMap<GlassParam, Float> next = advanced.isEmpty() ? new EnumMap<>(GlassParam.class) : new EnumMap<>(advanced);
		// The value is not checked here. The constructor clamps it, or drops it when it is not
		// finite. A null param throws, because EnumMap rejects null keys.
		next.put(param, value);
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, next);
	}

	/**
	 * Drops every {@linkplain #advanced} tune.
	 */
	public LiquidGlass withoutAdvanced() {
		return new LiquidGlass(blur, tint, tintStrength, refraction, shadow, innerShadow, shadows, cornerRadius, lensWidth, fringe, Map.of());
	}

	/**
	 * Applies every {@link GlassParam} override to {@code style}.
	 */
	public void applyAdvanced(GlassStyle style) {
		advanced.forEach((param, value) -> param.set(style, value));
	}

	/**
	 * Writes this look's shadows onto {@code style}, or removes them when shadows are off.
	 *
	 * @param dropShadowScale The widget's drop shadow strength.
	 */
	public void applyShadows(GlassStyle style, float dropShadowScale) {
		if (!shadows) {
			style.withoutShadows();
			return;
		}
		// The inner shadow is relative to the default: 150 gives 1.5, 100 gives 1.0 and 0 gives
		// none.
		style.innerShadowStrength(innerShadow / (float) DEFAULT_INNER_SHADOW, dropShadowScale);
	}

	/**
	 * Whether the tint follows the active theme rather than pinning a literal color.
	 */
	public boolean followsTheme() {
		return tint == THEME_TINT;
	}

	/**
	 * The tint to bake into a {@link GlassStyle}.
	 *
	 * @param themeColor The {@link main.walksy.lib.core.gui.style.Theme}'s own tint, used when
	 *                   {@linkplain #followsTheme() following the theme}.
	 */
	public int tintColor(int themeColor) {
		return followsTheme() ? themeColor : tint;
	}

	/**
	 * The tint opacity to bake in: the theme's tint alpha scaled by {@code tintStrength} percent.
	 */
	public float tintAlpha(float themeAlpha) {
		// The strength is a percent of the theme alpha and can exceed it: alpha 0.4 at strength 55
		// gives 0.22, and at 200 gives 0.8.
		return themeAlpha * tintStrength / 100f;
	}

	/**
	 * Whether {@code other} is this same look apart from corner radius.
	 */
	public boolean sameLook(LiquidGlass other) {
		// Copying other's radius onto this look leaves record equality to compare every other
		// field, advanced tunes included.
		return other != null && withCornerRadius(other.cornerRadius()).equals(other);
	}

	/**
	 * The widget's corner radius in image pixels at the given scale, capped to half the smaller side.
	 *
	 * @param scale  Pixels per logical pixel.
	 * @param width  The surface width.
	 * @param height The surface height.
	 */
	public float cornerRadius(float scale, float width, float height) {
		// With cornerRadius 12 and scale 2 the radius is 24, but a 30×20 surface caps it at 10.
		return Math.min(cornerRadius * scale, 0.5f * Math.min(width, height));
	}

	/**
	 * The glass style for this look, built on the lens knob style and exempt from the active
	 * glass appearance.
	 *
	 * @param layer The render layer.
	 * @param scale The scale applied to the finished style.
	 */
	public GlassStyle style(int layer, float scale) {
		Theme theme = Theme.get();
		// Shadow is a percent, so the maximum 300 gives a strength of 3.0.
		float shadowScale = shadow / 100f;
		GlassStyle style = LiquidKnob.lensKnobStyle(layer)
				.blurRadius(blur)
				.tint(tintColor(theme.menuTint()), tintAlpha(theme.menuTintAlpha()))
				.refractionThickness(lensWidth)
				.refractionReach(refraction / 100f)
				.refractionDispersion(fringe)
				.outlineDirectional(theme.outlineWidth(), theme.shadowColor(), theme.outlineAlpha(),
						0.07f, 1.25f, 3f)
				.dropShadowStrength(shadowScale)
				.exemptFromAppearance();
		// Shadows go on before the advanced tunes, so a tune can override them. Scaling comes last
		// so it covers every value set above.
		applyShadows(style, shadowScale);
		applyAdvanced(style);
		return style.scaled(scale);
	}

	/**
	 * The HUD surface style; same as {@link #toastStyle(int, float)}.
	 */
	public GlassStyle hudStyle(int layer, float scale) {
		return toastStyle(layer, scale);
	}

	/**
	 * The toast surface style: the bevel knob style with its inner shadow, under this look's
	 * blur, tint and lens refraction.
	 */
	public GlassStyle toastStyle(int layer, float scale) {
		Theme theme = Theme.get();
		// This style is built only to read the refraction values the lens knob style derives from
		// this look. They are copied onto the bevel style below.
		GlassStyle lens = LiquidKnob.lensKnobStyle(layer)
				.refractionThickness(lensWidth)
				.refractionReach(refraction / 100f)
				.refractionDispersion(fringe);
		GlassStyle style = LiquidKnob.bevelKnobStyle(layer)
				.innerShadow(theme.innerShadow())
				.blurRadius(blur)
				.tint(tintColor(theme.controlGlassTint()), tintAlpha(theme.controlGlassAlpha()))
				.refractionStrength(lens.getRefStrength())
				.refractionThickness(lens.getRefThickness())
				.refractionFactor(lens.getRefFactor())
				.refractionDispersion(lens.getRefDispersion())
				.refractionReach(lens.getRefractionReach())
				.refractionShift(lens.getRefractionShift())
				.lensFold(lens.getLensFold())
				.softLens(lens.isSoftLens())
				.exemptFromAppearance();
		// Drop shadow strength is set even when shadows are off; applyShadows then removes the
		// shadows.
		style.dropShadowStrength(shadow / 100f);
		applyShadows(style, shadow / 100f);
		applyAdvanced(style);
		// Tone range and chroma are set after scaling.
		return style.scaled(scale).toneRange(0.16f, 0.72f)
				.chroma(theme.chroma());
	}
}
