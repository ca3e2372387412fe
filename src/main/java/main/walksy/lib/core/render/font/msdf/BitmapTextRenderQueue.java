/*
 * Collects bitmap-font text runs during a frame and draws them in queue order through
 * MsdfRenderQueue's shared batching. A run enqueued inside the HUD becomes a deferred GUI element.
 * Any other run is appended to the parallel lists ENTRIES and STRATA, tagged FRAME. Callers read
 * queuedCount before drawing a scope and pass that value to a mark method afterwards to retag the
 * new untagged entries. Each flush method then draws one stratum onto its target and removes it.
 */
package main.walksy.lib.core.render.font.msdf;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue.Stratum;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Bitmap-atlas text queued during a frame, tagged and drawn like {@link MsdfRenderQueue}'s. Text
 * drawn inside the HUD is not queued: it becomes a GUI element deferred to the end of the HUD,
 * so it lands over the HUD's glass layer in the game's own draw order.
 */
public final class BitmapTextRenderQueue {

    /**
     * The stretch read at enqueue time is stored with the run, so the flush uses it rather than
     * whatever stretch is current later.
     */
    private record Entry(WLGraphics2D graphics, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                         float x, float y, int color, @Nullable WLRect scissor, @Nullable ContentStretch stretch) {

        boolean pixel() {
            return atlas.pixelArt();
        }

        /** Pixel-art sheets stay nearest; other atlases filter once they are resampled. */
        WLTexture texture() {
            // A non-pixel-art atlas asks for filtering when the run is stretched, laid out at a
            // scale other than 1, or posed with a pose that is not nearly unscaled. A pixel-art
            // atlas always passes false.
            return atlas.filtered(!pixel() && (stretch != null || layoutScale != 1f || !DevicePixels.isNearlyUnscaled(pose)));
        }

        /** Glyphs land on whole device pixels unless the text is warped or rotated. */
        boolean snap() {
            return stretch == null && DevicePixels.isAxisAligned(pose);
        }
    }

    /** One HUD text run as a GUI element. */
    private record TextElement(Entry entry) implements WLElement {
        @Override
        public WLElementKind kind() {
            // Makes the same pixel or non-pixel choice that flush makes between the
            // BITMAP_TEXT_PIXEL and BITMAP_TEXT pipelines.
            return entry.pixel() ? WLElementKind.BITMAP_TEXT_PIXEL : WLElementKind.BITMAP_TEXT;
        }

        @Override
        public WLTexture texture() {
            return entry.texture();
        }

        @Nullable
        @Override
        public WLRect scissorArea() {
            return entry.scissor();
        }

        @Nullable
        @Override
        public WLRect bounds() {
            // The unposed box runs from the pen position across the laid-out width and one line
            // extent at layoutScale, rounded outward, then posed and clipped. The content stretch
            // is not applied here.
            int left = (int) Math.floor(entry.x());
            int top = (int) Math.floor(entry.y());
            int right = (int) Math.ceil(entry.x() + entry.atlas().layoutWidth(entry.text(), entry.layoutScale()));
            int bottom = (int) Math.ceil(entry.y() + entry.atlas().lineExtent(entry.layoutScale()));
            return WLRect.clipped(new WLRect(left, top, right - left, bottom - top).transformMaxBounds(entry.pose()), entry.scissor());
        }

        @Override
        public void emit(WLVertexSink sink) {
            entry.atlas().emitVertices(sink, entry.pose(), entry.text(), entry.x(), entry.y(), entry.color(), entry.layoutScale(), entry.snap());
        }
    }

    private static final List<String> MATRICES = List.of("Projection", "DynamicTransforms");
    private static final WLPipelineSpec BITMAP_TEXT = new WLPipelineSpec("content_bitmap_text", "core/msdf_text",
            "program/bitmap_text", WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, List.of("Sampler0"));
    private static final WLPipelineSpec BITMAP_TEXT_PIXEL = new WLPipelineSpec("content_bitmap_text_pixel", "core/msdf_text",
            "program/bitmap_text_pixel", WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, List.of("Sampler0"));

    /**
     * Index i of STRATA is the stratum of entry i, so every add or removal must touch both lists.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final List<Stratum> STRATA = new ArrayList<>();
    private static final MsdfRenderQueue.Batch BATCH = new MsdfRenderQueue.Batch("walksylib bitmap text verts");

    private BitmapTextRenderQueue() {
    }

    static void enqueue(WLGraphics2D g, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                        float x, float y, int color, @Nullable WLRect scissor) {
        Entry entry = new Entry(g, atlas, layoutScale, text, pose, x, y, color, scissor, ContentStretch.current());
        // HUD text never enters ENTRIES, so queuedCount, the mark methods and the flush methods
        // never see it.
        if (WLRenderSystem.inHud()) {
            WLRenderSystem.deferHudText(g.context(), new TextElement(entry));
            return;
        }
        ENTRIES.add(entry);
        STRATA.add(Stratum.FRAME);
    }

    /** Queues the shadow, offset by {@code (dx, dy)}, ahead of the text so the text lands on top. */
    static void enqueueShadowed(WLGraphics2D g, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                                float x, float y, int color, float dx, float dy, int shadowColor, @Nullable WLRect scissor) {
        // Because flush draws in queue order, queuing the shadow first puts it under the text.
        enqueue(g, atlas, layoutScale, text, pose, x + dx, y + dy, shadowColor, scissor);
        enqueue(g, atlas, layoutScale, text, pose, x, y, color, scissor);
    }

    public static int queuedCount() {
        return ENTRIES.size();
    }

    /**
     * from is normally a queuedCount taken before the scope. Only entries still tagged FRAME from
     * that index on are retagged.
     */
    public static void markEarlySince(int from) {
        MsdfRenderQueue.mark(STRATA, from, Stratum.EARLY);
    }

    public static void markContentSince(int from) {
        MsdfRenderQueue.mark(STRATA, from, Stratum.CONTENT);
    }

    public static void markPopoverContentSince(int from) {
        MsdfRenderQueue.mark(STRATA, from, Stratum.POPOVER);
    }

    public static void markDevSince(int from) {
        MsdfRenderQueue.mark(STRATA, from, Stratum.DEV);
    }

    public static void markTopSince(int from) {
        MsdfRenderQueue.mark(STRATA, from, Stratum.TOP);
    }

    public static boolean hasEarly() {
        return STRATA.contains(Stratum.EARLY);
    }

    public static boolean hasContent() {
        return STRATA.contains(Stratum.CONTENT);
    }

    public static boolean hasPopoverContent() {
        return STRATA.contains(Stratum.POPOVER);
    }

    /**
     * Draws the untagged text onto the frame, then the dev text over it, and drops both from the
     * queue, with the text of beds not drawn this frame; only top text waits for
     * {@link #flushTop}.
     */
    public static void flush() {
        // FRAME is drawn before DEV so dev text lands over ordinary text. retainTop then drops any
        // EARLY, CONTENT or POPOVER entries whose bed flush did not run.
        flush(Stratum.FRAME, WLRenderSystem.mainTarget(), null);
        flush(Stratum.DEV, WLRenderSystem.mainTarget(), null);
        MsdfRenderQueue.retainTop(ENTRIES, STRATA);
    }

    public static void flushEarly(WLTexture target) {
        // The bed flushes pass that bed's OverlayBounds into vertex building, while the FRAME, DEV
        // and TOP flushes pass null.
        flush(Stratum.EARLY, target, WLRenderSystem.earlyTextBounds());
    }

    public static void flushContent(WLTexture target) {
        flush(Stratum.CONTENT, target, WLRenderSystem.contentBounds());
    }

    public static void flushPopoverContent(WLTexture target) {
        flush(Stratum.POPOVER, target, WLRenderSystem.popoverContentBounds());
    }

    public static void flushTop() {
        flush(Stratum.TOP, WLRenderSystem.mainTarget(), null);
    }

    private static void flush(Stratum stratum, WLTexture target, @Nullable OverlayBounds bounds) {
        // The countRenderable totals size the buffer before any writing. Each entry then adds a
        // run covering only the bytes it wrote, so an entry that writes nothing adds no run, and
        // adjacent entries with the same pipeline, texture and scissor merge into one draw.
        BATCH.flush(ENTRIES, STRATA, stratum, target, e -> e.atlas().countRenderable(e.text()), (e, bytes) -> {
            int start = bytes.position();
            e.atlas().buildVerticesRaw(bytes, e.pose(), e.text(), e.x(), e.y(), e.color(), bounds, e.layoutScale(), e.stretch(), e.snap());
            BATCH.add(e.pixel() ? BITMAP_TEXT_PIXEL : BITMAP_TEXT, e.texture(), null, e.scissor(), start, bytes.position());
        });
    }
}
