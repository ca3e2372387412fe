// Stand-in for the game's item tags (net.minecraft.tags.ItemTags): only what this project calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> AXES = new TagKey<>(Identifier.withDefaultNamespace("axes"));
    public static final TagKey<Item> SWORDS = new TagKey<>(Identifier.withDefaultNamespace("swords"));

    private ItemTags() {
    }
}
