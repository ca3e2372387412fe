package main.walksy.lib.core.render;

import org.jetbrains.annotations.Nullable;

/**
 * The box around everything drawn into one overlay bed this frame, grown point by point in GUI
 * units after the pose.
 */
public final class OverlayBounds {
    private float minX, minY, maxX, maxY;
    private boolean empty = true;

    public void reset() {
        empty = true;
    }

    public void add(float x, float y) {
        if (empty) {
            minX = maxX = x;
            minY = maxY = y;
            empty = false;
            return;
        }
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    /**
     * The box as {@code {x0, y0, x1, y1}} in device pixels with y growing upward from the bottom of
     * the target, like the render-pass scissors; {@code null} when nothing was added.
     */
    public float @Nullable [] toDeviceRect() {
        if (empty) {
            return null;
        }
        float sx = DevicePixels.perLogicalX();
        float sy = DevicePixels.perLogicalY();
        float height = WLRenderSystem.targetHeight();
        return new float[] {minX * sx, height - maxY * sy, maxX * sx, height - minY * sy};
    }
}
