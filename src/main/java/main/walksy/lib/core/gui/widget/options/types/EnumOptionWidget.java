/*
 * Edits an enum option through a PillSelectorWidget that lists every constant of the current
 * value's enum class, labels each with EnumNames.pretty and writes the pick back with
 * option.setValue. A press over the uncovered pill arms a PressGate, and releasing it opens the
 * pill's menu. The pill is held for as long as the gate is armed. A counter shared across rows
 * gives each pill its own fade key.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.EnumNames;

import net.minecraft.client.input.MouseButtonEvent;

/** The picker is a {@link PillSelectorWidget}, which is also the trigger. */
public class EnumOptionWidget extends OptionRowWidget<Enum> {

    private final PressGate gate = new PressGate();
    /**
     * The counter is shared by all rows; incrementAndGet gives each new row a distinct key,
     * starting at 15_000_805.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(15_000_804L); // per-row fade keys

    /** The value pill that opens the picker. */
    private final PillSelectorWidget<Enum> pill;

    @SuppressWarnings("rawtypes")
    public EnumOptionWidget(Option<Enum> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);

        // Just the fade key differs, everything else is the selector's own default.
        GlassStyle pillStyle = PillSelectorWidget.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet());

        // The constants come from the current value, so the value must be non-null when the row is
        // built. getDeclaringClass still returns the enum type for constants that have their own
        // bodies.
        Enum[] enumConstants = (Enum[]) option.getValue().getDeclaringClass().getEnumConstants();
        // Without a row context, the pill gets null open and close callbacks.
        this.pill = new PillSelectorWidget<>(
                option::getValue,
                option::setValue,
                Arrays.asList(enumConstants),
                EnumNames::pretty,
                pillStyle,
                uiScale,
                30,
                (this.ctx == null) ? null : this.ctx.onOpenPopoverAt(),
                (this.ctx == null) ? null : this.ctx.onClosePopover()
        ).heldBy(() -> gate.isArmed());  // held while the press gate is armed
    }

    @Override
    protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // The frame time is multiplied by 20 before it is passed to the pill.
        pill.extract(g, alpha, getX() + getWidth() - PADDING * uiScale, getY(), rowLabelHeight(), mouseX, mouseY, dt * 20f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Rejects the press if the menu could not open on release, including when there is no
        // context or no open callback.
        if (!isInteractive() || pill.isOpen() || coveredByOverlay(event.x(), event.y())
                || !pill.isOverPill(event.x(), event.y()) || ctx == null || ctx.onOpenPopoverAt() == null) {
            return false;
        }
        // Armed on the pill; a release over it opens the menu.
        return gate.arm(pill::isOverPill, () -> {
            // Checked again at release, since the row or the pill may have changed state since the
            // press.
            if (isInteractive() && !pill.isOpen()) {
                pill.open();
            }
        });
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Returns the gate's result, so a release only counts when a press was armed.
        return gate.release(event.x(), event.y());
    }
}
