/*
 * Hooks the client's attack call and passes the attacked player to the shield tracker.
 */
package main.walksy.lib.core.mixin.core.player;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The local player's hits on other players feed the shield tracker. */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

    /**
     * At HEAD, the tracker hears of the attack before any of the method's own body runs.
     */
    @Inject(method = "attack", at = @At("HEAD"))
    private void walksylib$onAttack(Player player, Entity target, CallbackInfo ci) {
        // Non-player targets are skipped; the pattern variable hands the target over already cast
        // to Player.
        if (target instanceof Player attacked) {
            WalksyLib.getInstance().getShieldStateData().handlePlayerAttack(attacked);
        }
    }
}
