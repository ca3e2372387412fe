/*
 * Edits a boolean option with a ToggleControl that reads the option's value and routes each change
 * through requestToggle. Turning an option on when it has a Warning opens a ConfirmPopover instead
 * of setting the value. Confirming sets the value to true and then runs the warning's onYes, and
 * cancelling hands off to its onNo. While the popover is open, popoverActive stops clicks and
 * replaces drawing with a settle of the toggle. Turning the option off, or turning it on without a
 * warning, sets the value at once.
 */
package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.Warning;
import main.walksy.lib.core.gui.modal.ConfirmPopover;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.gui.widget.options.control.ToggleMotion;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.toast.ToastLevel;

import net.minecraft.client.input.MouseButtonEvent;

public class BooleanOptionWidget extends OptionRowWidget<Boolean> {

    /** Fade key passed to the toggle. */
    private static final long FADE_KEY_BASE = 6294272L;

    private static final String CONFIRM_LABEL = "Turn On";

    private final ToggleControl toggle;
    /**
     * Set from openPopover's result and cleared only by the popover callback that resets it.
     */
    private boolean popoverActive;

    public BooleanOptionWidget(
            Option<Boolean> option,
            RowContext ctx,
            int x,
            int y,
            int width,
            int height
    ) {
        super(option, ctx, x, y, width, height);
        this.toggle = new ToggleControl(
                () -> Boolean.TRUE.equals(this.option.getValue()),
                uiScale,
                FADE_KEY_BASE,
                this::requestToggle,
                null,
                option
        ).motion(ToggleMotion.of(option));
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // Settle the toggle while the confirm popover is open.
        if (popoverActive) {
            // Returning here skips both the cursor request and the toggle's drawing for as long as
            // the popover is open.
            toggle.settle();
            return;
        }

        // The overlay check keeps a control cursor from showing while something covers the toggle.
        boolean overControl = toggle.isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(overControl, available);
        toggle.setAvailability(availability());
        toggle.extract(
                graphics,
                dt,
                bandAlpha(),
                getX() + getWidth() - PADDING * uiScale,
                getY(),
                rowLabelHeight()
        );
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning false leaves the click unhandled while the popover is open or the row is
        // inactive.
        if (popoverActive || !isInteractive()) {
            return false;
        }
        return toggle.mouseClicked(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags matter only while a toggle press is in progress. If the row turns non-interactive
        // mid-press, the gesture is cancelled instead of continued.
        if (!toggle.isPressed()) {
            return false;
        }
        if (!isInteractive()) {
            toggle.cancel();
            return false;
        }
        return toggle.mouseDragged(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // always let the control finish its gesture
        return toggle.mouseReleased(event);
    }

    protected void requestToggle(boolean next) {
        Warning warning = this.option.getWarning();
        // Only the off-to-on direction with a warning asks for confirmation; the value stays
        // unchanged until the user confirms.
        if (next && warning != null) {
            ConfirmPopover pop = new ConfirmPopover(warning.message(), CONFIRM_LABEL,
                    () -> confirm(warning),
                    () -> popoverActive = false,
                    this::closePopover,
                    () -> toggle.originStyle(30),
                    30
            ).title(warning.title()).icon(Icons.WARNING, ToastLevel.WARNING.accent()).onCancel(warning.onNo());
            // If openPopover reports failure, the flag stays false and the value is left as it
            // was.
            popoverActive = openPopover(toggle.anchorRect(), pop);
            return;
        }
        this.option.setValue(next);
    }

    private void confirm(Warning warning) {
        // The value is set before onYes runs, so onYes sees the option already on.
        this.option.setValue(true);
        if (warning.onYes() != null) {
            warning.onYes().run();
        }
    }
}
