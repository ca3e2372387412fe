package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.GlassParam;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.core.gui.widget.options.RowBench;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Editing a liquid-glass look in its popover, 300 wide at 0,0: the header's copy and paste icons
 * left of the Basic/Advanced tabs, the live preview, the preset buttons, then the card's rows of
 * 26 with each slider's value field at the right end.
 */
class LiquidGlassOptionWidgetTest {

    private LiquidGlass value = LiquidGlass.POPOVER;

    @Test
    void lookIsEditedByPresetSlidersAndTheClipboard() {
        RowBench bench = new RowBench();
        LiquidGlassOptionWidget row = new LiquidGlassOptionWidget(Options.ofLiquidGlass("Glass", () -> value,
                LiquidGlass.POPOVER, v -> value = v).build(), bench.ctx, 0, 0, 300, 22);
        bench.click(row, 285, 11);
        bench.drawPopover(300, bench.popover.preferredHeight());
        float titleTop = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(14 + 15 * 0.59043f, 15);
        float headerY = titleTop + 7.5f, presetY = titleTop + 15 + 8 + 72 + 8, cardY = presetY + 20 + 12;

        // Default, Clear, Frosted, Light, Dark: the third is Frosted.
        bench.clickPopover(14 + 2 * 55.4 + 25, presetY + 10);
        assertEquals(LiquidGlass.FROSTED.blur(), value.blur());
        bench.clickPopover(119, headerY);
        assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().contains("\"blur\": 24"));

        // Blur is the first row.
        bench.clickPopover(253, cardY + 13);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("40");
        assertEquals(40, value.blur());
        bench.clickPopover(141, headerY);
        assertEquals(LiquidGlass.FROSTED.blur(), value.blur());

        // Advanced: the Refraction header, Lens Width, Chromatic Aberration, then Refraction Strength.
        bench.clickPopover(254, headerY);
        bench.clickPopover(253, cardY + 22 + 26 * 2 + 13);
        bench.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        bench.type("50");
        assertEquals(0.5f, value.advanced().get(GlassParam.REFRACTION_STRENGTH), 1e-4f);
    }
}
