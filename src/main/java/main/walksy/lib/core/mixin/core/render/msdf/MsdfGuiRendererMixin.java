/*
 * Hooks the end of each GUI render pass so WLRenderSystem's queued work runs once the vanilla
 * draws are done. Text is flushed first, and only when the pass had draws; then the frame is
 * finished and the dev output is flushed.
 */
package main.walksy.lib.core.mixin.core.render.msdf;

import java.util.List;

import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public class MsdfGuiRendererMixin {

    @Shadow
    @Final
    private List<?> draws;

    @Inject(method = "draw", at = @At("RETURN"))
    private void walksylib$flushMsdfText(CallbackInfo ci) {

        // Draws is read after draw has returned, so an empty list means this pass had nothing to
        // draw. The text flush is skipped in that case, but the two calls below still run on every
        // pass.
        if (!this.draws.isEmpty()) {
            WLRenderSystem.flushText();
        }
        WLRenderSystem.finishGuiFrame();
        WLRenderSystem.flushDev();
    }
}
