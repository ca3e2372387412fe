package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * A settings row that IS the control: the whole row is the hit target, so there is no pill out on the right
 *
 * <p>{@link #extractControl} only draws the hover wash across the full row width, and a press runs the action.
 * A press that leaves the row before release does nothing, so dragging off doesn't fire.
 */
public class ButtonOptionWidget extends OptionRowWidget<Runnable> {

    /**
     * The action fires only when the release also lands over the row.
     */
    private final PressGate gate = new PressGate();

    private static final float HOVER_SPEED = 14f;
    private static final float CORNER_RATIO = 0.28f;
    private static final float CARD_RADIUS = 6f;

    /** 0..1, eased toward the row's hover. */
    private float hoverAnim;

    @Override
    protected boolean dimsDescription() {
        return false;
    }

    public ButtonOptionWidget(Option<Runnable> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        boolean over = isOverRow(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        boolean hovered = available && over;
        WLRenderSystem.cursors().requestControl(over, available);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        // No fill is drawn while the hover is effectively zero.
        if (hoverAnim <= 0.001f) {
            return;
        }
        float h = rowLabelHeight();
        int c = ColorUtils.withAlpha(Theme.get().hoverFillArgb(), alpha * hoverAnim);
        // The corner radius is capped: a 20-pixel row at scale 1 gives min(5.6, 6) = 5.6, and a
        // 30-pixel row gives 6.
        float radius = Math.min(h * CORNER_RATIO, CARD_RADIUS * uiScale);
        g.fillRoundedGradient(getX(), getY(), getX() + getWidth(), getY() + h, c, c, c, c, radius);
    }

    /**
     * Only arms the gate; the action runs later, on release over the row.
     */
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (isInteractive() && isOverRow(event.x(), event.y())) {
            // The Runnable is read from the option when the gate fires, not at press time.
            gate.arm((mx, my) -> isOverRow(mx, my), () -> option.getValue().run());
        }
    }

    public void onRelease(MouseButtonEvent event) {
        gate.release(event.x(), event.y());
    }
}
