/*
 * Picks one mouse cursor per frame: beginFrame resets the request to the default, any later
 * request call replaces it, and apply sends it to GLFW only when it differs from the last cursor
 * applied. Standard GLFW cursor handles are created when first needed and then cached for each
 * shape.
 */
package main.walksy.lib.core.render;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class Cursors {
    public enum Cursor {
        DEFAULT(GLFW.GLFW_ARROW_CURSOR),
        POINTER(GLFW.GLFW_POINTING_HAND_CURSOR),
        TEXT(GLFW.GLFW_IBEAM_CURSOR),
        RESIZE_NS(GLFW.GLFW_VRESIZE_CURSOR),
        RESIZE_DIAGONAL(GLFW.GLFW_RESIZE_NWSE_CURSOR),
        MOVE(GLFW.GLFW_RESIZE_ALL_CURSOR),
        NOT_ALLOWED(GLFW.GLFW_NOT_ALLOWED_CURSOR);

        private final int glfwShape;

        Cursor(final int shape) {
            this.glfwShape = shape;
        }
    }

    /**
     * Indexed by enum ordinal. The resolved flag records that creation was tried, so a handle of 0
     * is not requested again.
     */
    private final long[] handles = new long[Cursor.values().length];
    private final boolean[] resolved = new boolean[Cursor.values().length];

    private Cursor requested = Cursor.DEFAULT;
    /**
     * A null value forces the next apply to set the cursor.
     */
    private Cursor applied;

    public void beginFrame() {
        this.requested = Cursor.DEFAULT;
    }

    public void request(Cursor cursor) {
        if (cursor != null) {
            this.requested = cursor;
        }
    }

    public void requestIf(boolean when, Cursor cursor) {
        if (when) {
            request(cursor);
        }
    }

    public void requestControl(boolean hovered, boolean available) {
        if (hovered) {
            request(available ? Cursor.POINTER : Cursor.NOT_ALLOWED);
        }
    }

    public void apply(WLGraphics2D graphics) {
        if (this.requested == this.applied) return;
        this.applied = this.requested;
        set(this.requested);
    }

    /**
     * Clearing applied makes the next apply push the requested cursor even if it matches the
     * previous one.
     */
    public void reset() {
        this.applied = null;
        this.requested = Cursor.DEFAULT;
        set(Cursor.DEFAULT);
    }

    private void set(Cursor cursor) {
        final long window = Minecraft.getInstance().getWindow().handle();
        if (window == 0L) return;
        // The default cursor is passed as handle 0, which GLFW treats as a return to its standard
        // arrow, so no default cursor object is ever created.
        GLFW.glfwSetCursor(window, cursor == Cursor.DEFAULT ? 0L : handle(cursor));
    }

    private long handle(Cursor cursor) {
        final int index = cursor.ordinal();
        if (!this.resolved[index]) {
            this.resolved[index] = true;
            this.handles[index] = GLFW.glfwCreateStandardCursor(cursor.glfwShape);
        }
        return this.handles[index];
    }
}
