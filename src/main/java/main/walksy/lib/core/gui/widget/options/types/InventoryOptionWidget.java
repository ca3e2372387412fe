package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * An inventory row: the slot grid of an item inventory. A filled slot opens the item editor, an
 * empty one the item picker; stacks can be dragged, split and thrown away.
 */
public class InventoryOptionWidget extends OptionRowWidget<ItemInventory> {

    public InventoryOptionWidget(Option<ItemInventory> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    /** The display name of inventory slot {@code slot}, or null when it has none. */
    public static String slotName(int slot) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The items that may go into inventory slot {@code slot}. */
    public static CataloguePickerPopover.Entries entriesFor(int slot) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The clear glass a slot's popover grows from. */
    public static GlassStyle clearOriginStyle(int panelLayer, float uiScale) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        throw new UnsupportedOperationException("TODO");
    }
}
