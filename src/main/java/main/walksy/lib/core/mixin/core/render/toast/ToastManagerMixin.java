/*
 * Hooks the end of the game's toast extraction and has the library's toast manager render in the
 * same pass, wrapping the game's extractor with GuiContext.graphics so the library draws through
 * its own graphics type.
 */
package main.walksy.lib.core.mixin.core.render.toast;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.GuiContext;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The library's toasts are drawn with the game's, last in the frame, over any screen. */
@Mixin(ToastManager.class)
public class ToastManagerMixin {

    /**
     * At TAIL, the library's toasts are extracted after every toast the game itself extracted in
     * this call.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void walksylib$extractToasts(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        WalksyLib.getInstance().getToastManager().render(GuiContext.graphics(graphics));
    }
}
