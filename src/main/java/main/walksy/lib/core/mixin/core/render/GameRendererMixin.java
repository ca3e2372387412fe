package main.walksy.lib.core.mixin.core.render;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.LiquidGlassUniforms;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the library's frame before anything of the frame is extracted, and composites the glass
 * where the GUI asked for its blur: the glass pass asks for the game's blur to split the GUI there,
 * and stands in for it unless a screen also wants the game's blur underneath.
 */
@Mixin(GameRenderer.class)
public class GameRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void walksylib$beginFrame(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        WLRenderSystem.beginFrame();
    }

    @Inject(method = "processBlurEffect", at = @At("HEAD"), cancellable = true)
    private void walksylib$glassInsteadOfBlur(CallbackInfo ci) {
        LiquidGlassUniforms glass = WLRenderSystem.glassUniforms();
        if (glass.splitRequested() && !glass.wantsVanillaBlur()) {
            WLRenderSystem.renderGlass();
            ci.cancel();
        }
    }

    @Inject(method = "processBlurEffect", at = @At("TAIL"))
    private void walksylib$glassOverBlur(CallbackInfo ci) {
        if (WLRenderSystem.glassUniforms().splitRequested()) {
            WLRenderSystem.renderGlass();
        }
    }
}
