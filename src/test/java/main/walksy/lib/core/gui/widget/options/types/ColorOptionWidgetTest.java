/*
 * Opens the picker from the swatch and clicks each of its parts at the y offsets listed in the
 * class comment. The colour is checked after each step as the setter writes it back to `value`.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.widget.options.RowBench;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Editing a colour in the picker the swatch opens, panel at 0,0 and 200 wide: box (y 12) and hue
 * strip (116.8), opacity (134.8), the Chroma switch (152.8), hex (194.8 once the speed row
 * shows), R/G/B (220.8) and the preset row (259.8).
 */
class ColorOptionWidgetTest {

    private WLColor value = new WLColor(255, 255, 255, 255);
    private final RowBench bench = new RowBench();
    private final ColorOptionWidget row = new ColorOptionWidget(
            Options.ofColor("Colour", () -> value, new WLColor(255, 255, 255, 255), v -> value = v).build(),
            bench.ctx, 0, 0, 300, 22);

    @Test
    void colourIsEditedThroughEveryPartOfThePicker() {
        bench.click(row, 278, 11);
        bench.drawPopover(200, 320);
        // The click is at the middle of the box's width and a quarter of the way down its 96.8
        // height, giving saturation 0.5 and brightness 0.75. The next click, on the hue strip at x
        // 100, sets hue 0.5.
        bench.clickPopover(100, 12 + 96.8 * 0.25);
        bench.clickPopover(100, 121);
        assertEquals(0.5f, value.getHue(), 0.01f);
        assertEquals(0.5f, value.getSaturation(), 0.01f);
        assertEquals(0.75f, value.getBrightness(), 0.01f);

        // A quarter of the way along the 176-wide opacity track gives alpha 64. The click at x 175
        // on the Chroma row turns on rainbow.
        bench.clickPopover(12 + 176 * 0.25, 139);
        bench.clickPopover(175, 160.8);
        assertEquals(64, value.getAlpha());
        assertTrue(value.isRainbow());

        bench.clickPopover(100, 203);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("FF8000");
        // After FF8000 is typed into the hex field, this click focuses the middle R/G/B field, and
        // typing 64 sets green to 0x40, giving FF4000. Alpha and rainbow are kept.
        bench.clickPopover(105, 229);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("64");
        assertEquals(0xFF4000, value.getRGB() & 0xFFFFFF);
        assertEquals(64, value.getAlpha());
        assertTrue(value.isRainbow());

        // The first preset changes the RGB but keeps alpha at 64.
        bench.clickPopover(17, 265);
        assertNotEquals(0xFF4000, value.getRGB() & 0xFFFFFF);
        assertEquals(64, value.getAlpha());
    }
}
