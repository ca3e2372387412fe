/*
 * Places an NbtEditorPopover straight into the bench, with its getter and its editor both working
 * on one ItemSpec. The test then types data into the popover's field and checks the item after
 * each entry.
 */
package main.walksy.lib.core.gui.widget.options.popover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.widget.options.RowBench;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The NBT sheet: the item's data typed in and applied with Enter, or refused when it is not an item. */
class NbtEditorPopoverTest {

    private final RowBench bench = new RowBench();
    private final ItemSpec item = new ItemSpec("minecraft:diamond_sword");

    /**
     * Ctrl+A selects the field's text so each entry replaces the last one, and Enter applies it.
     */
    private void enter(String data) {
        bench.drawPopover(300, 300);
        // The field sits under the title.
        bench.clickPopover(100, 52);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type(data);
        bench.key(GLFW.GLFW_KEY_ENTER, 0);
    }

    @Test
    void typedDataReplacesTheItemAndDataThatIsNoItemChangesNothing() {
        // The edit callback runs each edit on the test's own item, so applied data shows up on
        // `item` directly.
        bench.popover = new NbtEditorPopover(() -> item, edit -> edit.accept(item), () -> {}, () -> null, 1f, 50, 1L);
        item.addLoreLine("old");
        enter("{itemId:\"minecraft:shulker_box\",enchantments:{\"minecraft:sharpness\":5},"
                + "contents:[null,{itemId:\"minecraft:ender_pearl\",count:16}]}");
        assertEquals("minecraft:shulker_box", item.getItemId());
        assertEquals(Map.of("minecraft:sharpness", 5), item.getEnchantments());
        assertEquals(16, item.containerContents().get(1).getCount());
        // The line added before the entry is gone, because the typed data replaces the item's lore
        // as well.
        assertFalse(item.getLore().contains("old"));

        // Neither entry is applied: the first does not parse, and the second has no itemId. The
        // item therefore stays a shulker box with count 1.
        enter("{count:");
        enter("{\"count\":2}");
        assertEquals("minecraft:shulker_box", item.getItemId());
        assertEquals(1, item.getCount());
    }
}
