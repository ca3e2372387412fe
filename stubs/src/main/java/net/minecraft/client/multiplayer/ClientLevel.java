// Stand-in for the game's client world (net.minecraft.client.multiplayer.ClientLevel): only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class ClientLevel {
    private final List<Player> players = new ArrayList<>();

    /** The players in the level, the local one included. */
    public List<Player> players() {
        return players;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
