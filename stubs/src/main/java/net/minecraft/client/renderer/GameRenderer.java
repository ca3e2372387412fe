// Stand-in for the game's frame renderer (net.minecraft.client.renderer.GameRenderer): only the GUI part of a frame,
// as the game runs it: reset the GUI render state, extract the screen (or the HUD) and the toasts, then draw.
package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public final class GameRenderer {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final GuiRenderer guiRenderer;
    private long lastFrameNanos = -1L;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.guiRenderer = new GuiRenderer(guiRenderState, minecraft.getMainRenderTarget());
    }

    /** Blurs what the frame drew so far, for the GUI drawn over it; the stand-in renderer draws no blur. */
    public void processBlurEffect() {
    }

    /** One frame. The screen gets the real time since the last frame, in ticks; the mouse is in GUI units. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        long now = System.nanoTime();
        float deltaTicks = lastFrameNanos < 0L ? 0F : (now - lastFrameNanos) / 50_000_000F;
        lastFrameNanos = now;
        guiRenderState.reset();
        int scale = minecraft.getWindow().getGuiScale();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiRenderState,
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderStateWithTooltipAndSubtitles(graphics,
                    (int) (minecraft.mouseHandler.xpos() / scale), (int) (minecraft.mouseHandler.ypos() / scale), deltaTicks);
        } else {
            minecraft.gui.hud.extractRenderState(graphics, deltaTracker);
        }
        minecraft.getToastManager().extractRenderState(graphics);
        guiRenderer.render();
    }
}
