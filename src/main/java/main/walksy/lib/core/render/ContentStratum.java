/*
 * Queues 2D elements into six separate channels and draws each channel only when its flush method
 * is called. A flush groups neighbouring elements that share a batch kind, texture and scissor,
 * and writes every group's vertices into one byte sink. It uploads that sink into a vertex buffer
 * that is created on first use, then draws each group into each target with the matching pipeline,
 * projection, transform, texture and scissor. The row, early and popover channels also widen a
 * bounds accumulator taken from the render system. A popover layer boundary only rises until
 * discardStale resets it and empties every queue.
 */
package main.walksy.lib.core.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import main.walksy.lib.core.render.element.ByteVertexSink;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipeline;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class ContentStratum {
    /**
     * Uniform and sampler names shared by the pipeline specs; "Projection" is the name
     * guiProjection's buffer is bound to during drawing.
     */
    private static final List<String> MATRICES = List.of("Projection", "DynamicTransforms");
    private static final List<String> SAMPLER = List.of("Sampler0");

    /**
     * pipelineFor maps each batch kind to one of these specs; FLAT and INVERT both use this one.
     */
    private static final WLPipelineSpec COLOR = new WLPipelineSpec(
            "content_color", "core/content_color", "program/content_color",
            WLVertexFormat.POSITION_COLOR, WLBlend.TRANSLUCENT, MATRICES, List.of());
    private static final WLPipelineSpec TEXTURED = new WLPipelineSpec(
            "content_tex", "core/msdf_text", "program/content_tex",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, SAMPLER);
    private static final WLPipelineSpec PREMULTIPLIED = new WLPipelineSpec(
            "content_tex_premultiplied", "core/msdf_text", "program/content_tex",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.PREMULTIPLIED, MATRICES, SAMPLER);
    private static final WLPipelineSpec GRAYSCALE = new WLPipelineSpec(
            "content_tex_grayscale", "core/msdf_text", "program/content_tex_grayscale",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, SAMPLER);
    private static final WLPipelineSpec ROUNDED_TEXTURED = new WLPipelineSpec(
            "content_tex_rounded", "core/msdf_text", "program/rounded_tex",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, SAMPLER);
    private static final WLPipelineSpec CORNER = new WLPipelineSpec(
            "content_corner", "core/rounded_corner", "program/rounded_corner",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, List.of());
    private static final WLPipelineSpec CHECKER = new WLPipelineSpec(
            "content_checker", "core/rounded_corner", "program/rounded_checker",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, List.of());
    private static final WLPipelineSpec BITMAP_TEXT = new WLPipelineSpec(
            "content_bitmap_text", "core/msdf_text", "program/bitmap_text",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, SAMPLER);
    private static final WLPipelineSpec BITMAP_TEXT_PIXEL = new WLPipelineSpec(
            "content_bitmap_text_pixel", "core/msdf_text", "program/bitmap_text_pixel",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, MATRICES, SAMPLER);

    private static final Supplier<String> PASS_LABEL = () -> "walksylib content stratum";

    /**
     * Created on the first guiProjection call and reused by every later flush of every channel.
     */
    private WLUniformBuffer projectionUbo;

    /**
     * Corner and checker keep their kind whether or not they carry a texture. Any other element
     * without a texture becomes FLAT, including INVERT. A textured element keeps one of the listed
     * special kinds and otherwise falls back to TEXTURED. For example, a FLAT element that carries
     * a texture is batched as TEXTURED.
     */
    private static WLElementKind batchKind(WLElement e) {
        WLElementKind k = e.kind();
        if (k == WLElementKind.CORNER || k == WLElementKind.CHECKER) return k;
        if (e.texture() == null) return WLElementKind.FLAT;
        return switch (k) {
            case PREMULTIPLIED, GRAYSCALE, ROUNDED_TEXTURED, BITMAP_TEXT, BITMAP_TEXT_PIXEL -> k;
            default -> WLElementKind.TEXTURED;
        };
    }

    private static WLPipeline pipelineFor(WLElementKind kind) {
        // This switch expression has no default, so it must name every constant of the kind enum.
        WLPipelineSpec spec = switch (kind) {
            case FLAT, INVERT -> COLOR;
            case TEXTURED -> TEXTURED;
            case PREMULTIPLIED -> PREMULTIPLIED;
            case GRAYSCALE -> GRAYSCALE;
            case ROUNDED_TEXTURED -> ROUNDED_TEXTURED;
            case CORNER -> CORNER;
            case CHECKER -> CHECKER;
            case BITMAP_TEXT -> BITMAP_TEXT;
            case BITMAP_TEXT_PIXEL -> BITMAP_TEXT_PIXEL;
        };
        return WLRenderSystem.pipeline(spec);
    }

    /**
     * Each channel owns its queue, a reusable vertex sink and its own vertex buffer. The active
     * flag changes only through begin, end and discardStale, and add and flush never read it.
     */
    final class Channel {
        private final List<WLElement> queue = new ArrayList<>();
        private final ByteVertexSink sink = new ByteVertexSink();
        private WLVertexBuffer vertices;
        private boolean active;

        boolean isActive() { return active; }
        void begin() { active = true; }
        void end() { active = false; }

        void add(WLElement element) {
            queue.add(element);
        }

        /**
         * Drops the queued elements without drawing them.
         */
        void discardStale() {
            queue.clear();
            active = false;
        }

        boolean hasQueued() { return !queue.isEmpty(); }

        /**
         * The finally block empties the queue even if rendering throws, so elements from a failed
         * flush are not drawn again on the next one.
         */
        void flush(WLTexture[] targets, @Nullable OverlayBounds bounds) {
            if (queue.isEmpty()) return;
            try {
                render(targets, bounds);
            } finally {
                queue.clear();
            }
        }

        private void render(WLTexture[] targets, @Nullable OverlayBounds bounds) {
            // A Group is a run of neighbouring queued elements with the same kind, texture and
            // scissor. A Built records that group's vertex count and its byte slice of the sink.
            record Group(WLElementKind kind, WLTexture texture, WLRect scissor, List<WLElement> items) {}
            record Built(Group group, int vertexCount, int byteOffset, int byteLength) {}

            // Only neighbouring elements are merged, which keeps the draw order. A queue of flat,
            // textured, flat gives three groups, not two.
            List<Group> groups = new ArrayList<>();
            Group current = null;
            for (WLElement item : queue) {
                WLElementKind kind = batchKind(item);
                WLRect scissor = item.scissorArea();
                if (current == null || current.kind() != kind
                        || !Objects.equals(current.texture(), item.texture())
                        || !Objects.equals(current.scissor(), scissor)) {
                    current = new Group(kind, item.texture(), scissor, new ArrayList<>());
                    groups.add(current);
                }
                current.items().add(item);
            }

            List<Built> built = new ArrayList<>();
            ByteVertexSink sink = this.sink;
            // Each flush starts the shared sink at zero, so the recorded byte offsets are relative
            // to this flush's upload only.
            sink.reset();
            for (Group group : groups) {
                sink.format(group.kind().format());
                int start = sink.position();
                for (WLElement item : group.items()) {
                    item.emit(sink);
                    // Bounds grow from every emitted element's box, including elements in groups
                    // that end up producing no vertices.
                    if (bounds != null) {
                        WLRect box = item.bounds();
                        if (box != null) {
                            bounds.add(box.left(), box.top());
                            bounds.add(box.right(), box.bottom());
                        }
                    }
                }
                int vertexCount = sink.finish();
                // A group with no vertices is left out of the draw list.
                if (vertexCount == 0) continue;
                built.add(new Built(group, vertexCount, start, sink.position() - start));
            }
            // With nothing to draw, no vertex buffer is created and nothing is uploaded.
            if (built.isEmpty()) return;

            if (vertices == null) {
                vertices = WLRenderSystem.vertexBuffer("walksylib content stratum verts");
            }
            // The mapping is sized to the sink's full length, and the contents are copied from
            // byte 0, so each Built offset points at the same bytes in the buffer.
            try (WLMapping mapping = vertices.map(sink.position())) {
                mapping.data().position(0).put(sink.contents());
            }

            // The ortho near and far planes are 1000 and 21000, so a depth of -11000 sits at their
            // midpoint ((1000 + 21000) / 2 = 11000).
            Matrix4f modelView = new Matrix4f().setTranslation(0.0f, 0.0f, -11000.0f);
            WLTransform transform = WLRenderSystem.transform(modelView);
            int targetHeightPx = WLRenderSystem.targetHeight();
            WLUniformBuffer projection = guiProjection();

            // Each target gets its own pass, and every built group is drawn into it in queue
            // order.
            for (WLTexture target : targets) {
                try (WLPass pass = WLRenderSystem.pass(PASS_LABEL, target)) {
                    for (Built b : built) {
                        WLRect sc = b.group().scissor();
                        int[] rect = null;
                        if (sc != null) {
                            // A null result skips that group for this target only.
                            rect = DevicePixels.scissorToRenderPass(sc, targetHeightPx);
                            if (rect == null) continue;
                        }
                        pass.pipeline(pipelineFor(b.group().kind()));
                        pass.uniform("Projection", projection);
                        pass.transforms(transform);
                        // The sampler is bound only for kinds that report themselves as textured.
                        if (b.group().kind().textured()) {
                            pass.texture("Sampler0", b.group().texture(), null);
                        }
                        // noScissor clears any scissor that an earlier group set in the same pass.
                        if (rect != null) {
                            pass.scissor(rect[0], rect[1], rect[2], rect[3]);
                        } else {
                            pass.noScissor();
                        }
                        pass.drawQuads(vertices, b.byteOffset(), b.byteLength(), b.vertexCount());
                    }
                }
            }
        }
    }

    /**
     * Each channel is an independent queue; the public methods below send each call to exactly one
     * of them.
     */
    private final Channel row = new Channel();
    private final Channel early = new Channel();
    private final Channel popover = new Channel();
    private final Channel dev = new Channel();
    private final Channel top = new Channel();
    private final Channel direct = new Channel();

    /**
     * Starting value of the popover boundary, restored by discardStale.
     */
    private static final int DEFAULT_POPOVER_BOUNDARY = 30;
    private int popoverContentBoundary = DEFAULT_POPOVER_BOUNDARY;

    /**
     * The methods without a prefix act on the row channel.
     */
    public boolean isActive() { return row.isActive(); }
    public void begin() { row.begin(); }
    public void end() { row.end(); }

    public void add(WLElement element) { row.add(element); }

    /**
     * The row channel can draw into several targets and widens the content bounds.
     */
    public void flush(WLTexture... targets) {
        row.flush(targets, WLRenderSystem.contentBounds());
    }

    public boolean hasRowContent() { return row.hasQueued(); }

    public void addEarly(WLElement element) { early.add(element); }

    public boolean hasEarlyContent() { return early.hasQueued(); }

    /**
     * The early channel draws into a single target and widens the early text bounds.
     */
    public void flushEarly(WLTexture target) {
        early.flush(
                new WLTexture[]{target},
                WLRenderSystem.earlyTextBounds());
    }

    public boolean hasPopoverContent() { return popover.hasQueued(); }

    public boolean isPopoverActive() { return popover.isActive(); }

    public void beginPopover() {
        beginPopover(DEFAULT_POPOVER_BOUNDARY);
    }

    /**
     * The boundary only grows here. From 30, beginPopover(20) keeps 30 and beginPopover(45) raises
     * it to 45, and only discardStale lowers it again.
     */
    public void beginPopover(int panelLayer) {
        popover.begin();

        popoverContentBoundary = Math.max(popoverContentBoundary, panelLayer);
    }

    public void raisePopoverBoundary(int layer) {
        popoverContentBoundary = Math.max(popoverContentBoundary, layer);
    }

    public int popoverContentBoundary() { return popoverContentBoundary; }

    public void endPopover() { popover.end(); }

    public void addPopover(WLElement element) { popover.add(element); }

    public void flushPopover(WLTexture... targets) {
        popover.flush(targets, WLRenderSystem.popoverContentBounds());
    }

    public boolean isDevActive() { return dev.isActive(); }

    public void beginDev() { dev.begin(); }

    public void endDev() { dev.end(); }

    public void addDev(WLElement element) { dev.add(element); }

    /**
     * The dev, top and direct channels draw into one target and track no bounds.
     */
    public void flushDev(WLTexture target) { dev.flush(new WLTexture[]{target}, null); }

    public boolean isTopActive() { return top.isActive(); }

    public void beginTop() { top.begin(); }

    public void endTop() { top.end(); }

    public void addTop(WLElement element) { top.add(element); }

    public void flushTop(WLTexture target) { top.flush(new WLTexture[]{target}, null); }

    public void addDirect(WLElement element) { direct.add(element); }

    public boolean hasDirect() { return direct.hasQueued(); }

    public void flushDirect(WLTexture target) { direct.flush(new WLTexture[]{target}, null); }

    /**
     * Resets the popover boundary and empties every channel's queue and active flag.
     */
    public void discardStale() {
        popoverContentBoundary = DEFAULT_POPOVER_BOUNDARY;
        row.discardStale();
        early.discardStale();
        popover.discardStale();
        dev.discardStale();
        top.discardStale();
        direct.discardStale();
    }

    /**
     * Allocates 64 bytes (4 × 16) for one 4x4 float matrix. It is rewritten on every call, so a
     * change in logical size takes effect on the next flush. Because top is 0 and bottom is
     * logicalHeight, y grows downward.
     */
    private WLUniformBuffer guiProjection() {
        if (projectionUbo == null) {
            projectionUbo = WLRenderSystem.uniformBuffer("walksylib content projection", 4 * 16);
        }
        Matrix4f proj = new Matrix4f().setOrtho(
                0.0f, DevicePixels.logicalWidth(), DevicePixels.logicalHeight(), 0.0f,
                1000.0f, 21000.0f);
        try (WLMapping map = projectionUbo.map()) {
            map.writer().putMat4f(proj);
        }
        return projectionUbo;
    }
}
