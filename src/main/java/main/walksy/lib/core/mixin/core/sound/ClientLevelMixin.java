/*
 * Hooks the client world's seeded-sound call and hands each sound's event holder and position to
 * the library; the source entity, category, volume, pitch and seed are not passed on.
 */
package main.walksy.lib.core.mixin.core.sound;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every sound the world plays is offered to the library's sound attribution. */
@Mixin(ClientLevel.class)
public class ClientLevelMixin {

    /**
     * At HEAD the library sees the sound before the method's own body runs, and since the callback
     * never cancels, the game still plays it as before.
     */
    @Inject(method = "playSeededSound", at = @At("HEAD"))
    private void walksylib$onSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound,
                                   SoundSource category, float volume, float pitch, long seed, CallbackInfo ci) {
        WalksyLib.getInstance().onSoundEvent(sound, x, y, z);
    }
}
