package main.walksy.lib.core.render;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * The warp of a pressed glass control, applied to the content drawn on it so the content follows
 * the glass: the control's rect, the pose it was laid out under, the pointer warp and the press
 * scale. {@link #run} makes a stretch current while a body draws; every draw made meanwhile moves
 * its vertices through {@link #apply}.
 */
public final class ContentStretch {
    @Nullable
    private static ContentStretch current;

    private final Matrix3x2f pose;
    private final Matrix3x2f inverse;
    private final float x, y, width, height;
    private final float warpX, warpY;
    private final float scale;

    private ContentStretch(Matrix3x2f pose, float x, float y, float width, float height, float warpX, float warpY, float scale) {
        this.pose = pose;
        this.inverse = pose.invert(new Matrix3x2f());
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.warpX = warpX;
        this.warpY = warpY;
        this.scale = scale;
    }

    /**
     * A stretch over the rect {@code (x, y, width, height)} under {@code pose}, pulled by
     * {@code (warpX, warpY)} and grown by {@code scale}. The pose is copied.
     */
    public static ContentStretch of(Matrix3x2fc pose, float x, float y, float width, float height, float warpX, float warpY, float scale) {
        return new ContentStretch(new Matrix3x2f(pose), x, y, width, height, warpX, warpY, scale);
    }

    /** The stretch of the innermost running {@link #run} body, or {@code null}. */
    @Nullable
    public static ContentStretch current() {
        return current;
    }

    /**
     * Runs {@code body} with {@code stretch} current ({@code null} draws unstretched), then
     * restores the previous one, also when the body throws.
     */
    public static void run(@Nullable ContentStretch stretch, Runnable body) {
        ContentStretch previous = current;
        current = stretch;
        try {
            body.run();
        } finally {
            current = previous;
        }
    }

    /**
     * Moves {@code point}, already transformed to screen space by its own pose, to where this
     * stretch puts it, and returns it.
     */
    public Vector2f apply(Vector2f point) {
        // In the rect's own space the content grows by the press scale about the rect's centre,
        // then follows the glass: the centre moves by half the warp and the rect grows by the warp
        // toward it, as the glass shape does.
        inverse.transformPosition(point);
        point.set(warp(point.x, x, width, warpX), warp(point.y, y, height, warpY));
        return pose.transformPosition(point);
    }

    private float warp(float v, float origin, float size, float pull) {
        float centre = origin + size * 0.5f;
        float stretch = size > 0f ? (size + Math.abs(pull)) / size : 1f;
        return centre + pull * 0.5f + (v - centre) * scale * stretch;
    }
}
