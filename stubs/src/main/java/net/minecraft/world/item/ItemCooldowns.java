// Stand-in for the game's per-player item cooldowns (net.minecraft.world.item.ItemCooldowns): only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per item: the ticks left and the full length of its cooldown. */
public final class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    /** The share of the cooldown still to run, 1 when it has just started and 0 when there is none. */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] left = cooldowns.get(stack.item);
        return left == null ? 0.0F : Math.max(0.0F, Math.min(1.0F, (left[0] - partialTick) / left[1]));
    }
}
