package main.walksy.lib.api.data;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of every player's shield state as the client sees it.
 */
public interface ShieldState {

    /** On while the player's shield is disabled; false for a null player. */
    boolean isCoolingDown(@Nullable Player player);

    /** How much of the shield cooldown is left, from 1 (just disabled) to 0; 0 for a null player. */
    float getCooldownProgress(@Nullable Player player);

    /** On once the player has raised a shield long enough for it to block. */
    boolean isUsingShield(Player player);

    /** With {@code factorDelay} false, on as soon as the player raises a shield. */
    boolean isUsingShield(Player player, boolean factorDelay);

    /** Consecutive ticks the player has held a shield up. */
    int shieldUseTicks(Player player);

    /** On if the player holds a shield it could raise right now. */
    boolean isHoldingUsableShield(Player player);
}
