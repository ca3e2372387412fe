// Stand-in for the game's local player (net.minecraft.client.player.LocalPlayer): only what this project calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemCooldowns;

public final class LocalPlayer extends Player {
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    public LocalPlayer(UUID uuid) {
        super(uuid);
    }

    /** One tick of the local player; the stand-in player does not move. */
    public void tick() {
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }
}
