/*
 * Represents a rounded rectangle whose color is a four-corner gradient as a GUI element, and emits
 * it as quads into a vertex sink. emit clamps the radius to half the shorter side and chooses one
 * of three layouts: a single band with no rounding, a uniform-color pill of two caps when the
 * radius fills the short side, or three straight bands plus four corner quadrants. Flat areas
 * carry zero UVs, while corners and caps carry UVs relative to the arc. Each vertex is colored by
 * interpolating the gradient at its position, so gradient areas are split into cells of about 10
 * units.
 */
package main.walksy.lib.core.render.element;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

@Environment(EnvType.CLIENT)
public record RoundedGradientRectangleState(
	Matrix3x2fc pose,
	float x0,
	float y0,
	float x1,
	float y1,
	int colTL,
	int colTR,
	int colBR,
	int colBL,
	float radius,
	@Nullable WLRect scissorArea,
	@Nullable WLRect bounds
) implements WLElement {

	private static final float GRID_CELL = 10f;
	private static final float PILL_EPSILON = 0.01f;

	public RoundedGradientRectangleState(
		Matrix3x2fc pose,
		float x0,
		float y0,
		float x1,
		float y1,
		int colTL,
		int colTR,
		int colBR,
		int colBL,
		float radius,
		@Nullable WLRect scissorArea
	) {
		// The bounds box extends one unit past the floored and ceiled edges, is transformed by the
		// pose to an enclosing box, and is clipped to the scissor. For example, x0 2.3 and x1 7.6
		// give a span from 1 to 9.
		this(pose, x0, y0, x1, y1, colTL, colTR, colBR, colBL, radius, scissorArea,
			getBounds(
				Mth.floor(x0) - 1,
				Mth.floor(y0) - 1,
				Mth.ceil(x1) + 1,
				Mth.ceil(y1) + 1,
				pose,
				scissorArea
			)
		);
	}

	@Override
	public WLElementKind kind() {
		return WLElementKind.CORNER;
	}

	@Override
	public void emit(WLVertexSink sink) {
		float halfW = Math.abs(x1 - x0) * 0.5f;
		float halfH = Math.abs(y1 - y0) * 0.5f;
		// The radius is clamped to [0, half the shorter side]: a 40x20 rectangle with radius 15
		// uses r 10, and a negative radius becomes 0.
		float r = Math.max(0f, Math.min(radius, Math.min(halfW, halfH)));

		if (r <= PILL_EPSILON) {
			band(sink, x0, y0, x1, y1);
			return;
		}

		// The pill layout is used only for a uniform color. If r reaches half the height, the caps
		// sit left and right; otherwise r reached half the width and the caps sit top and bottom.
		// A 40x20 shape with r 10 gives two 10-wide caps and a 20-wide middle quad.
		if (uniformColor() && ((halfH - r) < PILL_EPSILON || (halfW - r) < PILL_EPSILON)) {
			pill(sink, (halfH - r) < PILL_EPSILON, r);
			return;
		}

		// Straight regions carry zero UVs; corner quadrants carry UVs relative to the arc center.
		band(sink, x0, y0 + r, x1, y1 - r);
		band(sink, x0 + r, y0, x1 - r, y0 + r);
		band(sink, x0 + r, y1 - r, x1 - r, y1);

		// Each quadrant is the r-by-r square on the outer side of its arc center, and the signs
		// choose the side: (-1,-1) spans cx-r..cx and cy-r..cy.
		corner(sink, x0 + r, y0 + r, r, -1f, -1f);
		corner(sink, x1 - r, y0 + r, r, 1f, -1f);
		corner(sink, x1 - r, y1 - r, r, 1f, 1f);
		corner(sink, x0 + r, y1 - r, r, -1f, 1f);
	}

	// Uniform-color shape whose radius spans the short side: two rounded caps joined by a flat quad.
	private void pill(WLVertexSink sink, boolean horizontal, float r) {
		int color = colTL;
		float left = Math.min(x0, x1);
		float right = Math.max(x0, x1);
		float top = Math.min(y0, y1);
		float bottom = Math.max(y0, y1);

		if (horizontal) {
			// Across the short axis, cap UVs run from -h to h, where h is half the short side
			// divided by r; h is close to 1 because the pill layout requires r within PILL_EPSILON
			// of that half. Along the long axis, the UVs run from 0 to 1 outward.
			float h = (bottom - top) * 0.5f / r;
			cap(sink, left, top, left + r, bottom, -1f, -h, 0f, h, color);
			// The middle quad is skipped when the caps meet, as in a 20x20 square with r 10.
			if (right - r > left + r) {
				flatQuad(sink, left + r, top, right - r, bottom, color);
			}
			cap(sink, right - r, top, right, bottom, 0f, -h, 1f, h, color);
			return;
		}

		float w = (right - left) * 0.5f / r;
		cap(sink, left, top, right, top + r, -w, -1f, w, 0f, color);
		if (bottom - r > top + r) {
			flatQuad(sink, left, top + r, right, bottom - r, color);
		}
		cap(sink, left, bottom - r, right, bottom, -w, 0f, w, 1f, color);
	}

	private void cap(
		WLVertexSink sink,
		float ax, float ay,
		float bx, float by,
		float u0, float v0,
		float u1, float v1,
		int color
	) {
		sink.posed(pose, ax, ay).uv(u0, v0).color(color);
		sink.posed(pose, ax, by).uv(u0, v1).color(color);
		sink.posed(pose, bx, by).uv(u1, v1).color(color);
		sink.posed(pose, bx, ay).uv(u1, v0).color(color);
	}

	private void flatQuad(WLVertexSink sink, float ax, float ay, float bx, float by, int color) {
		sink.posed(pose, ax, ay).uv(0f, 0f).color(color);
		sink.posed(pose, ax, by).uv(0f, 0f).color(color);
		sink.posed(pose, bx, by).uv(0f, 0f).color(color);
		sink.posed(pose, bx, ay).uv(0f, 0f).color(color);
	}

	// Gradient bands are tiled on a GRID_CELL grid so vertex colors follow the gradient.
	private void band(WLVertexSink sink, float ax, float ay, float bx, float by) {
		float w = bx - ax;
		float h = by - ay;
		// Bands with zero width or height emit nothing, for example the middle strip when r equals
		// half the height.
		if (w <= 0f || h <= 0f) {
			return;
		}

		boolean uniform = uniformColor();
		// A 25x12 gradient band becomes 3 columns by 2 rows of cells, each about 8.33 by 6 units;
		// a uniform-color band is a single quad.
		int cols = uniform ? 1 : Math.max(1, (int) Math.ceil(w / GRID_CELL));
		int rows = uniform ? 1 : Math.max(1, (int) Math.ceil(h / GRID_CELL));
		for (int row = 0; row < rows; row++) {
			float y0 = ay + h * row / rows;
			float y1 = ay + h * (row + 1) / rows;
			for (int col = 0; col < cols; col++) {
				float x0 = ax + w * col / cols;
				float x1 = ax + w * (col + 1) / cols;
				flatVertex(sink, x0, y0);
				flatVertex(sink, x0, y1);
				flatVertex(sink, x1, y1);
				flatVertex(sink, x1, y0);
			}
		}
	}

	// Tiles one corner quadrant; UVs are offsets from the arc center in units of the radius.
	private void corner(WLVertexSink sink, float cx, float cy, float r, float signX, float signY) {
		// Both axes use ceil(r/10) cells, so r 15 gives a 2x2 grid of 7.5-unit cells.
		int cells = uniformColor() ? 1 : Math.max(1, (int) Math.ceil(r / GRID_CELL));
		float step = r / cells;
		float qx0 = signX < 0f ? cx - r : cx;
		float qy0 = signY < 0f ? cy - r : cy;
		for (int row = 0; row < cells; row++) {
			float y0 = qy0 + step * row;
			float y1 = qy0 + step * (row + 1);
			for (int col = 0; col < cells; col++) {
				float x0 = qx0 + step * col;
				float x1 = qx0 + step * (col + 1);
				cornerVertex(sink, x0, y0, cx, cy, r);
				cornerVertex(sink, x0, y1, cx, cy, r);
				cornerVertex(sink, x1, y1, cx, cy, r);
				cornerVertex(sink, x1, y0, cx, cy, r);
			}
		}
	}

	private void flatVertex(WLVertexSink sink, float x, float y) {
		sink.posed(pose, x, y).uv(0f, 0f).color(colorAt(x, y));
	}

	private void cornerVertex(WLVertexSink sink, float x, float y, float cx, float cy, float r) {
		// The UV is the offset from the arc center divided by r. The quadrant's outer corner
		// therefore sits at magnitude 1 on each axis, and the arc lies where the UV vector has
		// length 1.
		sink.posed(pose, x, y).uv((x - cx) / r, (y - cy) / r).color(colorAt(x, y));
	}

	private boolean uniformColor() {
		return colTL == colTR && colTR == colBR && colBR == colBL;
	}

	private int colorAt(float x, float y) {
		if (uniformColor()) {
			return colTL;
		}
		// Interpolation always uses the record's full rectangle and corner colors, not the
		// sub-quad being emitted, so adjacent cells agree on shared vertices.
		return GradientColor.at(x, y, x0, y0, x1, y1, colTL, colTR, colBR, colBL);
	}

	@Nullable
	private static WLRect getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, @Nullable WLRect scissorArea) {
		return WLRect.clipped(
			new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose),
			scissorArea
		);
	}

	@Nullable
	@Override
	public WLRect scissorArea() {
		return this.scissorArea;
	}

	@Nullable
	@Override
	public WLRect bounds() {
		return this.bounds;
	}
}
