/*
 * Checks toast lifetimes by rendering frames and counting the glass cards on the top layer. A
 * toast with an id replaces the card showing under that id, a toast without an id adds a card, and
 * 1.2 s later no card is left.
 */
package main.walksy.lib.core.toast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class WLToastManagerTest {

    private final WLToastManager toasts = new WLToastManager();
    private final WLGraphics2D graphics = GuiContext.graphics(new GuiGraphicsExtractor(new GuiRenderState(), 427, 240));

    @Test
    void aToastAppearsOneWithItsIdReplacesItAndItLeavesAfterItsTime() throws InterruptedException {
        Fonts.load();
        toasts.submit(WLToast.of("Notifications", "This is what a toast looks like!").id("demo").seconds(0.3f));
        assertEquals(1, cardsDrawnAfter(0.15f));

        toasts.submit(WLToast.of("Replaced", "Same id, same card").id("demo").seconds(0.3f));
        // Resubmitting under "demo" still shows a single card.
        assertEquals(1, cardsDrawnAfter(0.05f));
        toasts.submit(WLToast.of("Another", null).seconds(0.3f));
        // The toast without an id adds a second card.
        assertEquals(2, cardsDrawnAfter(0.15f));

        assertEquals(0, cardsDrawnAfter(1.2f));
    }

    /** Frames until their time adds up to {@code seconds}; the glass cards the last one put on the top layer. */
    private int cardsDrawnAfter(float seconds) throws InterruptedException {
        // Time adds up from the engine's own frame delta, not a frame count, and the 16 ms sleep
        // gives each frame real time to pass.
        for (float elapsed = 0f; elapsed < seconds; elapsed += WLRenderSystem.frameDeltaSeconds()) {
            Thread.sleep(16);
            // Each pass starts a new frame, so the count read after the loop covers only the last
            // frame's cards.
            WLRenderSystem.beginFrame();
            toasts.render(graphics);
        }
        return WLRenderSystem.glassUniforms().getTopCount();
    }
}
