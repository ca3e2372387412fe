package main.walksy.lib.core.render.font.msdf;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Distance-field text queued during a frame, drawn in queue order with each font's atlas and
 * params. Text can be tagged with the stratum it belongs to; untagged text is drawn by
 * {@link #flush()}.
 */
public final class MsdfRenderQueue {

    /** Where queued text is drawn: onto the frame, into one of the overlay beds, or later. */
    enum Stratum {
        FRAME,
        EARLY,
        CONTENT,
        POPOVER,
        DEV,
        TOP
    }

    private record Entry(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float fontSize, int color,
                         @Nullable WLRect scissor) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final List<Stratum> STRATA = new ArrayList<>();

    private MsdfRenderQueue() {
    }

    public static void enqueue(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float fontSize, int color,
                               @Nullable WLRect scissor) {
        ENTRIES.add(new Entry(font, text, pose, x, y, fontSize, color, scissor));
        STRATA.add(Stratum.FRAME);
    }

    public static int queuedCount() {
        return ENTRIES.size();
    }

    public static void markEarlySince(int from) {
        mark(STRATA, from, Stratum.EARLY);
    }

    public static void markContentSince(int from) {
        mark(STRATA, from, Stratum.CONTENT);
    }

    public static void markPopoverContentSince(int from) {
        mark(STRATA, from, Stratum.POPOVER);
    }

    public static void markDevSince(int from) {
        mark(STRATA, from, Stratum.DEV);
    }

    public static void markTopSince(int from) {
        mark(STRATA, from, Stratum.TOP);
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

    /**
     * Tags the still untagged entries from index {@code from} on, so text an inner scope already
     * tagged keeps its stratum.
     */
    static void mark(List<Stratum> strata, int from, Stratum stratum) {
        for (int i = Math.max(0, from); i < strata.size(); i++) {
            if (strata.get(i) == Stratum.FRAME) {
                strata.set(i, stratum);
            }
        }
    }
}
