/*
 * Passes each entity event id a player handles to the shield tracker, together with that player.
 */
package main.walksy.lib.core.mixin.core.player;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Statuses the server sends for a player feed the shield tracker. */
@Mixin(Player.class)
public class PlayerMixin {

    /**
     * Every id is forwarded at HEAD, before the player handles it.
     */
    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void walksylib$onEntityEvent(byte id, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a Player in source.
        WalksyLib.getInstance().getShieldStateData().handleEntityStatus((Player) (Object) this, id);
    }
}
