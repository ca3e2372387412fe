package main.walksy.lib.core.render.font.msdf;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue.Stratum;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Bitmap-atlas text queued during a frame, tagged and drawn like {@link MsdfRenderQueue}'s.
 */
public final class BitmapTextRenderQueue {

    private record Entry(WLGraphics2D graphics, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                         float x, float y, int color, @Nullable WLRect scissor) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final List<Stratum> STRATA = new ArrayList<>();

    private BitmapTextRenderQueue() {
    }

    static void enqueue(WLGraphics2D g, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                        float x, float y, int color, @Nullable WLRect scissor) {
        ENTRIES.add(new Entry(g, atlas, layoutScale, text, pose, x, y, color, scissor));
        STRATA.add(Stratum.FRAME);
    }

    /** Queues the shadow, offset by {@code (dx, dy)}, ahead of the text so the text lands on top. */
    static void enqueueShadowed(WLGraphics2D g, BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                                float x, float y, int color, float dx, float dy, int shadowColor, @Nullable WLRect scissor) {
        enqueue(g, atlas, layoutScale, text, pose, x + dx, y + dy, shadowColor, scissor);
        enqueue(g, atlas, layoutScale, text, pose, x, y, color, scissor);
    }

    public static int queuedCount() {
        return ENTRIES.size();
    }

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

    /** Draws the untagged text onto the frame and drops it from the queue. */
    public static void flush() {
        throw new UnsupportedOperationException("TODO");
    }

    public static void flushEarly(WLTexture target) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void flushContent(WLTexture target) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void flushPopoverContent(WLTexture target) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void flushTop() {
        throw new UnsupportedOperationException("TODO");
    }
}
