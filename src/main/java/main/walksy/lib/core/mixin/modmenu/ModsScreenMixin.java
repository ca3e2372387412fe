/*
 * Replaces ModMenu's background so it is drawn like a vanilla screen: transparent in game, or else
 * blurred, with a panorama when no world is loaded.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.ModsScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ModsScreen.class)
public abstract class ModsScreenMixin extends Screen {

    protected ModsScreenMixin(Component title) {
        super(title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // In-game UI gets only the transparent overlay, with no blur and no panorama.
        if (this.isInGameUi()) {
            this.extractTransparentBackground(graphics);
        } else {
            // The panorama is drawn only with no level loaded. The blur and the deferred subtitles
            // are drawn whenever this is not the in-game UI.
            if (this.minecraft.level == null) {
                this.extractPanorama(graphics, partialTick);
            }
            this.extractBlurredBackground(graphics);
            this.minecraft.gui.hud.extractDeferredSubtitles();
        }
    }
}
