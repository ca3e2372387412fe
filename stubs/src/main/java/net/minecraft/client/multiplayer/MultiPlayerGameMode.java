// Stand-in for the game's client-side player actions (net.minecraft.client.multiplayer.MultiPlayerGameMode): only
// what this project reaches; the stand-in has no server to send an attack to.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class MultiPlayerGameMode {
    /** {@code player} attacks {@code target}. */
    public void attack(Player player, Entity target) {
    }
}
