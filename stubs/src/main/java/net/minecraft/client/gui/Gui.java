// Stand-in for the game's in-game overlay (net.minecraft.client.gui.Gui): only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public final class Gui {
    public final Hud hud = new Hud();

    /** The heads-up display. The stand-in game has no vanilla HUD elements or subtitles to draw. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        }

        public void extractDeferredSubtitles() {
        }
    }
}
