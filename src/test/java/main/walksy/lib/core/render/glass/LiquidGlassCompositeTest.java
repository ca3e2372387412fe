/*
 * Checks how glass panels extracted in one frame are split between the main layer and the top
 * (toast) layer. renderGlass must draw the main glass into the main target, binding uniform blocks
 * of the expected std140 sizes and rects in device pixels. finishGuiFrame must then draw the top
 * glass. Draw counts taken before and after each step separate the two groups.
 */
package main.walksy.lib.core.render.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class LiquidGlassCompositeTest {

    @Test
    void glassOfAFrameIsPackedIntoSlotsAndCompositedWithToastGlassLast() {
        WLRenderSystem.beginFrame();
        // The rects asserted below imply three device pixels per GUI pixel, so this 427x240 GUI
        // maps to a 1280x720 target.
        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(new GuiRenderState(), 427, 240));
        g.glass().dimensions(10f, 10f, 100f, 40f).cornerRadius(8f).extract();
        // Glass extracted between beginTop and endTop counts toward the top count, not the main
        // one.
        WLRenderSystem.contentStratum().beginTop();
        g.glass().dimensions(200f, 150f, 60f, 20f).cornerRadius(4f).extract();
        WLRenderSystem.contentStratum().endTop();
        LiquidGlassUniforms uniforms = WLRenderSystem.glassUniforms();
        assertEquals(1, uniforms.getCount());
        assertEquals(1, uniforms.getTopCount());

        GpuDevice device = RenderSystem.getDevice();
        int before = device.drawCount();
        WLRenderSystem.renderGlass();
        int main = device.drawCount() - before;
        assertTrue(main >= 1, "main glass draws: " + main);
        GpuDevice.Draw mainGlass = device.lastDraws(1).getFirst();
        // The last main draw must use the GUI glass pipeline.
        assertTrue(mainGlass.pipeline().toString().contains("walksylib:pipeline/liquid_glass_gui"), mainGlass.pipeline().toString());
        assertSame(WLRenderSystem.mainTarget().view(), mainGlass.target());
        // WidgetInfo: the count, 24 range vec4s, then each widget's rect in bottom-up device pixels.
        ByteBuffer widgets = ((GpuBufferSlice) mainGlass.bindings().get("WidgetInfo")).contents();
        assertEquals(1f, widgets.getFloat(0));
        // The std140 sizes of the glass blocks.
        assertEquals(List.of(16, 224, 17808, 16), List.of("SamplerInfo", "CustomUniforms", "WidgetInfo", "BgConfig").stream()
                .map(block -> ((GpuBufferSlice) mainGlass.bindings().get(block)).length()).toList());
        // The rect (10,10,100,40) times 3 gives x 30, width 300 and height 120, with y measured
        // from the bottom: 720 - (10+40)*3 = 570.
        assertRect(widgets, 30f, 720f - 150f, 300f, 120f);

        WLRenderSystem.finishGuiFrame();
        // Only the draws made after renderGlass's own come from finishGuiFrame.
        List<GpuDevice.Draw> top = device.lastDraws(device.drawCount() - before - main);
        assertTrue(!top.isEmpty(), "toast glass is drawn after the GUI");
        ByteBuffer toast = ((GpuBufferSlice) top.getLast().bindings().get("WidgetInfo")).contents();
        // The toast rect (200,150,60,20) gives y = 720 - (150+20)*3 = 210.
        assertRect(toast, 600f, 720f - 510f, 180f, 60f);
    }

    private static void assertRect(ByteBuffer widgetInfo, float x, float y, float w, float h) {
        // The first rect follows the 16-byte count and the 24 range vec4s: 16 + 24*16 = 400.
        int at = 16 + 24 * 16;
        assertEquals(List.of(x, y, w, h), List.of(widgetInfo.getFloat(at), widgetInfo.getFloat(at + 4),
                widgetInfo.getFloat(at + 8), widgetInfo.getFloat(at + 12)));
    }
}
