package main.walksy.lib.core.gui.widget.options;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;

/**
 * The actions an option row can invoke on the screen that hosts it.
 *
 * @param onFocusDescription called with the option whose description should be shown.
 * @param onOpenPopover opens a popover anchored to the given rect.
 * @param onOpenCenteredPopover opens a popover centered by the host.
 * @param onOpenPopoverAt opens a popover at an explicitly chosen point.
 * @param onClosePopover closes the open popover.
 * @param cardLayer the layer a section's option cards paint at; callers that omit it get
 *                  {@link #DEFAULT_CARD_LAYER}.
 */
public record RowContext(Consumer<Option<?>> onFocusDescription,
                         BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenPopover,
                         BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenCenteredPopover,
                         OpenAt onOpenPopoverAt,
                         Runnable onClosePopover,
                         int cardLayer) {

    /** The default card layer. */
    public static final int DEFAULT_CARD_LAYER = 1;

    /** Uses {@link #DEFAULT_CARD_LAYER}. */
    public RowContext(Consumer<Option<?>> onFocusDescription,
                      BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenPopover,
                      BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenCenteredPopover,
                      OpenAt onOpenPopoverAt,
                      Runnable onClosePopover) {
        // Delegates to the canonical constructor with DEFAULT_CARD_LAYER, so callers that omit the
        // layer get layer 1.
        this(onFocusDescription, onOpenPopover, onOpenCenteredPopover, onOpenPopoverAt,
            onClosePopover, DEFAULT_CARD_LAYER);
    }

    /**
     * Called with the anchor rect plus the point chosen by the caller.
     */
    public interface OpenAt {
        /**
         * The point is given as floats, separate from the anchor rect, so the popover need not sit
         * at the rect.
         */
        void accept(LiquidRect gridAnchor, float x, float y, PopoverHost.PopoverContent content);
    }
}
