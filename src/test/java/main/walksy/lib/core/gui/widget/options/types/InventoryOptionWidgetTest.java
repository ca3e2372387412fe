package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.widget.options.RowBench;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.gui.widget.options.popover.ItemEditorPopover;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The inventory row (300 wide, hotbar slots 20 apart from 8,24) and what its slots open: the
 * item editor for a filled slot, its controls used where its layout puts them for a panel at
 * 0,0, and the item picker for an empty one.
 */
class InventoryOptionWidgetTest {

    private static final ItemInventory DEFAULT = new ItemInventory(Map.of(0, new ItemSpec("minecraft:diamond_sword")));

    private final RowBench bench = new RowBench();
    private ItemInventory value = DEFAULT;
    private final InventoryOptionWidget row = new InventoryOptionWidget(new SimpleOptionBuilder<>("Kit", () -> value,
            DEFAULT, v -> value = v, ItemInventory.class).build(), bench.ctx, 0, 0, 300, 22);

    @Test
    void itemIsEditedInItsPopover() {
        bench.click(row, 17, 33);
        assertInstanceOf(ItemEditorPopover.class, bench.popover);
        bench.drawPopover(280, 336);
        // The properties card from y 72: Durability (its field ends 10 in from the right), then Unbreakable.
        bench.clickPopover(239, 83);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("1000");
        bench.clickPopover(246, 105);
        // The Display Name field at y 147 and its colour palette under it; the second swatch is &1.
        bench.clickPopover(100, 155);
        bench.type("Blade");
        bench.key(GLFW.GLFW_KEY_HOME, 0);
        bench.clickPopover(14 + 13 + 5, 172);
        // The Lore header's + at its right end, then the new line's field.
        bench.clickPopover(259, 201);
        bench.clickPopover(100, 224);
        bench.type("Shiny");

        ItemSpec sword = value.slots().get(0);
        assertEquals(1561 - 1000, sword.getDamage());
        assertTrue(sword.isUnbreakable());
        assertEquals("&1Blade", sword.getCustomName());
        assertEquals(List.of("Shiny"), sword.getLore());
        assertEquals(new ItemSpec("minecraft:diamond_sword"), DEFAULT.slots().get(0));
    }

    @Test
    void containerSlotsTakeHalfStacksAndTheTrashTakesAStack() {
        ItemSpec box = new ItemSpec("minecraft:shulker_box");
        ItemSpec pearls = new ItemSpec("minecraft:ender_pearl");
        pearls.setCount(8);
        box.setContainerContents(List.of(pearls));
        value = new ItemInventory(Map.of(0, box));
        bench.click(row, 17, 33);
        bench.drawPopover(280, 336);
        // A box has no properties card, so its 3 by 9 contents grid starts at y 265, the trash
        // right of its last row.
        bench.clickPopover(23, 274, 1);
        bench.clickPopover(43, 274);
        List<ItemSpec> contents = value.slots().get(0).containerContents();
        assertEquals(List.of(4, 4), List.of(contents.get(0).getCount(), contents.get(1).getCount()));
        bench.dragPopover(43, 274, 207, 314);
        assertEquals(null, value.slots().get(0).containerContents().get(1));
    }

    @Test
    void emptySlotOpensThePickerAndThePickedItemFillsIt() {
        bench.click(row, 8 + 4 * 20 + 9, 33);
        assertInstanceOf(CataloguePickerPopover.class, bench.popover);
        bench.drawPopover(220, 260);
        // The first row of the list, under the title and the search bar.
        bench.clickPopover(100, 70);
        ItemSpec picked = value.slots().get(4);
        assertTrue(picked != null && !picked.getItemId().equals("minecraft:air"), String.valueOf(value.slots()));
    }
}
