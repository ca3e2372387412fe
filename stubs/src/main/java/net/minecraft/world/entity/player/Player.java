// Stand-in for the game's player entity (net.minecraft.world.entity.player.Player): only what this project calls.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** A player in the level; other players than the local one are plain instances. */
public class Player extends LivingEntity {
    public Player(UUID uuid) {
        super(uuid);
    }

    /** A status the server sent for this player (such as 30, shield disabled); the stand-in shows none. */
    public void handleEntityEvent(byte id) {
    }
}
