package main.walksy.lib.core.gui.liquid;

/**
 * An axis-aligned rect with a corner radius, as used by {@link LiquidMorph}.
 *
 * @param x            left edge
 * @param y            top edge
 * @param w            width
 * @param h            height
 * @param cornerRadius desired corner radius, clamped to half the short side at use
 */
public record LiquidRect(
	float x,
	float y,
	float w,
	float h,
	float cornerRadius
) {

	/** The rect's center X. */
	public float centerX() { return x + 0.5f * w; }

	/** The rect's center Y. */
	public float centerY() { return y + 0.5f * h; }

	/** The corner radius clamped to half the short side. */
	public float clampedRadius() { return Math.min(cornerRadius, 0.5f * Math.min(w, h)); }

	/**
	 * Shifts the rect.
	 *
	 * @param dx horizontal shift
	 * @param dy vertical shift
	 * @return the shifted rect
	 */
	public LiquidRect offset(float dx, float dy) {
		// The radius is kept as given; clamping happens only at use.
		return new LiquidRect(x + dx, y + dy, w, h, cornerRadius);
	}

	/**
	 * Builds a rect from int coordinates.
	 *
	 * @param cornerRadius desired corner radius
	 * @return the rect as floats
	 */
	public static LiquidRect of(int x, int y, int w, int h, float cornerRadius) {
		return new LiquidRect(x, y, w, h, cornerRadius);
	}

	/**
	 * Component-wise blend between two rects.
	 *
	 * @param from the rect at {@code t = 0}
	 * @param to   the rect at {@code t = 1}
	 * @param t    the blend parameter
	 * @return the blended rect
	 */
	public static LiquidRect lerp(LiquidRect from, LiquidRect to, float t) {
		// t is not clamped; values outside 0..1 extrapolate.
		return new LiquidRect(
			from.x + (to.x - from.x) * t,
			from.y + (to.y - from.y) * t,
			from.w + (to.w - from.w) * t,
			from.h + (to.h - from.h) * t,
			from.cornerRadius + (to.cornerRadius - from.cornerRadius) * t
		);
	}

	/**
	 * A circle of {@code size} (at least 2) centered on the panel's center.
	 *
	 * @param panel the panel's rect
	 * @param size  the seed diameter in GUI units
	 * @return the seed rect
	 */
	public static LiquidRect seed(LiquidRect panel, float size) {
		// Sizes below 2 are raised to 2.
		float s = Math.max(2f, size);
		return new LiquidRect(panel.centerX() - 0.5f * s, panel.centerY() - 0.5f * s, s, s, 0.5f * s);
	}

	/**
	 * A circle as a rect whose corner radius is half its side.
	 *
	 * @param cx       center X
	 * @param cy       center Y
	 * @param diameter diameter in GUI units
	 * @return the circle rect
	 */
	public static LiquidRect circle(float cx, float cy, float diameter) {
		// For a non-negative diameter, clampedRadius() equals the given radius, so the rect draws
		// as a full circle.
		return new LiquidRect(cx - 0.5f * diameter, cy - 0.5f * diameter, diameter, diameter, 0.5f * diameter);
	}

}
