/*
 * Gathers the glass widgets submitted in a frame, groups them by layer into at most 24 render
 * slots, and packs their parameters into std140 uniform buffers for the glass shader. Widgets are
 * added between beginFrame or beginMainPass and upload. upload sorts them, computes each slot's
 * scissor, read and blur regions and its fast interior, stages the bytes in CPU buffers, and sends
 * to the GPU only the buffers whose bytes changed. A single-slot HUD frame may run in layer mode,
 * which refreshes slot 0 once per display interval or when it changes. Hover and focus are eased
 * in a map that is pruned to the widgets seen at the last upload.
 */
package main.walksy.lib.core.render.glass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.glass.api.LiquidGlassConstants;
import main.walksy.lib.core.render.glass.gui.LiquidGlassGuiElementRenderState;
import main.walksy.lib.core.render.glass.runtime.LiquidGlassAnim;
import main.walksy.lib.core.render.gpu.Std140Size;
import main.walksy.lib.core.render.gpu.Std140Writer;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * All state belongs to the instance and is reused across frames. Arrays indexed by slot are sized
 * MAX_LAYERS, and only the first slotCount entries mean anything after uploadWidgetInfo.
 */
public final class LiquidGlassUniforms {

    /**
     * Per-layer cap enforced by add: the 65th widget on one layer is dropped. It also sets the
     * length of every per-widget array in WidgetInfo, so changing it changes the buffer layout.
     */
    public static final int MAX_WIDGETS = 64;
    public static final int MAX_BLUR_LEVELS = 5;

    /**
     * Captured once at class load; the time uniform is the seconds elapsed since this point.
     */
    private static final long START_NANOS = System.nanoTime();
    private static final float NANOS_PER_SECOND = 1_000_000_000f;
    /**
     * Added to a widget's blur index when its style has blur falloff, so a code of 8 or more means
     * falloff with index code − 8. For example, index 1 with falloff is sent as 9.
     */
    private static final float BLUR_FALLOFF_BIAS = 8f;

    /**
     * Added to the lens-fold value for soft lenses, so one float carries both the fold amount and
     * the soft flag.
     */
    private static final float SOFT_LENS_FLAG = 2f;

    /**
     * Multiplier for the hold code that is added to the text refraction value, keeping that code
     * apart from the refraction amount inside one float.
     */
    private static final float HOLD_TEXT_FLAG = 2f;

    /**
     * Quantization steps used to pack a 0..1 value into the integer part of a float as round(value
     * × 1000). Used for text warp and edge top glow.
     */
    private static final float TEXT_WARP_STEPS = 1000f;

    /**
     * Number of render slots. It sets how many CustomUniforms and WidgetInfo buffers exist and how
     * many range entries each WidgetInfo header holds. Layers past this count are dropped with one
     * warning per layer.
     */
    private static final int MAX_LAYERS = 24;
    /**
     * Layers already warned about, so each dropped layer is logged once per process. It is shared
     * by all instances and is a concurrent set, so any thread may add to it.
     */
    private static final Set<Integer> REPORTED_LAYER_OVERFLOW = ConcurrentHashMap.newKeySet();
    /**
     * Set on the first widget overflow; every later overflow is silent for the life of the
     * process.
     */
    private static final AtomicBoolean REPORTED_WIDGET_OVERFLOW = new AtomicBoolean(false);

    /**
     * Default early-text boundary. Glass on layers above it gets a negated text scale, and the
     * text overlay is scheduled against it. lowerEarlyTextBoundary can only move it down, and only
     * for the current frame.
     */
    private static final int EARLY_TEXT_LAYER = 20;

    /**
     * Layer boundary for the content overlay, used by scheduleOverlays, fastInteriorAllowed and
     * blurredContentIsRead.
     */
    private static final int CONTENT_LAYER = 15;

    /**
     * Holds the render target size twice, as two vec2s; it is rewritten only when the size
     * changes.
     */
    private final WLUniformBuffer samplerInfo;
    private final WLUniformBuffer[] customUniforms = new WLUniformBuffer[MAX_LAYERS];

    /**
     * One WidgetInfo buffer per slot, since each slot may carry up to MAX_WIDGETS widgets of its
     * own.
     */
    private final WLUniformBuffer[] widgetInfoBySlot = new WLUniformBuffer[MAX_LAYERS];

    /**
     * CPU copies per slot. The staging buffer holds this frame's bytes and the uploaded buffer
     * holds the bytes last written to the GPU, so commit can skip unchanged buffers and
     * decideLayerUpdate can detect change. Both are allocated lazily.
     */
    private final java.nio.ByteBuffer[] widgetInfoStaging = new java.nio.ByteBuffer[MAX_LAYERS];
    private final java.nio.ByteBuffer[] widgetInfoUploaded = new java.nio.ByteBuffer[MAX_LAYERS];
    private final int widgetInfoSize;

    private final java.nio.ByteBuffer[] customStaging = new java.nio.ByteBuffer[MAX_LAYERS];
    private final java.nio.ByteBuffer[] customUploaded = new java.nio.ByteBuffer[MAX_LAYERS];
    private final int customUniformsSize;

    /**
     * Same staging and shadow-copy pair as above, for the single BgConfig buffer.
     */
    private java.nio.ByteBuffer bgStaging, bgUploaded;
    private final int bgConfigSize;

    /**
     * Last target size written to samplerInfo; the initial -1 forces the first write.
     */
    private int samplerInfoW = -1, samplerInfoH = -1;

    /**
     * Number of accepted main widgets that came from the HUD. Layer mode and reuse both require it
     * to equal the total main widget count.
     */
    private int hudWidgetCount;

    /**
     * Per-frame flags reset in beginFrame: whether the layer element was claimed, whether a glass
     * pass split the frame, and whether that first split happened during HUD rendering.
     */
    private boolean layerElementSubmitted, splitThisFrame, splitFromHud;

    /**
     * layerMode means slot 0 is drawn through a cached layer this frame; layerUpdate means that
     * layer must be redrawn this frame.
     */
    private boolean layerMode, layerUpdate;

    /**
     * Set by markLayerValid. It is cleared whenever a frame uploads without layer mode, which
     * forces a full redraw the next time layer mode starts.
     */
    private boolean layerValid;

    /**
     * Seconds accumulated toward the next layer refresh, compared against 1 / refreshRate.
     */
    private double layerClock;

    /**
     * Scissor of the layer in framebuffer pixels as x, y, width, height; it is the full target
     * when the pass scissor is null.
     */
    private final int[] layerArea = new int[4];

    /**
     * Target size and area at the last layer update; any difference forces a new update.
     */
    private final int[] lastLayerArea = new int[4];
    private int lastLayerW = -1, lastLayerH = -1;

    /**
     * Display refresh rate, re-queried at most once per second by decideLayerUpdate. It starts at
     * 60 so intervals work before the first query.
     */
    private int refreshRate = 60;
    private long refreshCheckedAt;

    /**
     * Widgets, in submission order, of the last frame staged in layer mode; tryReuseLayer compares
     * the current frame against these.
     */
    private final List<LiquidGlassGuiElementRenderState> reuseWidgets = new ArrayList<>();

    /**
     * Snapshot of the widgets taken before uploadWidgetInfo sorts them, so every reuse comparison
     * works in submission order.
     */
    private final List<LiquidGlassGuiElementRenderState> reuseCandidate = new ArrayList<>();

    /**
     * Style hashes parallel to reuseWidgets; the array is regrown to twice the needed size when it
     * is too short.
     */
    private int[] reuseStyleHashes = new int[8];
    private final List<Integer> reuseRadii = new ArrayList<>();

    /**
     * Whether slot 0's last staged CustomUniforms carry an inline blur; reset at the start of
     * every staging.
     */
    private boolean layerBlurInline;

    /**
     * Scale and debug step recorded at the last layer staging; any change disables reuse.
     * reuseFrame is the frame id of that staging, or -1 when nothing can be reused.
     */
    private float reuseScaleX, reuseScaleY, reuseDebugStep;
    private long reuseFrame = -1;

    /**
     * Set when any widget in a slot is focused or still fading out of focus; for slot 0 this
     * blocks layer mode.
     */
    private final boolean[] slotHasFocus = new boolean[MAX_LAYERS];

    private final WLUniformBuffer bgConfig;
    /**
     * slotCount covers main and top slots. mainSlotCount counts only the slots holding main
     * widgets, which always come first.
     */
    private int slotCount;

    private int mainSlotCount;
    /**
     * Set by upload and cleared by beginMainPass. This makes upload run once per pass and tells
     * beginFrame whether fadesSeen is complete.
     */
    private boolean uploaded;

    /**
     * Layer number of each slot's widgets, as a float, copied from uploadWidgetInfo. Overlay
     * scheduling and anySlotAbove compare these values with boundaries.
     */
    private final float[] layerValuesBySlot = new float[MAX_LAYERS];
    /**
     * Per-slot overlay scheduling: whether the text, content or popover overlay composites at the
     * start or at the end of that slot's pass. scheduleOverlays rebuilds these on every upload.
     */
    private final boolean[] textAtStart = new boolean[MAX_LAYERS];

    private final boolean[] textAtEnd = new boolean[MAX_LAYERS];
    private final boolean[] contentAtStart = new boolean[MAX_LAYERS];
    private final boolean[] contentAtEnd = new boolean[MAX_LAYERS];
    private final boolean[] popoverAtStart = new boolean[MAX_LAYERS];
    private final boolean[] popoverAtEnd = new boolean[MAX_LAYERS];

    /**
     * Set when a main slot holds a text-baking widget above the early-text boundary with held or
     * scaled text. It lets the popover overlay composite in the shader for that slot.
     */
    private final boolean[] slotBakesLiftedText = new boolean[MAX_LAYERS];

    /**
     * Slot index at which each overlay composites, or -1 when that overlay is unused.
     */
    private int textCompositePass;

    /**
     * Per-frame value that is only ever lowered from EARLY_TEXT_LAYER; any lowering disables text
     * baking and lifted-text detection.
     */
    private int earlyTextBoundary = EARLY_TEXT_LAYER;

    /**
     * While set, requestGlassPass does nothing; beginFrame clears it every frame.
     */
    private boolean passHeld;
    private int contentCompositePass;
    private int popoverCompositePass;
    /**
     * Main widgets of the current pass, sorted by layer in uploadWidgetInfo. widgetsPerLayer
     * counts them for the per-layer cap.
     */
    private final List<LiquidGlassGuiElementRenderState> widgets = new ArrayList<>();

    private final HashMap<Integer, Integer> widgetsPerLayer = new HashMap<>();

    /**
     * Widgets that render after all main slots. They get slots of their own even when they share a
     * layer with a main widget.
     */
    private final List<LiquidGlassGuiElementRenderState> topWidgets = new ArrayList<>();
    private final HashMap<Integer, Integer> topWidgetsPerLayer = new HashMap<>();

    /**
     * Reused list holding the main widgets and then the top widgets after sorting; slot ranges
     * index into it.
     */
    private final List<LiquidGlassGuiElementRenderState> ordered = new ArrayList<>();
    /**
     * Whether the glass pass was already requested in this main pass; later requests are ignored.
     */
    private boolean blurPassRequested = false;

    private boolean vanillaBlurWanted = false;

    /**
     * Eased hover and focus values in 0..1 for one widget, keyed by fadeKey.
     */
    private static final class FadeState {
        float hover;
        float focus;
    }

    /**
     * Per slot, the distinct blur radii in ascending order (at most four). A widget's blur code
     * refers to its radius by index in this list.
     */
    private final List<List<Integer>> blurRadiiBySlot = new ArrayList<>();

    /**
     * Per-slot union bounds of widget bodies and shadows, as x0, y0, x1, y1 in bottom-up
     * framebuffer pixels. slotBoundsEmpty marks slots where nothing is visible.
     */
    private final float[] slotBounds = new float[MAX_LAYERS * 4];

    private final boolean[] slotBoundsEmpty = new boolean[MAX_LAYERS];

    /**
     * Per slot, the bounds of each visible widget and the widget index each one belongs to; used
     * to split pass scissors and to build tiles.
     */
    private final float[][] slotWidgetBounds = new float[MAX_LAYERS][];
    private final int[] slotWidgetBoundsCount = new int[MAX_LAYERS];

    private final int[][] slotWidgetBoundsIndex = new int[MAX_LAYERS][];

    /**
     * Largest number of tiles writeTiles will encode; each tile uses two spare range entries.
     */
    private static final int MAX_TILES = 8;

    /**
     * Per slot, one blur box per blurred widget, together with its resolved radius and whether the
     * widget draws a lit outline shadow.
     */
    private final float[][] slotWidgetBlur = new float[MAX_LAYERS][];
    private final int[] slotWidgetBlurCount = new int[MAX_LAYERS];

    private final int[][] slotWidgetBlurRadius = new int[MAX_LAYERS][];

    private final boolean[][] slotWidgetBlurLit = new boolean[MAX_LAYERS][];

    /**
     * Per-slot union of the blurred widgets' bodies, grown by backdrop reach.
     */
    private final float[] slotBlurRegion = new float[MAX_LAYERS * 4];

    private final boolean[] slotBlurRegionEmpty = new boolean[MAX_LAYERS];

    /**
     * Per-slot union of all visible bodies grown by backdrop reach, which is the area the pass may
     * sample.
     */
    private final float[] slotReadRegion = new float[MAX_LAYERS * 4];

    private final boolean[] slotReadRegionEmpty = new boolean[MAX_LAYERS];

    /**
     * Set when some visible widget in the slot needs the unblurred scene; it makes slotBlendsOver
     * return false.
     */
    private final boolean[] slotNeedsScene = new boolean[MAX_LAYERS];

    /**
     * Per slot, two fast interior rectangles stored as x0, y0, x1, y1. An empty rectangle is
     * written as (1, 1, 0, 0), so its min exceeds its max.
     */
    private final float[] slotFastRect = new float[MAX_LAYERS * 8];

    /**
     * Index of the widget whose interior the fast rectangles cover; it is sent as 256 × index in
     * the slot's range flags.
     */
    private final int[] slotFastIndex = new int[MAX_LAYERS];

    /**
     * Scratch shared by accumulateSlotBounds and pickFastInterior: two candidate rectangles per
     * widget, a flag for any non-empty one, the padded body, and the interior depth.
     */
    private final float[] fastCandidates = new float[MAX_WIDGETS * 8];

    private final boolean[] fastCandidate = new boolean[MAX_WIDGETS];

    private final float[] fastRects = new float[8];

    private final float[] fastKept = new float[8];

    private final float[] fastBodies = new float[MAX_WIDGETS * 4];

    private final float[] fastDepth = new float[MAX_WIDGETS];

    /**
     * Number of widgets whose bodies were recorded. A widget skipped for zero opacity leaves this
     * below the widget count, which disables multi-widget fast interiors.
     */
    private int fastBodyCount;

    /**
     * Which overlay strata are in use, set by setStrataUsed. They start true, which keeps layer
     * mode, reuse and fast interiors off until they are cleared.
     */
    private boolean textUsed = true, contentUsed = true, popoverUsed = true;

    /**
     * Bounds of each overlay stratum as x0, y0, x1, y1 in framebuffer pixels; null when unset.
     */
    private float[] textStratumBounds, contentStratumBounds, popoverStratumBounds;

    /**
     * Eased fade states, plus the keys touched since the last prune.
     */
    private final HashMap<Long, FadeState> fades = new HashMap<>();

    private final HashSet<Long> fadesSeen = new HashSet<>();
    private double dtSeconds = 0.0;

    /**
     * Scratch for uploadWidgetInfo: the first widget index, widget count and layer value of each
     * slot.
     */
    private final int[] layerStarts = new int[MAX_LAYERS];

    private final int[] layerCounts = new int[MAX_LAYERS];
    private final float[] layerValues = new float[MAX_LAYERS];

    /**
     * Scratch for insertRadius, holding up to four distinct radii in ascending order.
     */
    private final int[] distinctRadii = new int[4];

    /**
     * Creates every GPU buffer up front. After this, the only allocations are the lazily created
     * staging buffers and the per-slot bound arrays.
     */
    public LiquidGlassUniforms() {
        this.samplerInfo = WLRenderSystem.uniformBuffer("walksylib SamplerInfo", 16);

        // The size is computed with the same sequence of puts that stageSharedUniforms writes, and
        // the two must stay in step or values land at the wrong offsets. The 23 plain floats are
        // the scalar block between the rim color and the three trailing vec4s.
        Std140Size calc = new Std140Size();
        calc.putFloat(); calc.align(16); calc.putVec4(); calc.putFloat(); calc.align(16); calc.putVec3(); calc.align(16); calc.putVec4();
        calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat();
        calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat();
        calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putFloat(); calc.putVec4(); calc.putVec4(); calc.putVec4();
        int customSize = calc.get();
        this.customUniformsSize = customSize;
        // One CustomUniforms buffer per slot, because each slot carries its own index and overlay
        // flags.
        for (int i = 0; i < MAX_LAYERS; i++) {
            this.customUniforms[i] = WLRenderSystem.uniformBuffer("walksylib CustomUniforms slot " + i, customSize);
        }

        // header + per-layer range entries + 17 per-widget vec4 arrays
        this.widgetInfoSize = 16 + MAX_LAYERS * 16 + 17 * MAX_WIDGETS * 16;
        // Range entry i sits at byte 16 + 16i, and the per-widget arrays begin at byte 400, each
        // 1024 bytes long. writeTiles writes into these offsets directly.
        for (int i = 0; i < MAX_LAYERS; i++) {
            this.widgetInfoBySlot[i] = WLRenderSystem.uniformBuffer(
                    "walksylib WidgetInfo slot " + i, this.widgetInfoSize);
        }

        // Two floats followed by a vec2 at offset 8, which makes 16 bytes under std140.
        Std140Size bcalc = new Std140Size();
        bcalc.putFloat();
        bcalc.putFloat();
        bcalc.putVec2();
        int bgSize = bcalc.get();
        this.bgConfig = WLRenderSystem.uniformBuffer("walksylib BgConfig", bgSize);
        this.bgConfigSize = bgSize;
    }

    /**
     * Extracts a channel from packed ARGB into 0..1, ignoring alpha. For example, 0xFF8040C0 gives
     * red 128/255 ≈ 0.502.
     */
    private static float red(int argb) {
        return ((argb >> 16) & 0xFF) / 255.0f;
    }

    private static float green(int argb) {
        return ((argb >> 8) & 0xFF) / 255.0f;
    }

    private static float blue(int argb) {
        return (argb & 0xFF) / 255.0f;
    }

    /**
     * Starts a frame. Fades not seen during the previous frame's upload are dropped, but only if
     * that upload happened; otherwise fadesSeen would be partial and live fades would be lost. A
     * negative dt is clamped to 0, so easing never runs backwards.
     */
    public void beginFrame(double dtSeconds) {
        if (this.uploaded) {
            this.fades.keySet().retainAll(this.fadesSeen);
            this.fadesSeen.clear();
        }

        // The main pass is reset first, so every frame starts with empty main widget lists.
        this.beginMainPass();
        this.topWidgets.clear();
        this.topWidgetsPerLayer.clear();
        this.dtSeconds = Math.max(0.0, dtSeconds);

        this.hudWidgetCount = 0;
        this.layerElementSubmitted = false;
        this.splitThisFrame = false;
        this.layerMode = false;
        this.layerUpdate = false;

        this.earlyTextBoundary = EARLY_TEXT_LAYER;

        this.passHeld = false;
    }

    /**
     * Asks whether the HUD layer must be redrawn this frame. It always must when no valid layer
     * exists; otherwise it must when the clock plus this frame's dt reaches one refresh interval.
     * At 60 Hz, a clock of 0.010 plus dt 0.007 gives 0.017 ≥ 0.0167, so the answer is true.
     */
    public boolean hudLayerNeedsSplit() {
        if (!this.layerValid) return true;
        return this.layerClock + this.dtSeconds >= 1.0 / this.refreshRate;
    }

    public boolean splitRequested() {
        return this.splitThisFrame;
    }

    /**
     * The first caller in a frame gets true; every later call returns false until beginFrame.
     */
    public boolean claimLayerElement() {
        if (this.layerElementSubmitted) return false;
        this.layerElementSubmitted = true;
        return true;
    }

    /**
     * Resets only main-pass state. Top widgets, split flags and layer state survive, so a frame
     * can contain several main passes. Radius lists are cleared in place to keep their
     * allocations.
     */
    public void beginMainPass() {
        this.widgets.clear();
        this.widgetsPerLayer.clear();
        this.blurPassRequested = false;
        this.vanillaBlurWanted = false;
        for (List<Integer> radii : this.blurRadiiBySlot) radii.clear();
        this.slotCount = 0;
        this.mainSlotCount = 0;
        this.uploaded = false;
    }

    /**
     * Runs at most once per main pass, and the order matters. The reuse check must see last
     * frame's state, and the snapshot is taken before uploadWidgetInfo sorts. Scheduling needs
     * slot layers, and layer mode needs overlay flags, focus and bounds. Staging needs layer mode.
     * decideLayerUpdate compares staged with uploaded bytes before commitAll overwrites them.
     */
    public void upload() {
        if (this.uploaded) return;
        this.uploaded = true;
        long frame = WLRenderSystem.frameId();

        // A reused layer frame leaves all staged and uploaded buffers untouched, so nothing is
        // written to the GPU.
        if (tryReuseLayer(frame)) {
            this.reuseFrame = frame;
            return;
        }

        this.reuseCandidate.clear();
        this.reuseCandidate.addAll(this.widgets);

        uploadWidgetInfo();
        float popoverBoundary = WLRenderSystem.contentStratum().popoverContentBoundary();
        scheduleOverlays(popoverBoundary);

        this.layerMode = computeLayerMode();
        stageSharedUniforms(popoverBoundary);
        rememberForReuse(frame);

        // In layer mode without an update, committing starts at mainSlotCount. Slot 0's GPU
        // buffers then keep the cached layer's bytes, while top slots and the shared buffers are
        // still committed.
        if (this.layerMode) {
            decideLayerUpdate();
            if (!this.layerUpdate) {
                commitAll(this.mainSlotCount);
                return;
            }
        } else {
            // Leaving layer mode invalidates the cached layer.
            this.layerValid = false;
            this.layerUpdate = false;
        }
        commitAll(0);
    }

    /**
     * An inline blur is used only when slot 0 has exactly one blur radius and the precompute
     * runtime returns values for it; the outcome is also stored in layerBlurInline.
     */
    private float @Nullable [] layerInlineBlur() {
        List<Integer> radii = blurRadiiForSlot(0);
        float[] inline = radii.size() == 1
                ? LiquidGlassPrecomputeRuntime.inlineBlur(radii.get(0)) : null;
        this.layerBlurInline = inline != null;
        return inline;
    }

    public boolean layerBlurInline() {
        return this.layerBlurInline;
    }

    /**
     * Succeeds only if all of these hold: last frame was staged in layer mode; the layer element
     * is submitted; there is no split, no top widget and no overlay stratum. The HUD widgets must
     * match in order, geometry and style hash. Target size, scale and debug step must be
     * unchanged, and every fade must sit at its clamped target. Fades must be settled because
     * smoothToward snaps exactly to the target, and only then would restaging produce the same
     * bytes.
     */
    private boolean tryReuseLayer(long frame) {
        if (!this.layerValid || this.reuseFrame != frame - 1 || !this.layerElementSubmitted
                || this.splitThisFrame) return false;
        if (!this.topWidgets.isEmpty() || this.textUsed || this.contentUsed || this.popoverUsed)
            return false;
        int count = this.widgets.size();
        if (count == 0 || this.hudWidgetCount != count || count != this.reuseWidgets.size())
            return false;
        if (WLRenderSystem.targetWidth() != this.lastLayerW
                || WLRenderSystem.targetHeight() != this.lastLayerH) return false;
        if (DevicePixels.perLogicalX() != this.reuseScaleX
                || DevicePixels.perLogicalY() != this.reuseScaleY
                || WLRenderSystem.glassAnim().debugStep() != this.reuseDebugStep) return false;

        for (int i = 0; i < count; i++) {
            LiquidGlassGuiElementRenderState now = this.widgets.get(i);
            if (!sameWidget(now, this.reuseWidgets.get(i))
                    || styleHash(now.style()) != this.reuseStyleHashes[i]) return false;
            FadeState fade = this.fades.get(fadeKey(now));
            if (fade == null || fade.hover != Math.max(0f, Math.min(1f, now.hover()))
                    || fade.focus != Math.max(0f, Math.min(1f, now.focus()))) return false;
        }
        // Marks the fades as seen in place of uploadWidgetInfo, which does not run on this path,
        // so the next beginFrame keeps them.
        for (int i = 0; i < count; i++) this.fadesSeen.add(fadeKey(this.widgets.get(i)));

        this.reuseWidgets.clear();
        this.reuseWidgets.addAll(this.widgets);
        // Restores the one-slot shape and slot 0's remembered radii, which beginMainPass cleared.
        this.slotCount = 1;
        this.mainSlotCount = 1;
        List<Integer> radii = blurRadiiForSlot(0);
        radii.clear();
        radii.addAll(this.reuseRadii);

        // Same refresh clock as decideLayerUpdate. Leftover time is carried but capped at one
        // interval, so at 60 Hz a clock of 0.05 s becomes 0.0167 s, keeping at most one interval
        // of backlog.
        double interval = 1.0 / this.refreshRate;
        this.layerClock += this.dtSeconds;
        this.layerMode = true;
        this.layerUpdate = this.layerClock >= interval;
        if (this.layerUpdate) this.layerClock = Math.min(this.layerClock - interval, interval);
        return true;
    }

    /**
     * Stores what tryReuseLayer compares against next frame; outside layer mode, reuse is disabled
     * by setting reuseFrame to -1.
     */
    private void rememberForReuse(long frame) {
        this.reuseWidgets.clear();
        if (!this.layerMode) { this.reuseFrame = -1; return; }
        this.reuseWidgets.addAll(this.reuseCandidate);
        if (this.reuseStyleHashes.length < this.reuseWidgets.size())
            this.reuseStyleHashes = new int[this.reuseWidgets.size() * 2];
        for (int i = 0; i < this.reuseWidgets.size(); i++)
            this.reuseStyleHashes[i] = styleHash(this.reuseWidgets.get(i).style());
        this.reuseRadii.clear();
        this.reuseRadii.addAll(blurRadiiForSlot(0));
        this.reuseScaleX = DevicePixels.perLogicalX();
        this.reuseScaleY = DevicePixels.perLogicalY();
        this.reuseDebugStep = WLRenderSystem.glassAnim().debugStep();
        this.reuseFrame = frame;
    }

    /**
     * Key for fade state: the style's explicit fade key when it has one, else a hash of the
     * widget's rounded logical rectangle. A widget that moves without a fade key therefore starts
     * a fresh fade.
     */
    private static long fadeKey(LiquidGlassGuiElementRenderState w) {
        GlassStyle s = w.style();
        return s.hasFadeKey() ? s.getFadeKey() : rectKey(w.x1(), w.y1(), w.x2(), w.y2());
    }

    /**
     * Compares raw floats, pose and scissor for exact equality; any difference disables reuse.
     */
    private static boolean sameWidget(LiquidGlassGuiElementRenderState a,
                                      LiquidGlassGuiElementRenderState b) {
        return a.x1() == b.x1() && a.y1() == b.y1() && a.x2() == b.x2() && a.y2() == b.y2()
                && a.cornerRadius() == b.cornerRadius() && a.hover() == b.hover()
                && a.focus() == b.focus()
                && a.stretchX() == b.stretchX() && a.stretchY() == b.stretchY()
                && a.text() == b.text() && a.pose().equals(b.pose())
                && Objects.equals(a.scissorArea(), b.scissorArea());
    }

    /**
     * Folds style values together with multiplier 31, taking floats by their bit patterns. Only
     * the fields listed here take part in the reuse comparison.
     */
    private static int styleHash(GlassStyle s) {
        int h = s.getLayer();
        h = h * 31 + s.getBlurRadius();
        h = h * 31 + (s.hasBlurFalloff() ? 1 : 0);
        h = h * 31 + s.getTintColor();
        h = h * 31 + Float.floatToIntBits(s.getTintAlpha());
        h = h * 31 + Float.floatToIntBits(s.getOpacity());
        h = h * 31 + Float.floatToIntBits(s.getRefThickness());
        h = h * 31 + Float.floatToIntBits(s.getRefFactor());
        h = h * 31 + Float.floatToIntBits(s.getRefStrength());
        h = h * 31 + Float.floatToIntBits(s.getRefractionReach());
        h = h * 31 + Float.floatToIntBits(s.getChroma());
        h = h * 31 + Float.floatToIntBits(s.getToneFloor());
        h = h * 31 + Float.floatToIntBits(s.getToneCeiling());
        h = h * 31 + Float.floatToIntBits(s.getSmoothing());
        h = h * 31 + Float.floatToIntBits(s.getShadowFactor());
        h = h * 31 + Float.floatToIntBits(s.getShadowExpand());
        h = h * 31 + Float.floatToIntBits(s.getShadowColorAlpha());
        h = h * 31 + Float.floatToIntBits(s.getEdgeDarken());
        h = h * 31 + Float.floatToIntBits(s.getBevelHeight());
        h = h * 31 + Float.floatToIntBits(s.getInnerShadow());
        h = h * 31 + Float.floatToIntBits(s.getLensFold());
        h = h * 31 + Float.floatToIntBits(s.getGlareFactor());
        h = h * 31 + Float.floatToIntBits(s.getEdgeGlowBand());
        h = h * 31 + Float.floatToIntBits(s.getEdgeBottomRing());
        h = h * 31 + Float.floatToIntBits(s.getEdgeBottomGlow());
        h = h * 31 + Float.floatToIntBits(s.getEdgeTopGlow());
        h = h * 31 + Float.floatToIntBits(s.getEdgeOutlineCode());
        h = h * 31 + Float.floatToIntBits(s.getRimLightIntensity());
        return h * 31 + (s.getBakesText() ? 1 : 0);
    }

    /**
     * Layer mode needs every one of these: the layer element claimed, only HUD main widgets,
     * exactly one main slot, and no split unless it came from the HUD. It also needs no overlay
     * stratum in use or scheduled for slot 0, no focus in slot 0, something visible in slot 0, and
     * a debug step above 1.5.
     */
    private boolean computeLayerMode() {
        if (!this.layerElementSubmitted || this.widgets.isEmpty()
                || this.hudWidgetCount != this.widgets.size() || this.mainSlotCount != 1
                || (this.splitThisFrame && !this.splitFromHud)) return false;
        if (this.textUsed || this.contentUsed || this.popoverUsed
                || slotHasStrata(0) || this.slotHasFocus[0] || this.slotBoundsEmpty[0]) return false;
        return WLRenderSystem.glassAnim().debugStep() > 1.5f;
    }

    /**
     * The rate is queried at most once per second. refreshCheckedAt == 0 forces the first query,
     * and Math.max keeps a reported rate of 0 from giving a zero divisor.
     */
    private void decideLayerUpdate() {
        long now = System.nanoTime();
        if (now - this.refreshCheckedAt > 1_000_000_000L || this.refreshCheckedAt == 0) {
            this.refreshRate = Math.max(1, WLClient.refreshRate());
            this.refreshCheckedAt = now;
        }
        int fbW = WLRenderSystem.targetWidth();
        int fbH = WLRenderSystem.targetHeight();
        // A null pass scissor means the whole target.
        int[] area = getPassScissor(0, fbW, fbH);
        if (area == null) { this.layerArea[0] = 0; this.layerArea[1] = 0;
            this.layerArea[2] = fbW; this.layerArea[3] = fbH; }
        else System.arraycopy(area, 0, this.layerArea, 0, 4);

        boolean changed = !this.layerValid || fbW != this.lastLayerW || fbH != this.lastLayerH
                || !Arrays.equals(this.layerArea, this.lastLayerArea);

        // The CustomUniforms comparison skips its first CUSTOM_VOLATILE_BYTES, which hold the time
        // float, its padding and the cursor vec4 that change every frame.
        changed |= differs(this.widgetInfoStaging[0], this.widgetInfoUploaded[0], 0);
        changed |= differs(this.customStaging[0], this.customUploaded[0], CUSTOM_VOLATILE_BYTES);
        changed |= differs(this.bgStaging, this.bgUploaded, 0);

        double interval = 1.0 / this.refreshRate;
        this.layerClock += this.dtSeconds;
        // A change redraws immediately and restarts the clock; otherwise the layer refreshes once
        // per interval.
        if (changed) {
            this.layerUpdate = true;
            this.layerClock = 0;
        } else if (this.layerClock >= interval) {
            this.layerUpdate = true;
            this.layerClock = Math.min(this.layerClock - interval, interval);
        } else {
            this.layerUpdate = false;
        }
        // The last-drawn size and area are recorded only when the layer is redrawn, so an area
        // change that has not been drawn yet keeps counting as changed.
        if (this.layerUpdate) {
            this.lastLayerW = fbW;
            this.lastLayerH = fbH;
            System.arraycopy(this.layerArea, 0, this.lastLayerArea, 0, 4);
        }
    }

    /**
     * True when either buffer is missing or any byte from skip to the end differs. slice takes
     * absolute indices, so the buffers' positions do not matter.
     */
    private static boolean differs(@Nullable java.nio.ByteBuffer staged, @Nullable java.nio.ByteBuffer uploaded,
                                   int skip) {
        if (staged == null || uploaded == null) return true;
        int length = staged.capacity() - skip;
        return staged.slice(skip, length).mismatch(uploaded.slice(skip, length)) >= 0;
    }

    public boolean layerMode() {
        return this.layerMode;
    }

    public boolean layerUpdate() {
        return this.layerUpdate;
    }

    public int[] layerArea() {
        return this.layerArea;
    }

    /**
     * Called after the layer has been drawn; until then, hudLayerNeedsSplit and tryReuseLayer
     * treat the layer as missing.
     */
    public void markLayerValid() {
        this.layerValid = true;
    }

    /**
     * samplerInfo is written only when the target size changes. Slots below fromSlot keep their
     * GPU contents. bgConfig always goes through commit, which skips it when unchanged.
     */
    private void commitAll(int fromSlot) {
        int outW = WLRenderSystem.targetWidth();
        int outH = WLRenderSystem.targetHeight();
        if (outW != this.samplerInfoW || outH != this.samplerInfoH) {
            this.samplerInfoW = outW; this.samplerInfoH = outH;
            try (WLMapping map = this.samplerInfo.map()) {
                Std140Writer b = map.writer();
                b.putVec2(outW, outH);
                b.putVec2(outW, outH);
            }
        }
        for (int slot = fromSlot; slot < this.slotCount; slot++) {
            this.widgetInfoUploaded[slot] = commit(this.widgetInfoBySlot[slot],
                    this.widgetInfoStaging[slot], this.widgetInfoUploaded[slot]);
            this.customUploaded[slot] = commit(this.customUniforms[slot],
                    this.customStaging[slot], this.customUploaded[slot]);
        }
        this.bgUploaded = commit(this.bgConfig, this.bgStaging, this.bgUploaded);
    }

    /**
     * Writes staged to the GPU only if it differs from the shadow copy of the last write, then
     * refreshes that copy. clear() resets positions, so the full capacity is compared and copied
     * no matter where the writer stopped. Returns the shadow copy, allocating it on first use.
     */
    private static java.nio.ByteBuffer commit(WLUniformBuffer target, java.nio.ByteBuffer staged,
                                              @Nullable java.nio.ByteBuffer uploaded) {
        staged.clear();
        if (uploaded != null && staged.mismatch(uploaded.clear()) < 0) return uploaded;
        try (WLMapping map = target.map()) {
            map.data().put(staged);
        }
        if (uploaded == null) {
            uploaded = java.nio.ByteBuffer.allocateDirect(staged.capacity())
                    .order(java.nio.ByteOrder.nativeOrder());
        }
        uploaded.clear().put(staged.clear());
        staged.clear();
        return uploaded;
    }

    /**
     * Lazily allocates a direct, native-order buffer per slot and returns it with position 0;
     * earlier contents are not zeroed.
     */
    private static java.nio.ByteBuffer staging(java.nio.ByteBuffer[] buffers, int slot, int size) {
        if (buffers[slot] == null) {
            buffers[slot] = java.nio.ByteBuffer.allocateDirect(size)
                    .order(java.nio.ByteOrder.nativeOrder());
        }
        return buffers[slot].clear();
    }

    /**
     * Writes each slot's CustomUniforms in exactly the order the constructor sized, then writes
     * the shared BgConfig.
     */
    private void stageSharedUniforms(float popover) {
        AppearanceConfig config = WalksyLib.getInstance().getAppearancePage();
        LiquidGlassAnim anim = WLRenderSystem.glassAnim();
        Minecraft mc = Minecraft.getInstance();
        int fbH = WLRenderSystem.targetHeight();
        double cursorX = mc.mouseHandler.xpos();
        double cursorY = mc.mouseHandler.ypos();
        float scaleX = DevicePixels.perLogicalX();
        float scaleY = DevicePixels.perLogicalY();
        float time = (System.nanoTime() - START_NANOS) / NANOS_PER_SECOND;

        this.layerBlurInline = false;
        for (int slot = 0; slot < this.slotCount; slot++) {
            Std140Writer b = Std140Writer.into(staging(this.customStaging, slot, this.customUniformsSize));
            b.putFloat(time);
            b.align(16);
            // Converts the cursor from window coordinates to device pixels and flips it so y grows
            // upward. With fbH 1080, scale 2 and cursor y 100, the shader gets 880.
            float x = (float) (cursorX * scaleX);
            float y = fbH - (float) (cursorY * scaleY);
            b.putVec4(x, y, 0.0f, 0.0f);
            b.putFloat(0f);
            b.align(16);
            Vector2f dir = LiquidGlassConstants.RIM_LIGHT.direction();
            b.putVec3(dir.x, dir.y, 0f);
            b.align(16);
            int rc = LiquidGlassConstants.RIM_LIGHT.color();
            b.putVec4(red(rc), green(rc), blue(rc), LiquidGlassConstants.RIM_LIGHT.intensity());
            b.putFloat(2f);
            b.putFloat(anim.debugStep());
            b.putFloat(0f);
            b.putFloat(anim.pixelatedGridSize());
            b.putFloat(anim.hoverScalePx());
            b.putFloat(anim.focusScalePx());
            b.putFloat(anim.focusBorderWidthPx());
            // Focus ring intensity is zeroed when the appearance setting disables the ring.
            b.putFloat(config.focusRing() ? anim.focusBorderIntensity() : 0f);
            b.putFloat(anim.focusBorderSpeed());
            b.putFloat(popover);
            b.putFloat(slot);
            b.putFloat(this.textAtStart[slot] ? 1f : 0f);
            b.putFloat(this.contentAtStart[slot] ? 1f : 0f);
            b.putFloat(this.popoverAtStart[slot] ? 1f : 0f);
            b.putFloat(this.textAtEnd[slot] ? 1f : 0f);
            b.putFloat(0f);
            b.putFloat(popoverCompositesInShader(slot) ? 1f : 0f);
            // Top slots always get 1 for the three composite flags. A main slot gets 0 when that
            // overlay is unused, or when the slot is at or before the slot where the overlay
            // composites.
            boolean top = slot >= this.mainSlotCount;
            b.putFloat(!top && (this.textCompositePass < 0 || slot <= this.textCompositePass)
                    ? 0f : 1f);
            b.putFloat(!top && (this.contentCompositePass < 0 || slot <= this.contentCompositePass)
                    ? 0f : 1f);
            b.putFloat(!top && (this.popoverCompositePass < 0 || slot <= this.popoverCompositePass)
                    ? 0f : 1f);
            // The blend flag is set for a layered slot 0 or for any slot that blends over. The
            // following value marks a slot that blends over outside layer mode.
            boolean layered = this.layerMode && slot < this.mainSlotCount;
            boolean over = slotBlendsOver(slot);
            b.putFloat(layered || over ? 1f : 0f);
            b.putFloat(this.textUsed ? 1f : 0f);
            b.putFloat(over && !layered ? 1f : 0f);

            // Slots with a scheduled overlay get empty fast rectangles, so no fast interior is
            // used where overlays composite.
            boolean strata = slotHasStrata(slot);
            for (int rect = 0; rect < 2; rect++) {
                int at = slot * 8 + rect * 4;
                if (strata) b.putVec4(1f, 1f, 0f, 0f);
                else b.putVec4(this.slotFastRect[at], this.slotFastRect[at + 1],
                        this.slotFastRect[at + 2], this.slotFastRect[at + 3]);
            }
            // Only a layered slot 0 may carry an inline blur. w = 1 marks it present, and an
            // all-zero vec4 marks its absence.
            float[] inline = layered && slot == 0 ? layerInlineBlur() : null;
            if (inline != null) b.putVec4(inline[0], inline[1], inline[2], 1f);
            else b.putVec4(0f, 0f, 0f, 0f);
        }
        if (this.bgStaging == null) {
            this.bgStaging = java.nio.ByteBuffer.allocateDirect(this.bgConfigSize)
                    .order(java.nio.ByteOrder.nativeOrder());
        }
        Std140Writer b = Std140Writer.into(this.bgStaging.clear());
        b.putFloat(anim.shadowExpand());
        b.putFloat(anim.shadowFactor());
        // The shadow offset is converted to device pixels; expand and factor are sent as given.
        b.putVec2(anim.shadowOffsetX() * scaleX, anim.shadowOffsetY() * scaleY);
    }

    /**
     * Clears all overlay flags and reschedules the three overlays against the current slot layers;
     * the popover boundary comes from the content stratum.
     */
    private void scheduleOverlays(float popover) {
        java.util.Arrays.fill(this.textAtStart, false);
        java.util.Arrays.fill(this.textAtEnd, false);
        java.util.Arrays.fill(this.contentAtStart, false);
        java.util.Arrays.fill(this.contentAtEnd, false);
        java.util.Arrays.fill(this.popoverAtStart, false);
        java.util.Arrays.fill(this.popoverAtEnd, false);
        this.textCompositePass = scheduleOverlay(this.textUsed,
                this.earlyTextBoundary, this.textAtStart, this.textAtEnd);
        this.contentCompositePass = scheduleOverlay(this.contentUsed, CONTENT_LAYER,
                this.contentAtStart, this.contentAtEnd);
        this.popoverCompositePass = scheduleOverlay(this.popoverUsed, popover,
                this.popoverAtStart, this.popoverAtEnd);
    }

    public void setStrataUsed(boolean text, boolean content, boolean popover) {
        this.textUsed = text;
        this.contentUsed = content;
        this.popoverUsed = popover;
    }

    /**
     * Returns the slot whose pass composites the overlay, or -1 when the overlay is unused or
     * there are no main slots. If slot 0 is already above the boundary, it composites at slot 0's
     * start; otherwise at the end of the last slot not above it. With boundary 20, layers 5, 12,
     * 25 mark the end of slot 1, while layers 25, 30 mark the start of slot 0. The +0.5 means
     * integer layers count as above from boundary + 1.
     */
    private int scheduleOverlay(boolean used, float boundary, boolean[] atStart, boolean[] atEnd) {
        if (!used || this.mainSlotCount <= 0) return -1;
        if (this.layerValuesBySlot[0] > boundary + 0.5f) {
            atStart[0] = true;
            return 0;
        }
        int last = 0;
        for (int i = 0; i < this.mainSlotCount; i++) {
            if (!(this.layerValuesBySlot[i] > boundary + 0.5f)) last = i;
        }
        atEnd[last] = true;
        return last;
    }

    /**
     * Requests the glass pass and records that the vanilla screen blur is wanted.
     */
    public void requestScreenBlur(WLGraphics2D graphics) {
        this.vanillaBlurWanted = true; this.requestGlassPass(graphics); }

    public boolean wantsVanillaBlur() { return this.vanillaBlurWanted; }

    /**
     * Can only lower the boundary, and only for this frame; beginFrame restores the default.
     */
    public void lowerEarlyTextBoundary(int layer) {
        this.earlyTextBoundary = Math.min(this.earlyTextBoundary, layer);
    }

    public void holdGlassPass() {
        this.passHeld = true;
    }

    public void releaseGlassPass() {
        this.passHeld = false;
    }

    /**
     * Allows at most one glass pass per main pass, and none while the pass is held. The first
     * split of a frame also records whether it happened during HUD rendering, a case
     * computeLayerMode accepts.
     */
    public void requestGlassPass(WLGraphics2D graphics) {
        if (this.blurPassRequested || this.passHeld) return;
        graphics.blurBeforeThisStratum();
        this.blurPassRequested = true;
        if (!this.splitThisFrame) {
            this.splitThisFrame = true;
            this.splitFromHud = WLRenderSystem.inHud();
        }
    }

    /**
     * hudWidgetCount counts only widgets the per-layer cap accepted.
     */
    public void addWidget(LiquidGlassGuiElementRenderState element, boolean hud) {
        int before = this.widgets.size();
        add(element, this.widgets, this.widgetsPerLayer);
        if (hud && this.widgets.size() > before) this.hudWidgetCount++;
    }
    public void addTopWidget(LiquidGlassGuiElementRenderState element) {
        add(element, this.topWidgets, this.topWidgetsPerLayer);
    }

    /**
     * Enforces at most MAX_WIDGETS widgets per layer in each list. Excess widgets are dropped, and
     * the first drop in the process is logged.
     */
    private static void add(LiquidGlassGuiElementRenderState element,
                            List<LiquidGlassGuiElementRenderState> into,
                            HashMap<Integer, Integer> perLayer) {
        int layer = element.style().getLayer();
        int onLayer = perLayer.getOrDefault(layer, 0);
        if (onLayer >= MAX_WIDGETS) {
            warnWidgetOverflow(element, into);
            return;
        }
        perLayer.put(layer, onLayer + 1);
        into.add(element);
    }

    private static void warnWidgetOverflow(LiquidGlassGuiElementRenderState dropped,
                                           List<LiquidGlassGuiElementRenderState> accepted) {
        // compareAndSet ensures only the first overflow builds and logs the report.
        if (!REPORTED_WIDGET_OVERFLOW.compareAndSet(false, true)) return;
        TreeMap<Integer, Integer> byLayer = new TreeMap<>();
        for (LiquidGlassGuiElementRenderState w : accepted) {
            byLayer.merge(w.style().getLayer(), 1, Integer::sum);
        }
        main.walksy.lib.core.WalksyLib.getLogger().err(
                "glass widget budget EXHAUSTED on LAYER " + dropped.style().getLayer()
                        + ": more than " + MAX_WIDGETS + " glass shapes on one layer. That shape, "
                        + "and everything after it on that layer, is invisible this frame. "
                        + "Shapes accepted, by layer: " + byLayer
                        + ". The budget is per layer (one WidgetInfo UBO per layer slot), so the fix "
                        + "is to emit fewer shapes on that ONE layer, or to spread them over two - "
                        + "not to grow the UBO, which is at 15760 of the 16384 bytes GL guarantees.");
    }

    /**
     * Packs the rounded x1/y1 and x2/y2 into two longs, with x in the low 32 bits and y in the
     * high bits, then mixes them with xor-then-multiply steps. Rectangles whose corners round to
     * the same integers share a key.
     */
    private static long rectKey(float x1, float y1, float x2, float y2) {
        long a = (Math.round(x1) & 0xffffffffL) | ((Math.round(y1) & 0xffffffffL) << 32);
        long b = (Math.round(x2) & 0xffffffffL) | ((Math.round(y2) & 0xffffffffL) << 32);
        long h = 1469598103934665603L;
        h ^= a;
        h *= 1099511628211L;
        h ^= b;
        h *= 1099511628211L;
        return h;
    }
    /**
     * Exponential easing with time constant tau: a = 1 − e^(−dt/tau). At dt 1/60 s and tau 0.12 s,
     * a ≈ 0.13, so hover moves from 0 to 0.13 in one frame. Values within 1e-4 snap to the target,
     * which lets fades settle exactly; a tau near zero returns the target at once.
     */
    private float smoothToward(float current, float target, double dt, float tau) {
        if (tau <= 1e-5f) return target;
        float a = (float) (1.0 - Math.exp(-Math.max(0.0, dt) / Math.max(1e-4, tau)));
        float v = current + (target - current) * a;
        if (Math.abs(v - target) < 1e-4f) return target;
        return v;
    }

    /**
     * Logs once per dropped layer, listing the layer values of all MAX_LAYERS slots; unused slots
     * show 0.
     */
    private static void warnLayerOverflow(int droppedLayer, float[] keptLayers) {
        if (!REPORTED_LAYER_OVERFLOW.add(droppedLayer)) return;
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < MAX_LAYERS; i++) {
            kept.append(i == 0 ? "" : ", ").append((int) keptLayers[i]);
        }
        main.walksy.lib.core.WalksyLib.getLogger().err(
                "glass layer " + droppedLayer + " and everything above it was DROPPED: more than "
                        + MAX_LAYERS + " distinct glass layers on screen at once. Rendered: ["
                        + kept + "]. Those widgets will be invisible. Either give something a layer "
                        + "it can share, or raise MAX_LAYERS here AND LayerRanges in "
                        + "liquid_glass_gui.fsh (each layer costs one full render pass).");
    }

    /**
     * Sorts the widgets, assigns slots and resolves per-slot blur radii. Then, for each slot, it
     * computes bounds and writes WidgetInfo: the count, the range entries, the 17 per-widget
     * arrays and any tiles. List.sort is stable, so widgets on one layer keep their submission
     * order.
     */
    public void uploadWidgetInfo() {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        int outW = WLRenderSystem.targetWidth();
        int fbH = WLRenderSystem.targetHeight();
        float scaleX = DevicePixels.perLogicalX();
        float scaleY = DevicePixels.perLogicalY();

        this.widgets.sort((a, b) -> Integer.compare(a.style().getLayer(), b.style().getLayer()));
        this.topWidgets.sort((a, b) -> Integer.compare(a.style().getLayer(), b.style().getLayer()));
        List<LiquidGlassGuiElementRenderState> renderWidgets = this.ordered;
        renderWidgets.clear();
        renderWidgets.addAll(this.widgets);
        renderWidgets.addAll(this.topWidgets);
        final int firstTop = this.widgets.size();

        final int[] layerStarts = this.layerStarts;
        final int[] layerCounts = this.layerCounts;
        final float[] layerValues = this.layerValues;
        java.util.Arrays.fill(layerStarts, -1);
        java.util.Arrays.fill(layerCounts, 0);
        java.util.Arrays.fill(layerValues, 0f);
        int slot = -1;
        int prevLayer = Integer.MIN_VALUE;
        int droppedLayer = Integer.MIN_VALUE;
        int mainSlots = -1;
        for (int i = 0; i < renderWidgets.size(); i++) {
            LiquidGlassGuiElementRenderState w = renderWidgets.get(i);
            int layer = w.style().getLayer();
            // When the first top widget is reached, mainSlots records how many slots the main
            // widgets used. A top widget always opens a new slot, even on an equal layer, and with
            // no main widgets this gives 0.
            if (i == firstTop) mainSlots = slot + 1;
            if (layer != prevLayer || i == firstTop) {
                // Once 24 slots are used, the 25th distinct layer and every widget after it are
                // dropped.
                if (slot + 1 >= MAX_LAYERS) { droppedLayer = layer; break; }
                layerStarts[++slot] = i;
                layerValues[slot] = layer;
                prevLayer = layer;
            }
            layerCounts[slot]++;
        }
        if (droppedLayer != Integer.MIN_VALUE) warnLayerOverflow(droppedLayer, layerValues);
        this.slotCount = slot + 1;
        // Without top widgets, every slot is a main slot.
        this.mainSlotCount = mainSlots < 0 ? this.slotCount : mainSlots;
        System.arraycopy(layerValues, 0, this.layerValuesBySlot, 0, MAX_LAYERS);

        // For each slot, collects the distinct positive resolved radii, sorted ascending and
        // capped at four by insertRadius.
        for (int s = 0; s < this.slotCount; s++) {
            int distinctCount = 0;
            int from = layerStarts[s] < 0 ? 0 : layerStarts[s];
            for (int i = from; i < from + layerCounts[s] && i < renderWidgets.size(); i++) {
                GlassStyle bs = renderWidgets.get(i).style();
                int radius = appearance.blurRadius(Math.max(0, bs.getBlurRadius()), bs.getLayer());
                if (radius > 0) {
                    distinctCount = insertRadius(this.distinctRadii, distinctCount, radius);
                }
            }
            List<Integer> slotRadii = blurRadiiForSlot(s);
            slotRadii.clear();
            for (int i = 0; i < distinctCount; i++) {
                slotRadii.add(this.distinctRadii[i]);
            }
        }

        for (int slotIdx = 0; slotIdx < this.slotCount; slotIdx++) {
            int from = layerStarts[slotIdx] < 0 ? 0 : layerStarts[slotIdx];
            // count is clamped so the sublist never runs past the end of the list.
            int count = Math.min(layerCounts[slotIdx], Math.max(0, renderWidgets.size() - from));
            List<LiquidGlassGuiElementRenderState> slotWidgets = renderWidgets.subList(from, from + count);
            int slotSize = slotWidgets.size();
            // Bounds come first because they fill slotFastIndex, which the range entry below uses,
            // and the per-widget bounds that writeTiles needs.
            accumulateSlotBounds(slotIdx, slotWidgets, scaleX, scaleY, outW, fbH);
            java.nio.ByteBuffer raw = staging(this.widgetInfoStaging, slotIdx, this.widgetInfoSize);
            this.slotHasFocus[slotIdx] = false;
            Std140Writer b = Std140Writer.into(raw);

            // Header: the widget count as a float, padded to 16 bytes.
            b.putFloat(slotWidgets.size());
            b.align(16);

            // Writes range entries for all MAX_LAYERS slots. Every entry carries its slot's layer
            // value, but only this slot's entry carries the count and flags. The w value packs
            // slotFlags (bits 1 and 2), 16 × tiles (added later) and 256 × fast index; flags 2,
            // index 3 and 4 tiles give 834.
            for (int i = 0; i < MAX_LAYERS; i++) {
                boolean mine = i == slotIdx;
                b.putVec4(0.0f, mine ? count : 0.0f, layerValues[i],
                        mine ? slotFlags(slotWidgets) + 256f * this.slotFastIndex[slotIdx] : 0f);
            }

            // Transforms both corners by the pose, scales them to device pixels and converts to a
            // bottom-up rectangle (x, y, w, h). rectX equals px, and rectY = fbH − pyTop − pH;
            // with fbH 1080, top 100 and height 50, y is 930.
            for (int i = 0; i < slotSize; i++) {
                LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                Matrix3x2f P = w.pose();
                float sx1 = P.m00() * w.x1() + P.m10() * w.y1() + P.m20();
                float sy1 = P.m01() * w.x1() + P.m11() * w.y1() + P.m21();
                float sx2 = P.m00() * w.x2() + P.m10() * w.y2() + P.m20();
                float sy2 = P.m01() * w.x2() + P.m11() * w.y2() + P.m21();
                float px = sx1 * scaleX;
                float pyTop = sy1 * scaleY;
                float pW = (sx2 - sx1) * scaleX;
                float pH = (sy2 - sy1) * scaleY;
                float cx = px + 0.5f * pW;
                float cyTop = pyTop + 0.5f * pH;
                float cyFB = fbH - cyTop;
                float rectX = cx - 0.5f * pW;
                float rectY = cyFB - 0.5f * pH;
                b.putVec4(rectX, rectY, pW, pH);
            }
            // Each array always spans MAX_WIDGETS vec4s. Unused entries are skipped and keep
            // earlier bytes, so the next array starts at a fixed offset.
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                // The same corner radius goes on all four corners, scaled by the vertical factor.
                float rad = w.cornerRadius() * scaleY;
                b.putVec4(rad, rad, rad, rad);
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int c = s.getTintColor();
                b.putVec4(red(c), green(c), blue(c), s.getTintAlpha());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                // Thickness and fresnel range are lengths and scale to device pixels; factor and
                // dispersion are unitless.
                b.putVec4(s.getRefThickness() * scaleY, s.getRefFactor(),
                        s.getRefDispersion(), s.getRefFresnelRange() * scaleY);
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                b.putVec4(s.getRefFresnelHardness(), s.getRefFresnelFactor(),
                        s.getGlareRange() * scaleY, s.getGlareHardness());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int ec = s.getEdgeDarkenColor();
                b.putVec4(s.getEdgeDarken(), red(ec), green(ec), blue(ec));
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                b.putVec4(s.getSmoothing(), s.getRefStrength(), s.getChroma(), s.getOpacity());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            // Scissor as bottom-up x0, y0, x1, y1 in device pixels; with no scissor it covers the
            // whole target.
            for (int i = 0; i < slotSize; i++) {
                LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                WLRect sc = w.scissorArea();
                if (sc != null) {
                    float sL = sc.left() * scaleX;
                    float sR = sc.right() * scaleX;
                    float sT = sc.top() * scaleY;
                    float sB = sc.bottom() * scaleY;
                    b.putVec4(sL, fbH - sB, sR, fbH - sT);
                } else {
                    b.putVec4(0f, 0f, outW, fbH);
                }
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                float sx = s.getShadowOffsetX() * scaleX;
                float sy = s.getShadowOffsetY() * scaleY;
                float expand = s.getShadowExpand();
                // A negative expand selects outline mode. Expand is then sent unscaled, and the X
                // offset, scaled vertically, takes the third slot. This matches
                // accumulateSlotBounds, where that X offset is the soft spread.
                float z = expand < 0f ? s.getShadowOffsetX() * scaleY : sx;
                b.putVec4(expand < 0f ? expand : expand * scaleY,
                        s.getShadowFactor(), z, sy);
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int col = s.getShadowColor();
                b.putVec4(red(col), green(col), blue(col), s.getShadowColorAlpha());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            // x holds the index of the widget's radius in the slot's radius list (−1 for none),
            // plus BLUR_FALLOFF_BIAS when falloff is on. With radii 4, 12, a radius of 12 with
            // falloff gives 9. y and z hold the eased hover and focus.
            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int radius = appearance.blurRadius(Math.max(0, s.getBlurRadius()),
                        s.getLayer());
                int idx = -1;
                if (radius > 0 && slotIdx >= 0 && slotIdx < this.blurRadiiBySlot.size()) {
                    idx = this.blurRadiiBySlot.get(slotIdx).indexOf(radius);
                }
                // A visible widget with no blur index reads the unblurred scene.
                if (idx < 0 && s.getOpacity() > 0f) this.slotNeedsScene[slotIdx] = true;
                LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                long key = s.hasFadeKey() ? s.getFadeKey() : rectKey(w.x1(), w.y1(), w.x2(), w.y2());
                this.fadesSeen.add(key);
                FadeState fs = this.fades.computeIfAbsent(key, k -> new FadeState());
                fs.hover = smoothToward(fs.hover,
                        Math.max(0f, Math.min(1f, w.hover())), this.dtSeconds, 0.12f);
                fs.focus = smoothToward(fs.focus,
                        Math.max(0f, Math.min(1f, w.focus())), this.dtSeconds, 0.18f);
                // A focus that is still fading also counts, which keeps layer mode off until it
                // has settled.
                if (fs.focus > 0f || w.focus() > 0f) this.slotHasFocus[slotIdx] = true;
                float blurCode = idx >= 0 && s.hasBlurFalloff() ? idx + BLUR_FALLOFF_BIAS : idx;
                b.putVec4(blurCode, fs.hover, fs.focus, s.getRefractionShift() * scaleY);
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int rl = s.getRimLightColor();
                b.putVec4(red(rl), green(rl), blue(rl), s.getRimLightIntensity());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                // A negative rim light intensity switches this vec4 from glare values to an edge
                // profile, or to zeros when there is no profile.
                if (s.getRimLightIntensity() < 0.0f) {
                    if (s.hasEdgeProfile()) {
                        // x packs the glow band in device pixels, capped at 31, plus 32 ×
                        // round(top glow × 1000). Band 8 and top glow 0.25 give 8008, and the two
                        // parts separate again as x mod 32 and floor(x / 32).
                        b.putVec4(java.lang.Math.min(31f, s.getEdgeGlowBand() * scaleY)
                                        + 32f * Math.round(s.getEdgeTopGlow() * TEXT_WARP_STEPS),
                                s.getEdgeBottomRing(), s.getEdgeBottomGlow(), s.getEdgeOutlineCode());
                    } else {
                        b.putVec4(0, 0, 0, 0);
                    }
                } else {
                    float dirFactor = s.hasDirectionalGlare() ? s.getGlareFactor() : 0f;
                    b.putVec4(s.getGlareAngleRad(), s.getGlareConvergence(),
                            s.getGlareOppositeFactor(), dirFactor);
                }
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                b.putVec4(s.getBevelHeight() * scaleY, s.getRefractionReach(),
                        s.getBrightEdge(), 0.4f * scaleY);
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                // Text baking is allowed only in main slots and only while the early-text boundary
                // is unchanged. The fold code adds SOFT_LENS_FLAG for soft lenses. Without baking
                // it is sent as −(code + 1), so even a zero fold comes out negative. Fold 0.5 with
                // a soft lens gives 2.5, or −3.5 without baking.
                boolean bakes = s.getBakesText() && slotIdx < this.mainSlotCount
                        && this.earlyTextBoundary == EARLY_TEXT_LAYER;
                float foldCode = s.getLensFold() + (s.isSoftLens() ? SOFT_LENS_FLAG : 0f);
                float fold = bakes ? foldCode : -(foldCode + 1f);
                b.putVec4(s.getInnerShadow(), fold, s.getToneFloor(), s.getToneCeiling());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            boolean bakesLifted = false;
            for (int i = 0; i < slotSize; i++) {
                LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                GlassStyle s = w.style();

                // A negative text scale marks widgets above the early-text boundary.
                float textScale = s.getLayer() > this.earlyTextBoundary
                        ? -s.getTextScale() : s.getTextScale();
                if (s.getLayer() > this.earlyTextBoundary
                        && (s.holdsText() || Math.abs(s.getTextScale() - 1f) > 1e-4f)
                        && s.getBakesText() && slotIdx < this.mainSlotCount
                        && this.earlyTextBoundary == EARLY_TEXT_LAYER) bakesLifted = true;
                // Held text sends 1 + round(warp × 1000), multiplied by HOLD_TEXT_FLAG and added
                // to the refraction value. Refraction 0.3 with warp 0.05 gives 0.3 + 2 × 51 =
                // 102.3. Without held text, the value is the plain refraction.
                float holdCode = s.holdsText()
                        ? 1f + Math.round(s.getTextWarp() * TEXT_WARP_STEPS) : 0f;
                float textRefract = s.getTextRefract() + HOLD_TEXT_FLAG * holdCode;
                b.putVec4(textScale, textRefract, stretchDeviceX(w, scaleX), stretchDeviceY(w, scaleY));
            }
            this.slotBakesLiftedText[slotIdx] = bakesLifted;
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            for (int i = 0; i < slotSize; i++) {
                GlassStyle s = slotWidgets.get(i).style();
                int tc = s.getTextTintColor();
                b.putVec4(red(tc), green(tc), blue(tc), s.getTextTintAmount());
            }
            skipVec4s(raw, MAX_WIDGETS - slotSize);

            writeTiles(slotIdx, slotWidgets, raw, outW, fbH);
        }
    }

    /**
     * Splits a slot into tiles when its widgets' bounds merge into 2 to 8 boxes. Each tile writes
     * its rectangle, and the index range of the widgets reaching it, into spare range entries
     * taken from the top. The slot's own flags then grow by 16 × tile count. Skipped for fewer
     * than two widgets, any widget without bounds or lying fully off target, negative smoothing
     * (flag bit 1), or a debug step of 1.5 or below.
     */
    private void writeTiles(int slotIdx, List<LiquidGlassGuiElementRenderState> slotWidgets,
                            java.nio.ByteBuffer raw, int fbW, int fbH) {
        // Byte offset of the w component of the slot's own range entry: header 16 + 16 × slot +
        // 12.
        int ownAt = 16 + slotIdx * 16 + 12;
        float flags = raw.getFloat(ownAt);
        int count = slotWidgetBoundsCount[slotIdx];
        if (slotWidgets.size() < 2 || count != slotWidgets.size()
                || ((int) flags & 1) != 0
                || WLRenderSystem.glassAnim().debugStep() <= 1.5f) return;
        float[] bounds = slotWidgetBounds[slotIdx];
        int[] index = slotWidgetBoundsIndex[slotIdx];
        List<int[]> boxes = new ArrayList<>(count);
        int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE;
        int ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            int[] box = clampBox(bounds[i * 4], bounds[i * 4 + 1],
                    bounds[i * 4 + 2], bounds[i * 4 + 3], fbW, fbH);
            if (box == null) return;
            boxes.add(box);
            ux0 = Math.min(ux0, box[0]); uy0 = Math.min(uy0, box[1]);
            ux1 = Math.max(ux1, box[0] + box[2]); uy1 = Math.max(uy1, box[1] + box[3]);
        }
        int[][] tiles = mergeBoxes(boxes, new int[]{ux0, uy0, ux1 - ux0, uy1 - uy0});
        // The slot budget check keeps all 2 × tiles entries above the slots in use.
        if (tiles.length < 2 || tiles.length > MAX_TILES
                || this.slotCount + 2 * tiles.length > MAX_LAYERS) return;
        // tile rects and widget ranges are written into unused layer entries, from the top down
        int entry = MAX_LAYERS - 1;
        for (int[] tile : tiles) {
            float tx0 = tile[0], ty0 = tile[1];
            float tx1 = tile[0] + tile[2], ty1 = tile[1] + tile[3];
            int lo = Integer.MAX_VALUE, hi = -1;
            for (int i = 0; i < count; i++) {
                // A widget belongs to a tile if its bounds, grown by smoothing × fbH + 2, touch
                // the tile. The range lo..hi spans those indices and may include widgets in
                // between.
                float margin = Math.max(0f,
                        slotWidgets.get(index[i]).style().getSmoothing()) * fbH + 2f;
                if (bounds[i * 4] - margin <= tx1 && bounds[i * 4 + 2] + margin >= tx0
                        && bounds[i * 4 + 1] - margin <= ty1 && bounds[i * 4 + 3] + margin >= ty0) {
                    lo = Math.min(lo, index[i]);
                    hi = Math.max(hi, index[i]);
                }
            }
            // When no widget touches the tile, it gets lo 0 and count 0.
            if (hi < 0) lo = 0;
            // Entries are taken downwards, skipping the slot's own entry: the rectangle entry
            // first, then the range entry.
            if (entry == slotIdx) entry--;
            int rectAt = 16 + entry * 16;
            if (--entry == slotIdx) entry--;
            int rangeAt = 16 + entry * 16;
            entry--;
            raw.putFloat(rectAt, tx0).putFloat(rectAt + 4, ty0)
                    .putFloat(rectAt + 8, tx1).putFloat(rectAt + 12, ty1);
            raw.putFloat(rangeAt, lo).putFloat(rangeAt + 4, hi - lo + 1)
                    .putFloat(rangeAt + 8, 0f).putFloat(rangeAt + 12, 0f);
        }
        // Adds 16 × tile count to the own flags; at most 8 tiles keeps this below the 256 × fast
        // index part.
        raw.putFloat(ownAt, flags + 16f * tiles.length);
    }

    /**
     * Passes the stretch vector through the pose's linear part and converts it to device pixels; Y
     * is negated for the bottom-up framebuffer.
     */
    private static float stretchDeviceX(LiquidGlassGuiElementRenderState w, float scaleX) {
        Matrix3x2f P = w.pose();
        return (P.m00() * w.stretchX() + P.m10() * w.stretchY()) * scaleX;
    }

    private static float stretchDeviceY(LiquidGlassGuiElementRenderState w, float scaleY) {
        Matrix3x2f P = w.pose();
        return -(P.m01() * w.stretchX() + P.m11() * w.stretchY()) * scaleY;
    }

    /**
     * Advances the write position without writing anything.
     */
    private static void skipVec4s(java.nio.ByteBuffer buf, int count) {
        if (count > 0) buf.position(buf.position() + count * 16);
    }

    /**
     * Distance at which a falloff of peak × e^(−d/expand) drops to INVISIBLE: expand × ln(peak /
     * 1e-4). Expand 4 and peak 0.5 give 4 × ln 5000 ≈ 34 px. Returns zero when there is no spread
     * or no peak.
     */
    private static float shadowReach(float expand, float peak) {
        if (expand <= 0f || peak <= INVISIBLE) return 0f;
        return expand * (float) Math.log(peak / INVISIBLE);
    }

    private static final float INVISIBLE = 1e-4f;

    /**
     * Largest first blur radius at which lit outline shadows need not read the unblurred scene.
     */
    private static final int LIT_FROM_BLUR_MAX_RADIUS = 16;

    /**
     * Bytes at the start of CustomUniforms excluded from layer change detection: the time at byte
     * 0, its padding, and the cursor vec4 at bytes 16 to 31.
     */
    private static final int CUSTOM_VOLATILE_BYTES = 32;

    /**
     * Minimum inset, in device pixels, of a fast interior rectangle from the widget edge.
     */
    private static final float FAST_INTERIOR_EDGE_REACH = 28f;

    /**
     * Lens zone in multiples of refraction thickness, used by both backdrop reach and fast
     * interior depth.
     */
    private static final float LENS_ZONE = 3.0f;

    private static final float LENS_ZONE_FRAC = 0.9f;

    private static final float LENS_POWER = 4.0f;

    private static final float LENS_SOFT_POWER = 6.0f;

    private static final float LENS_FOLD_MIN = 1.0f;

    private static final float LENS_FOLD_MAX = 2.5f;

    /**
     * Conservative estimate of how far outside its body a widget's refraction can sample. A bevel,
     * a lens reach or plain refraction gives the base, and spread is at least 1.35. Inward rays
     * with own normals may stay inside, losing half the shorter side. Shift and slack are added,
     * then everything is scaled by 1.25 plus 16 px. For n 1.5, no bevel or lens, fbH 1080 and a
     * 200 px widget: base 96.6, ray 130.4, escapes 30.4, loose 2.0, result ≈ 56.5 px.
     */
    private static float maxBackdropReachPx(GlassStyle s, float scaleY,
                                            float widgetW, float widgetH, int fbH, boolean ownNormals) {
        float n = s.getRefFactor();
        // sqrt(n² − 1), which is zero for n ≤ 1.
        float grazing = (float) Math.sqrt(Math.max(n * n - 1.0f, 0.0f));
        float thickPx = java.lang.Math.max(s.getRefThickness() * scaleY, 1e-4f);
        float bevelPx = s.getBevelHeight() * scaleY;
        float reachFrac = s.getRefractionReach();

        float base;
        boolean inward;
        if (bevelPx > INVISIBLE) {
            base = grazing * bevelPx * java.lang.Math.max(0f, java.lang.Math.min(4f, s.getRefStrength()));
            inward = true;
        } else if (java.lang.Math.abs(reachFrac) > INVISIBLE) {
            float zonePx = java.lang.Math.max(
                    java.lang.Math.min(LENS_ZONE * thickPx,
                            0.45f * java.lang.Math.min(widgetW, widgetH)),
                    1e-4f);
            float fold = LENS_FOLD_MIN + (LENS_FOLD_MAX - LENS_FOLD_MIN)
                    * java.lang.Math.max(0f, java.lang.Math.min(1f, s.getLensFold()));
            base = java.lang.Math.min(java.lang.Math.abs(reachFrac) * java.lang.Math.min(widgetW, widgetH),
                    fold * zonePx / (s.isSoftLens() ? LENS_SOFT_POWER : LENS_POWER));
            inward = reachFrac > 0f;
        } else {
            base = grazing * 0.08f * fbH;
            inward = true;
        }
        float spread = java.lang.Math.max(
                1f + 0.015f * java.lang.Math.abs(s.getRefDispersion()), 1.35f);
        float ray = base * spread;
        float escapes = inward && ownNormals
                ? java.lang.Math.max(0f, ray - 0.5f * java.lang.Math.min(widgetW, widgetH)) : ray;

        float loose = java.lang.Math.abs(s.getRefractionShift() * scaleY) * spread
                + 1.5f * spread;
        return (escapes + loose) * 1.25f + 16f;
    }

    /**
     * Bit 1 marks any negative smoothing. Bit 2 marks any visible widget with a shadow, either in
     * outline mode or with a non-zero factor. The loop stops early once both bits are set.
     */
    private static float slotFlags(List<LiquidGlassGuiElementRenderState> slotWidgets) {
        int flags = 0;

        for (int i = 0; i < slotWidgets.size(); i++) {
            GlassStyle s = slotWidgets.get(i).style();
            if (s.getSmoothing() < 0f) flags |= 1;
            boolean outlineMode = s.getShadowExpand() < 0f;
            if (s.getShadowColorAlpha() > 0f
                    && s.getOpacity() > 0f
                    && (outlineMode || s.getShadowFactor() != 0f)) flags |= 2;
            if (flags == 3) break;
        }
        return flags;
    }

    /**
     * For one slot, in bottom-up device pixels, computes: the union of bodies and shadows; the
     * read region (bodies plus backdrop reach); the blur region (the same, for blurred widgets);
     * per-widget boxes for scissor splitting and tiling; per-widget blur boxes; fast interior
     * candidates and the chosen fast rectangles; and whether the slot needs the unblurred scene.
     * All outputs are reset first, so an empty slot ends with empty flags and empty fast
     * rectangles.
     */
    private void accumulateSlotBounds(int slotIdx,
                                      List<LiquidGlassGuiElementRenderState> slotWidgets,
                                      float scaleX, float scaleY, int fbW, int fbH) {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        this.slotBoundsEmpty[slotIdx] = true;
        this.slotBlurRegionEmpty[slotIdx] = true;
        this.slotReadRegionEmpty[slotIdx] = true;
        this.slotNeedsScene[slotIdx] = false;
        this.slotFastIndex[slotIdx] = 0;
        java.util.Arrays.fill(this.fastCandidate, false);
        this.fastBodyCount = 0;

        for (int rect = 0; rect < 2; rect++) {
            int at = slotIdx * 8 + rect * 4;
            this.slotFastRect[at] = 1f;
            this.slotFastRect[at + 1] = 1f;
            this.slotFastRect[at + 2] = 0f;
            this.slotFastRect[at + 3] = 0f;
        }
        if (slotWidgets.isEmpty()) return;
        float tx0 = Float.MAX_VALUE, ty0 = Float.MAX_VALUE;
        float tx1 = -Float.MAX_VALUE, ty1 = -Float.MAX_VALUE;
        float qx0 = Float.MAX_VALUE, qy0 = Float.MAX_VALUE;
        float qx1 = -Float.MAX_VALUE, qy1 = -Float.MAX_VALUE;
        List<Integer> slotRadii = blurRadiiForSlot(slotIdx);
        // Lit outline shadows need the scene when the slot has no blur or its smallest radius
        // exceeds LIT_FROM_BLUR_MAX_RADIUS.
        boolean litNeedsScene = slotRadii.isEmpty()
                || slotRadii.get(0) > LIT_FROM_BLUR_MAX_RADIUS;
        float hoverInflate = Math.max(0f, WLRenderSystem.glassAnim().hoverScalePx());
        float focusInflate = Math.max(0f, WLRenderSystem.glassAnim().focusScalePx());

        float kSum = 0f;
        int positives = 0;
        boolean repulsion = false;
        float maxSmoothing = 0f;
        for (int i = 0; i < slotWidgets.size(); i++) {
            float k = slotWidgets.get(i).style().getSmoothing();
            kSum += Math.abs(k);
            if (k < 0f) repulsion = true;
            else { positives++; maxSmoothing = Math.max(maxSmoothing, k); }
        }
        // Widgets use their own normals when none repels and at most one blends smoothly; inward
        // rays can then stay inside the shape.
        boolean ownNormals = !repulsion && (positives <= 1 || maxSmoothing == 0f);
        // With several smoothing widgets, bodies can swell toward each other. For example, kSum
        // 0.02 at fbH 1080 adds 5.4 + 2 = 7.4 px of slack.
        float smoothSlack = (positives > 1 ? kSum * 0.25f * fbH : 0f) + 2f;
        float bx0 = Float.MAX_VALUE, by0 = Float.MAX_VALUE;
        float bx1 = -Float.MAX_VALUE, by1 = -Float.MAX_VALUE;

        // Per-slot arrays are allocated once and then reused.
        if (this.slotWidgetBounds[slotIdx] == null) this.slotWidgetBounds[slotIdx] = new float[MAX_WIDGETS * 4];
        this.slotWidgetBoundsCount[slotIdx] = 0;
        if (this.slotWidgetBoundsIndex[slotIdx] == null) this.slotWidgetBoundsIndex[slotIdx] = new int[MAX_WIDGETS];
        if (this.slotWidgetBlur[slotIdx] == null) {
            this.slotWidgetBlur[slotIdx] = new float[MAX_WIDGETS * 4];
            this.slotWidgetBlurRadius[slotIdx] = new int[MAX_WIDGETS];
            this.slotWidgetBlurLit[slotIdx] = new boolean[MAX_WIDGETS];
        }
        this.slotWidgetBlurCount[slotIdx] = 0;

        for (int i = 0; i < slotWidgets.size(); i++) {
            LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
            GlassStyle s = w.style();
            float wx0 = Float.MAX_VALUE, wy0 = Float.MAX_VALUE;
            float wx1 = -Float.MAX_VALUE, wy1 = -Float.MAX_VALUE;
            // Invisible widgets add nothing, not even a fast body entry.
            if (s.getOpacity() <= 0f) continue;
            int blurRadius = appearance.blurRadius(Math.max(0, s.getBlurRadius()),
                    s.getLayer());
            // A slot needs the scene if a visible widget is not blurred, uses falloff, or draws a
            // lit outline shadow that the blur cannot supply.
            if (blurRadius <= 0 || s.hasBlurFalloff()
                    || (litNeedsScene && s.getShadowExpand() < 0f
                        && s.getShadowFactor() < 0f
                        && s.getShadowColorAlpha() > 0f)) {
                this.slotNeedsScene[slotIdx] = true;
            }
            Matrix3x2f P = w.pose();

            float sx1 = P.m00() * w.x1() + P.m10() * w.y1() + P.m20();
            float sy1 = P.m01() * w.x1() + P.m11() * w.y1() + P.m21();
            float sx2 = P.m00() * w.x2() + P.m10() * w.y2() + P.m20();
            float sy2 = P.m01() * w.x2() + P.m11() * w.y2() + P.m21();
            // Stretch can move the shape in any direction, so its length pads all four sides.
            float stretchReach = (float) Math.hypot(stretchDeviceX(w, scaleX), stretchDeviceY(w, scaleY));
            float rx0 = Math.min(sx1, sx2) * scaleX - stretchReach;
            float rx1 = Math.max(sx1, sx2) * scaleX + stretchReach;
            float rTop = Math.min(sy1, sy2) * scaleY - stretchReach;
            float rBot = Math.max(sy1, sy2) * scaleY + stretchReach;
            // Flips top-down y to bottom-up, so the bottom edge becomes y0.
            float ry0 = fbH - rBot;
            float ry1 = fbH - rTop;
            float scX0 = 0f, scY0 = 0f, scX1 = fbW, scY1 = fbH;
            WLRect sc = w.scissorArea();
            if (sc != null) {
                scX0 = sc.left() * scaleX;
                scX1 = sc.right() * scaleX;
                scY0 = fbH - sc.bottom() * scaleY;
                scY1 = fbH - sc.top() * scaleY;
            }

            long fadeKey = s.hasFadeKey() ? s.getFadeKey() : rectKey(w.x1(), w.y1(), w.x2(), w.y2());
            FadeState fade = this.fades.get(fadeKey);
            // Both the current input and the eased value count, so bounds still cover a fade that
            // is shrinking.
            boolean ringed = w.focus() > 0f || (fade != null && fade.focus > 0f);
            float hoverReach = Math.max(Math.max(0f, Math.min(1f, w.hover())),
                    fade != null ? fade.hover : 0f);
            float focusReach = Math.max(Math.max(0f, Math.min(1f, w.focus())),
                    fade != null ? fade.focus : 0f);
            float inflate = hoverInflate * hoverReach + focusInflate * focusReach;
            // Body slack is 1% of fbH when ringed and 0.1% otherwise, plus smoothing slack and
            // hover/focus growth. At fbH 1080, a ringed widget with no smoothing gets 10.8 + 2 +
            // inflate.
            float bodySlack = (ringed ? 0.01f : 0.001f) * fbH + smoothSlack + inflate;

            if (i < MAX_WIDGETS) {
                this.fastBodies[i * 4] = rx0 - inflate;
                this.fastBodies[i * 4 + 1] = ry0 - inflate;
                this.fastBodies[i * 4 + 2] = rx1 + inflate;
                this.fastBodies[i * 4 + 3] = ry1 + inflate;
                this.fastBodyCount++;
            }

            // Fast interior candidates are made only for still, unstretched widgets that the style
            // allows.
            if (i < MAX_WIDGETS && hoverReach <= 0f && focusReach <= 0f
                    && stretchReach <= 0f && fastInteriorAllowed(s, blurRadius)) {
                float depth = fastInteriorDepth(s, scaleY, ry1 - ry0);
                this.fastDepth[i] = depth;
                // Corners are cut by the larger of the depth and the device corner radius plus 2.
                float corner = Math.max(depth, w.cornerRadius() * scaleY + 2.0f);
                // Two rectangles form a cross: the first is inset by corner in x and depth in y,
                // the second the reverse. Each stays 1 px inside the scissor, and an empty one is
                // stored as (1, 1, 0, 0).
                for (int rect = 0; rect < 2; rect++) {
                    float insetX = rect == 0 ? corner : depth;
                    float insetY = rect == 0 ? depth : corner;
                    float fx0 = Math.max(rx0 + insetX, scX0 + 1f);
                    float fy0 = Math.max(ry0 + insetY, scY0 + 1f);
                    float fx1 = Math.min(rx1 - insetX, scX1 - 1f);
                    float fy1 = Math.min(ry1 - insetY, scY1 - 1f);
                    int ct = i * 8 + rect * 4;
                    if (fx1 > fx0 && fy1 > fy0) {
                        this.fastCandidates[ct] = fx0;
                        this.fastCandidates[ct + 1] = fy0;
                        this.fastCandidates[ct + 2] = fx1;
                        this.fastCandidates[ct + 3] = fy1;
                        this.fastCandidate[i] = true;
                    } else {
                        this.fastCandidates[ct] = 1f;
                        this.fastCandidates[ct + 1] = 1f;
                        this.fastCandidates[ct + 2] = 0f;
                        this.fastCandidates[ct + 3] = 0f;
                    }
                }
            }

            // Body with slack, clipped to the scissor; a fully clipped body adds nothing to bounds
            // or regions.
            float bodyX0 = Math.max(rx0 - bodySlack, scX0);
            float bodyY0 = Math.max(ry0 - bodySlack, scY0);
            float bodyX1 = Math.min(rx1 + bodySlack, scX1);
            float bodyY1 = Math.min(ry1 + bodySlack, scY1);
            if (bodyX1 > bodyX0 && bodyY1 > bodyY0) {
                bx0 = Math.min(bx0, bodyX0); by0 = Math.min(by0, bodyY0);
                bx1 = Math.max(bx1, bodyX1); by1 = Math.max(by1, bodyY1);
                wx0 = Math.min(wx0, bodyX0); wy0 = Math.min(wy0, bodyY0);
                wx1 = Math.max(wx1, bodyX1); wy1 = Math.max(wy1, bodyY1);
                this.slotBoundsEmpty[slotIdx] = false;
                // The read region grows by backdrop reach around the clipped body. Blurred widgets
                // also grow the blur region and record a per-widget blur box while room remains.
                float reach = maxBackdropReachPx(s, scaleY, rx1 - rx0, ry1 - ry0, fbH, ownNormals);
                tx0 = Math.min(tx0, bodyX0 - reach);
                ty0 = Math.min(ty0, bodyY0 - reach);
                tx1 = Math.max(tx1, bodyX1 + reach);
                ty1 = Math.max(ty1, bodyY1 + reach);
                this.slotReadRegionEmpty[slotIdx] = false;
                if (blurRadius > 0) {
                    qx0 = Math.min(qx0, bodyX0 - reach);
                    qy0 = Math.min(qy0, bodyY0 - reach);
                    qx1 = Math.max(qx1, bodyX1 + reach);
                    qy1 = Math.max(qy1, bodyY1 + reach);
                    this.slotBlurRegionEmpty[slotIdx] = false;
                    if (this.slotWidgetBlurCount[slotIdx] < MAX_WIDGETS) {
                        this.slotWidgetBlurRadius[slotIdx][this.slotWidgetBlurCount[slotIdx]] = blurRadius;
                        // Lit marks an outline shadow with a negative factor and a visible color;
                        // such boxes also join the smallest-radius blur pass.
                        this.slotWidgetBlurLit[slotIdx][this.slotWidgetBlurCount[slotIdx]] =
                                s.getShadowExpand() < 0f && s.getShadowFactor() < 0f
                                        && s.getShadowColorAlpha() > 0f;
                        int qb = this.slotWidgetBlurCount[slotIdx]++ * 4;
                        this.slotWidgetBlur[slotIdx][qb] = bodyX0 - reach;
                        this.slotWidgetBlur[slotIdx][qb + 1] = bodyY0 - reach;
                        this.slotWidgetBlur[slotIdx][qb + 2] = bodyX1 + reach;
                        this.slotWidgetBlur[slotIdx][qb + 3] = bodyY1 + reach;
                    }
                }
            }
            // Shadow extent. In outline mode (negative expand), the expand stays unscaled, the X
            // offset becomes the soft spread, and no X offset is added.
            float rawExpand = s.getShadowExpand();
            boolean outlineMode = rawExpand < 0f;
            float expandPx = outlineMode ? rawExpand : rawExpand * scaleY;
            float offX = outlineMode ? 0f : s.getShadowOffsetX() * scaleX;

            float offY = s.getShadowOffsetY() * scaleY;
            float softExpand = Math.max(
                    outlineMode ? s.getShadowOffsetX() * scaleY : expandPx, 0f);
            float factor = Math.abs(s.getShadowFactor());
            // Peak = alpha × 0.6 × |factor| × clamped opacity. The reach is the distance at which
            // this peak falls to INVISIBLE, and is at least 1 px.
            float peak = Math.max(0f, s.getShadowColorAlpha())
                    * 0.6f * factor
                    * Math.max(0f, Math.min(1f, s.getOpacity()));
            float reach = peak > INVISIBLE
                    ? Math.max(shadowReach(softExpand, peak), 1f) : 0f;
            // Outline mode reaches at least −expand + 1.5, so an expand of −3 gives 4.5.
            if (outlineMode) reach = Math.max(reach, -expandPx + 1.5f);
            if (reach > 0f || outlineMode) {
                float grow = reach + inflate + Math.abs(offX) + Math.abs(offY) + 1f;

                // A shadow may extend past the scissor by bleed only when the body itself is not
                // clipped. For example, a soft spread of 4 and an offset of 2 give 14 px.
                boolean bodyClipped = rx0 < scX0 - 0.5f || ry0 < scY0 - 0.5f
                        || rx1 > scX1 + 0.5f || ry1 > scY1 + 0.5f;
                float bleed = bodyClipped ? 0f
                        : softExpand * 3.0f + Math.max(Math.abs(offX), Math.abs(offY));
                float shX0 = Math.max(rx0 - grow, scX0 - bleed);
                float shY0 = Math.max(ry0 - grow, scY0 - bleed);
                float shX1 = Math.min(rx1 + grow, scX1 + bleed);
                float shY1 = Math.min(ry1 + grow, scY1 + bleed);
                if (shX1 > shX0 && shY1 > shY0) {
                    bx0 = Math.min(bx0, shX0); by0 = Math.min(by0, shY0);
                    bx1 = Math.max(bx1, shX1); by1 = Math.max(by1, shY1);

                    wx0 = Math.min(wx0, shX0); wy0 = Math.min(wy0, shY0);
                    wx1 = Math.max(wx1, shX1); wy1 = Math.max(wy1, shY1);
                    this.slotBoundsEmpty[slotIdx] = false;
                }
            }

            // The per-widget box combines body and shadow. Widgets with neither are not recorded,
            // which leaves writeTiles's count check short.
            if (wx1 > wx0 && wy1 > wy0 && this.slotWidgetBoundsCount[slotIdx] < MAX_WIDGETS) {
                this.slotWidgetBoundsIndex[slotIdx][this.slotWidgetBoundsCount[slotIdx]] = i;
                int wb = this.slotWidgetBoundsCount[slotIdx]++ * 4;
                this.slotWidgetBounds[slotIdx][wb] = wx0;
                this.slotWidgetBounds[slotIdx][wb + 1] = wy0;
                this.slotWidgetBounds[slotIdx][wb + 2] = wx1;
                this.slotWidgetBounds[slotIdx][wb + 3] = wy1;
            }
        }
        // Chosen only after all widgets are scanned, since clearance depends on every body.
        pickFastInterior(slotIdx, slotWidgets.size(), repulsion, kSum * fbH);
        int base = slotIdx * 4;
        this.slotBounds[base] = bx0;
        this.slotBounds[base + 1] = by0;
        this.slotBounds[base + 2] = bx1;
        this.slotBounds[base + 3] = by1;
        this.slotBlurRegion[base] = qx0;
        this.slotBlurRegion[base + 1] = qy0;
        this.slotBlurRegion[base + 2] = qx1;
        this.slotBlurRegion[base + 3] = qy1;
        this.slotReadRegion[base] = tx0;
        this.slotReadRegion[base + 1] = ty0;
        this.slotReadRegion[base + 2] = tx1;
        this.slotReadRegion[base + 3] = ty1;
    }

    /**
     * A single widget uses its own candidate directly. Several widgets need no repulsion and every
     * body recorded. Each candidate rectangle is kept only if no other padded body comes within
     * gap of it. The widget whose kept rectangles have the largest total area wins.
     */
    private void pickFastInterior(int slotIdx, int size, boolean repulsion, float kSumPx) {

        if (size == 1) {
            if (this.fastCandidate[0]) {
                System.arraycopy(this.fastCandidates, 0, this.slotFastRect, slotIdx * 8, 8);
            }
            return;
        }

        if (repulsion || size > MAX_WIDGETS || this.fastBodyCount != size) return;

        float[] kept = this.fastKept;
        float[] rects = this.fastRects;
        int best = -1;
        float bestArea = 0f;
        for (int i = 0; i < size; i++) {
            if (!this.fastCandidate[i]) continue;
            // gap = max(1, 1.25 × kSum·fbH + 1 − depth). With kSum·fbH of 20, a depth of 28 gives
            // 1 and a depth of 10 gives 16.
            float gap = Math.max(1.0f, 1.25f * kSumPx + 1.0f - this.fastDepth[i]);
            float area = 0f;
            for (int rect = 0; rect < 2; rect++) {
                int ct = i * 8 + rect * 4;
                float fx0 = this.fastCandidates[ct];
                float fy0 = this.fastCandidates[ct + 1];
                float fx1 = this.fastCandidates[ct + 2];
                float fy1 = this.fastCandidates[ct + 3];
                boolean clear = fx1 > fx0 && fy1 > fy0;
                for (int j = 0; j < size && clear; j++) {
                    if (j == i) continue;
                    int wb = j * 4;
                    if (this.fastBodies[wb] - gap <= fx1 && this.fastBodies[wb + 2] + gap >= fx0
                            && this.fastBodies[wb + 1] - gap <= fy1
                            && this.fastBodies[wb + 3] + gap >= fy0) clear = false;
                }
                if (clear) {
                    rects[rect * 4] = fx0;
                    rects[rect * 4 + 1] = fy0;
                    rects[rect * 4 + 2] = fx1;
                    rects[rect * 4 + 3] = fy1;
                    area += (fx1 - fx0) * (fy1 - fy0);
                } else {
                    rects[rect * 4] = 1f;
                    rects[rect * 4 + 1] = 1f;
                    rects[rect * 4 + 2] = 0f;
                    rects[rect * 4 + 3] = 0f;
                }
            }
            if (area > bestArea) {
                bestArea = area;
                best = i;
                System.arraycopy(rects, 0, kept, 0, 8);
            }
        }
        if (best >= 0) {
            System.arraycopy(kept, 0, this.slotFastRect, slotIdx * 8, 8);
            this.slotFastIndex[slotIdx] = best;
        }
    }

    /**
     * Fast interiors require a blurred, fully opaque widget with no falloff, no repulsion and no
     * refraction shift, a debug step above 1.5, and a layer outside every active overlay stratum.
     */
    private boolean fastInteriorAllowed(GlassStyle s, int blurRadius) {
        if (blurRadius <= 0 || s.hasBlurFalloff() || s.getOpacity() < 1f
                || s.getSmoothing() < 0f || s.getRefractionShift() != 0f) return false;
        if (WLRenderSystem.glassAnim().debugStep() <= 1.5f) return false;
        if (this.textUsed && (s.getBakesText() || s.getLayer() > this.earlyTextBoundary))
            return false;
        if (this.contentUsed && s.getLayer() > CONTENT_LAYER) return false;
        return !this.popoverUsed || s.getLayer()
                <= WLRenderSystem.contentStratum().popoverContentBoundary();
    }

    /**
     * Depth inside the edge where effects still vary, at least 28 px. Candidates are: refraction
     * thickness (×3 for a lens without bevel) + 2; inner shadow offset plus reach + 2; and,
     * without bevel, the fresnel and glare bands as (1 + hardness/100) × 0.006 × range² + 2. A
     * fresnel range of 80 px at hardness 0 gives 40.4.
     */
    private static float fastInteriorDepth(GlassStyle s, float scaleY, float heightPx) {

        float depth = FAST_INTERIOR_EDGE_REACH;

        float lensZone = java.lang.Math.abs(s.getRefractionReach()) > INVISIBLE
                && s.getBevelHeight() * scaleY <= INVISIBLE ? LENS_ZONE : 1.0f;
        depth = java.lang.Math.max(depth, s.getRefThickness() * scaleY * lensZone + 2.0f);

        if (s.getInnerShadow() > INVISIBLE) {
            boolean outlineMode = s.getShadowExpand() < 0f;
            float softExpand = java.lang.Math.max(
                    outlineMode ? s.getShadowOffsetX() * scaleY : s.getShadowExpand() * scaleY, 0f);
            float peak = java.lang.Math.max(0f, s.getShadowColorAlpha())
                    * 0.6f
                    * java.lang.Math.abs(s.getShadowFactor()) * s.getInnerShadow();
            if (softExpand > 0f && peak > INVISIBLE) {
                float offset = java.lang.Math.max(java.lang.Math.abs(s.getShadowOffsetY() * scaleY),
                        outlineMode ? 0f : java.lang.Math.abs(s.getShadowOffsetX() * scaleY));
                depth = java.lang.Math.max(depth, offset + shadowReach(softExpand, peak) + 2.0f);
            }
        }
        if (s.getBevelHeight() * scaleY <= INVISIBLE) {
            float fresnelRange = s.getRefFresnelRange() * scaleY;
            float glareRange = s.getGlareRange() * scaleY;
            depth = java.lang.Math.max(depth, (1f + java.lang.Math.max(0f, s.getRefFresnelHardness() / 100f))
                    * 0.006f * fresnelRange * fresnelRange + 2.0f);
            depth = java.lang.Math.max(depth, (1f + java.lang.Math.max(0f, s.getGlareHardness() / 100f))
                    * 0.006f * glareRange * glareRange + 2.0f);
        }
        return depth;
    }

    /**
     * A slot blends over only if it has blur radii, needs no scene, has no overlay and the debug
     * step is above 1.5; out-of-range slots return false.
     */
    public boolean slotBlendsOver(int slot) {
        if (slot < 0 || slot >= this.slotCount || this.slotNeedsScene[slot]
                || WLRenderSystem.glassAnim().debugStep() <= 1.5f) return false;
        if (getBlurRadiiForSlot(slot).isEmpty()) return false;
        return !slotHasStrata(slot);
    }

    private boolean slotHasStrata(int slot) {
        return this.textAtStart[slot] || this.textAtEnd[slot] || this.contentAtStart[slot]
                || this.contentAtEnd[slot] || this.popoverAtStart[slot] || this.popoverAtEnd[slot];
    }

    public int @Nullable [] getReadRegion(int slot, int fbW, int fbH) {
        return regionOf(this.slotReadRegion, this.slotReadRegionEmpty, slot, fbW, fbH);
    }

    public int @Nullable [] getBlurRegion(int slot, int fbW, int fbH) {
        return regionOf(this.slotBlurRegion, this.slotBlurRegionEmpty, slot, fbW, fbH);
    }

    /**
     * Converts a float region to whole pixels clamped to the target. It returns {0,0,0,0} for
     * nothing, null for the full target, and x, y, w, h otherwise. A region from 10.4, 20.6 to
     * 99.2, 50.1 gives {10, 20, 90, 31}.
     */
    private int @Nullable [] regionOf(float[] regions, boolean[] empty,
                                      int slot, int fbW, int fbH) {
        if (slot < 0 || slot >= this.slotCount || empty[slot]) return new int[]{0, 0, 0, 0};
        int base = slot * 4;
        int ix0 = Math.max(0, (int) Math.floor(regions[base]));
        int iy0 = Math.max(0, (int) Math.floor(regions[base + 1]));
        int ix1 = Math.min(fbW, (int) Math.ceil(regions[base + 2]));
        int iy1 = Math.min(fbH, (int) Math.ceil(regions[base + 3]));
        if (ix1 <= ix0 || iy1 <= iy0) return new int[]{0, 0, 0, 0};
        if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) return null;
        return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
    }

    /**
     * The arrays are stored as given, not copied, and are read as x0, y0, x1, y1.
     */
    public void setStratumBounds(float[] text, float[] content, float[] popover) {
        this.textStratumBounds = text;
        this.contentStratumBounds = content;
        this.popoverStratumBounds = popover;
    }

    /**
     * Union of the slot's body bounds with the bounds of the overlays it composites: text at start
     * or end, content at start, and popover at start or in the shader. Uses the same return
     * convention as regionOf.
     */
    public int[] getPassScissor(int slot, int fbW, int fbH) {
        if (slot < 0 || slot >= this.slotCount) return new int[]{0, 0, 0, 0};

        int base = slot * 4;
        float x0 = this.slotBounds[base], y0 = this.slotBounds[base + 1];
        float x1 = this.slotBounds[base + 2], y1 = this.slotBounds[base + 3];
        boolean any = !this.slotBoundsEmpty[slot];

        for (float[] stratum : new float[][]{
                (textAtStart[slot] || textAtEnd[slot]) ? textStratumBounds : null,
                contentAtStart[slot] ? contentStratumBounds : null,
                (popoverAtStart[slot] || popoverCompositesInShader(slot))
                        ? popoverStratumBounds : null}) {
            if (stratum == null) continue;
            if (!any) {
                x0 = stratum[0]; y0 = stratum[1]; x1 = stratum[2]; y1 = stratum[3];
                any = true;
            } else {
                x0 = Math.min(x0, stratum[0]); y0 = Math.min(y0, stratum[1]);
                x1 = Math.max(x1, stratum[2]); y1 = Math.max(y1, stratum[3]);
            }
        }
        if (!any) return new int[]{0, 0, 0, 0};
        int ix0 = Math.max(0, (int) Math.floor(x0));
        int iy0 = Math.max(0, (int) Math.floor(y0));
        int ix1 = Math.min(fbW, (int) Math.ceil(x1));
        int iy1 = Math.min(fbH, (int) Math.ceil(y1));
        if (ix1 <= ix0 || iy1 <= iy0) return new int[]{0, 0, 0, 0};
        if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) return null;
        return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
    }

    /**
     * Splits the pass scissor into merged per-widget and overlay boxes. null means the full target
     * and an empty array means nothing to draw. The single union is returned when no smaller set
     * is found.
     */
    public int[][] getPassScissors(int slot, int fbW, int fbH) {
        int[] union = getPassScissor(slot, fbW, fbH);
        if (union == null) return null;
        if (union[2] <= 0 || union[3] <= 0) return new int[0][];
        if (slot < 0 || slot >= this.slotCount
                || this.slotWidgetBounds[slot] == null) return new int[][]{union};
        List<int[]> boxes = new ArrayList<>();
        int count = this.slotWidgetBoundsCount[slot];
        for (int i = 0; i < count; i++) {
            int b = i * 4;
            int[] box = clampBox(this.slotWidgetBounds[slot][b], this.slotWidgetBounds[slot][b + 1],
                    this.slotWidgetBounds[slot][b + 2], this.slotWidgetBounds[slot][b + 3], fbW, fbH);
            if (box != null) boxes.add(box);
        }
        for (float[] stratum : new float[][]{
                (textAtStart[slot] || textAtEnd[slot]) ? textStratumBounds : null,
                contentAtStart[slot] ? contentStratumBounds : null,
                (popoverAtStart[slot] || popoverCompositesInShader(slot))
                        ? popoverStratumBounds : null}) {
            if (stratum == null) continue;
            int[] box = clampBox(stratum[0], stratum[1], stratum[2], stratum[3], fbW, fbH);
            if (box != null) boxes.add(box);
        }
        if (boxes.isEmpty()) return new int[][]{union};

        return mergeBoxes(boxes, union);
    }

    /**
     * Returns several blur boxes only when merging leaves at least two; null tells the caller to
     * use the single blur region.
     */
    public int[] @Nullable [] getBlurRegions(int slot, int fbW, int fbH) {
        int[] union = getBlurRegion(slot, fbW, fbH);
        if (union == null || union[2] <= 0 || union[3] <= 0) return null;
        if (slot < 0 || slot >= this.slotCount || this.slotWidgetBlur[slot] == null) return null;
        int count = this.slotWidgetBlurCount[slot];
        if (count <= 1) return null;
        List<int[]> boxes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int b = i * 4;
            int[] box = clampBox(this.slotWidgetBlur[slot][b], this.slotWidgetBlur[slot][b + 1],
                    this.slotWidgetBlur[slot][b + 2], this.slotWidgetBlur[slot][b + 3], fbW, fbH);
            if (box != null) boxes.add(box);
        }
        if (boxes.isEmpty()) return null;
        int[][] merged = mergeBoxes(boxes, union);
        return merged.length <= 1 ? null : merged;
    }

    /**
     * Boxes of the widgets blurred at this radius, with lit widgets added to the pass of the
     * slot's smallest radius. Returns null when the region covers the full target or the slot has
     * no data, and an empty array when no widget uses the radius.
     */
    public int[][] getBlurRegionsForRadius(int slot, int radius, int fbW, int fbH) {
        int[] union = getBlurRegion(slot, fbW, fbH);
        if (union == null || slot < 0 || slot >= this.slotCount
                || this.slotWidgetBlur[slot] == null) return null;
        List<Integer> radii = getBlurRadiiForSlot(slot);
        boolean first = !radii.isEmpty() && radii.get(0) == radius;
        int count = this.slotWidgetBlurCount[slot];
        List<int[]> boxes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (this.slotWidgetBlurRadius[slot][i] != radius
                    && !(first && this.slotWidgetBlurLit[slot][i])) continue;
            int b = i * 4;
            int[] box = clampBox(this.slotWidgetBlur[slot][b], this.slotWidgetBlur[slot][b + 1],
                    this.slotWidgetBlur[slot][b + 2], this.slotWidgetBlur[slot][b + 3], fbW, fbH);
            if (box != null) boxes.add(box);
        }
        if (boxes.isEmpty()) return new int[0][];
        return mergeBoxes(boxes, union);
    }

    /**
     * Greedy merge: any pair whose bounding box is no larger than their summed areas is replaced
     * by that box, and the scan restarts. (0,0,10,10) and (5,0,10,10) merge into a 15 × 10 box
     * (150 ≤ 200), while (0,0,10,10) and (50,0,10,10) stay apart (600 > 200). If the boxes
     * together cover at least the union's area, the union alone is returned. Products use long to
     * avoid int overflow.
     */
    private static int[][] mergeBoxes(List<int[]> boxes, int[] union) {
        boolean merged = true;
        while (merged && boxes.size() > 1) {
            merged = false;
            scan:
            for (int i = 0; i < boxes.size(); i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    int[] a = boxes.get(i), b = boxes.get(j);
                    int x0 = Math.min(a[0], b[0]), y0 = Math.min(a[1], b[1]);
                    int x1 = Math.max(a[0] + a[2], b[0] + b[2]);
                    int y1 = Math.max(a[1] + a[3], b[1] + b[3]);
                    if ((long) (x1 - x0) * (y1 - y0) <= (long) a[2] * a[3] + (long) b[2] * b[3]) {
                        boxes.set(i, new int[]{x0, y0, x1 - x0, y1 - y0});
                        boxes.remove(j);
                        merged = true;
                        break scan;
                    }
                }
            }
        }
        long sum = 0;
        for (int[] box : boxes) sum += (long) box[2] * box[3];
        if (sum >= (long) union[2] * union[3]) return new int[][]{union};
        return boxes.toArray(new int[0][]);
    }

    /**
     * Floors and ceils to whole pixels inside the target; returns null when nothing remains.
     */
    private static int @Nullable [] clampBox(float x0, float y0, float x1, float y1, int fbW, int fbH) {
        int ix0 = Math.max(0, (int) Math.floor(x0));
        int iy0 = Math.max(0, (int) Math.floor(y0));
        int ix1 = Math.min(fbW, (int) Math.ceil(x1));
        int iy1 = Math.min(fbH, (int) Math.ceil(y1));
        if (ix1 <= ix0 || iy1 <= iy0) return null;
        return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
    }

    /**
     * Content composites after a slot's pass only when it is scheduled at that slot's end.
     */
    public boolean contentCompositesAfter(int slot) {
        return slot >= 0 && slot < this.slotCount && this.contentAtEnd[slot];
    }

    /**
     * A popover at the end composites after the pass, unless the slot's shader already composites
     * it.
     */
    public boolean popoverCompositesAfter(int slot) {
        return slot >= 0 && slot < this.slotCount && this.popoverAtEnd[slot]
                && !popoverCompositesInShader(slot);
    }

    private boolean popoverCompositesInShader(int slot) {
        return slot >= 0 && slot < this.slotCount && this.popoverAtEnd[slot] && this.slotBakesLiftedText[slot];
    }

    /**
     * Scissor for compositing the content or popover overlay, with the same convention as
     * regionOf; unset bounds give an empty box.
     */
    public int @Nullable [] getOverlayCompositeScissor(boolean content, int fbW, int fbH) {
        float[] bounds = content ? contentStratumBounds : popoverStratumBounds;
        if (bounds == null) return new int[]{0, 0, 0, 0};
        int ix0 = Math.max(0, (int) Math.floor(bounds[0]));
        int iy0 = Math.max(0, (int) Math.floor(bounds[1]));
        int ix1 = Math.min(fbW, (int) Math.ceil(bounds[2]));
        int iy1 = Math.min(fbH, (int) Math.ceil(bounds[3]));
        if (ix1 <= ix0 || iy1 <= iy0) return new int[]{0, 0, 0, 0};
        if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) return null;
        return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
    }

    /**
     * True if any main slot's layer exceeds boundary + 0.5; the blurred*IsRead methods use this
     * against each stratum's boundary.
     */
    public boolean anySlotAbove(float boundary) {
        for (int i = 0; i < this.mainSlotCount; i++)
            if (this.layerValuesBySlot[i] > boundary + 0.5f) return true;
        return false;
    }

    public boolean blurredTextIsRead() {
        return anySlotAbove(EARLY_TEXT_LAYER);
    }

    public boolean blurredContentIsRead() {
        return anySlotAbove(CONTENT_LAYER);
    }

    public boolean blurredPopoverIsRead() {
        return anySlotAbove(WLRenderSystem.contentStratum().popoverContentBoundary());
    }

    public int getCount() {
        return this.widgets.size();
    }

    public int getTopCount() {
        return this.topWidgets.size();
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public int getMainSlotCount() {
        return this.mainSlotCount;
    }

    public WLUniformBuffer getSamplerInfoBuffer() {
        return this.samplerInfo;
    }

    /**
     * The slot is clamped to 0..MAX_LAYERS − 1.
     */
    public WLUniformBuffer getCustomUniformsBuffer(int slot) {
        return this.customUniforms[Math.max(0, Math.min(MAX_LAYERS - 1, slot))];
    }

    public WLUniformBuffer getWidgetInfoBuffer(int slot) {
        return this.widgetInfoBySlot[slot];
    }

    public WLUniformBuffer getBgConfigBuffer() {
        return this.bgConfig;
    }

    /**
     * Out-of-range slots get an immutable empty list; otherwise the live internal list is
     * returned.
     */
    public List<Integer> getBlurRadiiForSlot(int slot) {
        if (slot >= 0 && slot < this.slotCount && slot < this.blurRadiiBySlot.size())
            return this.blurRadiiBySlot.get(slot);
        return List.of();
    }

    /**
     * Grows the list until the slot exists; unlike the public getter, this ignores slotCount.
     */
    private List<Integer> blurRadiiForSlot(int slot) {
        while (this.blurRadiiBySlot.size() <= slot) this.blurRadiiBySlot.add(new ArrayList<>(4));
        return this.blurRadiiBySlot.get(slot);
    }

    /**
     * Inserts into a sorted array without duplicates and returns the new count. When the array is
     * full, the largest value falls off: [2,4,6,8] with 5 becomes [2,4,5,6], and 10 is ignored.
     */
    private static int insertRadius(int[] into, int count, int radius) {
        int at = 0;
        while (at < count && into[at] < radius) at++;
        if (at < count && into[at] == radius) return count;
        if (at >= into.length) return count;
        for (int i = Math.min(count, into.length - 1); i > at; i--) into[i] = into[i - 1];
        into[at] = radius;
        return Math.min(count + 1, into.length);
    }
}
