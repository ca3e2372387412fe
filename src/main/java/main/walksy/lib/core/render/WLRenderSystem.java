/*
 * Holds per-frame render state in static fields and passes GPU resource calls straight through to
 * WLGpu. beginFrame must run once per frame before the per-frame queries. It clamps and records
 * the frame delta, advances the glass uniforms and animation, resets motion depth, deferred HUD
 * text and overlay bounds, and increments the frame counter. HUD text deferred between nested
 * beginHud/endHud calls is submitted when the outermost endHud brings the depth back to zero. Text
 * queue marks tag runs of queued MSDF and bitmap text into early, content, popover, dev and top
 * layers, and the layers are later flushed separately. Top-layer glass is deferred to a present
 * hook once that hook has reported in.
 */
package main.walksy.lib.core.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;
import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.glass.LiquidGlassPrecomputeRuntime;
import main.walksy.lib.core.render.glass.LiquidGlassUniforms;
import main.walksy.lib.core.render.glass.runtime.LiquidGlassAnim;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLGpu;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipeline;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class WLRenderSystem {

	/**
	 * Caps the delta fed to animations, so a 2 s gap between frames is treated as 0.1 s.
	 */
	private static final double MAX_FRAME_DELTA_SECONDS = 0.1;
	/**
	 * Read once at class load; when vulkanmod is present, texture copy and HUD batching are both
	 * reported as unavailable.
	 */
	private static final boolean VULKANMOD = FabricLoader.getInstance().isModLoaded("vulkanmod");

	/**
	 * Used by frameDeltaTicks to convert seconds to game ticks: a 0.05 s frame gives 1 tick.
	 */
	private static final float TICKS_PER_SECOND = 20f;

	private static final ContentStratum CONTENT_STRATUM = new ContentStratum();
	private static final ContentDefocus CONTENT_DEFOCUS = new ContentDefocus();
	private static final Cursors CURSORS = new Cursors();
	private static final LiquidGlassAnim GLASS_ANIM = new LiquidGlassAnim();

	private static final OverlayBounds EARLY_TEXT_BOUNDS = new OverlayBounds();
	private static final OverlayBounds CONTENT_BOUNDS = new OverlayBounds();
	private static final OverlayBounds POPOVER_CONTENT_BOUNDS = new OverlayBounds();

	private static LiquidGlassUniforms glassUniforms;
	private static LiquidGlassPrecomputeRuntime glassRuntime;

	private static float frameDeltaSeconds;
	/**
	 * Negative until the first beginFrame, which then reports a zero delta rather than the time
	 * since an arbitrary nanoTime origin.
	 */
	private static long lastFrameNanos = -1L;
	/**
	 * Nesting counters that the end methods keep at zero or above. beginFrame forces motionDepth
	 * back to zero each frame but leaves hudDepth as it is.
	 */
	private static int motionDepth;
	private static int hudDepth;

	private static final List<WLElement> HUD_TEXT = new ArrayList<>();
	private static GuiContext hudTextContext;

	/**
	 * Incremented once per beginFrame.
	 */
	private static long frameId;
	/**
	 * presentHookSeen latches true on the first takeDeferredTop call and is never cleared, so from
	 * then on finishGuiFrame may defer top glass.
	 */
	private static boolean presentHookSeen;
	private static boolean frameEndHookSeen;
	private static boolean topDeferred;

	private WLRenderSystem() {
	}

	public static void beginFrame() {
		long now = System.nanoTime();
		// Elapsed time is clamped to [0, MAX_FRAME_DELTA_SECONDS]: 16,666,667 ns gives about
		// 0.0167 s, 250 ms gives 0.1 and a clock that went backwards gives 0.
		double deltaSeconds =
			lastFrameNanos < 0L
				? 0.0
				: Math.min(Math.max((now - lastFrameNanos) / 1_000_000_000.0, 0.0), MAX_FRAME_DELTA_SECONDS);
		lastFrameNanos = now;
		frameDeltaSeconds = (float) deltaSeconds;
		// The glass uniforms and animation receive the double-precision delta; frameDeltaSeconds
		// keeps a float copy for the getters.
		glassUniforms().beginFrame(deltaSeconds);
		GLASS_ANIM.update(deltaSeconds);
		// Resetting here drops any unbalanced motion nesting, HUD text that no endHud flushed, and
		// the previous frame's overlay bounds.
		motionDepth = 0;
		HUD_TEXT.clear();
		hudTextContext = null;
		frameId++;
		CONTENT_STRATUM.discardStale();
		EARLY_TEXT_BOUNDS.reset();
		CONTENT_BOUNDS.reset();
		POPOVER_CONTENT_BOUNDS.reset();
	}

	public static long frameId() {
		return frameId;
	}

	public static void beginHud() {
		hudDepth++;
	}

	public static void endHud() {
		hudDepth = Math.max(0, hudDepth - 1);
		// Only the outermost endHud flushes: after two beginHud calls, the first endHud leaves
		// depth 1 and keeps the queue. Every queued element goes to the context from the last
		// deferHudText call. An extra endHud at depth 0 still flushes instead of taking the depth
		// negative.
		if (hudDepth == 0 && !HUD_TEXT.isEmpty()) {
			GuiContext context = hudTextContext;
			for (WLElement element : HUD_TEXT) {
				context.submit(element);
			}
			HUD_TEXT.clear();
			hudTextContext = null;
		}
	}

	public static void deferHudText(GuiContext context, WLElement element) {
		// Each call replaces the stored context. Elements are later submitted in insertion order.
		hudTextContext = context;
		HUD_TEXT.add(element);
	}

	public static boolean inHud() {
		return hudDepth > 0;
	}

	public static void beginMotion() {
		motionDepth++;
	}

	public static void endMotion() {
		motionDepth = Math.max(0, motionDepth - 1);
	}

	public static boolean inMotion() {
		return motionDepth > 0;
	}

	public static void discardFrameTime() {
		// Restarts the frame clock without computing a delta, so the next beginFrame measures only
		// from this point.
		lastFrameNanos = System.nanoTime();
	}

	public static void beginScreenFrame() {
		CURSORS.beginFrame();
	}

	public static void endScreenFrame(WLGraphics2D graphics) {
		CURSORS.apply(graphics);
	}

	public static void renderGlass() {
		LiquidGlassComposite.renderMain();
	}

	public static void renderGlassTop() {
		LiquidGlassComposite.renderTop();
	}

	public static void finishGuiFrame() {
		// Once a present hook has been seen and top glass exists, drawing is left to whoever calls
		// takeDeferredTop. Otherwise top glass is drawn right away, which always happens before
		// any hook has reported in.
		if (presentHookSeen && glassUniforms().getTopCount() > 0) {
			topDeferred = true;
			return;
		}

		renderGlassTop();
	}

	/**
	 * Read-and-clear: returns true at most once per deferral. It also marks the present hook as
	 * seen, which enables deferral in finishGuiFrame.
	 */
	public static boolean takeDeferredTop() {
		presentHookSeen = true;
		boolean deferred = topDeferred;
		topDeferred = false;
		return deferred;
	}

	/**
	 * Behaves like takeDeferredTop but also records that the frame-end hook exists, which
	 * frameEndHookSeen then reports.
	 */
	public static boolean takeDeferredTopAtFrameEnd() {
		frameEndHookSeen = true;
		return takeDeferredTop();
	}

	public static boolean frameEndHookSeen() {
		return frameEndHookSeen;
	}

	public static void flushText() {
		MsdfRenderQueue.flush();
		BitmapTextRenderQueue.flush();
	}

	public static void flushDev() {
	}

	/**
	 * Snapshots the current queue lengths. Passing the mark to a mark method after more text is
	 * queued tags every item added since the snapshot into that layer.
	 */
	public static TextQueueMark textMark() {
		return new TextQueueMark(MsdfRenderQueue.queuedCount(), BitmapTextRenderQueue.queuedCount());
	}

	public static void markEarlyText(TextQueueMark mark) {
		MsdfRenderQueue.markEarlySince(mark.msdf());
		BitmapTextRenderQueue.markEarlySince(mark.bitmap());
	}

	public static void markContentText(TextQueueMark mark) {
		MsdfRenderQueue.markContentSince(mark.msdf());
		BitmapTextRenderQueue.markContentSince(mark.bitmap());
	}

	public static void markPopoverText(TextQueueMark mark) {
		MsdfRenderQueue.markPopoverContentSince(mark.msdf());
		BitmapTextRenderQueue.markPopoverContentSince(mark.bitmap());
	}

	public static void markDevText(TextQueueMark mark) {
		MsdfRenderQueue.markDevSince(mark.msdf());
		BitmapTextRenderQueue.markDevSince(mark.bitmap());
	}

	public static void markTopText(TextQueueMark mark) {
		MsdfRenderQueue.markTopSince(mark.msdf());
		BitmapTextRenderQueue.markTopSince(mark.bitmap());
	}

	public static boolean hasEarlyText() {
		// Early text also counts content-stratum content, which flushEarlyText draws before the
		// two text queues.
		return CONTENT_STRATUM.hasEarlyContent() || MsdfRenderQueue.hasEarly() || BitmapTextRenderQueue.hasEarly();
	}

	public static boolean hasContentText() {
		return MsdfRenderQueue.hasContent() || BitmapTextRenderQueue.hasContent();
	}

	public static boolean hasPopoverText() {
		return MsdfRenderQueue.hasPopoverContent() || BitmapTextRenderQueue.hasPopoverContent();
	}

	public static void flushEarlyText(WLTexture target) {
		CONTENT_STRATUM.flushEarly(target);
		MsdfRenderQueue.flushEarly(target);
		BitmapTextRenderQueue.flushEarly(target);
	}

	public static void flushContentText(WLTexture target) {
		MsdfRenderQueue.flushContent(target);
		BitmapTextRenderQueue.flushContent(target);
	}

	public static void flushPopoverText(WLTexture target) {
		MsdfRenderQueue.flushPopoverContent(target);
		BitmapTextRenderQueue.flushPopoverContent(target);
	}

	/**
	 * The top layer takes no target, unlike the early, content and popover layers.
	 */
	public static void flushTopText() {
		MsdfRenderQueue.flushTop();
		BitmapTextRenderQueue.flushTop();
	}

	public static ContentStratum contentStratum() {
		return CONTENT_STRATUM;
	}

	public static ContentDefocus contentDefocus() {
		return CONTENT_DEFOCUS;
	}

	public static Cursors cursors() {
		return CURSORS;
	}

	public static float frameDeltaSeconds() {
		return frameDeltaSeconds;
	}

	public static float frameDeltaTicks() {
		return frameDeltaSeconds * TICKS_PER_SECOND;
	}

	public static LiquidGlassAnim glassAnim() {
		return GLASS_ANIM;
	}

	public static LiquidGlassUniforms glassUniforms() {
		// Created lazily on first access; beginFrame triggers this on its first call.
		if (glassUniforms == null) {
			glassUniforms = new LiquidGlassUniforms();
		}
		return glassUniforms;
	}

	public static LiquidGlassPrecomputeRuntime glassRuntime() {
		if (glassRuntime == null) {
			glassRuntime = new LiquidGlassPrecomputeRuntime();
		}
		return glassRuntime;
	}

	public static OverlayBounds earlyTextBounds() {
		return EARLY_TEXT_BOUNDS;
	}

	public static OverlayBounds contentBounds() {
		return CONTENT_BOUNDS;
	}

	public static OverlayBounds popoverContentBounds() {
		return POPOVER_CONTENT_BOUNDS;
	}

	public static WLPipeline pipeline(WLPipelineSpec spec) {
		return WLGpu.pipeline(spec);
	}

	public static WLUniformBuffer uniformBuffer(String label, int size) {
		return WLGpu.uniformBuffer(label, size);
	}

	public static WLVertexBuffer vertexBuffer(String label) {
		return WLGpu.vertexBuffer(label);
	}

	public static WLTexture colorTexture(String label, int width, int height) {
		return WLGpu.colorTexture(label, width, height);
	}

	public static WLTexture texture(AbstractTexture texture) {
		return WLGpu.texture(texture);
	}

	public static WLTexture texture(Identifier id) {
		return WLGpu.texture(id);
	}

	public static WLTexture withFilter(WLTexture texture, WLFilter filter) {
		return WLGpu.withFilter(texture, filter);
	}

	public static WLTexture mainTarget() {
		return WLGpu.mainTarget();
	}

	public static int targetWidth() {
		return WLGpu.targetWidth();
	}

	public static int targetHeight() {
		return WLGpu.targetHeight();
	}

	public static void clear(WLTexture texture) {
		WLGpu.clear(texture);
	}

	public static void copyMainTo(WLTexture destination) {
		WLGpu.copyMainTo(destination);
	}

	public static boolean supportsTextureCopy() {
		return !VULKANMOD;
	}

	public static boolean vulkanMod() {
		return VULKANMOD;
	}

	public static boolean hudBatching() {
		// True only when vulkanmod is absent and GuiContext also reports vanilla batching.
		return !VULKANMOD && GuiContext.vanillaBatching();
	}

	public static boolean renderTargetsBottomUp() {
		return WLGpu.renderTargetsBottomUp();
	}

	public static WLTransform transform(Matrix4f modelView) {
		return WLGpu.transform(modelView);
	}

	public static WLPass pass(Supplier<String> label, WLTexture target) {
		return WLGpu.pass(label, target);
	}
}
