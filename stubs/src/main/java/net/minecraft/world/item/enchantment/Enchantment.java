// Stand-in for the game's enchantment (net.minecraft.world.item.enchantment.Enchantment): only what this project calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A world's enchantment: its name, its highest level and the items it applies to. */
public record Enchantment(Component description, int maxLevel, Predicate<ItemStack> supportedItems) {
    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchant(ItemStack stack) {
        return supportedItems.test(stack);
    }
}
