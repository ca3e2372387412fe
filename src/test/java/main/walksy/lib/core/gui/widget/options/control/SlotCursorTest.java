/*
 * Moves a SlotCursor over plain lists of ItemSpec, where null is an empty slot. A stack is picked
 * up with pickHalf, then press, dragOver and release place it, and release returns the resulting
 * slot list. The source slot keeps its full count until the carried items are placed, and only
 * `shown` subtracts them for display. A release that cannot be done returns null.
 */
package main.walksy.lib.core.gui.widget.options.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.walksy.lib.api.config.value.ItemSpec;

import org.junit.jupiter.api.Test;

/** The carried stack over a slot grid: half pick-up, placing, spreading, swapping and the trash. */
class SlotCursorTest {

    /**
     * Refuses only slot 3. A slot's limit is its occupant's maximum stack size, so a spread stops
     * filling a slot once it is full.
     */
    private static final SlotCursor.Rules RULES = new SlotCursor.Rules() {
        @Override
        public boolean accepts(int slot, ItemSpec dragged) {
            return slot != 3;
        }

        @Override
        public int limit(int slot, ItemSpec occupant) {
            return occupant.maxStackSize();
        }
    };

    private final SlotCursor cursor = new SlotCursor();

    private static ItemSpec stack(String id, int count) {
        ItemSpec spec = new ItemSpec("minecraft:" + id);
        spec.setCount(count);
        return spec;
    }

    private static List<ItemSpec> slots(ItemSpec... specs) {
        return new ArrayList<>(Arrays.asList(specs));
    }

    /**
     * An empty slot counts as 0.
     */
    private static int count(List<ItemSpec> slots, int slot) {
        return slots.get(slot) == null ? 0 : slots.get(slot).getCount();
    }

    @Test
    void halfIsCarriedAndPlacedWithoutTouchingTheSlotsUntilReleased() {
        List<ItemSpec> slots = slots(stack("ender_pearl", 5), null, null, null);
        // Picking half of 5 carries 3 and shows 2 in the slot, while the list still holds 5.
        cursor.pickHalf(slots, 0);
        assertEquals(3, cursor.carried(slots).getCount());
        assertEquals(2, cursor.shown(0, slots.get(0)).getCount());
        assertEquals(5, slots.get(0).getCount());

        cursor.press(0, 1);
        List<ItemSpec> placed = cursor.release(slots, RULES);
        // Placing the 3 carried into slot 1 leaves 5 - 3 = 2 in slot 0.
        assertEquals(List.of(2, 3, 0, 0), List.of(count(placed, 0), count(placed, 1), count(placed, 2), count(placed, 3)));
        assertFalse(cursor.holding());
    }

    @Test
    void spreadSharesEvenlyOrOneEachSkipsRefusedSlotsAndKeepsTheRest() {
        List<ItemSpec> slots = slots(stack("ender_pearl", 9), null, null, null, stack("ender_pearl", 15));
        cursor.pickHalf(slots, 0);
        cursor.press(0, 1);
        for (int slot : new int[] {2, 3, 4}) cursor.dragOver(slots, slot, RULES);
        // 5 carried over slots 1, 2 and 4 (3 refuses, and 4 takes one before it is full): 1 + 1 + 1, 2 left.
        List<ItemSpec> spread = cursor.release(slots, RULES);
        // Slot 0 still counts the 2 carried items, so it holds 9 - 3 = 6.
        assertEquals(List.of(6, 1, 1, 0, 16), List.of(count(spread, 0), count(spread, 1), count(spread, 2),
                count(spread, 3), count(spread, 4)));
        assertEquals(2, cursor.carried(spread).getCount());

        // The second drag takes the last 2 carried from slot 0 and puts one in each of slots 1 and
        // 2: 6 becomes 4, and 1 and 1 become 2 and 2.
        cursor.press(1, 1);
        cursor.dragOver(spread, 2, RULES);
        List<ItemSpec> oneEach = cursor.release(spread, RULES);
        assertEquals(List.of(4, 2, 2), List.of(count(oneEach, 0), count(oneEach, 1), count(oneEach, 2)));
        assertFalse(cursor.holding());
    }

    @Test
    void wholeStackSwapsWithAnotherItemButAPartDoesNot() {
        List<ItemSpec> slots = slots(stack("diamond_sword", 1), stack("ender_pearl", 4));
        // Half of a single sword is the whole stack, so release swaps it with the pearls in slot
        // 1.
        cursor.pickHalf(slots, 0);
        cursor.press(0, 1);
        List<ItemSpec> swapped = cursor.release(slots, RULES);
        assertEquals("minecraft:ender_pearl", swapped.get(0).getItemId());
        assertEquals("minecraft:diamond_sword", swapped.get(1).getItemId());

        // Half of the 4 pearls now in slot 0 is only a part, so releasing it on the sword returns
        // null.
        cursor.pickHalf(swapped, 0);
        cursor.press(0, 1);
        assertNull(cursor.release(swapped, RULES));
    }

    @Test
    void trashDropsTheCarriedPartAndAChangedSourceDropsTheStack() {
        List<ItemSpec> slots = slots(stack("ender_pearl", 4));
        cursor.pickHalf(slots, 0);
        // Discarding the 2 carried out of 4 leaves 2 in the slot and ends the hold.
        assertEquals(2, cursor.discard(slots).get(0).getCount());
        assertFalse(cursor.holding());

        cursor.pickHalf(slots, 0);
        // The source slot now holds 1 pearl instead of 4, and this change drops the held stack.
        cursor.validate(slots(stack("ender_pearl", 1)));
        assertFalse(cursor.holding());
    }
}
