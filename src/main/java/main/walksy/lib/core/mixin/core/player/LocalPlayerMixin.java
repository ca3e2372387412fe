/*
 * Hooks the local player's tick so the library does its own work once for each client player tick.
 */
package main.walksy.lib.core.mixin.core.player;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public class LocalPlayerMixin {

    /**
     * At HEAD, the library's work runs before the player's own tick logic.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void walksylib$onTick(CallbackInfo ci) {
        WalksyLib.getInstance().onLocalPlayerTick();
    }
}
