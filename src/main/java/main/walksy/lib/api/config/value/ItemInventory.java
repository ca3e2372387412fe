package main.walksy.lib.api.config.value;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The value of an inventory option: the item in each filled slot, by slot index.
 */
public final class ItemInventory {

    private final Map<Integer, ItemSpec> slots;

    public ItemInventory(Map<Integer, ItemSpec> slots) {
        this.slots = new TreeMap<>(slots);
    }

    /** The filled slots, in slot order. */
    public Map<Integer, ItemSpec> slots() {
        return Collections.unmodifiableMap(slots);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemInventory other && other.slots.equals(slots);
    }

    @Override
    public int hashCode() {
        return slots.hashCode();
    }
}
