package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * A slot that deletes whatever stack is dropped on it.
 */
public final class TrashSlot {

    private float x, y, size;

    /** Places the slot for this frame. */
    public void layout(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    /**
     * Draws the slot.
     *
     * @param hovered whether the pointer is over it
     * @param armed   whether a stack is being carried or dragged onto it
     */
    public void extract(WLGraphics2D graphics, float radius, float strokeWidth, boolean hovered, boolean armed,
                        float alpha, float dtSeconds) {
        throw new UnsupportedOperationException("TODO");
    }
}
