package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

/**
 * A slot that deletes whatever stack is dropped on it.
 */
public final class TrashSlot {

    /** Rate per second at which the slot turns red as a stack is brought to it. */
    private static final float ARM_SPEED = 14f;
    /** Glyph size over the slot size. */
    private static final float ICON_RATIO = 0.6f;

    private float x, y, size;
    /** 0 idle, 0.5 while a stack is carried or dragged, 1 while that stack is over the slot. */
    private float armAnim;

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
        armAnim = MathUtils.approach(armAnim, armed ? (hovered ? 1f : 0.5f) : 0f, ARM_SPEED, dtSeconds);
        if (alpha <= 0.004f) return;
        int red = Theme.get().destructive();
        // The well blends from the slots' separator fill to the destructive colour as it arms.
        int fill = ColorUtils.withAlpha(ColorUtils.lerpColor(Theme.get().separator(), red, armAnim),
                alpha * (0.6f - 0.25f * armAnim));
        graphics.fillRoundedGradient(x, y, x + size, y + size, fill, fill, fill, fill, radius);
        // The frame's four bars stop short of the rounded corners.
        int edge = ColorUtils.withAlpha(ColorUtils.lerpColor(Theme.get().tertiaryLabel(), red, armAnim),
                alpha * (0.35f + 0.65f * armAnim));
        float x1 = x + size, y1 = y + size, w = strokeWidth;
        graphics.fill(x + radius, y, x1 - radius, y + w, edge, null);
        graphics.fill(x + radius, y1 - w, x1 - radius, y1, edge, null);
        graphics.fill(x, y + radius, x + w, y1 - radius, edge, null);
        graphics.fill(x1 - w, y + radius, x1, y1 - radius, edge, null);
        int ink = ColorUtils.lerpColor(Theme.get().secondaryLabel(), red, armAnim);
        Icons.TRASH.extractCentered(graphics, x + size / 2f, y + size / 2f, size * ICON_RATIO,
                ColorUtils.withAlpha(ink, alpha), 0f);
    }
}
