/*
 * Produces Gaussian-blurred copies of the current render target and of offscreen overlay textures.
 * A blur first halves the source down a pyramid held in chain. It then runs a horizontal pass into
 * temp and a vertical pass into a per-radius output, or a single 2D pass when the kernel needs
 * only one side tap; each pass is scissored to the padded region callers will read. buildBlurs
 * skips a radius when blurBuiltRegion still covers the needed area and nothing recorded in
 * blurStaleRegion overlaps it, so writes to the target must be reported through markTargetWritten
 * or beginComposite before the next build. The chain and temp textures are scratch shared by every
 * build and overlay blur, while blurredByRadius and overlayBlur keep their contents between calls.
 * compositeOverlay and captureSceneRegion copy between textures through the same pipeline using a
 * Config with one center tap.
 */
package main.walksy.lib.core.render.glass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.Std140Writer;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipeline;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps GPU textures and uniform buffers across calls, sizing them lazily from WLRenderSystem's
 * current target size each time a method runs.
 */
public final class LiquidGlassPrecomputeRuntime {
    
    /**
     * Pyramid depth cap: level 3 is 1/8 resolution, which is why chain, temp and
     * samplerInfoByLevel have four entries for levels 0 to 3.
     */
    private static final int MAX_DOWNSAMPLE_LEVEL = 3;
    /**
     * A radius moves down a level only while the halved radius stays at or above this; 23 stays at
     * level 0 because 23 >> 1 is 11, while 24 goes to level 1.
     */
    private static final int MIN_EFFECTIVE_RADIUS = 12;
    private static final List<String> BLUR_UNIFORMS = List.of("SamplerInfo", "Config");
    private static final List<String> BLUR_SAMPLERS = List.of("DiffuseSampler");
    
    /**
     * Opaque pipeline used for downsampling, the X, Y and 2D blur passes and scene copies; every
     * pass binds the same SamplerInfo and Config uniforms and one DiffuseSampler.
     */
    private static final WLPipelineSpec BLUR_SPEC = new WLPipelineSpec("blur", "core/blit_fullscreen", "program/blur", WLVertexFormat.POSITION, WLBlend.OPAQUE, BLUR_UNIFORMS, BLUR_SAMPLERS);
    // The overlay composite blits over an existing backdrop, so it blends
    // premultiplied alpha rather than overwriting with opaque replace.
    private static final WLPipelineSpec OVERLAY_COMPOSITE_SPEC = new WLPipelineSpec("overlay_composite", "core/blit_fullscreen", "program/blur", WLVertexFormat.POSITION, WLBlend.PREMULTIPLIED, BLUR_UNIFORMS, BLUR_SAMPLERS);
    /**
     * Created lazily by ensurePipelines together with overlayCompositePipeline.
     */
    private WLPipeline blurPipeline;
    
    /**
     * Downsampled copies of the source per level; index 0 stays null because level 0 passes read
     * the caller's source directly. Every build overwrites these, so their contents only hold
     * until the next build or overlay blur.
     */
    private final WLTexture[] chain = new WLTexture[4];
    /**
     * Per-level intermediate that receives the X pass and feeds the Y pass; shared scratch like
     * chain.
     */
    private final WLTexture[] temp = new WLTexture[4];
    /**
     * Size the pyramid was last built for; -1 forces the first ensurePyramid call to allocate.
     */
    private int pyramidW = -1;
    private int pyramidH = -1;

    // Deepest pyramid level at which the downsampled radius stays at least MIN_EFFECTIVE_RADIUS.
    private static int levelForRadius(int radius) {
        // Example: radius 80 halves to 40 and 20, both at least 12, then to 10, so it gets level 2
        // with effective radius 20 at quarter resolution; 512 reaches the level-3 cap.
        int r = Math.max(0, Math.min(radius, MAX_RADIUS));
        int level = 0;
        while (level < MAX_DOWNSAMPLE_LEVEL) {
            int next = r >> (level + 1);
            if (next < MIN_EFFECTIVE_RADIUS) {
                break;
            }
            level = level + 1;
        }
        return level;
    }
    
    /**
     * Copy of the main target made by captureSceneRegion, reused while the target size is
     * unchanged.
     */
    private WLTexture scene;
    /**
     * Keyed by the caller's radius before clamping, so 600 and 512 get separate textures built
     * with the same kernel; each texture has the size of that radius's pyramid level.
     */
    private final HashMap<Integer, WLTexture> blurredByRadius = new HashMap<>();

    
    /**
     * 16-byte std140 SamplerInfo per level holding the level size twice, written by ensurePyramid.
     */
    private final WLUniformBuffer[] samplerInfoByLevel = new WLUniformBuffer[4];
    
    // Config buffers per radius: separate X and Y passes of the separable blur,
    // and a single-pass 2D variant for small kernels.
    private final HashMap<Integer, WLUniformBuffer> blurConfigX = new HashMap<>();
    private final HashMap<Integer, WLUniformBuffer> blurConfigY = new HashMap<>();
    private final HashMap<Integer, WLUniformBuffer> blurConfig2D = new HashMap<>();
    // Kernels needing at most this many taps per side use one 2D pass instead of X then Y.
    private static final int SINGLE_PASS_TAPS = 1;
    /**
     * Full-size target returned by layerTarget; layerSampled is a NEAREST-filtered view of it that
     * is replaced together with it.
     */
    private WLTexture layer;
    
    private WLTexture layerSampled;
    /**
     * Config built with radius 0: zero direction, zero side taps and one center tap of weight 1,
     * so passes using it do no blurring. Downsampling, scene copies and overlay compositing all
     * share it.
     */
    private WLUniformBuffer downsampleConfig;
    
    // Radius clamp and the number of weight/offset slots in the blur Config.
    private static final int MAX_RADIUS = 512;
    /**
     * 257 slots hold the center tap plus sideTaps(512) = 256 side taps.
     */
    private static final int SHADER_WEIGHTS = 257;

    /**
     * Fixed radius for every overlay blur: level 2, effective radius 20 and ten side taps, so
     * overlays always take the two-pass path.
     */
    private static final int CONTENT_BLUR_RADIUS = 80;

    private WLPipeline overlayCompositePipeline;
    private static final Supplier<String> OVERLAY_COMPOSITE_LABEL = () -> "walksylib overlay composite";

    /**
     * Debug names for overlay, indexed by the OVERLAY_* constants.
     */
    private static final String[] OVERLAY_NAMES = {
            "walksylib earlyText", "walksylib contentOverlay", "walksylib popoverContentOverlay"
    };
    /**
     * Full-size offscreen overlays allocated by prepareOverlay.
     */
    private final WLTexture[] overlay = new WLTexture[3];
    
    private static final Supplier<String> SCENE_REGION_LABEL = () -> "walksylib scene capture (region)";
    /**
     * Full-target-size SamplerInfo for copy and composite passes; copySamplerW and copySamplerH
     * record what it holds so the buffer is rewritten only on resize.
     */
    private WLUniformBuffer copySamplerInfo;
    private int copySamplerW = -1;
    private int copySamplerH = -1;

    /**
     * Per radius, the area the last buildBlurs pass left valid in the output; null means the whole
     * target.
     */
    private final HashMap<Integer, int[]> blurBuiltRegion = new HashMap<>();
    /**
     * Per radius, the area written to the target since that build: null means everything,
     * EMPTY_REGION means nothing. The markSceneDirty methods only update radii already present as
     * keys.
     */
    private final HashMap<Integer, int[]> blurStaleRegion = new HashMap<>();

    /**
     * Blurred overlays at the overlay radius's level size; the blur*Overlay methods use slot 0 for
     * content, 1 for popover content and 2 for early text, an order independent of the OVERLAY_*
     * indices into overlay.
     */
    private final WLTexture[] overlayBlur = new WLTexture[3];
    /**
     * Padded ink region each slot blurred last frame, unioned with the next frame's region so the
     * old blurred ink gets overwritten.
     */
    private final int[][] overlayBlurRegion = new int[3][];
    /**
     * Zero-size region meaning nothing. Many maps and return values share this one array, so no
     * code may write into region arrays it receives.
     */
    private static final int[] EMPTY_REGION = {0, 0, 0, 0};

    // Extra pixels around a pass region to cover bilinear sampling slack.
    private static final int BILINEAR_MARGIN = 2;
    
    /**
     * Build, copy and composite paths call this before their first pass, because blit and
     * blitRegions assume the pipelines and downsampleConfig already exist.
     */
    private void ensurePipelines() {
        if (blurPipeline == null) {
            blurPipeline = WLRenderSystem.pipeline(BLUR_SPEC);
        }
        if (overlayCompositePipeline == null) {
            overlayCompositePipeline = WLRenderSystem.pipeline(OVERLAY_COMPOSITE_SPEC);
        }
        if (downsampleConfig == null) {
            downsampleConfig = createBlurConfigBuffer("walksylib blur downsample");
            // Radius 0 makes uploadBlur write one weight-1 tap at offset 0 and no side taps.
            uploadBlur(downsampleConfig, 0.0f, 0.0f, 0, false);
        }
    }
    
    // Blends an overlay onto target, optionally limited to a scissor rect.
    public void compositeOverlay(WLTexture overlay, WLTexture target, int[] scissorPx) {
        // A non-null scissor with zero or negative size draws nothing; a null scissor composites
        // over the whole target.
        if (scissorPx != null && (scissorPx[2] <= 0 || scissorPx[3] <= 0)) {
            return;
        }
        ensurePipelines();
        // The overlay is read with NEAREST through the center-tap Config and full-size
        // SamplerInfo, then blended premultiplied onto target.
        ensureCopySamplerInfo(WLRenderSystem.targetWidth(), WLRenderSystem.targetHeight());
        try (WLPass pass = WLRenderSystem.pass(OVERLAY_COMPOSITE_LABEL, target)) {
            pass.pipeline(overlayCompositePipeline);
            pass.uniform("SamplerInfo", copySamplerInfo);
            pass.uniform("Config", downsampleConfig);
            pass.texture("DiffuseSampler", overlay, WLFilter.NEAREST);
            if (scissorPx != null) {
                pass.scissor(scissorPx[0], scissorPx[1], scissorPx[2], scissorPx[3]);
            }
            pass.drawFullscreenQuad();
        }
    }

    // Std140 Config: a vec4 header followed by SHADER_WEIGHTS 16-byte weight/offset slots.
    private static int blurConfigSize() {
        // A 16-byte vec4 header plus 257 slots of 16 bytes each: 16 + 4112 = 4128.
        return 4128;
    }

    private static WLUniformBuffer createBlurConfigBuffer(String name) {
        return WLRenderSystem.uniformBuffer(name, blurConfigSize());
    }
    
    /**
     * Whenever the size changes, every level's chain and temp texture is reallocated, so all
     * per-level scratch matches the current target.
     */
    private void ensurePyramid(int w, int h) {
        if (pyramidW == w && pyramidH == h) {
            return;
        }
        pyramidW = w;
        pyramidH = h;
        for (int l = 0; l <= MAX_DOWNSAMPLE_LEVEL; l++) {
            // Each level halves and floors, never going below 1: 1920x1080 gives 960x540, 480x270
            // and 240x135 for levels 1 to 3.
            int lw = Math.max(1, w >> l);
            int lh = Math.max(1, h >> l);
            if (chain[l] != null) {
                chain[l].close();
                chain[l] = null;
            }
            if (temp[l] != null) {
                temp[l].close();
                temp[l] = null;
            }
            // Level 0 needs no chain texture because level-0 passes read the caller's source.
            if (l > 0) {
                chain[l] = WLRenderSystem.colorTexture("walksylib blurChain L" + l, lw, lh);
            }
            temp[l] = WLRenderSystem.colorTexture("walksylib blurTemp L" + l, lw, lh);

            if (samplerInfoByLevel[l] == null) {
                samplerInfoByLevel[l] = WLRenderSystem.uniformBuffer("walksylib SamplerInfo L" + l, 16);
            }
            // SamplerInfo is rewritten even when the buffer already existed, because the level
            // size has changed.
            try (WLMapping map = samplerInfoByLevel[l].map()) {
                map.writer().putVec2(lw, lh).putVec2(lw, lh);
            }
        }
    }
    
    /**
     * Recreates scene only when the size changes and reports whether it did.
     */
    private boolean ensureScene(int w, int h) {
        if (scene != null && scene.width() == w && scene.height() == h) {
            return false;
        }
        if (scene != null) {
            scene.close();
        }
        scene = WLRenderSystem.colorTexture("walksylib sceneCopy", w, h);
        return true;
    }

    private static final int OVERLAY_EARLY_TEXT = 0;
    private static final int OVERLAY_CONTENT = 1;
    private static final int OVERLAY_POPOVER_CONTENT = 2;
    private final boolean[] overlayHasInk = new boolean[3];
    private final boolean[] overlayBlurHasInk = new boolean[3];

    /**
     * Returns the overlay target for index at the current target size. It is cleared when it will
     * be drawn into or may still hold last frame's ink. overlayHasInk then records whether
     * anything can be on it after this frame. A new texture counts as inked so it gets its first
     * clear, and a slot drawn neither last frame nor this frame is left untouched.
     */
    private WLTexture prepareOverlay(int index, boolean willDraw) {
        int w = WLRenderSystem.targetWidth();
        int h = WLRenderSystem.targetHeight();
        WLTexture tex = overlay[index];
        if (tex == null || tex.width() != w || tex.height() != h) {
            if (tex != null) {
                tex.close();
            }
            tex = WLRenderSystem.colorTexture(OVERLAY_NAMES[index], w, h);
            overlay[index] = tex;
            overlayHasInk[index] = true;
        }
        if (willDraw || overlayHasInk[index]) {
            WLRenderSystem.clear(tex);
        }
        overlayHasInk[index] = willDraw;
        return tex;
    }

    public WLTexture prepareEarlyTextTarget(boolean willDraw) {
        return prepareOverlay(OVERLAY_EARLY_TEXT, willDraw);
    }
    
    public WLTexture prepareContentTarget(boolean willDraw) {
        return prepareOverlay(OVERLAY_CONTENT, willDraw);
    }
    
    public WLTexture preparePopoverContentTarget(boolean willDraw) {
        return prepareOverlay(OVERLAY_POPOVER_CONTENT, willDraw);
    }

    /**
     * Returns the full-size layer, replacing it and its NEAREST view when the target size changes.
     */
    public WLTexture layerTarget() {
        int w = WLRenderSystem.targetWidth();
        int h = WLRenderSystem.targetHeight();
        if (layer == null || layer.width() != w || layer.height() != h) {
            if (layer != null) {
                layer.close();
            }
            layer = WLRenderSystem.colorTexture("walksylib glass layer", w, h);
            layerSampled = WLRenderSystem.withFilter(layer, WLFilter.NEAREST);
        }
        return layer;
    }
    
    /**
     * Calls layerTarget for its resize side effect, then returns the NEAREST view that matches the
     * current layer.
     */
    public WLTexture layerTexture() {
        layerTarget();
        return layerSampled;
    }

    /**
     * Marks the whole target as changed for every radius with a stale entry, so the next
     * buildBlurs rebuilds those radii instead of reusing them.
     */
    public void beginComposite() {
        markSceneDirtyAll();
    }
    
    /**
     * Records a write into the main target. Null means everything changed; otherwise the {x, y, w,
     * h} rect is unioned into each tracked radius's stale region.
     */
    public void markTargetWritten(@Nullable int[] rect) {
        if (rect == null) {
            markSceneDirtyAll();
        } else {
            markSceneDirty(rect[0], rect[1], rect[2], rect[3]);
        }
    }
    
    /**
     * Copies the main target into scene within region {x, y, w, h}. A null region, or one reaching
     * every edge, copies everything; an empty region copies nothing and returns scene as it was.
     */
    public WLTexture captureSceneRegion(@Nullable int[] region) {
        int w = WLRenderSystem.targetWidth();
        int h = WLRenderSystem.targetHeight();
        ensureScene(w, h);
        
        if (region != null && (region[2] <= 0 || region[3] <= 0)) {
            return scene;
        }

        // Example: on 1920x1080, {-5, 0, 2000, 1100} counts as full and is drawn without a
        // scissor.
        boolean full = region == null
                || (region[0] <= 0 && region[1] <= 0
                        && region[0] + region[2] >= w && region[1] + region[3] >= h);
        drawMainToScene(w, h, full ? null : region);
        return scene;
    }

    /**
     * Returns the area blurs must read to serve readRegionPx: the region padded by the widest
     * footprint among radii, or null when that reaches the whole target. A null or empty input
     * comes back unchanged.
     */
    public int[] blurSourceRegion(@Nullable int[] readRegionPx, Collection<Integer> radii) {
        if (readRegionPx == null || readRegionPx[2] <= 0 || readRegionPx[3] <= 0) {
            return readRegionPx;
        }
        return paddedRegion(readRegionPx, radii, WLRenderSystem.targetWidth(), WLRenderSystem.targetHeight());
    }
    
    // Blit mainTarget -> scene. With no scissor this copies the whole buffer;
    // with a scissor it repaints only that region.
    private void drawMainToScene(int w, int h, int[] scissorPx) {
        ensurePipelines();
        // The Config used here is the center-tap one, so this pass copies the main target without
        // blurring.
        ensureCopySamplerInfo(w, h);
        try (WLPass pass = WLRenderSystem.pass(SCENE_REGION_LABEL, scene)) {
            pass.pipeline(blurPipeline);
            pass.uniform("SamplerInfo", copySamplerInfo);
            pass.uniform("Config", downsampleConfig);
            pass.texture("DiffuseSampler", WLRenderSystem.mainTarget(), WLFilter.NEAREST);
            if (scissorPx != null) {
                pass.scissor(scissorPx[0], scissorPx[1], scissorPx[2], scissorPx[3]);
            }
            pass.drawFullscreenQuad();
        }
    }

    /**
     * Creates the buffer on first use and rewrites the size only when w or h differs from what it
     * last held.
     */
    private void ensureCopySamplerInfo(int w, int h) {
        if (copySamplerInfo == null) {
            copySamplerInfo = WLRenderSystem.uniformBuffer("walksylib SamplerInfo copy", 16);
        }
        if (copySamplerW != w || copySamplerH != h) {
            copySamplerW = w;
            copySamplerH = h;
            try (WLMapping map = copySamplerInfo.map()) {
                map.writer().putVec2(w, h).putVec2(w, h);
            }
        }
    }
    
    /**
     * Setting null marks each existing key fully stale; keys not yet present stay absent, which
     * blurIsReusable already treats as not reusable.
     */
    private void markSceneDirtyAll() {
        for (Integer key : blurStaleRegion.keySet()) {
            blurStaleRegion.put(key, null);
        }
    }
    
    /**
     * Empty rects are ignored; otherwise unionRegion grows each stale box, and an entry that is
     * already null (whole target) stays null.
     */
    private void markSceneDirty(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rect = {x, y, w, h};
        for (Integer key : blurStaleRegion.keySet()) {
            blurStaleRegion.put(key, unionRegion(blurStaleRegion.get(key), rect));
        }
    }
    
    /**
     * A blur is reusable only when its texture has the level size, a build has been recorded, the
     * built area covers the needed area, and nothing written since overlaps the needed area.
     */
    private boolean blurIsReusable(int radius, int lw, int lh, int[] padded) {
        WLTexture tex = blurredByRadius.get(radius);
        if (tex == null || tex.width() != lw || tex.height() != lh) {
            return false;
        }
        if (!blurBuiltRegion.containsKey(radius) || !blurStaleRegion.containsKey(radius)) {
            return false;
        }
        return regionCovers(blurBuiltRegion.get(radius), padded)
                && !regionIntersects(blurStaleRegion.get(radius), padded);
    }

    /**
     * After a build, padded (null meaning the whole target) is the area the output holds, and
     * nothing is stale yet.
     */
    private void markBlurBuilt(int radius, int[] padded) {
        blurBuiltRegion.put(radius, padded);
        blurStaleRegion.put(radius, EMPTY_REGION);
    }

    // A null region stands for the whole target.
    private static boolean regionCovers(@Nullable int[] outer, @Nullable int[] inner) {
        if (outer == null) {
            return true;
        }
        // An empty outer covers only an empty inner; a null inner (whole target) is covered only
        // by a null outer.
        if (outer[2] <= 0 || outer[3] <= 0) {
            return inner != null && (inner[2] <= 0 || inner[3] <= 0);
        }
        if (inner == null) {
            return false;
        }
        // An empty inner needs nothing, so any non-empty outer covers it.
        if (inner[2] <= 0 || inner[3] <= 0) {
            return true;
        }
        return inner[0] >= outer[0] && inner[1] >= outer[1]
                && inner[0] + inner[2] <= outer[0] + outer[2]
                && inner[1] + inner[3] <= outer[1] + outer[3];
    }

    /**
     * Empty regions never intersect anything; null (whole target) intersects any non-empty region.
     */
    private static boolean regionIntersects(@Nullable int[] a, @Nullable int[] b) {
        if (a != null && (a[2] <= 0 || a[3] <= 0)) {
            return false;
        }
        if (b != null && (b[2] <= 0 || b[3] <= 0)) {
            return false;
        }
        if (a == null || b == null) {
            return true;
        }
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * The texture for radius is replaced only on a size change; otherwise its contents carry over,
     * which the reuse check depends on.
     */
    private void ensureOutputForRadius(int w, int h, int radius) {
        WLTexture tex = blurredByRadius.get(radius);
        if (tex == null || tex.width() != w || tex.height() != h) {
            if (tex != null) {
                tex.close();
            }
            blurredByRadius.put(radius,
                    WLRenderSystem.colorTexture("walksylib blurred r=" + radius, w, h));
        }
    }

    /**
     * Returns half of a normalized Gaussian with sigma = radius / 3. Entry 0 is the center and
     * entries 1 to radius each count on both sides, so the center plus twice the rest sums to 1.
     * Radius 0 gives the single weight 1.0.
     */
    private static float[] gaussian(int radius) {
        radius = Math.max(0, Math.min(radius, MAX_RADIUS));
        float sigma = radius / 3.0f;
        if (radius == 0) {
            return new float[] { 1.0f };
        }
        float[] kernel = new float[radius + 1];
        float sum = 0.0f;
        for (int i = 0; i <= radius; i++) {
            // Example radius 3, sigma 1: raw weights exp(0), exp(-0.5), exp(-2) and exp(-4.5)
            // before normalizing.
            float w = (float) Math.exp(-0.5 * ((float) i * i) / (sigma * sigma));
            kernel[i] = w;
            sum += (i == 0) ? w : 2.0f * w;
        }
        for (int i = 0; i <= radius; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }
    
    // Linear-sampled taps per side: each tap merges two neighbouring kernel texels.
    static int sideTaps(int effectiveRadius) {
        // Example: effective radius 20 gives 10 taps, 3 gives 2, 2 gives 1 and 0 gives 0.
        return (Math.max(0, effectiveRadius) + 1) / 2;
    }

    // Pack the Gaussian into Config as a symmetric linear-sampling kernel: every
    // side tap is a merged pair {2t-1, 2t} fetched at the weighted-average offset,
    // so one bilinear fetch reproduces both texels. The header holds the direction
    // (dirX, dirY), the side tap count and the 2D flag.
    private void uploadBlur(WLUniformBuffer ubo, float dx, float dy, int radius, boolean twoD) {
        radius = Math.max(0, Math.min(radius, MAX_RADIUS));
        float[] kernel = gaussian(radius);
        // The cap of 256 side slots equals sideTaps(512), so after clamping it never drops taps.
        final int taps = Math.min(sideTaps(radius), SHADER_WEIGHTS - 1);

        // Shader weight/offset-pair slots, positive side only, as linear tap pairs.
        float[] tapWeight = new float[taps + 1];
        float[] tapOffset = new float[taps + 1];
        tapWeight[0] = kernel[0];
        for (int t = 1; t <= taps; t++) {
            int a = 2 * t - 1;
            int b = 2 * t;
            float wa = kernel[a];
            // For an odd radius the last pair has no second texel: radius 3 has pairs {1, 2} and
            // {3}, and the latter takes kernel[3] at offset 3.
            float wb = (b <= radius) ? kernel[b] : 0.0f;
            float w = wa + wb;
            tapWeight[t] = w;
            // A linear fetch at a + wb / w returns (wa * texel a + wb * texel b) / w, so
            // multiplying by w reproduces both weights; equal weights at 1 and 2 give offset 1.5.
            tapOffset[t] = (w > 0.0f) ? (a * wa + b * wb) / w : a;
        }
        try (WLMapping map = ubo.map()) {
            Std140Writer b = map.writer();
            // Header vec4: direction (dx, dy), the side tap count as a float, and the 2D flag as 1
            // or 0.
            b.putVec4(dx, dy, taps, twoD ? 1.0f : 0.0f);
            for (int i = 0; i < SHADER_WEIGHTS; i++) {
                final boolean filled = i <= taps;
                b.putFloat(filled ? tapWeight[i] : 0.0f);
                b.putFloat(filled ? tapOffset[i] : 0.0f);
                // Each slot pads its two floats to 16 bytes; slots beyond taps are written as
                // zeros.
                b.align(16);
            }
        }
    }
    
    /**
     * Returns the cached X or Y Config for radius, building it on first use; the cache is keyed by
     * the unclamped radius.
     */
    private WLUniformBuffer configFor(int radius, boolean vertical) {
        HashMap<Integer, WLUniformBuffer> cache = vertical ? blurConfigY : blurConfigX;
        WLUniformBuffer ubo = cache.get(radius);
        if (ubo == null) {
            // Divide out the pyramid's level so the kernel matches the
            // downsampled texel grid.
            int effective = Math.max(0, Math.min(radius, MAX_RADIUS)) >> levelForRadius(radius);
            ubo = createBlurConfigBuffer("walksylib blur " + (vertical ? "Y" : "X") + " r=" + radius);
            // One pass per axis, down each separable axis.
            uploadBlur(ubo, vertical ? 0.0f : 1.0f, vertical ? 1.0f : 0.0f, effective, false);
            cache.put(radius, ubo);
        }
        return ubo;
    }

    // For a full-resolution blur needing at most one tap per side, returns
    // {center weight, side weight, side offset}; otherwise null.
    static float @Nullable [] inlineBlur(int radius) {
        // Only radii 1 and 2 pass this test: both sit at level 0 and need one side tap, while 3 to
        // 23 need two or more and 24 and up go to a deeper level.
        final int r = Math.max(0, Math.min(radius, MAX_RADIUS));
        if (r <= 0 || levelForRadius(r) != 0 || sideTaps(r) > 1) {
            return null;
        }
        float[] kernel = gaussian(r);
        if (sideTaps(r) == 0) {
            return new float[] { kernel[0], 0.0f, 0.0f };
        }
        // sideTaps <= 1 here, so the whole positive side folds into one slot {1,2}.
        final float wa = kernel[1];
        final float wb = (2 <= r) ? kernel[2] : 0.0f;
        final float w = wa + wb;
        // Example radius 1: kernel[2] is absent, so the side weight is kernel[1] at offset 1;
        // radius 2 folds kernel[1] and kernel[2] into one offset between 1 and 2.
        return new float[] { kernel[0], w, (w > 0.0f) ? (wa + 2.0f * wb) / w : 1.0f };
    }

    // One 2D pass suffices when the kernel, after downsampling to its pyramid
    // level, needs at most SINGLE_PASS_TAPS taps per side.
    private static boolean singlePass(int radius) {
        final int r = Math.max(0, Math.min(radius, MAX_RADIUS));
        // Above level 0 the effective radius is at least 12, so only radii of 2 or less qualify.
        return sideTaps(r >> levelForRadius(r)) <= SINGLE_PASS_TAPS;
    }

    // Single-pass 2D Gaussian Config targeting `radius` (divided by the pyramid
    // level, like configFor).
    private WLUniformBuffer config2DFor(int radius) {
        // Cached by the unclamped radius, like configFor.
        WLUniformBuffer ubo = blurConfig2D.get(radius);
        if (ubo == null) {
            int effective = Math.max(0, Math.min(radius, MAX_RADIUS)) >> levelForRadius(radius);
            ubo = createBlurConfigBuffer("walksylib blur 2D r=" + radius);
            uploadBlur(ubo, 0.0f, 0.0f, effective, true);
            blurConfig2D.put(radius, ubo);
        }
        return ubo;
    }
    
    // One blur pass: blit `source` -> `target` with the given Config, sampling the
    // pyramid level's texel size, optionally limited to a scissor rect.
    private void blit(Supplier<String> label, WLTexture source, WLTexture target, WLUniformBuffer config, int level, int[] scissor) {
        // A null scissor draws over the whole target.
        try (WLPass pass = WLRenderSystem.pass(label, target)) {
            pass.pipeline(blurPipeline);
            if (scissor != null) {
                pass.scissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
            // SamplerInfo comes from the pyramid level, so ensurePyramid must have filled
            // samplerInfoByLevel before any blit.
            pass.uniform("SamplerInfo", samplerInfoByLevel[level]);
            pass.uniform("Config", config);
            // LINEAR filtering lets each merged tap and each downsample fetch blend neighbouring
            // texels.
            pass.texture("DiffuseSampler", source, WLFilter.LINEAR);
            pass.drawFullscreenQuad();
        }
    }
    
    // Like blit, but draws once per scissor region within a single pass.
    private void blitRegions(Supplier<String> label, WLTexture source, WLTexture target, WLUniformBuffer config, int level, int[][] scissors) {
        // Binds the pipeline, uniforms and source once, then issues one scissored quad per region;
        // an empty array draws nothing, which is why callers skip the call in that case.
        try (WLPass pass = WLRenderSystem.pass(label, target)) {
            pass.pipeline(blurPipeline);
            pass.uniform("SamplerInfo", samplerInfoByLevel[level]);
            pass.uniform("Config", config);
            pass.texture("DiffuseSampler", source, WLFilter.LINEAR);
            for (int[] scissor : scissors) {
                pass.scissor(scissor[0], scissor[1], scissor[2], scissor[3]);
                pass.drawFullscreenQuad();
            }
        }
    }
    
    // Convert device-px regions to a level's texel grid, rounding outward and
    // dropping regions that end up empty.
    private static int[][] regionsAtLevel(int[][] regionsPx, int level, int lw, int lh) {
        List<int[]> out = new ArrayList<>(regionsPx.length);
        for (int[] region : regionsPx) {
            int x0 = Math.max(0, region[0] >> level);
            int y0 = Math.max(0, region[1] >> level);
            int step = 1 << level;
            int x1 = Math.min(lw, (region[0] + region[2] + step - 1) >> level);
            int y1 = Math.min(lh, (region[1] + region[3] + step - 1) >> level);
            if (x1 > x0 && y1 > y0) {
                out.add(new int[] { x0, y0, x1 - x0, y1 - y0 });
            }
        }
        return out.toArray(new int[0][]);
    }
    
    /**
     * Blurs every positive radius inside the padded version of each read region, without checking
     * for reuse. If any padded region reaches the whole target, it hands off to buildBlurs for a
     * full build. Afterwards each radius it built records an empty built area and a fully stale
     * one, so a later buildBlurs always rebuilds that radius.
     */
    public void buildBlursRegions(WLTexture source, Collection<Integer> radii, int[][] readRegionsPx) {
        if (radii == null || radii.isEmpty()) {
            return;
        }
        ensurePipelines();
        final int w = WLRenderSystem.targetWidth();
        final int h = WLRenderSystem.targetHeight();
        ensurePyramid(w, h);

        // All regions are padded before any pass is issued, so the full-build fallback happens
        // before anything is drawn.
        int[][] padded = new int[readRegionsPx.length][];
        for (int i = 0; i < readRegionsPx.length; i++) {
            int[] p = paddedRegion(readRegionsPx[i], radii, w, h);
            if (p == null) {
                buildBlurs(source, radii, null);
                return;
            }
            padded[i] = p;
        }

        // Only radii that need downsampling raise maxLevel; each level reads the level above it,
        // and level 1 reads source.
        int maxLevel = 0;
        for (int radius : radii) {
            if (radius > 0) {
                maxLevel = Math.max(maxLevel, levelForRadius(Math.min(radius, MAX_RADIUS)));
            }
        }
        for (int l = 1; l <= maxLevel; l++) {
            final WLTexture src = (l == 1) ? source : chain[l - 1];
            final int lv = l;
            // Every padded region is pushed down all levels up to maxLevel, including regions
            // whose radii need fewer levels.
            int[][] at = regionsAtLevel(padded, l, Math.max(1, w >> l), Math.max(1, h >> l));
            if (at.length > 0) {
                blitRegions(() -> "walksylib blur downsample L" + lv, src, chain[l], downsampleConfig, l, at);
            }
        }

        for (int radius : radii) {
            if (radius <= 0) {
                continue;
            }
            final int r = Math.min(radius, MAX_RADIUS);
            final int level = levelForRadius(r);
            final int lw = Math.max(1, w >> level);
            final int lh = Math.max(1, h >> level);
            // The output texture is ensured before the empty check, so it exists even when nothing
            // gets drawn into it.
            ensureOutputForRadius(lw, lh, radius);
            final WLTexture src = (level == 0) ? source : chain[level];
            int[][] at = regionsAtLevel(padded, level, lw, lh);
            if (at.length == 0) {
                continue;
            }

            // At full resolution both passes are sized from the unpadded read
            // regions: the Y pass needs a bilinear margin, the X pass additionally
            // the vertical reach of the Y pass that reads it.
            int[][] xAt = at;
            int[][] yAt = at;
            if (level == 0) {
                xAt = new int[readRegionsPx.length][];
                yAt = new int[readRegionsPx.length][];
                for (int i = 0; i < readRegionsPx.length; i++) {
                    int[] x = horizontalPassRegion(readRegionsPx[i], r, w, h);
                    int[] y = verticalPassRegion(readRegionsPx[i], w, h);
                    // A null from grow means the grown rect reaches every edge, so that pass
                    // covers the full target.
                    xAt[i] = (x == null) ? new int[] { 0, 0, w, h } : x;
                    yAt[i] = (y == null) ? new int[] { 0, 0, w, h } : y;
                }
            }

            // The 2D path reads the source directly and writes straight into the output using the
            // Y-pass regions.
            if (singlePass(radius)) {
                blitRegions(() -> "walksylib blur 2D r=" + r, src, blurredByRadius.get(radius),
                        config2DFor(radius), level, yAt);
            } else {
                // X writes into the level's temp scratch, and Y reads it back into the radius's
                // output.
                blitRegions(() -> "walksylib blur X r=" + r, src, temp[level],
                        configFor(radius, false), level, xAt);
                blitRegions(() -> "walksylib blur Y r=" + r, temp[level], blurredByRadius.get(radius),
                        configFor(radius, true), level, yAt);
            }
            // An empty built area plus a null stale region make blurIsReusable fail for this
            // radius until buildBlurs rebuilds it.
            blurBuiltRegion.put(radius, EMPTY_REGION);
            blurStaleRegion.put(radius, null);
        }
    }
    
    // Like buildBlursRegions, but each radius blurs only the regions regionsFor
    // returns for it (allRegionsPx when it returns null).
    public void buildBlursPerRadius(WLTexture source, List<Integer> radii,
            IntFunction<int[][]> regionsFor, int[][] allRegionsPx) {
        if (radii == null || radii.isEmpty()) {
            return;
        }
        ensurePipelines();
        final int w = WLRenderSystem.targetWidth();
        final int h = WLRenderSystem.targetHeight();
        ensurePyramid(w, h);

        // read holds each radius's unpadded regions and padded holds them with that radius's own
        // padding; both stay null for radii of 0 or less, which the later loops skip.
        final int n = radii.size();
        final int[][][] read = new int[n][][];
        final int[][][] padded = new int[n][][];
        int maxLevel = 0;
        for (int k = 0; k < n; k++) {
            int radius = radii.get(k);
            if (radius <= 0) {
                continue;
            }
            int[][] regions = regionsFor.apply(radius);
            if (regions == null) {
                regions = allRegionsPx;
            }
            read[k] = regions;
            padded[k] = new int[regions.length][];
            for (int i = 0; i < regions.length; i++) {
                // Each radius is padded only for itself, so small radii keep small scissors.
                int[] p = paddedRegion(regions[i], List.of(radius), w, h);
                if (p == null) {
                    // As soon as one padded region reaches the whole target, this falls back to a
                    // full build over every radius.
                    buildBlurs(source, radii, null);
                    return;
                }
                padded[k][i] = p;
            }
            if (regions.length > 0) {
                maxLevel = Math.max(maxLevel, levelForRadius(Math.min(radius, MAX_RADIUS)));
            }
        }

        for (int l = 1; l <= maxLevel; l++) {
            // Level l is downsampled only where some radius needing at least l levels will read.
            List<int[]> need = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                int radius = radii.get(k);
                if (radius > 0 && padded[k] != null
                        && levelForRadius(Math.min(radius, MAX_RADIUS)) >= l) {
                    need.addAll(Arrays.asList(padded[k]));
                }
            }
            final WLTexture src = (l == 1) ? source : chain[l - 1];
            final int lv = l;
            int[][] at = regionsAtLevel(need.toArray(new int[0][]), l,
                    Math.max(1, w >> l), Math.max(1, h >> l));
            if (at.length > 0) {
                blitRegions(() -> "walksylib blur downsample L" + lv, src, chain[l], downsampleConfig, l, at);
            }
        }

        for (int k = 0; k < n; k++) {
            int radius = radii.get(k);
            // Radii with an empty region list draw nothing and keep whatever their output already
            // held.
            if (radius <= 0 || read[k] == null || read[k].length == 0) {
                continue;
            }
            final int r = Math.min(radius, MAX_RADIUS);
            final int level = levelForRadius(r);
            final int lw = Math.max(1, w >> level);
            final int lh = Math.max(1, h >> level);
            ensureOutputForRadius(lw, lh, radius);
            final WLTexture src = (level == 0) ? source : chain[level];
            int[][] at = regionsAtLevel(padded[k], level, lw, lh);
            if (at.length == 0) {
                continue;
            }
            int[][] xAt = at;
            int[][] yAt = at;
            if (level == 0) {
                xAt = new int[read[k].length][];
                yAt = new int[read[k].length][];
                for (int i = 0; i < read[k].length; i++) {
                    int[] x = horizontalPassRegion(read[k][i], r, w, h);
                    int[] y = verticalPassRegion(read[k][i], w, h);
                    xAt[i] = (x == null) ? new int[] { 0, 0, w, h } : x;
                    yAt[i] = (y == null) ? new int[] { 0, 0, w, h } : y;
                }
            }
            if (singlePass(radius)) {
                blitRegions(() -> "walksylib blur 2D r=" + r, src, blurredByRadius.get(radius),
                        config2DFor(radius), level, yAt);
            } else {
                blitRegions(() -> "walksylib blur X r=" + r, src, temp[level],
                        configFor(radius, false), level, xAt);
                blitRegions(() -> "walksylib blur Y r=" + r, temp[level], blurredByRadius.get(radius),
                        configFor(radius, true), level, yAt);
            }
            // Same invalidation as buildBlursRegions, so buildBlurs will not reuse this output.
            blurBuiltRegion.put(radius, EMPTY_REGION);
            blurStaleRegion.put(radius, null);
        }
    }

    // Grows the read region by the widest blur footprint among the radii;
    // null when the result covers the whole target.
    private static int[] paddedRegion(int[] readRegionPx, Collection<Integer> radii, int w, int h) {
        // Example radius 80: level 2, effective radius 20, padding (2 * 20 + 8) << 2 = 192 px;
        // radius 2: level 0, padding 12 px.
        int padPx = 0;
        for (int r : radii) {
            if (r <= 0) {
                continue;
            }
            final int clamped = Math.min(r, MAX_RADIUS);
            final int level = levelForRadius(clamped);
            final int effective = clamped >> level;
            padPx = Math.max(padPx, (2 * effective + 8) << level);
        }
        int x0 = Math.max(0, readRegionPx[0] - padPx);
        int y0 = Math.max(0, readRegionPx[1] - padPx);
        int x1 = Math.min(w, readRegionPx[0] + readRegionPx[2] + padPx);
        int y1 = Math.min(h, readRegionPx[1] + readRegionPx[3] + padPx);
        // Returning null for full coverage lets callers skip the scissor, and lets regionCovers
        // and unionRegion treat the result as the whole target.
        if (x0 == 0 && y0 == 0 && x1 == w && y1 == h) {
            return null;
        }
        return new int[] { x0, y0, x1 - x0, y1 - y0 };
    }
    
    /**
     * Single-region form of regionsAtLevel. Null stays null, and both an empty result and one
     * spanning the whole level also come back as null, which blit draws unscissored.
     */
    private static int[] regionAtLevel(int[] regionPx, int level, int lw, int lh) {
        if (regionPx == null) {
            return null;
        }
        int x0 = Math.max(0, regionPx[0] >> level);
        int y0 = Math.max(0, regionPx[1] >> level);
        final int step = 1 << level;
        int x1 = Math.min(lw, (regionPx[0] + regionPx[2] + step - 1) >> level);
        int y1 = Math.min(lh, (regionPx[1] + regionPx[3] + step - 1) >> level);
        if (x1 <= x0 || y1 <= y0) {
            return null;
        }
        if (x0 == 0 && y0 == 0 && x1 == lw && y1 == lh) {
            return null;
        }
        return new int[] { x0, y0, x1 - x0, y1 - y0 };
    }

    /**
     * Grows by dx horizontally and dy vertically, clipped to the target; a null input and a result
     * covering the whole target both give null.
     */
    private static int @Nullable [] grow(int @Nullable [] region, int dx, int dy, int w, int h) {
        if (region == null) {
            return null;
        }
        int x0 = Math.max(0, region[0] - dx);
        int y0 = Math.max(0, region[1] - dy);
        int x1 = Math.min(w, region[0] + region[2] + dx);
        int y1 = Math.min(h, region[1] + region[3] + dy);
        if (x0 == 0 && y0 == 0 && x1 == w && y1 == h) {
            return null;
        }
        return new int[]{x0, y0, Math.max(0, x1-x0), Math.max(0, y1-y0)};
    }

    private static int[] verticalPassRegion(int[] readRegionPx, int w, int h) {
        return grow(readRegionPx, BILINEAR_MARGIN, BILINEAR_MARGIN, w, h);
    }

    /**
     * Grows vertically by radius + 1 more rows than the Y-pass region, because each Y output row
     * reads up to radius rows of the X result above and below it. Example: radius 10 on {100, 100,
     * 50, 50} gives an X pass over {98, 87, 54, 76}.
     */
    private static int[] horizontalPassRegion(int[] readRegionPx, int radius, int w, int h) {
        return grow(readRegionPx, BILINEAR_MARGIN, radius + 1 + BILINEAR_MARGIN, w, h);
    }
    
    /**
     * Blurs each positive radius into its output texture, skipping radii whose last build still
     * covers what is needed and has not been written over since. A null or empty readRegionPx
     * means the whole target. Level-0 radii use the tight X and Y pass regions derived from the
     * unpadded read region; deeper levels scissor to the padded region converted to that level.
     */
    public void buildBlurs(WLTexture source, Collection<Integer> radii, int[] readRegionPx) {
        if (radii == null || radii.isEmpty()) {
            return;
        }
        ensurePipelines();
        final int w = WLRenderSystem.targetWidth();
        final int h = WLRenderSystem.targetHeight();
        ensurePyramid(w, h);
        final int[] padded = (readRegionPx == null || readRegionPx[2] <= 0 || readRegionPx[3] <= 0)
                ? null
                : paddedRegion(readRegionPx, radii, w, h);

        java.util.List<Integer> toBuild = new java.util.ArrayList<>(radii.size());
        for (int radius : radii) {
            if (radius <= 0) {
                continue;
            }
            final int level = levelForRadius(Math.min(radius, MAX_RADIUS));
            // At level 0 the needed area is the Y-pass region, which is what markBlurBuilt records
            // for such builds, so the reuse test compares like with like.
            final boolean tight = level == 0 && padded != null;
            if (!blurIsReusable(radius, Math.max(1, w >> level), Math.max(1, h >> level),
                    tight ? verticalPassRegion(readRegionPx, w, h) : padded)) {
                toBuild.add(radius);
            }
        }
        if (toBuild.isEmpty()) {
            return;
        }

        // Downsampling goes only as deep as the radii actually being rebuilt.
        int maxLevel = 0;
        for (int radius : toBuild) {
            maxLevel = Math.max(maxLevel, levelForRadius(Math.min(radius, MAX_RADIUS)));
        }
        for (int l = 1; l <= maxLevel; l++) {
            final WLTexture src = (l == 1) ? source : chain[l - 1];
            final int lv = l;
            // Every level uses the same padded region; a null scissor from regionAtLevel draws the
            // whole level.
            blit(() -> "walksylib blur downsample L" + lv, src, chain[l], downsampleConfig, l,
                    regionAtLevel(padded, l, Math.max(1, w >> l), Math.max(1, h >> l)));
        }

        for (int radius : toBuild) {
            final int r = Math.min(radius, MAX_RADIUS);
            final int level = levelForRadius(r);
            final int lw = Math.max(1, w >> level);
            final int lh = Math.max(1, h >> level);
            ensureOutputForRadius(lw, lh, radius);
            final WLTexture src = (level == 0) ? source : chain[level];
            final int[] lvlScissor = regionAtLevel(padded, level, lw, lh);
            final boolean tight = level == 0 && padded != null;

            final int[] yScissor = tight ? verticalPassRegion(readRegionPx, w, h)
                    : lvlScissor;
            final int[] xScissor = tight ? horizontalPassRegion(readRegionPx, r, w, h)
                    : lvlScissor;

            if (singlePass(radius)) {
                blit(() -> "walksylib blur 2D r=" + r, src, blurredByRadius.get(radius),
                        config2DFor(radius), level, yScissor);
            } else {
                blit(() -> "walksylib blur X r=" + r, src, temp[level], configFor(radius, false), level, xScissor);
                blit(() -> "walksylib blur Y r=" + r, temp[level], blurredByRadius.get(radius), configFor(radius, true), level, yScissor);
            }
            // Records the area now valid in the output: the Y scissor at level 0, otherwise the
            // padded region (null for the whole target).
            markBlurBuilt(radius, tight ? yScissor : padded);
        }
    }
    
    /**
     * Returns null for a radius never built; the texture has that radius's level size, not the
     * full target size.
     */
    public WLTexture getBlurredViewForRadius(int radius) {
        return blurredByRadius.get(radius);
    }
    
    /**
     * All three overlay blurs use CONTENT_BLUR_RADIUS and differ only in their slot and debug
     * name.
     */
    public WLTexture blurContentOverlay(WLTexture contentView, boolean hasInk, @Nullable float[] inkRect) {
        return blurOverlay(contentView, CONTENT_BLUR_RADIUS, "contentBlurred", 0, hasInk, inkRect);
    }
    
    public WLTexture blurPopoverContentOverlay(WLTexture popoverContentView, boolean hasInk, @Nullable float[] inkRect) {
        return blurOverlay(popoverContentView, CONTENT_BLUR_RADIUS, "popoverContentBlurred", 1, hasInk, inkRect);
    }
    
    public WLTexture blurEarlyTextOverlay(WLTexture textView, boolean hasInk, @Nullable float[] inkRect) {
        return blurOverlay(textView, CONTENT_BLUR_RADIUS, "earlyTextBlurred", 2, hasInk, inkRect);
    }

    /**
     * Converts a float corner rect {x0, y0, x1, y1} into an integer {x, y, w, h} region, rounded
     * outward and clipped; {10.4, 5.6, 20.2, 8.0} becomes {10, 5, 11, 3}. An empty result after
     * clipping gives EMPTY_REGION, and null stays null, meaning the whole target.
     */
    private static int[] regionFromDeviceRect(@Nullable float[] rect, int w, int h) {
        if (rect == null) {
            return null;
        }
        int x0 = Math.max(0, (int) Math.floor(rect[0]));
        int y0 = Math.max(0, (int) Math.floor(rect[1]));
        int x1 = Math.min(w, (int) Math.ceil(rect[2]));
        int y1 = Math.min(h, (int) Math.ceil(rect[3]));
        if (x1 <= x0 || y1 <= y0) {
            return EMPTY_REGION;
        }
        return new int[] { x0, y0, x1 - x0, y1 - y0 };
    }

    // A null region stands for the whole target, so a union with null is null.
    private static int[] unionRegion(@Nullable int[] a, @Nullable int[] b) {
        if (a == null || b == null) {
            return null;
        }
        // An empty operand adds nothing, so the other operand is returned as it is.
        if (b[2] <= 0 || b[3] <= 0) {
            return a;
        }
        if (a[2] <= 0 || a[3] <= 0) {
            return b;
        }
        // Bounding box of both regions, e.g. {0, 0, 10, 10} and {20, 5, 5, 5} give {0, 0, 25, 10}.
        int x0 = Math.min(a[0], b[0]);
        int y0 = Math.min(a[1], b[1]);
        int x1 = Math.max(a[0] + a[2], b[0] + b[2]);
        int y1 = Math.max(a[1] + a[3], b[1] + b[3]);
        return new int[] { x0, y0, x1 - x0, y1 - y0 };
    }
    
    /**
     * Blurs one overlay texture at radius into overlayBlur[index] at the radius's level size. With
     * no ink it returns a cleared texture, clearing it only if the slot may still hold ink.
     * Otherwise the downsample and blur passes run inside the union of this frame's and the
     * previous frame's padded ink areas, and this frame's area then replaces the stored one.
     */
    private WLTexture blurOverlay(WLTexture source, int radius, String name, int index, boolean hasInk, @Nullable float[] inkRect) {
        ensurePipelines();
        final int w = WLRenderSystem.targetWidth();
        final int h = WLRenderSystem.targetHeight();
        final int level = levelForRadius(radius);
        final int lw = Math.max(1, w >> level);
        final int lh = Math.max(1, h >> level);
        
        // A new or resized texture is cleared and marked inked, with an empty previous region.
        if (overlayBlur[index] == null || overlayBlur[index].width() != lw || overlayBlur[index].height() != lh) {
            if (overlayBlur[index] != null) {
                overlayBlur[index].close();
            }
            overlayBlur[index] = WLRenderSystem.colorTexture("walksylib " + name, lw, lh);
            overlayBlurHasInk[index] = true;
            WLRenderSystem.clear(overlayBlur[index]);
            overlayBlurRegion[index] = EMPTY_REGION;
        }

        if (!hasInk) {
            if (overlayBlurHasInk[index]) {
                WLRenderSystem.clear(overlayBlur[index]);
                overlayBlurHasInk[index] = false;
                overlayBlurRegion[index] = EMPTY_REGION;
            }
            return overlayBlur[index];
        }
        // The pyramid is needed only once there is ink to blur; chain and temp are shared scratch,
        // so intermediates from earlier blurs are overwritten here.
        ensurePyramid(w, h);

        // Every pass is scissored to the union of this frame's and last frame's
        // padded ink regions, so last frame's blurred ink is overwritten as well.
        final int[] current = regionFromDeviceRect(inkRect, w, h);
        final int[] padded = (current == null)
                ? null
                : paddedRegion(current, List.of(radius), w, h);
        // A null on either side, from a missing ink rect or padding that reaches the whole target,
        // widens area to the whole target.
        final int[] area = unionRegion(padded, overlayBlurRegion[index]);
        overlayBlurRegion[index] = padded;

        // Example for radius 80: levels 1 and 2 are downsampled, then the X and Y passes run at
        // quarter resolution with effective radius 20.
        for (int l = 1; l <= level; l++) {
            final WLTexture src = (l == 1) ? source : chain[l - 1];
            final int lv = l;
            blit(() -> "walksylib " + name + " downsample L" + lv, src, chain[l], downsampleConfig, l,
                    regionAtLevel(area, l, Math.max(1, w >> l), Math.max(1, h >> l)));
        }
        final WLTexture src = (level == 0) ? source : chain[level];
        final int[] levelArea = regionAtLevel(area, level, lw, lh);
        if (singlePass(radius)) {
            blit(() -> "walksylib " + name + " 2D", src, overlayBlur[index], config2DFor(radius), level, levelArea);
        } else {
            blit(() -> "walksylib " + name + " X", src, temp[level], configFor(radius, false), level, levelArea);
            blit(() -> "walksylib " + name + " Y", temp[level], overlayBlur[index], configFor(radius, true), level, levelArea);
        }
        overlayBlurHasInk[index] = true;
        return overlayBlur[index];
    }
    
}
