package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * A page selector row: picks which of the option's pages is active, then has the owner rebuild
 * the options under it. The picker is a {@link PillSelectorWidget} over the page ids, shown by
 * their labels.
 */
public class OptionPageWidget extends OptionRowWidget<String> {

    /** Per-row fade keys for the pills, apart from the enum rows' range. */
    private static final AtomicLong FADE_KEYS = new AtomicLong(15_500_000L);

    private final Runnable onPageChanged;
    private final PressGate gate = new PressGate();
    private final PillSelectorWidget<String> pill;

    public OptionPageWidget(Option<String> option, RowContext ctx, Runnable onPageChanged, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        this.onPageChanged = onPageChanged;
        this.pill = new PillSelectorWidget<>(
                option::getActivePageId,
                this::choose,
                new ArrayList<>(option.getPages().keySet()),
                option::pageLabel,
                PillSelectorWidget.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet()),
                uiScale,
                30,
                ctx == null ? null : ctx.onOpenPopoverAt(),
                ctx == null ? null : ctx.onClosePopover()
        ).heldBy(gate::isArmed);
    }

    /** Opens page {@code id}; the owner rebuilds only when the page really changed. */
    private void choose(String id) {
        if (Objects.equals(id, option.getActivePageId())) {
            return;
        }
        option.setActivePageId(id);
        onPageChanged.run();
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        pill.extract(graphics, alpha, getX() + getWidth() - PADDING * uiScale, getY(), rowLabelHeight(), mouseX, mouseY, dt * 20f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isInteractive() || pill.isOpen() || coveredByOverlay(event.x(), event.y())
                || !pill.isOverPill(event.x(), event.y()) || ctx == null || ctx.onOpenPopoverAt() == null) {
            return false;
        }
        // Armed on the pill; a release over it opens the page list.
        return gate.arm(pill::isOverPill, () -> {
            if (isInteractive() && !pill.isOpen()) {
                pill.open();
            }
        });
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return gate.release(event.x(), event.y());
    }
}
