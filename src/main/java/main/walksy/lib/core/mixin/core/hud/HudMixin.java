/*
 * Draws the library's HUD spaces as the last step of the game's HUD render-state extraction.
 */
package main.walksy.lib.core.mixin.core.hud;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.GuiContext;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mods' HUD spaces are drawn over the game's own HUD. */
@Mixin(Gui.Hud.class)
public class HudMixin {

    /**
     * At TAIL, every vanilla HUD element has already been extracted, which puts the spaces on top.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void walksylib$extractHudSpaces(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // HudSpaces.render returns early while the HUD is hidden or the editor is open.
        WalksyLib.getInstance().getHudSpaces().render(GuiContext.graphics(graphics));
    }
}
