package main.walksy.lib.core.gui.widget.options.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.config.serialization.ConfigSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * The stack carried over a slot grid, as in the game's containers: a right click picks up half a
 * stack, a press held over several slots spreads the carried stack across them, and the trash
 * discards it. Methods that change the slots return the new slot list, or null when nothing
 * changed.
 */
public final class SlotCursor {

    /** What a grid allows in each slot. */
    public interface Rules {
        /** Whether {@code dragged} may go into {@code slot}. */
        boolean accepts(int slot, ItemSpec dragged);

        /** How many items of {@code occupant} {@code slot} holds at most. */
        int limit(int slot, ItemSpec occupant);
    }

    /** The slot the carried stack comes from, or -1 when nothing is carried. */
    private int source = -1;
    /**
     * The carried stack: {@code amount} items like the source's, which stay in the source slot
     * until a press places them, so the slots never change while a stack is only carried.
     */
    private ItemSpec carriedStack;
    private int amount;

    private boolean pressing;
    private int pressButton;
    /** The slots a press covers, in the order it reached them. */
    private final Set<Integer> spread = new LinkedHashSet<>();
    /** The slots as they would be if the press ended now, or null before the press moves, and the rules it used. */
    private List<ItemSpec> preview;
    private Rules lastRules;

    /** Drops a carried stack whose source no longer matches {@code slots}. */
    public void validate(List<ItemSpec> slots) {
        if (source < 0) return;
        ItemSpec stored = source < slots.size() ? slots.get(source) : null;
        if (stored == null || stored.getCount() < amount || !sameItem(stored, carriedStack)) cancel();
    }

    /** Whether a spreading press currently covers {@code slot}. */
    public boolean spreadsOver(int slot) {
        return pressing && spread.contains(slot);
    }

    /** What {@code slot} shows while a stack is carried or spread, given what it stores. */
    public ItemSpec shown(int slot, ItemSpec stored) {
        if (source < 0) return stored;
        if (preview != null) return preview.get(slot);
        return slot == source ? remainder(stored) : stored;
    }

    /** What the source slot holds once the carried part is lifted out of {@code stored}. */
    private ItemSpec remainder(ItemSpec stored) {
        return stored != null && stored.getCount() > amount ? withCount(stored, stored.getCount() - amount) : null;
    }

    /** The carried stack, or null. */
    @Nullable
    public ItemSpec carried(List<ItemSpec> slots) {
        if (source < 0) return null;
        int left = preview == null ? amount : plan(slots, lastRules).left;
        return left > 0 ? withCount(carriedStack, left) : null;
    }

    public boolean holding() {
        return source >= 0;
    }

    /** Whether a press with a carried stack is in progress. */
    public boolean pressing() {
        return pressing;
    }

    /** Throws the carried stack away. */
    @Nullable
    public List<ItemSpec> discard(List<ItemSpec> slots) {
        if (source < 0) return null;
        List<ItemSpec> result = lifted(slots);
        cancel();
        return result;
    }

    /** Starts a press of {@code button} on {@code slot} while carrying. */
    public void press(int button, int slot) {
        if (source < 0) return;
        pressing = true;
        pressButton = button;
        spread.clear();
        spread.add(slot);
        preview = null;
    }

    /** Puts the carried stack back without changing anything. */
    public void cancel() {
        source = -1;
        carriedStack = null;
        amount = 0;
        pressing = false;
        spread.clear();
        preview = null;
    }

    /** Picks up half of the stack in {@code slot}. */
    public void pickHalf(List<ItemSpec> slots, int slot) {
        ItemSpec stored = slots.get(slot);
        if (stored == null || stored.getCount() <= 0) return;
        // The larger half is lifted, so a single item is picked up whole.
        source = slot;
        amount = (stored.getCount() + 1) / 2;
        carriedStack = withCount(stored, amount);
    }

    /** Adds {@code slot} to a spreading press. */
    public void dragOver(List<ItemSpec> slots, int slot, Rules rules) {
        // Each slot of a spread takes at least one item, so it covers at most as many slots as
        // there are carried items.
        if (!pressing || slot < 0 || spread.contains(slot) || spread.size() >= amount) return;
        if (!fits(lifted(slots), slot, rules)) return;
        spread.add(slot);
        lastRules = rules;
        preview = plan(slots, rules).slots;
    }

    /** Ends the press: places or spreads the carried stack. */
    @Nullable
    public List<ItemSpec> release(List<ItemSpec> slots, Rules rules) {
        if (!pressing) return null;
        Plan plan = plan(slots, rules);
        pressing = false;
        spread.clear();
        preview = null;
        if (plan.left == 0) {
            cancel();
        } else {
            // What could not be placed stays carried, from the same source.
            amount = plan.left;
            carriedStack = withCount(carriedStack, amount);
        }
        return plan.placed ? plan.slots : null;
    }

    /** The outcome of ending the press now: the slots, whether anything moved, what stays carried. */
    private record Plan(List<ItemSpec> slots, boolean placed, int left) {
    }

    /**
     * Places the carried items over the pressed slots. A plain left press puts the whole stack in
     * its slot; a left press spread over several slots shares it evenly; a right press puts one
     * item in each slot. No slot goes past its limit, and what is left goes back to the source. A
     * left press on a slot holding another item swaps the two when the whole source stack is
     * carried and each slot accepts and has room for the other's stack.
     */
    private Plan plan(List<ItemSpec> slots, Rules rules) {
        List<ItemSpec> result = lifted(slots);
        List<Integer> targets = new ArrayList<>();
        for (int slot : spread) if (fits(result, slot, rules)) targets.add(slot);
        int left = amount;
        if (pressButton == 0 && spread.size() == 1 && targets.isEmpty()) {
            int slot = spread.iterator().next();
            ItemSpec occupant = result.get(slot);
            if (occupant != null && result.get(source) == null && rules.accepts(slot, carriedStack)
                    && rules.accepts(source, occupant) && amount <= rules.limit(slot, carriedStack)
                    && occupant.getCount() <= rules.limit(source, occupant)) {
                result.set(source, occupant);
                result.set(slot, withCount(carriedStack, amount));
                return new Plan(result, true, 0);
            }
        }
        int each = pressButton == 1 ? 1 : targets.isEmpty() ? 0 : amount / targets.size();
        for (int slot : targets) {
            ItemSpec occupant = result.get(slot);
            int has = occupant == null ? 0 : occupant.getCount();
            int put = Math.min(Math.min(each, left), rules.limit(slot, occupant == null ? carriedStack : occupant) - has);
            if (put <= 0) continue;
            result.set(slot, withCount(carriedStack, has + put));
            left -= put;
        }
        if (left > 0) {
            ItemSpec rest = result.get(source);
            result.set(source, withCount(carriedStack, (rest == null ? 0 : rest.getCount()) + left));
        }
        return new Plan(result, left < amount, left);
    }

    /** The slots with the carried items taken out of the source. */
    private List<ItemSpec> lifted(List<ItemSpec> slots) {
        List<ItemSpec> result = new ArrayList<>(slots);
        result.set(source, remainder(slots.get(source)));
        return result;
    }

    /** Whether {@code slot} takes more of the carried item: allowed there, empty or alike and not full. */
    private boolean fits(List<ItemSpec> slots, int slot, Rules rules) {
        ItemSpec occupant = slots.get(slot);
        if (!rules.accepts(slot, carriedStack)) return false;
        return occupant == null
                || sameItem(occupant, carriedStack) && occupant.getCount() < rules.limit(slot, occupant);
    }

    /** Whether the two are the same item apart from the count. */
    private static boolean sameItem(ItemSpec a, ItemSpec b) {
        return withCount(a, b.getCount()).equals(b);
    }

    /** A copy of {@code spec}, nested contents included, holding {@code count} items. */
    private static ItemSpec withCount(ItemSpec spec, int count) {
        ItemSpec copy = ConfigSerializer.GSON.fromJson(ConfigSerializer.GSON.toJsonTree(spec), ItemSpec.class);
        copy.setCount(count);
        return copy;
    }
}
