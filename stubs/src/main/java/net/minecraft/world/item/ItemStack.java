// Stand-in for the game's item stack (net.minecraft.world.item.ItemStack): only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    final Item item;

    public ItemStack(ItemLike item) {
        this.item = item.asItem();
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    public boolean is(TagKey<Item> tag) {
        return this.item.tags.contains(tag);
    }

    public int getUseDuration(LivingEntity entity) {
        return this.item.useDuration;
    }

    public int getMaxStackSize() {
        return this.item.maxStackSize;
    }

    /**
     * Only the maximum damage is checked here, while the game's stack also answers false for an
     * unbreakable item.
     */
    public boolean isDamageableItem() {
        return this.item.maxDamage > 0;
    }

    public int getMaxDamage() {
        return this.item.maxDamage;
    }

    public boolean has(DataComponentType<?> type) {
        return this.item.components.contains(type);
    }
}
