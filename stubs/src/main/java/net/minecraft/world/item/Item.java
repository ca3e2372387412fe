// Stand-in for the game's item type (net.minecraft.world.item.Item): only what this project calls.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/**
 * An item kind: how long it can be used (0 for items that are not used over time), its tags, and the
 * properties the game sets when it registers the item (stack size, durability, default components).
 */
public class Item implements ItemLike {
    final int useDuration;
    final Set<TagKey<Item>> tags;
    int maxStackSize = 64;
    int maxDamage;
    final Set<DataComponentType<?>> components = new HashSet<>();

    @SafeVarargs
    public Item(int useDuration, TagKey<Item>... tags) {
        this.useDuration = useDuration;
        this.tags = Set.of(tags);
    }

    public Item stacksTo(int maxStackSize) {
        this.maxStackSize = maxStackSize;
        return this;
    }

    /** Makes the item break after {@code maxDamage} uses; such an item stacks to 1. */
    public Item durability(int maxDamage) {
        this.maxDamage = maxDamage;
        return stacksTo(1);
    }

    public Item component(DataComponentType<?> type) {
        components.add(type);
        return this;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** {@code item.<namespace>.<path>} from the registry id. */
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
