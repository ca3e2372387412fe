/*
 * Injects into VulkanMod's Renderer.endFrame, just before the main pass ends, so that the deferred
 * glass top layer can still be drawn into that pass.
 */
package main.walksy.lib.core.mixin.core.render.toast;

import main.walksy.lib.core.render.WLRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.vulkanmod.vulkan.Renderer", remap = false)
public abstract class VulkanModPresentMixin {

    /**
     * With Pseudo and require = 0, nothing is injected and no error is raised when this target
     * class or the MainPass.end call is missing.
     */
    @Inject(method = "endFrame", at = @At(value = "INVOKE", target = "Lnet/vulkanmod/vulkan/pass/MainPass;end(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"), remap = false, require = 0)
    private void walksylib$compositeTopBeforeMainPassEnds(CallbackInfo ci) {
        // The glass top is rendered only when WLRenderSystem reports a deferred top for this frame
        // end.
        if (WLRenderSystem.takeDeferredTopAtFrameEnd()) {
            WLRenderSystem.renderGlassTop();
        }
    }
}
