package main.walksy.lib.core.render.glass;

import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/** Composites liquid-glass panels onto the frame: blur precomputes followed by one glass pass per slot. */
public final class LiquidGlassComposite {

	private static final Supplier<String> GLASS_PASS_LABEL = () -> "walksylib liquid glass pass";
	private static final String[] BLUR_SAMPLERS = {
		"Sampler1", "Sampler2", "Sampler3", "Sampler4", "Sampler5"
	};

	/** Samplers for the foreground stratum textures, bound after the blur samplers. */
	private static final String[] STRATA_SAMPLERS = {
		"Sampler6", "Sampler7", "Sampler8", "Sampler9", "Sampler10", "Sampler11"
	};

	private LiquidGlassComposite() {}

	/** Composite the main (bottom) slots onto the main target, together with the foreground strata. */
	public static void renderMain() {
		LiquidGlassUniforms glassUniforms = WLRenderSystem.glassUniforms();
		if (glassUniforms.getCount() <= 0) {
			return;
		}
		if (decideLayer()) {
			// Layer frames render through the layer target instead.
			if (glassUniforms.layerUpdate() && glassUniforms.splitRequested()) {
				renderLayer(glassUniforms);
			}
			return;
		}
		boolean strataOff = false;
		// Stratum beds that actually have content this frame.
		boolean textUsed = !strataOff && WLRenderSystem.hasEarlyText();
		boolean contentUsed = !strataOff
			&& (WLRenderSystem.contentStratum().hasRowContent() || WLRenderSystem.hasContentText());
		boolean popoverUsed = !strataOff
			&& (WLRenderSystem.contentStratum().hasPopoverContent() || WLRenderSystem.hasPopoverText());
		// Every bed is prepared each frame; only the used ones are flushed into.
		WLTexture glassTextTarget = WLRenderSystem.glassRuntime().prepareEarlyTextTarget(textUsed);
		if (textUsed) {
			WLRenderSystem.flushEarlyText(glassTextTarget);
		}
		WLTexture glassContentTarget = WLRenderSystem.glassRuntime().prepareContentTarget(contentUsed);
		if (contentUsed) {
			WLRenderSystem.contentStratum().flush(glassContentTarget);
			WLRenderSystem.flushContentText(glassContentTarget);
		}
		WLTexture glassPopoverContentTarget =
			WLRenderSystem.glassRuntime().preparePopoverContentTarget(popoverUsed);
		if (popoverUsed) {
			WLRenderSystem.contentStratum().flushPopover(glassPopoverContentTarget);
			WLRenderSystem.flushPopoverText(glassPopoverContentTarget);
		}
		// Tell the shaders which foreground sets exist, then re-upload the slot buffers.
		glassUniforms.setStrataUsed(textUsed, contentUsed, popoverUsed);
		glassUniforms.upload();
		boolean blurOff = false;
		// Each stratum is blurred from its own overlay, only when the shaders read the blurred copy.
		WLTexture glassContentBlurred = WLRenderSystem.glassRuntime().blurContentOverlay(
			glassContentTarget,
			!blurOff && contentUsed && glassUniforms.blurredContentIsRead(),
			WLRenderSystem.contentBounds().toDeviceRect());
		WLTexture glassPopoverContentBlurred = WLRenderSystem.glassRuntime().blurPopoverContentOverlay(
			glassPopoverContentTarget,
			!blurOff && popoverUsed && glassUniforms.blurredPopoverIsRead(),
			WLRenderSystem.popoverContentBounds().toDeviceRect());
		WLTexture glassTextBlurred = WLRenderSystem.glassRuntime().blurEarlyTextOverlay(
			glassTextTarget,
			!blurOff && textUsed && glassUniforms.blurredTextIsRead(),
			WLRenderSystem.earlyTextBounds().toDeviceRect());
		// Per-stratum bounds (device pixels), published before compositeSlots runs its passes.
		glassUniforms.setStratumBounds(
			WLRenderSystem.earlyTextBounds().toDeviceRect(),
			WLRenderSystem.contentBounds().toDeviceRect(),
			WLRenderSystem.popoverContentBounds().toDeviceRect());
		// Main slots are the range [0, mainSlotCount). renderTop composites the rest.
		compositeSlots(glassUniforms, 0, glassUniforms.getMainSlotCount(), blurOff,
			new Strata(
				glassTextTarget, glassTextBlurred,
				glassContentTarget, glassContentBlurred,
				glassPopoverContentTarget, glassPopoverContentBlurred));
	}

	/** Frame for which layerArea has claimed this frame's rendering. */
	private static long claimedFrame = -1L;

	// The layer decision is cached per frame, since it uploads the uniforms.
	private static long decidedFrame = -1L;
	private static boolean decidedLayer;

	/** True when this frame's glass is rendered through the layer target. */
	private static boolean decideLayer() {
		long frame = WLRenderSystem.frameId();
		if (decidedFrame == frame) {
			return decidedLayer;
		}
		// The frame is recorded before the early return, so an empty frame is also decided only
		// once and later calls skip the upload.
		decidedFrame = frame;
		LiquidGlassUniforms renderer = WLRenderSystem.glassUniforms();
		if (renderer.getCount() <= 0) {
			decidedLayer = false;
			return false;
		}
		boolean blurOff = false;
		boolean textUsed = !blurOff && WLRenderSystem.hasEarlyText();
		boolean contentUsed = !blurOff
			&& (WLRenderSystem.contentStratum().hasRowContent() || WLRenderSystem.hasContentText());
		boolean popoverUsed = !blurOff
			&& (WLRenderSystem.contentStratum().hasPopoverContent() || WLRenderSystem.hasPopoverText());
		renderer.setStrataUsed(textUsed, contentUsed, popoverUsed);
		// The flags must be set before this upload because layerMode is read from the uploaded
		// state.
		renderer.upload(); // layerMode is read after the strata uses are final
		decidedLayer = renderer.layerMode();
		return decidedLayer;
	}

	/** Claims the given frame once and returns its layer area; null when the frame is not the
	 *  current one, is already claimed, or is not rendered through the layer target. */
	public static int @Nullable [] layerArea(long frameId) {
		// A stale frame id or a second call in the same frame returns null without rendering, so
		// each frame is claimed at most once.
		if (frameId != WLRenderSystem.frameId() || claimedFrame == frameId) {
			return null;
		}
		if (!decideLayer()) {
			// When a split is requested, the frame is left unclaimed and nothing is drawn here;
			// renderMain handles that frame instead.
			if (!WLRenderSystem.glassUniforms().splitRequested()) {
				// Non-layer frame: claim it and render the main composite here.
				claimedFrame = frameId;
				renderMain();
			}
			return null;
		}
		claimedFrame = frameId;
		LiquidGlassUniforms renderer = WLRenderSystem.glassUniforms();
		// Split frames render their layer from renderMain instead.
		if (renderer.layerUpdate() && !renderer.splitRequested()) {
			renderLayer(renderer);
		}
		return renderer.layerArea();
	}

	private static void renderLayer(LiquidGlassUniforms renderer) {
		LiquidGlassPrecomputeRuntime runtime = WLRenderSystem.glassRuntime();
		WLTexture mainTarget = WLRenderSystem.mainTarget();
		int fbW = WLRenderSystem.targetWidth();
		int fbH = WLRenderSystem.targetHeight();

		runtime.beginComposite();
		List<Integer> blurRadii = renderer.getBlurRadiiForSlot(0);
		// With inline layer blur nothing is prebuilt here, and blur samplers with no built view
		// fall back to the main target.
		if (!renderer.layerBlurInline()) {
			int[][] readRegions = renderer.getBlurRegions(0, fbW, fbH);
			if (readRegions != null) {
				runtime.buildBlursPerRadius(mainTarget, blurRadii, r -> renderer.getBlurRegionsForRadius(0, r, fbW, fbH), readRegions);
			} else {
				runtime.buildBlurs(mainTarget, blurRadii, renderer.getBlurRegion(0, fbW, fbH));
			}
		}
		int[] area = renderer.layerArea();
		int[][] splitRects = renderer.getPassScissors(0, fbW, fbH);
		// A single pass scissor is drawn through the layer area instead of through the split
		// rects.
		boolean multi = splitRects != null && splitRects.length > 1;
		if (multi) {
			// Several disjoint scissored quads are drawn into the layer target, so clear it first.
			WLRenderSystem.clear(runtime.layerTarget());
		}
		try (WLPass pass = WLRenderSystem.pass(() -> "walksylib liquid glass layer", runtime.layerTarget())) {
			pass.pipeline(LiquidGlassPipelines.getGuiPipeline());
			pass.uniform("SamplerInfo", renderer.getSamplerInfoBuffer());
			pass.uniform("CustomUniforms", renderer.getCustomUniformsBuffer(0));
			pass.uniform("WidgetInfo", renderer.getWidgetInfoBuffer(0));
			pass.uniform("BgConfig", renderer.getBgConfigBuffer());
			pass.texture("Sampler0", mainTarget, WLFilter.LINEAR);
			// The main target stands in for every stratum in the layer pass.
			for (String s : STRATA_SAMPLERS) {
				pass.texture(s, mainTarget, WLFilter.LINEAR);
			}
			// Every blur sampler is bound; missing levels fall back to the main target.
			for (int k = 0; k < BLUR_SAMPLERS.length; k++) {
				WLTexture tex = null;
				int j = k - 1;
				if (j >= 0 && j < blurRadii.size()) {
					tex = runtime.getBlurredViewForRadius(blurRadii.get(j));
				}
				pass.texture(BLUR_SAMPLERS[k], tex != null ? tex : mainTarget, WLFilter.LINEAR);
			}
			if (multi) {
				for (int[] s : splitRects) {
					pass.scissor(s[0], s[1], s[2], s[3]);
					pass.drawFullscreenQuad();
				}
			} else {
				pass.scissor(area[0], area[1], area[2], area[3]);
				pass.drawFullscreenQuad();
			}
		}
		// The layer is marked valid only after its pass has closed.
		renderer.markLayerValid();
	}

	/** Composite the top slots over the frame, then flush the top content and text. */
	public static void renderTop() {
		LiquidGlassUniforms renderer = WLRenderSystem.glassUniforms();
		if (renderer.getTopCount() > 0) {
			renderer.upload();
			boolean blurOff = false;
			// Top panels get no strata binds.
			compositeSlots(renderer, renderer.getMainSlotCount(), renderer.getSlotCount(), blurOff,
				Strata.NONE);
		}
		// Top content is drawn after the top panels, so it stays on top of them.
		WLRenderSystem.contentStratum().flushTop(WLRenderSystem.mainTarget());
		WLRenderSystem.flushTopText();
	}

	private record Strata(
		@Nullable WLTexture text,
		@Nullable WLTexture textBlurred,
		@Nullable WLTexture content,
		@Nullable WLTexture contentBlurred,
		@Nullable WLTexture popover,
		@Nullable WLTexture popoverBlurred
	) {

		static final Strata NONE = new Strata(
			null, null, null, null, null, null);
	}

	private static void compositeSlots(
		LiquidGlassUniforms renderer,
		int slotStart,
		int slotEnd,
		boolean blurOff,
		Strata strata
	) {
		// An empty or inverted slot range does nothing, not even beginComposite.
		if (slotEnd <= slotStart) {
			return;
		}
		LiquidGlassPrecomputeRuntime runtime = WLRenderSystem.glassRuntime();
		WLTexture mainTarget = WLRenderSystem.mainTarget();
		int fbW = WLRenderSystem.targetWidth();
		int fbH = WLRenderSystem.targetHeight();
		// Low debug steps composite without any scissoring.
		boolean scissorOff = WLRenderSystem.glassAnim().debugStep() <= 1.5f;
		runtime.beginComposite();
		for (int i = slotStart; i < slotEnd; i++) {
			int[] slotScissor = scissorOff ? null : renderer.getPassScissor(i, fbW, fbH);
			if (slotScissor != null && (slotScissor[2] <= 0 || slotScissor[3] <= 0)) {
				// Nothing visible to composite, but the overlay beds may still be due after this slot.
				markStrataWritten(runtime, compositeStrata(renderer, i, fbW, fbH, mainTarget, strata));
				continue;
			}
			// A slot blending over blurs the main target directly and needs no scene capture.
			boolean blendOver = !scissorOff && renderer.slotBlendsOver(i);
			// A blend-over slot always fetches its radii, because its base texture is the first
			// blurred view.
			List<Integer> slotBlurRadii = blurOff && !blendOver ? List.of() : renderer.getBlurRadiiForSlot(i);
			int[] slotBlurRegion = renderer.getBlurRegion(i, fbW, fbH);
			WLTexture sceneView = null;
			if (!blendOver) {
				// Without scissoring the whole frame is captured (null region).
				int[] captureRegion = scissorOff ? null
					: union(union(slotScissor,
							renderer.getReadRegion(i, fbW, fbH)),
							runtime.blurSourceRegion(slotBlurRegion, slotBlurRadii));
				sceneView = runtime.captureSceneRegion(captureRegion);
			}
			int[][] fusedRegions = scissorOff ? null : renderer.getBlurRegions(i, fbW, fbH);
			if (fusedRegions != null) {
				// The lambda needs an effectively final copy of the loop index.
				int n = i;
				runtime.buildBlursPerRadius(blendOver ? mainTarget : sceneView, slotBlurRadii,
					r -> renderer.getBlurRegionsForRadius(n, r, fbW, fbH), fusedRegions);
			} else {
				runtime.buildBlurs(blendOver ? mainTarget : sceneView, slotBlurRadii, slotBlurRegion);
			}
			int[][] scissors = scissorOff ? null : renderer.getPassScissors(i, fbW, fbH);
			// Base texture: the first blurred view when blending over, the scene capture otherwise.
			WLTexture baseTex = blendOver
				? runtime.getBlurredViewForRadius(slotBlurRadii.get(0)) : sceneView;
			try (WLPass pass = WLRenderSystem.pass(GLASS_PASS_LABEL, mainTarget)) {
				pass.pipeline(blendOver
					? main.walksy.lib.core.render.glass.LiquidGlassPipelines.getGuiOverPipeline()
					: main.walksy.lib.core.render.glass.LiquidGlassPipelines.getGuiPipeline());
				pass.uniform("SamplerInfo", renderer.getSamplerInfoBuffer());
				pass.uniform("CustomUniforms", renderer.getCustomUniformsBuffer(i));
				pass.uniform("WidgetInfo", renderer.getWidgetInfoBuffer(i));
				pass.uniform("BgConfig", renderer.getBgConfigBuffer());
				pass.texture("Sampler0", baseTex, WLFilter.LINEAR);
				// Missing strata fall back to the base texture.
				pass.texture("Sampler6", orScene(strata.text(), baseTex), WLFilter.LINEAR);
				pass.texture("Sampler7", orScene(strata.content(), baseTex), WLFilter.LINEAR);
				pass.texture("Sampler8", orScene(strata.contentBlurred(), baseTex), WLFilter.LINEAR);
				pass.texture("Sampler9", orScene(strata.popover(), baseTex), WLFilter.LINEAR);
				pass.texture("Sampler10", orScene(strata.popoverBlurred(), baseTex), WLFilter.LINEAR);
				pass.texture("Sampler11", orScene(strata.textBlurred(), baseTex), WLFilter.LINEAR);
				// Every blur sampler is bound; missing levels fall back to the base texture.
				for (int k = 0; k < BLUR_SAMPLERS.length; k++) {
					WLTexture tex = null;
					int j = k - 1;
					if (j >= 0 && j < slotBlurRadii.size()) {
						tex = runtime.getBlurredViewForRadius(slotBlurRadii.get(j));
					}
					pass.texture(BLUR_SAMPLERS[k], tex != null ? tex : baseTex, WLFilter.LINEAR);
				}
				if (scissors == null) {
					pass.noScissor();
					pass.drawFullscreenQuad();
				} else {
					for (int[] s : scissors) {
						pass.scissor(s[0], s[1], s[2], s[3]);
						pass.drawFullscreenQuad();
					}
				}
			}
			// This composite wrote this scissor (or the full frame when null).
			runtime.markTargetWritten(slotScissor);
			markStrataWritten(runtime, compositeStrata(renderer, i, fbW, fbH, mainTarget, strata));
		}
	}

	private static void markStrataWritten(
		LiquidGlassPrecomputeRuntime runtime,
		int @Nullable [] written
	) {
		if (written != null) {
			runtime.markTargetWritten(written);
		}
	}

	private static int @Nullable [] union(
		int @Nullable [] a,
		int @Nullable [] b
	) {
		// Full frame absorbs anything. Empty boxes are ignored, for example {0,0,10,10} and
		// {5,5,10,10} give {0,0,15,15}, while {0,0,10,10} and {3,3,0,4} give {0,0,10,10}.
		if (a == null || b == null) {
			return null; // null stands for the full frame
		}
		if (b[2] <= 0 || b[3] <= 0) {
			return a; // empty box: keep a
		}
		if (a[2] <= 0 || a[3] <= 0) {
			return b;
		}
		int minX = Math.min(a[0], b[0]);
		int minY = Math.min(a[1], b[1]);
		int maxX = Math.max(a[0] + a[2], b[0] + b[2]);
		int maxY = Math.max(a[1] + a[3], b[1] + b[3]);
		return new int[]{minX, minY, maxX - minX, maxY - minY};
	}

	private static WLTexture orScene(@Nullable WLTexture stratum, WLTexture scene) {
		return stratum != null ? stratum : scene;
	}

	private static int @Nullable [] compositeStrata(
		LiquidGlassUniforms renderer,
		int slot,
		int fbW,
		int fbH,
		WLTexture target,
		Strata strata
	) {
		// Composites the content and popover beds that are due after this slot and returns the
		// bounding box of what was written, or null when nothing was.
		int[] written = null;
		// Content (kind 0) is composited before popover (kind 1), so on overlap the popover bed
		// ends up on top.
		for (int kind = 0; kind < 2; kind++) {
			boolean isContent = kind == 0;
			boolean due = isContent
				? renderer.contentCompositesAfter(slot) : renderer.popoverCompositesAfter(slot);
			WLTexture bed = due
				? (isContent ? strata.content() : strata.popover()) : null;
			if (bed != null) {
				int[] rect = renderer.getOverlayCompositeScissor(isContent, fbW, fbH);
				// A null rect composites over the full frame. A zero-width or zero-height rect is
				// skipped and adds nothing to the written box.
				if (rect == null || (rect[2] > 0 && rect[3] > 0)) {
					WLRenderSystem.glassRuntime().compositeOverlay(bed, target, rect);
					// A full-frame write is recorded as {0, 0, fbW, fbH} so it can be merged with
					// the other bed's box.
					int[] box = rect != null ? rect : new int[]{
						0, 0, fbW, fbH
					};
					if (written == null) {
						written = new int[]{
							box[0], box[1], box[2], box[3]
						};
					} else {
						// The result grows to the bounding box of both beds, for example
						// {0,0,10,10} and {20,0,5,5} give {0,0,25,10}.
						int minX = Math.min(written[0], box[0]);
						int minY = Math.min(written[1], box[1]);
						int maxX = Math.max(written[0] + written[2], box[0] + box[2]);
						int maxY = Math.max(written[1] + written[3], box[1] + box[3]);
						written = new int[]{minX, minY, maxX - minX, maxY - minY};
					}
				}
			}
		}
		return written;
	}
}
