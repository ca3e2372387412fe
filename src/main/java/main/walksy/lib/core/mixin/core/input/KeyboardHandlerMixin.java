package main.walksy.lib.core.mixin.core.input;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every raw key event reaches the library's key mappings, with or without a screen open. */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void walksylib$onKey(long window, int action, KeyEvent event, CallbackInfo ci) {
        WalksyLib.getInstance().onKeyInput(event.key(), action, event.scancode());
    }
}
