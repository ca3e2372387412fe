/*
 * Draws a round glass button at the right end of an option row and opens a demo menu popover from
 * it. Each frame, extractControl lays out the button, advances a spring-driven press amount, and
 * then draws the button unless the popover is open. The mouse handlers set the pressed flag;
 * open() is called either on press or on release over the button, depending on the demo's
 * openOnPress setting. The PopoverDemo option value supplies the tuning numbers (swell, whitening,
 * stiffness and damping) that the button and its popover style both read.
 */
package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.config.internal.PopoverDemo;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.popover.DemoMenuPopover;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

public class PopoverDemoOptionWidget extends OptionRowWidget<PopoverDemo> {

    private static final float BUTTON_RATIO = 0.95f;   // button diameter = row height × ratio
    private static final float ICON_RATIO = 0.5f;
    private static final float WHITE_TINT_ALPHA = 1.1f;

    private boolean pressed;   // set while the button is held
    private boolean popoverOpen;
    private float press;       // normalized press amount (0 released, 1 pressed)
    private float pressVelocity;
    private float buttonX;
    private float buttonY;
    private float buttonSize;

    public PopoverDemoOptionWidget(Option<PopoverDemo> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    private PopoverDemo demo() {
        return option.getValue();
    }

    private float scale() {
        // Interpolates from 1 at rest to pressSwell when fully pressed; for example, with a swell
        // of 1.1 and a press of 0.5 the scale is 1.05.
        return 1.0f + (demo().pressSwell() - 1.0f) * press;
    }

    private LiquidRect buttonRect() {
        // Grows the button about its fixed centre, and the corner radius of half the size keeps it
        // circular.
        float size = buttonSize * scale();
        float cx = buttonX + buttonSize / 2f;
        float cy = buttonY + buttonSize / 2f;
        return new LiquidRect(cx - size / 2f, cy - size / 2f, size, size, size / 2f);
    }

    /** Knob bevel style; while pressed, whitening blends the bevel's tint toward the knob body.
     *  Shared by the button and the popover. */
    private GlassStyle buttonStyle(int layer) {
        GlassStyle base = LiquidKnob.bevelKnobStyle(layer);
        // Uses the same whitening factor as the icon fade in extractControl, clamped to 0..1 so
        // that overshoot from the spring cannot push it out of range.
        float white = Mth.clamp(demo().pressWhite() * press, 0f, 1f);
        if (white > 0.001f) {
            base.tint(ColorUtils.lerpColor(base.getTintColor(), Theme.get().knobBody(), white),
                    Mth.lerp(white, base.getTintAlpha(), WHITE_TINT_ALPHA));
        }
        return base;
    }

    private void stepPress(float dt) {
        float target = pressed ? 1f : 0f;
        // The minecraft UI style snaps straight to the target with no motion. A non-positive dt in
        // other styles leaves the animation unchanged.
        if (UiStyle.minecraft() || dt <= 0f) {
            if (UiStyle.minecraft()) {
                press = target;
                pressVelocity = 0f;
            }
            return;
        }
        PopoverDemo demo = demo();
        // Splits dt into substeps of at most 1/240 s to keep the spring stable; for example, dt =
        // 0.01 gives ceil(2.4) = 3 substeps of about 0.0033 s each.
        int steps = (int) Math.ceil(dt / (1f / 240f));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            float stretch = target - press;
            // Damped spring toward the target. Velocity is updated first, and the position then
            // moves by that new velocity.
            pressVelocity += (stretch * demo.pressStiffness() - pressVelocity * demo.pressDamping()) * h;
            press += pressVelocity * h;
        }
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        buttonSize = rowLabelHeight() * BUTTON_RATIO;
        buttonX = getX() + getWidth() - PADDING * uiScale - buttonSize;
        buttonY = getY() + (rowLabelHeight() - buttonSize) / 2f;

        // Advance the press animation even while the popover is open
        stepPress(dt);

        // The hover test uses the unswelled bounds, so the cursor area does not change while the
        // button grows.
        boolean over = isOverButton(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(over, available);
        // The cursor request above still runs while the popover is open; only the button drawing
        // is skipped, because the popover takes on the button's style.
        if (popoverOpen) return;

        // Round glass button with a chevron rotated by 90 degrees
        LiquidRect r = buttonRect();
        graphics.glass().dimensions(r.x(), r.y(), r.w(), r.h()).cornerRadius(r.h() / 2f)
                .style(buttonStyle(12).scaled(uiScale).opacity(alpha)).extract();
        float icon = buttonSize * ICON_RATIO;
        int iconColor = ColorUtils.withAlpha(Theme.get().label(),
                alpha * (1f - Mth.clamp(demo().pressWhite() * press, 0f, 1f) * 0.6f));
        Icons.CHEVRON.extractCentered(graphics, r.centerX(), r.centerY(), icon * scale(), iconColor, 90f);
    }

    private boolean isOverButton(double mouseX, double mouseY) {
        // Allows a margin of two scaled pixels around the button's square.
        float slop = 2f * uiScale;
        return mouseX >= buttonX - slop && mouseX <= buttonX + buttonSize + slop
                && mouseY >= buttonY - slop && mouseY <= buttonY + buttonSize + slop;
    }

    private void open() {
        PopoverDemo demo = demo();
        LiquidRect anchor = buttonRect();
        DemoMenuPopover content = new DemoMenuPopover(demo,
                this::closePopover,
                () -> popoverOpen = false,
                () -> buttonStyle(30).scaled(uiScale),
                30);
        // Records whether openPopover accepted the content; the callback passed in clears this
        // flag again.
        popoverOpen = openPopover(anchor, content);

        // Reset the button to rest
        pressed = false;
        press = 0f;
        pressVelocity = 0f;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled, and no clicks are taken while the popover is open, so
        // they pass through to other handlers.
        if (popoverOpen || !isInteractive() || event.button() != 0) return false;
        if (!isOverButton(event.x(), event.y())) return false;
        pressed = true;
        if (demo().openOnPress()) open();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // When openOnPress has already opened the popover, open() has cleared pressed, so this
        // release is not consumed.
        if (!pressed) return false;
        if (isOverButton(event.x(), event.y())) open();
        else pressed = false;
        return true;
    }

}
