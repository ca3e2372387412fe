package main.walksy.lib.core.render;

import main.walksy.lib.core.render.element.WLRect;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/**
 * Converts between logical GUI units and device (framebuffer) pixels, and snaps logical
 * coordinates so that they land on whole device pixels.
 */
public final class DevicePixels {
    private static final float EPSILON = 1.0e-4f;
    private static final float UNSCALED_EPSILON = 1.0e-3f;

    private DevicePixels() {
    }

    /** Device pixels per GUI unit horizontally: the GUI scale. */
    public static float perLogicalX() {
        return (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Device pixels per GUI unit vertically: the GUI scale. */
    public static float perLogicalY() {
        return (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** The render target's width in GUI units. */
    public static float logicalWidth() {
        return WLRenderSystem.targetWidth() / perLogicalX();
    }

    /** The render target's height in GUI units. */
    public static float logicalHeight() {
        return WLRenderSystem.targetHeight() / perLogicalY();
    }

    /** Whether the pose only scales and translates. */
    public static boolean isAxisAligned(Matrix3x2fc pose) {
        return Math.abs(pose.m01()) < EPSILON && Math.abs(pose.m10()) < EPSILON;
    }

    /** Whether the pose is a translation, give or take a rounding error. */
    public static boolean isNearlyUnscaled(Matrix3x2fc pose) {
        return Math.abs(pose.m00() - 1f) < UNSCALED_EPSILON && Math.abs(pose.m11() - 1f) < UNSCALED_EPSILON
                && Math.abs(pose.m01()) < UNSCALED_EPSILON && Math.abs(pose.m10()) < UNSCALED_EPSILON;
    }

    /** {@code x} moved to the nearest whole device pixel. */
    public static float snapX(float x) {
        float scale = perLogicalX();
        return Math.round(x * scale) / scale;
    }

    /** {@code y} moved to the nearest whole device pixel. */
    public static float snapY(float y) {
        float scale = perLogicalY();
        return Math.round(y * scale) / scale;
    }

    /**
     * The local {@code x} nearest to {@code x} that {@code pose} maps onto a whole device pixel.
     * The pose's scale and translation on the x axis are used.
     */
    public static float snapX(float x, Matrix3x2fc pose) {
        return snap(x, pose.m00(), pose.m20(), perLogicalX());
    }

    /** The vertical form of {@link #snapX(float, Matrix3x2fc)}. */
    public static float snapY(float y, Matrix3x2fc pose) {
        return snap(y, pose.m11(), pose.m21(), perLogicalY());
    }

    private static float snap(float value, float scale, float translation, float perLogical) {
        if (Math.abs(scale) < EPSILON) {
            return value;
        }
        float device = (scale * value + translation) * perLogical;
        return (Math.round(device) / perLogical - translation) / scale;
    }

    /** {@code width} rounded to whole device pixels, at least one. */
    public static float snapSizeX(float width) {
        float scale = perLogicalX();
        return Math.max(1, Math.round(width * scale)) / scale;
    }

    /** {@code height} rounded to whole device pixels, at least one. */
    public static float snapSizeY(float height) {
        float scale = perLogicalY();
        return Math.max(1, Math.round(height * scale)) / scale;
    }

    /**
     * The {@code count + 1} edges of a row of {@code count} cells of width {@code cell} starting at
     * {@code x0}, each snapped through {@code pose}.
     */
    public static float[] snapEdgesX(float x0, float cell, int count, Matrix3x2fc pose) {
        float[] edges = new float[count + 1];
        for (int i = 0; i <= count; i++) {
            edges[i] = snapX(x0 + i * cell, pose);
        }
        return edges;
    }

    /** The vertical form of {@link #snapEdgesX}. */
    public static float[] snapEdgesY(float y0, float cell, int count, Matrix3x2fc pose) {
        float[] edges = new float[count + 1];
        for (int i = 0; i <= count; i++) {
            edges[i] = snapY(y0 + i * cell, pose);
        }
        return edges;
    }

    /**
     * A GUI-unit scissor as a render-pass scissor {@code {x, y, width, height}} in device pixels
     * with y counted up from the bottom of a target {@code targetHeightPx} tall; {@code null} when
     * it covers no pixel.
     */
    public static int @Nullable [] scissorToRenderPass(WLRect rect, int targetHeightPx) {
        int x0 = Math.round(rect.left() * perLogicalX());
        int x1 = Math.round(rect.right() * perLogicalX());
        int y0 = Math.round(rect.top() * perLogicalY());
        int y1 = Math.round(rect.bottom() * perLogicalY());
        if (x1 <= x0 || y1 <= y0) {
            return null;
        }
        return new int[] {x0, targetHeightPx - y1, x1 - x0, y1 - y0};
    }
}
