/*
 * Holds a flat or vertically graded rectangle that always reports the FLAT kind. emit orders the
 * two y values before writing vertices, and bounds gives the posed box rounded outward and clipped
 * to the scissor, or null when the box and scissor do not overlap.
 */
package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * A flat or vertically graded rectangle: {@code colTop} along the upper edge, {@code colBottom}
 * along the lower one, whichever order the corners come in.
 */
public record WLColoredRectangleRenderState(
        Matrix3x2f pose,
        float x0,
        float y0,
        float x1,
        float y1,
        int colTop,
        int colBottom,
        @Nullable WLRect scissorArea
) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // Sorting first keeps the gradient the right way up. With y0 = 20 and y1 = 5, colTop still
        // lands at y 5 and colBottom at y 20.
        float top = Math.min(y0, y1);
        float bottom = Math.max(y0, y1);
        sink.posed(pose, x0, top).color(colTop);
        sink.posed(pose, x0, bottom).color(colBottom);
        sink.posed(pose, x1, bottom).color(colBottom);
        sink.posed(pose, x1, top).color(colTop);
    }

    @Nullable
    @Override
    public WLRect bounds() {
        int left = (int) Math.floor(Math.min(x0, x1));
        int top = (int) Math.floor(Math.min(y0, y1));
        int right = (int) Math.ceil(Math.max(x0, x1));
        int bottom = (int) Math.ceil(Math.max(y0, y1));
        return WLRect.clipped(new WLRect(left, top, right - left, bottom - top).transformMaxBounds(pose), scissorArea);
    }
}
