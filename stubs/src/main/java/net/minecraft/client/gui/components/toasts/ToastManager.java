// Stand-in for the game's toast queue (net.minecraft.client.gui.components.toasts.ToastManager): the stand-in game
// raises no toasts of its own, so a frame's toast pass draws nothing.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ToastManager {
    /** Drawn last in a frame, over the screen or the HUD. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
