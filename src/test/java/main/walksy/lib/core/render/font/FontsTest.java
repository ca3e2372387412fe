/*
 * Checks the fonts: measuring, truncating and wrapping text, and which queue text is placed in
 * depending on its device size. Small text goes to the bitmap queue and large text to the
 * distance-field queue. It also checks how text tagged with marks as content, top, early or dev is
 * drawn or dropped by the different flushes. Both tests share the static fonts and queues, so each
 * one starts by flushing what is already queued.
 */
package main.walksy.lib.core.render.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class FontsTest {

    @Test
    void loadedFontsMeasureTruncateWrapAndQueueTextThatTheFrameFlushDraws() {
        Fonts.load();
        // Warming at scale 1 prepares the fonts before any measurement.
        Fonts.warm(1f);
        MsdfFont font = Fonts.SFPRO_DISPLAY;
        float hello = font.width("Hello", 10f);
        assertTrue(hello > 15f && hello < 40f, "width " + hello);
        assertTrue(Fonts.SFPRO_DISPLAY_BOLD.width("Hello", 10f) > hello);
        // The limit fits "Hello..." with 0.1 to spare, so "Hello world" is cut to that.
        assertEquals("Hello...", font.truncate("Hello world", 10f, hello + font.width("...", 10f) + 0.1f));
        // The double space collapses, and the limit fits "one two" but not "three" as well.
        assertEquals(List.of("one two", "three"), font.wrap("one  two three", 10f, font.width("one two", 10f) + 0.1f));
        // Above the bitmap sizes the distance-field glyphs measure text, and a space still takes room.
        assertTrue(font.width("B g", 100f) > font.width("Bg", 100f));

        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(new GuiRenderState(), 640, 360));
        // Empties the queues left by earlier code so the counts below start from zero.
        WLRenderSystem.flushText();
        // 10 units are 30 device pixels: a bitmap atlas; 100 units take the distance-field queue.
        font.extractUnshadowed(g, "Hello", 4f, 4f, 10f, 0xFFFFFFFF);
        font.extractUnshadowed(g, "Big", 4f, 40f, 100f, 0xFFFFFFFF);
        // One queued entry per string, in the queue its size chose.
        assertEquals(1, BitmapTextRenderQueue.queuedCount());
        assertEquals(1, MsdfRenderQueue.queuedCount());
        GpuDevice device = RenderSystem.getDevice();
        int before = device.drawCount();
        WLRenderSystem.flushText();
        assertEquals(0, BitmapTextRenderQueue.queuedCount() + MsdfRenderQueue.queuedCount());
        assertEquals(before + 2, device.drawCount());
        List<GpuDevice.Draw> draws = device.lastDraws(2);
        // Four vertices a drawn glyph: "Big" then "Hello" (the MSDF queue flushes first).
        assertEquals(12, draws.get(0).vertexCount());
        assertEquals(20, draws.get(1).vertexCount());
        // The distance-field draw binds a 48-byte MsdfParams buffer.
        assertEquals(48, ((GpuBufferSlice) draws.get(0).bindings().get("MsdfParams")).length());
    }

    @Test
    void taggedTextWaitsForItsBedAndOnlyTopTextOutlivesTheFrameFlush() {
        // Loads only if no earlier test has loaded the fonts.
        if (Fonts.SFPRO_DISPLAY == null) Fonts.load();
        MsdfFont font = Fonts.SFPRO_DISPLAY;
        WLRenderSystem.beginFrame();
        WLRenderSystem.flushText();
        // Both flushes run so no text from before this test remains.
        WLRenderSystem.flushTopText();
        WLGraphics2D g = GuiContext.graphics(new GuiGraphicsExtractor(new GuiRenderState(), 427, 240));
        font.extractUnshadowed(g, "frame", 0f, 0f, 10f, -1);
        // Each mark is taken before the string it tags, so it covers the text queued after it.
        TextQueueMark content = WLRenderSystem.textMark();
        font.extractUnshadowed(g, "content", 0f, 20f, 10f, -1);
        TextQueueMark top = WLRenderSystem.textMark();
        font.extractUnshadowed(g, "toast", 0f, 40f, 10f, -1);
        WLRenderSystem.markTopText(top);
        // An outer tag leaves the text an inner scope tagged.
        WLRenderSystem.markContentText(content);
        TextQueueMark early = WLRenderSystem.textMark();
        font.extractUnshadowed(g, "stale", 0f, 60f, 10f, -1);
        WLRenderSystem.markEarlyText(early);
        assertTrue(WLRenderSystem.hasContentText());

        GpuDevice device = RenderSystem.getDevice();
        WLTexture bed = WLRenderSystem.colorTexture("bed", 1280, 720);
        int before = device.drawCount();
        WLRenderSystem.flushContentText(bed);
        assertEquals(before + 1, device.drawCount());
        GpuDevice.Draw drawn = device.lastDraws(1).getFirst();
        assertSame(bed.view(), drawn.target());
        // Only "content", 7 glyphs times 4 vertices, is drawn onto the bed; "toast" keeps its top
        // tag.
        assertEquals(4 * 7, drawn.vertexCount());
        assertFalse(WLRenderSystem.hasContentText());
        assertNotNull(WLRenderSystem.contentBounds().toDeviceRect());

        // The frame flush draws the untagged text and drops the early text no bed took.
        WLRenderSystem.flushText();
        assertEquals(before + 2, device.drawCount());
        // "frame" is 5 glyphs, and "stale" is dropped without a draw.
        assertEquals(4 * 5, device.lastDraws(1).getFirst().vertexCount());
        // The top text, "toast", is still queued.
        assertEquals(1, BitmapTextRenderQueue.queuedCount());
        WLRenderSystem.flushTopText();
        assertEquals(before + 3, device.drawCount());
        assertEquals(0, BitmapTextRenderQueue.queuedCount());

        // Dev text, from either queue, is drawn onto the frame by the frame flush.
        TextQueueMark dev = WLRenderSystem.textMark();
        font.extractUnshadowed(g, "dev", 0f, 80f, 10f, -1);
        font.extractUnshadowed(g, "Big", 0f, 100f, 100f, -1);
        WLRenderSystem.markDevText(dev);
        WLRenderSystem.flushText();
        // The dev flush makes two draws, one per queue, because "dev" is small and "Big" is large.
        assertEquals(before + 5, device.drawCount());
        assertEquals(0, BitmapTextRenderQueue.queuedCount() + MsdfRenderQueue.queuedCount());
    }
}
