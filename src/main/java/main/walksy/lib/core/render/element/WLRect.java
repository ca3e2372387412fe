package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/**
 * An integer screen rectangle in GUI units, shaped like the game's screen rectangle.
 */
public record WLRect(int left, int top, int width, int height) {

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /**
     * The smallest integer rectangle that holds all four corners after {@code pose}.
     */
    public WLRect transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            float x = (corner & 1) == 0 ? left : right();
            float y = (corner & 2) == 0 ? top : bottom();
            float tx = pose.m00() * x + pose.m10() * y + pose.m20();
            float ty = pose.m01() * x + pose.m11() * y + pose.m21();
            minX = Math.min(minX, tx);
            minY = Math.min(minY, ty);
            maxX = Math.max(maxX, tx);
            maxY = Math.max(maxY, ty);
        }
        int x0 = (int) Math.floor(minX);
        int y0 = (int) Math.floor(minY);
        return new WLRect(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }

    /**
     * {@code rect} limited to {@code scissor}: the rect itself without a scissor, otherwise their
     * intersection, or {@code null} when they do not overlap.
     */
    @Nullable
    public static WLRect clipped(WLRect rect, @Nullable WLRect scissor) {
        if (scissor == null) {
            return rect;
        }
        int x0 = Math.max(rect.left(), scissor.left());
        int y0 = Math.max(rect.top(), scissor.top());
        int x1 = Math.min(rect.right(), scissor.right());
        int y1 = Math.min(rect.bottom(), scissor.bottom());
        return x1 > x0 && y1 > y0 ? new WLRect(x0, y0, x1 - x0, y1 - y0) : null;
    }
}
