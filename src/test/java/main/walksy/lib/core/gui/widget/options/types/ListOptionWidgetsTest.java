/*
 * Drives string-list and page-list rows through a RowBench at 300 wide, clicking the header's +
 * and points inside entry bands found by band, and feeding keys and characters straight into the
 * row. Each option's setter writes back into value, so every assertion reads what the row has
 * committed. The page test also counts rebuild callbacks in a one-element array, which its lambda
 * can increment.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.core.gui.widget.options.RowBench;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * String lists and page lists, 300 wide: the + sits at the header's right end (284, 11), and
 * entry bands start at 22, 19.84 apart, with the - at their right end, the chevron left of it and
 * the drag grip at their left.
 */
class ListOptionWidgetsTest {

    /**
     * JUnit makes a new test instance per method by default, so each test gets a fresh bench and
     * value.
     */
    private final RowBench bench = new RowBench();
    /**
     * Replaced by each option's setter; each test seeds it with its own list before building the
     * row.
     */
    private List<String> value = new ArrayList<>();

    /**
     * Entry bands follow the 22 tall header and are 19.84 apart, and the point lands 7.92 into the
     * band: band(1) is 22 + 19.84 + 7.92 = 49.76.
     */
    private static double band(int index) {
        return 22 + index * 19.84 + 7.92;
    }

    /**
     * Sends each char of text to the row as its own CharacterEvent with no modifiers, so the row
     * sees the text one character at a time.
     */
    private void type(net.minecraft.client.gui.components.AbstractWidget row, String text) {
        text.chars().forEach(c -> row.charTyped(new CharacterEvent(c, 0)));
    }

    /**
     * The scancode is left at 0; the row is only given the key code and modifiers.
     */
    private static KeyEvent key(int key, int modifiers) {
        return new KeyEvent(key, 0, modifiers);
    }

    @Test
    void stringListEntriesAreReorderedAddedTypedAndRemoved() {
        value = new ArrayList<>(List.of("a", "b"));
        StringListOptionWidget row = new StringListOptionWidget(new ListOptionBuilder("Names", () -> value, List.of(),
                v -> value = v).reorderable().build(), bench.ctx, () -> {}, 0, 0, 300, 22);
        bench.draw(row);
        // Presses on the drag grip of the second entry ("b") and drags up by 28, from 49.76 to
        // 21.92, above the first band, so releasing there moves "b" to the front.
        row.mouseClicked(new MouseButtonEvent(12, band(1), 0), false);
        row.mouseDragged(new MouseButtonEvent(12, band(0) - 8, 0), 0, -28);
        row.mouseReleased(new MouseButtonEvent(12, band(0) - 8, 0));
        assertEquals(List.of("b", "a"), value);

        // The + adds an empty third entry; clicking its field and typing "c" is enough to commit
        // it, with no Enter needed.
        bench.click(row, 284, 11);
        bench.click(row, 100, band(2));
        type(row, "c");
        assertEquals(List.of("b", "a", "c"), value);
        // At x 284 inside a band is that entry's -, so this removes the "c" just added.
        bench.click(row, 284, band(2));
        assertEquals(List.of("b", "a"), value);
    }

    @Test
    void catalogueEntriesArePickedInAndOut() {
        value = new ArrayList<>(List.of("x"));
        StringListOptionWidget row = new StringListOptionWidget(new ListOptionBuilder("Picks", () -> value, List.of(),
                v -> value = v).entries(ListEntries.of(List.of("x", "y", "z"))).build(), bench.ctx, () -> {}, 0, 0, 300, 22);
        // With a fixed set of entries, the + opens a picker popover instead of adding a blank
        // entry.
        bench.click(row, 284, 11);
        bench.drawPopover(220, 260);
        // The picker's rows, 20 tall, start under its title and search bar.
        bench.clickPopover(100, 88);
        // The row at 88 is one 20 tall row under the one at 68; after both clicks only "y" is
        // left, so "x" is toggled out and "y" toggled in.
        bench.clickPopover(100, 68);
        assertEquals(List.of("y"), value);
    }

    @Test
    void pagesAreAddedRenamedOpenedAndRemoved() {
        value = new ArrayList<>(List.of("Default", "Other"));
        // An array rather than a local int, because the rebuild lambda has to change it.
        int[] rebuilt = {0};
        Option<List<String>> option = new ListOptionBuilder("Profiles", () -> value, List.of("Default"), v -> value = v)
                .newEntryName("Page")
                .pages(page -> List.of(Options.ofBoolean("On " + page, () -> true, true, v -> {}).build()))
                .build();
        // The first callback does nothing; the second, counted in rebuilt, is the one the row
        // calls when a page is opened.
        PageListOptionWidget row = new PageListOptionWidget(option, bench.ctx, () -> {}, () -> rebuilt[0]++, 0, 0, 300, 22);
        // A new page takes the newEntryName with a number, giving "Page 1".
        bench.click(row, 284, 11);
        assertEquals(List.of("Default", "Other", "Page 1"), value);

        // An empty name and one already used are refused; the field goes back to the page's name.
        for (String name : new String[] {"", "Default", "Work"}) {
            // Each pass selects the second entry's name field, clears it with Ctrl+A and
            // Backspace, types the name and presses Enter; only "Work" renames "Other".
            bench.click(row, 100, band(1));
            row.keyPressed(key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL));
            row.keyPressed(key(GLFW.GLFW_KEY_BACKSPACE, 0));
            type(row, name);
            row.keyPressed(key(GLFW.GLFW_KEY_ENTER, 0));
            if (!name.equals("Work")) assertEquals(List.of("Default", "Other", "Page 1"), value);
        }
        assertEquals(List.of("Default", "Work", "Page 1"), value);

        // At x 262 is the chevron left of the -, which opens the page: it becomes the active page
        // and the rebuild runs exactly once.
        bench.click(row, 262, band(1));
        assertEquals("Work", option.getActivePageId());
        assertEquals(1, rebuilt[0]);
        // The - on the third band removes "Page 1".
        bench.click(row, 284, band(2));
        assertEquals(List.of("Default", "Work"), value);
    }
}
