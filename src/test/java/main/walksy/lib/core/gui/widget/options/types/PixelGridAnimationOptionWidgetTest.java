/*
 * Opens the pixel-grid animation editor from its row, paints and erases cells, adds a frame, sets
 * the frame time and pixel size through the settings card, and checks that the row's Edit HUD pill
 * switches the game to the HUD editor. Every y is derived from canvasY, which comes from the title
 * font's metrics, so the strip and card positions follow the canvas.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.core.gui.widget.options.RowBench;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Painting a pixel-grid animation in its editor (296 wide at 0,0): the 160 canvas of 16 cells
 * under the header, the frame strip with + at its right end, then the settings card with the
 * Frame Time and Pixel Size fields at the right; and the row's Edit HUD pill.
 */
class PixelGridAnimationOptionWidgetTest {

    /**
     * Starts with one blank frame at the default resolution; each edit replaces this field through
     * the setter.
     */
    private PixelGridAnimation value = new PixelGridAnimation(
            new ArrayList<>(List.of(PixelGrid.create(PixelGrid.DEFAULT_RESOLUTION).build())), 10, 1f, 0.5, 0.5);
    private final RowBench bench = new RowBench();
    /**
     * hudSpace("Badge") gives the row the Edit HUD pill the second test clicks.
     */
    private final PixelGridAnimationOptionWidget row = new PixelGridAnimationOptionWidget(
            new SimpleOptionBuilder<>("Badge", () -> value, value.copy(), v -> value = v, PixelGridAnimation.class)
                    .hudSpace("Badge").build(), bench.ctx, 0, 0, 300, 22);

    @Test
    void animationIsPaintedErasedGivenFramesAndTimed() {
        bench.click(row, 288, 11);
        bench.drawPopover(296, bench.popover.preferredHeight());
        // The canvas sits 12 under whichever is lower, y 48 or the bottom of the 17 point title.
        float canvasY = Math.max(48, Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(14 + 17 * 0.59043f, 17) + 17) + 12;
        // Cells are 10 wide (160 across 16), so x 73 and 83 hit the first two cells of the top
        // row; the right click (button 1) on the first one erases it back to 0.
        bench.clickPopover(73, canvasY + 5);
        bench.clickPopover(83, canvasY + 5);
        bench.clickPopover(73, canvasY + 5, 1);
        assertEquals(0, value.getFrame(0).getColor(0, 0));
        assertNotEquals(0, value.getFrame(0).getColor(1, 0));

        // The frame strip comes 8 + 22 + 12 under the 160 canvas, and the card 22 + 12 under the
        // strip.
        float stripY = canvasY + 160 + 8 + 22 + 12, cardY = stripY + 22 + 12;
        bench.clickPopover(245, stripY + 11);
        assertEquals(2, value.getFrames().size());
        // Frame Time is at 75 into the card and Pixel Size at 105; Ctrl+A selects the old value so
        // typing replaces it.
        bench.clickPopover(249, cardY + 75);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("5");
        bench.clickPopover(249, cardY + 105);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("3");
        assertEquals(16, value.getAnimationSpeed());
        assertEquals(3f, value.getSize());
    }

    @Test
    void hudPillOpensTheHudEditor() {
        // The right pill's left edge is its text width plus 16 in from 292; 8 further left is the
        // gap, and 5 more lands inside the Edit HUD pill.
        float pillX0 = 292 - Fonts.SFPRO_DISPLAY.width("Edit Animation", 13) - 16;
        try {
            bench.click(row, pillX0 - 8 - 5, 11);
            assertInstanceOf(HudEditScreen.class, Minecraft.getInstance().screen);
        } finally {
            // Clears the screen even when the assertion fails, so a later test does not start
            // inside the HUD editor.
            Minecraft.getInstance().setScreen(null);
        }
    }
}
