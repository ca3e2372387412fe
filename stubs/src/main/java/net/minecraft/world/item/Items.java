// Stand-in for the game's item list (net.minecraft.world.item.Items): only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;

public final class Items {
    public static final Item AIR = register("air", new Item(0));
    /**
     * This shield gets no durability, so its stacks are not damageable, unlike the game's shield,
     * which has 336.
     */
    public static final Item SHIELD = register("shield", new Item(72000));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(0, ItemTags.SWORDS).durability(1561));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(0, ItemTags.AXES).durability(1561));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(0).stacksTo(16));
    public static final Item SHULKER_BOX = register("shulker_box", new Item(0).stacksTo(1).component(DataComponents.CONTAINER));

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), item);
    }
}
