package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;

import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.texture.Icons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class ContentStratumTest {

    @Test
    void aStratumBatchesItsElementsIntoOneUploadAndDrawsEachGroupThroughItsPipeline() {
        WLRenderSystem.beginFrame();
        GuiRenderState state = new GuiRenderState();
        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(state, 640, 360));
        ContentStratum stratum = WLRenderSystem.contentStratum();
        stratum.begin();
        g.fill(0f, 0f, 10f, 10f, 0xFF000000, null);
        g.fill(20f, 0f, 30f, 10f, 0xFF000000, null);
        g.enableScissor(0, 0, 100, 50);
        g.blitRounded(Icons.SEARCH.texture(), 40f, 10f, 0f, 0f, 32f, 32f, 16, 16, 16, 16, -1, 8f);
        g.disableScissor();
        stratum.end();
        assertEquals(0, state.strata().getFirst().size());

        WLTexture bed = WLRenderSystem.colorTexture("bed", 1280, 720);
        GpuDevice device = RenderSystem.getDevice();
        int before = device.drawCount();
        stratum.flush(bed);
        assertEquals(before + 2, device.drawCount());
        List<GpuDevice.Draw> draws = device.lastDraws(2);
        GpuDevice.Draw fills = draws.get(0), rounded = draws.get(1);
        assertSame(bed.view(), fills.target());
        assertSame(fills.vertices(), rounded.vertices());
        assertEquals(8, fills.vertexCount());
        assertEquals(0, fills.firstVertex());
        assertEquals(null, fills.scissor());
        // GUI scale 3, scissor rows counted from the bottom of the 720-pixel target.
        assertArrayEquals(new int[] {0, 570, 300, 150}, rounded.scissor());
        assertEquals("RenderPipeline[walksylib:pipeline/content_tex_rounded]", rounded.pipeline().toString());
        // 8 flat vertices take 128 bytes; the textured group starts at the next whole 24-byte vertex.
        assertEquals(6, rounded.firstVertex());
        ByteBuffer bytes = rounded.vertices().slice(0, rounded.vertices().size()).contents();
        // The first quad is the middle band: no arc offset (0x80, 0x80) in red and green.
        int band = rounded.firstVertex() * 24 + 20;
        assertEquals(0x80, bytes.get(band) & 0xFF);
        assertEquals(0x80, bytes.get(band + 1) & 0xFF);
        // The first corner quad starts at the outer top-left corner: offset (-1, -1).
        int corner = (rounded.firstVertex() + 12) * 24;
        assertEquals(40f, bytes.getFloat(corner));
        assertEquals(10f, bytes.getFloat(corner + 4));
        assertEquals(0, bytes.get(corner + 20));
        assertEquals(0, bytes.get(corner + 21));
        // The ink box, in bottom-up device pixels, covers every element's box.
        assertArrayEquals(new float[] {0f, 594f, 216f, 720f}, WLRenderSystem.contentBounds().toDeviceRect());
    }
}
