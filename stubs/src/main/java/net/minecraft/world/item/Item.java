// Stand-in for the game's item type (net.minecraft.world.item.Item): only what this project calls.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/** An item kind: how long it can be used (0 for items that are not used over time) and its tags. */
public class Item implements ItemLike {
    final int useDuration;
    final Set<TagKey<Item>> tags;

    @SafeVarargs
    public Item(int useDuration, TagKey<Item>... tags) {
        this.useDuration = useDuration;
        this.tags = Set.of(tags);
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
