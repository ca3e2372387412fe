package main.walksy.lib.core.gui.widget.options.control;

import java.util.List;

import main.walksy.lib.api.config.value.ItemSpec;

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

    /** Drops a carried stack whose source no longer matches {@code slots}. */
    public void validate(List<ItemSpec> slots) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Whether a spreading press currently covers {@code slot}. */
    public boolean spreadsOver(int slot) {
        throw new UnsupportedOperationException("TODO");
    }

    /** What {@code slot} shows while a stack is carried or spread, given what it stores. */
    public ItemSpec shown(int slot, ItemSpec stored) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The carried stack, or null. */
    @Nullable
    public ItemSpec carried(List<ItemSpec> slots) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean holding() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Whether a press with a carried stack is in progress. */
    public boolean pressing() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Throws the carried stack away. */
    @Nullable
    public List<ItemSpec> discard(List<ItemSpec> slots) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Starts a press of {@code button} on {@code slot} while carrying. */
    public void press(int button, int slot) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Puts the carried stack back without changing anything. */
    public void cancel() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Picks up half of the stack in {@code slot}. */
    public void pickHalf(List<ItemSpec> slots, int slot) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Adds {@code slot} to a spreading press. */
    public void dragOver(List<ItemSpec> slots, int slot, Rules rules) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Ends the press: places or spreads the carried stack. */
    @Nullable
    public List<ItemSpec> release(List<ItemSpec> slots, Rules rules) {
        throw new UnsupportedOperationException("TODO");
    }
}
