package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Distance-field text queued during a frame, drawn in queue order with each font's atlas and
 * params. Text can be tagged with the stratum it belongs to; untagged and dev text is drawn by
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

    /** The content stretch current at enqueue time goes with the entry, as the pose does. */
    private record Entry(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float fontSize, int color,
                         @Nullable WLRect scissor, @Nullable ContentStretch stretch) {
    }

    static final WLPipelineSpec MSDF_TEXT = new WLPipelineSpec("msdf_text", "core/msdf_text", "program/msdf_text",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, List.of("Projection", "DynamicTransforms", "MsdfParams"),
            List.of("Sampler0"));
    /** Bytes of one glyph quad: four position-UV-colour vertices. */
    private static final int QUAD_BYTES = 4 * 24;
    private static final Supplier<String> PASS_LABEL = () -> "walksylib text";

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final List<Stratum> STRATA = new ArrayList<>();
    private static final Batch BATCH = new Batch("walksylib msdf text verts");
    private static WLUniformBuffer projection;

    private MsdfRenderQueue() {
    }

    public static void enqueue(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float fontSize, int color,
                               @Nullable WLRect scissor) {
        ENTRIES.add(new Entry(font, text, pose, x, y, fontSize, color, scissor, ContentStretch.current()));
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

    /**
     * Draws the untagged text onto the frame, then the dev text over it, and drops both from the
     * queue. Text tagged for a bed that was not drawn this frame is dropped too; only top text
     * waits for {@link #flushTop}.
     */
    public static void flush() {
        flush(Stratum.FRAME, WLRenderSystem.mainTarget(), null);
        flush(Stratum.DEV, WLRenderSystem.mainTarget(), null);
        retainTop(ENTRIES, STRATA);
    }

    public static void flushEarly(WLTexture target) {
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
        BATCH.flush(ENTRIES, STRATA, stratum, target, e -> e.font().countRenderable(e.text()), (e, bytes) -> {
            int start = bytes.position();
            e.font().buildVerticesRaw(bytes, e.pose(), e.text(), e.fontSize(), e.x(), e.y(), e.color(), bounds, e.stretch());
            WLTexture atlas = WLRenderSystem.withFilter(WLRenderSystem.texture(e.font().getTexture()), WLFilter.LINEAR);
            BATCH.add(MSDF_TEXT, atlas, e.font().getParamsUbo(), e.scissor(), start, bytes.position());
        });
    }

    /** Drops the entries of {@code stratum}, keeping the others in order. */
    private static <E> void remove(List<E> entries, List<Stratum> strata, Stratum stratum) {
        int kept = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (strata.get(i) == stratum) continue;
            entries.set(kept, entries.get(i));
            strata.set(kept++, strata.get(i));
        }
        entries.subList(kept, entries.size()).clear();
        strata.subList(kept, strata.size()).clear();
    }

    static <E> void retainTop(List<E> entries, List<Stratum> strata) {
        for (Stratum stratum : Stratum.values()) {
            if (stratum != Stratum.TOP) remove(entries, strata, stratum);
        }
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

    /**
     * One flush's glyph quads in a single upload, drawn as runs that share a pipeline, atlas,
     * params and scissor, in queue order.
     */
    static final class Batch {
        private record Run(WLPipelineSpec spec, WLTexture texture, @Nullable WLUniformBuffer params,
                           @Nullable WLRect scissor, int byteOffset, int byteLength) {
        }

        private final String label;
        private final List<Run> runs = new ArrayList<>();
        private ByteBuffer bytes = ByteBuffer.allocateDirect(QUAD_BYTES * 64).order(ByteOrder.nativeOrder());
        private WLVertexBuffer vertices;

        Batch(String label) {
            this.label = label;
        }

        /**
         * Writes the quads of the entries of {@code stratum} through {@code emit}, which adds their
         * runs, draws them onto {@code target} and drops those entries from the queue.
         */
        <E> void flush(List<E> entries, List<Stratum> strata, Stratum stratum, WLTexture target,
                       ToIntFunction<E> quads, BiConsumer<E, ByteBuffer> emit) {
            int total = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (strata.get(i) == stratum) total += quads.applyAsInt(entries.get(i));
            }
            ByteBuffer bytes = begin(total);
            for (int i = 0; i < entries.size(); i++) {
                if (strata.get(i) == stratum) emit.accept(entries.get(i), bytes);
            }
            draw(target);
            remove(entries, strata, stratum);
        }

        /** Starts a flush of at most {@code quads} glyph quads. */
        private ByteBuffer begin(int quads) {
            runs.clear();
            if (bytes.capacity() < quads * QUAD_BYTES) {
                bytes = ByteBuffer.allocateDirect(quads * QUAD_BYTES).order(ByteOrder.nativeOrder());
            }
            return bytes.clear();
        }

        /** Adds the quads written in {@code [from, to)}, joining the previous run when they match. */
        void add(WLPipelineSpec spec, WLTexture texture, @Nullable WLUniformBuffer params, @Nullable WLRect scissor, int from, int to) {
            if (to <= from) return;
            Run last = runs.isEmpty() ? null : runs.getLast();
            if (last != null && last.spec().equals(spec) && last.texture().equals(texture) && last.params() == params
                    && Objects.equals(last.scissor(), scissor)) {
                runs.set(runs.size() - 1, new Run(spec, texture, params, scissor, last.byteOffset(), to - last.byteOffset()));
            } else {
                runs.add(new Run(spec, texture, params, scissor, from, to - from));
            }
        }

        private void draw(WLTexture target) {
            if (runs.isEmpty()) return;
            if (vertices == null) vertices = WLRenderSystem.vertexBuffer(label);
            try (WLMapping mapping = vertices.map(bytes.position())) {
                mapping.data().position(0).put(bytes.duplicate().flip());
            }
            // Like the content strata: GUI-unit projection, geometry moved between its planes.
            WLTransform transform = WLRenderSystem.transform(new Matrix4f().setTranslation(0f, 0f, -11000f));
            WLUniformBuffer proj = projection();
            int targetHeight = WLRenderSystem.targetHeight();
            try (WLPass pass = WLRenderSystem.pass(PASS_LABEL, target)) {
                for (Run run : runs) {
                    int[] rect = run.scissor() == null ? null : DevicePixels.scissorToRenderPass(run.scissor(), targetHeight);
                    if (run.scissor() != null && rect == null) continue;
                    pass.pipeline(WLRenderSystem.pipeline(run.spec()));
                    pass.uniform("Projection", proj);
                    pass.transforms(transform);
                    if (run.params() != null) pass.uniform("MsdfParams", run.params());
                    pass.texture("Sampler0", run.texture(), null);
                    if (rect != null) pass.scissor(rect[0], rect[1], rect[2], rect[3]);
                    else pass.noScissor();
                    pass.drawQuads(vertices, run.byteOffset(), run.byteLength(), run.byteLength() / 24);
                }
            }
            runs.clear();
        }

        private static WLUniformBuffer projection() {
            if (projection == null) {
                projection = WLRenderSystem.uniformBuffer("walksylib text projection", 4 * 16);
            }
            try (WLMapping map = projection.map()) {
                map.writer().putMat4f(new Matrix4f().setOrtho(0f, DevicePixels.logicalWidth(), DevicePixels.logicalHeight(), 0f,
                        1000f, 21000f));
            }
            return projection;
        }
    }
}
