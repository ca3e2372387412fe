/*
 * Shows one glass popover panel at a time. A LiquidMorph grows it from an anchor rectangle into a
 * laid-out panel rectangle, and each frame the host draws the glass, an optional bloom, the
 * content and a trigger handoff. Opening new content while a panel is up moves the old content
 * into a retiring slot with its own morph, clock and scroll ride. That slot keeps animating
 * underneath until it ends, and its morph is then kept as a spare for the next swap. extract must
 * run every frame: it advances the clocks, follows moving anchors, updates the morphs, draws, and
 * ends content whose close has finished. The input methods first end a lingering closed popover,
 * then route events to the content, and a static weak set of registered hosts answers whether any
 * panel is open, contains a point or covers a region.
 */
package main.walksy.lib.core.gui.modal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.LiquidMorph;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class PopoverHost {

	private static final float SURFACE_EDGE_WIDTH = 1.0f;
	/**
	 * Hosts are added in openInternal and removed in extract once they hold no content. The weak
	 * keys mean a host that is no longer reachable drops out of the set without an explicit
	 * remove.
	 */
	private static final Set<PopoverHost> OPEN_HOSTS = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Holds every layer any host was constructed with. Entries are never removed, so isPanelLayer
	 * stays true for layers of discarded hosts.
	 */
	private static final Set<Integer> PANEL_LAYERS = ConcurrentHashMap.newKeySet();

	/**
	 * Hosts that are closing do not count, so a panel that is animating shut already reads as not
	 * open.
	 */
	public static boolean anyOpen() {
		for (PopoverHost host : OPEN_HOSTS) if (host.isOpen() && !host.isClosing()) return true;
		return false;
	}

	/**
	 * Closing hosts are skipped here as well; containsPoint additionally needs content and a
	 * laid-out panel.
	 */
	public static boolean anyPanelContains(double mouseX, double mouseY) {
		for (PopoverHost host : OPEN_HOSTS) if (!host.isClosing() && host.containsPoint(mouseX, mouseY)) return true;
		return false;
	}

	/**
	 * Only hosts on a strictly higher layer count, so a caller on layer 30 is covered by a
	 * layer-31 panel but not by its own layer. Closing hosts still count here.
	 */
	public static boolean anyPanelIntersects(float x0, float y0, float x1, float y1, int layer) {
		for (PopoverHost host : OPEN_HOSTS) {
			if (host.panelLayer > layer && host.intersects(x0, y0, x1, y1)) return true;
		}
		return false;
	}


	public static final int PANEL_LAYER = 30;

	/**
	 * Fixed at 31 for the default host; contentLayer() gives the same one-above relation for a
	 * host built with another layer.
	 */
	public static final int CONTENT_LAYER = PANEL_LAYER + 1;

	/**
	 * Replaced in retireCurrent by the spare or a fresh morph, so code must not hold on to it
	 * across an open.
	 */
	private LiquidMorph morph = new LiquidMorph();
	/**
	 * Records the handoff fade drawn on the previous frame. When the fade drops to zero, one final
	 * draw happens at fade 0 before drawing stops.
	 */
	private float handoffEmitted;

	private final int panelLayer;

	private final MorphProfile morphProfile;

	public static final int SCREEN_MARGIN = 6;

	public static final float SURFACE_TINT_ALPHA = 0.78f;

	private static final float PANEL_OUTLINE_WIDTH = 1.0f;
	private static final int PANEL_OUTLINE_COLOR = 0x000000;

	private static final float LIGHT_SHADOW_ALPHA = 0.18f;
	private static final float DARK_SHADOW_ALPHA = 0.45f;
	private static final float LIGHT_OUTLINE_ALPHA = 0.70f;
	private static final float DARK_OUTLINE_ALPHA = 0.90f;

	private static final float LIGHT_TOP_RING = 0.16f;
	private static final float DARK_TOP_RING = 0.22f;
	private static final float LIGHT_TOP_GLOW = 0.12f;
	private static final float DARK_TOP_GLOW = 0.10f;
	private static final float LIGHT_BOTTOM_RING = 0.10f;
	private static final float DARK_BOTTOM_RING = 0.06f;
	private static final float LIGHT_BOTTOM_GLOW = 0.03f;
	private static final float DARK_BOTTOM_GLOW = 0.25f;
	private static final float LIGHT_OUTLINE_TOP = 0.10f;
	private static final float LIGHT_OUTLINE_BOTTOM = 0.50f;
	private static final float DARK_OUTLINE_TOP = 0.30f;
	private static final float DARK_OUTLINE_BOTTOM = 1.30f;

	private static final float GLOW_BAND_PIXELS = 7.0f;

	private static final float PANEL_SHADOW_EXPAND = 12.0f;
	private static final float PANEL_SHADOW_OFFSET_Y = 6.0f;

	private static final float PANEL_CORNER_RADIUS = 14.0f;

	/**
	 * Scales 6 logical pixels by the UI factor; at factor 2 the margin is 12.
	 */
	public static float screenMargin() {
		return SCREEN_MARGIN * WLScreen.uiScaleFactor();
	}

	public static float panelCornerRadius() {
		return PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor();
	}

	/**
	 * Gives a flat card look: blur, refraction, fresnel, glare and rim are all zeroed, leaving
	 * only the theme card tint and a 1-pixel card-edge outline.
	 */
	public static GlassStyle surfaceStyle() {
		return new GlassStyle().tint(Theme.get().cardFill(), Theme.tintAlpha(Theme.get().cardFillAlpha())).blurRadius(0).refractionReach(0f).refractionThickness(0f).refractionFactor(1f).refractionDispersion(0f).fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f).glareRange(0f).glareHardness(0f).edgeDarken(0f).brightEdge(0f).rimLight(Theme.get().rimLightColor(), 0f).outline(SURFACE_EDGE_WIDTH, Theme.get().cardEdge(), Theme.get().cardEdgeAlpha());
	}

	/**
	 * Morph value below which content reveal reaches zero while closing; fadeLens also uses it as
	 * the start of its lens fade.
	 */
	private static final float CLOSE_CONTENT_GONE = 0.35f;

	/**
	 * The riding handoff uses a 12-tick retiring clock. Its drift and scale finish after 12 × 0.6
	 * = 7.2 ticks, and a non-riding handoff instead fades in over the fixed 7 ticks.
	 */
	private static final float HANDOFF_TICKS = 12f;
	private static final float HANDOFF_DRIFT = 0.1f;
	private static final float HANDOFF_MOVE_FRACTION = 0.6f;
	private static final float HANDOFF_TICKS_FIXED = 7.0f;
	private static final float HANDOFF_ANCHOR_SPAN = 0.12f;

	private static final float LANDING_SPAN = 0.30f;

	/**
	 * animT is capped here; once it reaches the cap the open counts as finished and the panel size
	 * is rechecked each frame.
	 */
	private static final float DURATION_TICKS = 10f;

	/**
	 * While closing, the style blends from panel style at morph value 0.25 down to origin style at
	 * 0.05.
	 */
	private static final float CLOSE_GLASS_HOLD_UNTIL = 0.25f;

	private static final float CLOSE_STYLE_DONE = 0.05f;
	private static final float BLOOM_DECAY_TICKS = 2.5f;
	private static final float CORE_FLASH_DECAY_TICKS = 1.4f;
	private static final float CORE_FLASH_ALPHA = 0.95f;
	private static final float CORE_FLASH_RADIUS = 1.6f;
	private static final float CORE_FLASH_GROWTH = 1.2f;

	/**
	 * While opening, the origin-to-panel frost blend runs from animT 0.8 to 3.0; at animT 1.9 it
	 * is halfway.
	 */
	private static final float FROST_START_TICKS = 0.8f;
	private static final float FROST_END_TICKS = 3.0f;

	private static final int CONTENT_BLUR_TAPS = 8;

	private static final float GOLDEN_ANGLE = 2.3999631f;

	/**
	 * Length of the opacity fade used by openFaded, both in and out.
	 */
	private static final float FADE_TICKS = 4f;

	/**
	 * Drift under a quarter pixel counts as settled, and the content is then drawn unscaled at the
	 * panel position.
	 */
	private static final float RIDE_REST_PX = 0.25f;
	private static final float HANDOFF_BLUR_PX = 3.0f;
	private static final float HANDOFF_LAND_SPAN = 0.6f;
	private static final int HANDOFF_BLUR_TAPS = 12;

	/**
	 * The previous content, still animating closed after a new open replaced it. Only one can be
	 * retiring; a second replacement ends the first at once.
	 */
	private PopoverContent retiring;
	private LiquidMorph retiringMorph;
	/**
	 * The retiring morph is kept here after finishRetiring, and the next retireCurrent reuses it
	 * instead of allocating.
	 */
	private LiquidMorph spareMorph;
	private float retiringClock;
	private LiquidRect retiringAnchor;

	/**
	 * Content drawn inside a popover. The defaults ask for a 160×120 panel in the default style,
	 * with no origin style, bloom, landing or trigger handoff.
	 */
	public interface PopoverContent {
		default PopoverStyle style() {
			return PopoverStyle.getDefault();
		}

		default int preferredWidth() {
			return 160;
		}

		default int preferredHeight() {
			return 120;
		}

		default float reserveRightPx() {
			return 0f;
		}

		default float panelRefractionFactor() {
			return 0f;
		}

		/**
		 * panelX..panelH are panelRect rounded to ints. alpha is the reveal times host alpha;
		 * during a blurred reveal this is called once per tap with a reduced alpha, and only the
		 * first tap gets the real delta.
		 */
		void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float alpha);

		@Nullable
		default GlassStyle originStyle() {
			return null;
		}

		@Nullable
		default LiquidRect morphStart() {
			return null;
		}

		default float lensScale() {
			return 1f;
		}

		default int bloomColor() {
			return 0;
		}

		default boolean keepsOriginStyle() {
			return false;
		}

		default boolean bouncyOpen() {
			return true;
		}

		default boolean ridesContent() {
			return true;
		}

		default MorphProfile morphProfile() {
			return null;
		}

		default boolean bridged() {
			return true;
		}

		default boolean growFromTop() {
			return false;
		}

		default void onCloseBegan() {
		}

		@Nullable
		default LiquidRect liveAnchor() {
			return null;
		}

		default boolean landsOnAnchor() {
			return false;
		}

		default void landing(float t) {
		}

		default void hostAlpha(float alpha) {
		}

		/**
		 * A negative layer turns off the crossfade in emitLanding, so the glass is emitted once on
		 * the normal layer.
		 */
		default int landingLayer() {
			return -1;
		}

		default void extractLanding(WLGraphics2D graphics, LiquidRect rect, float t) {
		}

		default void onClosed() {
		}

		/**
		 * When true, a finished close keeps the content attached until the next input or
		 * takesInput call instead of ending it in extractBody.
		 */
		default boolean hasTriggerHandoff() {
			return false;
		}

		default boolean handoffRides() {
			return true;
		}

		default void extractTriggerHandoff(WLGraphics2D graphics, float fade) {
		}

		/**
		 * The host ignores the return value; a click inside the panel is always reported as
		 * consumed.
		 */
		boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH);

		default boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
			return false;
		}

		default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
			return false;
		}

		default boolean mouseReleased(MouseButtonEvent event) {
			return false;
		}

		default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int panelX, int panelY, int panelW, int panelH) {
			return false;
		}

		default boolean keyPressed(KeyEvent event) {
			return false;
		}

		default boolean charTyped(CharacterEvent event) {
			return false;
		}
	}

	/**
	 * Chooses which branch of layoutPanel places the panel.
	 */
	private enum PositionMode {ANCHORED, CENTERED, EXPLICIT}

	private PopoverContent content;
	private LiquidRect panelRect;
	private LiquidRect anchor;
	private int screenW;
	private int screenH;

	private PositionMode positionMode = PositionMode.ANCHORED;
	private int boundsX;
	private int boundsY;
	private int boundsW;
	private int boundsH;

	private float explicitX;
	private float explicitY;

	/**
	 * Scroll offset the panel follows; rideLast is the last rounded value read. rideMoved becomes
	 * true once a scroll moves a closing panel, and only then is rideClip applied.
	 */
	private DoubleSupplier ride;
	private long rideLast;
	private Supplier<int[]> rideClip;
	private boolean rideMoved;
	/**
	 * Set when the open panel retargets to a new size. It suppresses the content ride until drift
	 * settles or a close begins.
	 */
	private boolean resizing;
	private DoubleSupplier retiringRide;
	private long retiringRideLast;
	private Supplier<int[]> retiringRideClip;
	private boolean retiringRideMoved;

	/**
	 * Centre and base radius of the bloom, taken from the anchor at open and moved by
	 * shiftCurrent.
	 */
	private float bloomCx, bloomCy, bloomSeedRadius;

	/**
	 * animT counts open ticks up to DURATION_TICKS; closeClock counts ticks since the close began.
	 */
	private float animT;
	private float closeClock;

	/**
	 * Set only by openFaded; the panel then fades its opacity instead of bouncing.
	 */
	private boolean fading;
	private float hostAlpha = 1f;

	public PopoverHost() {
		this(PANEL_LAYER, MorphProfile.apple());
	}

	public PopoverHost(int panelLayer) {
		this(panelLayer, MorphProfile.apple());
	}

	public PopoverHost(MorphProfile morphProfile) {
		this(PANEL_LAYER, morphProfile);
	}

	/**
	 * Registers the layer for isPanelLayer; a null profile falls back to the apple profile.
	 */
	public PopoverHost(int panelLayer, MorphProfile morphProfile) {
		this.panelLayer = panelLayer;
		PANEL_LAYERS.add(panelLayer);
		this.morphProfile = morphProfile == null ? MorphProfile.apple() : morphProfile;
	}

	public static boolean isPanelLayer(int layer) {
		return PANEL_LAYERS.contains(layer);
	}

	public int panelLayer() {
		return panelLayer;
	}

	public MorphProfile morphProfile() {
		return morphProfile;
	}

	public int contentLayer() {
		return panelLayer + 1;
	}

	/**
	 * travel = 2·min(settle, 1−settle) peaks at settle 0.5, so lens effects vanish mid-morph and
	 * are whole at either end. For settle 0.4, travel is 0.8, t = 0.45/0.65 ≈ 0.69, smoothstep ≈
	 * 0.77, and k ≈ 0.23.
	 */
	private static GlassStyle fadeLens(GlassStyle style, float settle) {
		float travel = Math.min(settle, 1f - settle) * 2f;
		float t = Math.max(0f, Math.min(1f, (travel - CLOSE_CONTENT_GONE) / (1f - CLOSE_CONTENT_GONE)));
		float k = 1f - (t * t * (3f - 2f * t));
		if (k >= 0.999f) return style;
		return softenLens(style, k).refractionReach(style.getRefractionReach() * k).bevel(style.getBevelHeight() * k).lensFold(style.getLensFold() * k);
	}

	/**
	 * At t ≤ 0 it returns a copy of origin rather than origin itself.
	 */
	private static GlassStyle styleAt(GlassStyle origin, GlassStyle panel, float t) {
		if (t <= 0f) return origin.copy();
		return GlassStyle.lerp(origin, panel, t);
	}

	/**
	 * Scales thickness and dispersion by k and pulls the refraction factor toward 1; factor 1.5
	 * with k 0.5 gives 1.25. A k of 1 or more returns the style untouched.
	 */
	private static GlassStyle softenLens(GlassStyle style, float k) {
		if (k >= 1f) return style;
		float clamped = Math.max(0f, k);
		return style.refractionThickness(style.getRefThickness() * clamped).refractionDispersion(style.getRefDispersion() * clamped).refractionFactor(1f + (style.getRefFactor() - 1f) * clamped);
	}

	/**
	 * Starts from the knob bevel style for the layer and picks each ring, glow and outline alpha
	 * by dark or light theme. The 7-pixel glow band is divided by device pixels per logical pixel
	 * (at least 1), so 2 device pixels per logical give 3.5.
	 */
	public static GlassStyle panelStyle(int layer) {
		boolean dark = Theme.get().isDark();
		float perPixel = Math.max(1f, DevicePixels.perLogicalY());
		return LiquidKnob.bevelKnobStyle(layer).blurRadius(10).tint(Theme.get().menuTint(), Theme.get().menuTintAlpha()).toneRange(Theme.get().toneFloor(), Theme.get().toneCeiling()).chroma(Theme.get().panelChroma()).innerRim(0xFFFFFF, dark ? DARK_TOP_RING : LIGHT_TOP_RING, true).edgeProfile(GLOW_BAND_PIXELS / perPixel, dark ? DARK_TOP_GLOW : LIGHT_TOP_GLOW, dark ? DARK_BOTTOM_RING : LIGHT_BOTTOM_RING, dark ? DARK_BOTTOM_GLOW : LIGHT_BOTTOM_GLOW, dark ? DARK_OUTLINE_TOP : LIGHT_OUTLINE_TOP, dark ? DARK_OUTLINE_BOTTOM : LIGHT_OUTLINE_BOTTOM).outlineWithShadow(PANEL_OUTLINE_WIDTH, PANEL_OUTLINE_COLOR, dark ? DARK_OUTLINE_ALPHA : LIGHT_OUTLINE_ALPHA, dark ? DARK_SHADOW_ALPHA : LIGHT_SHADOW_ALPHA, PANEL_SHADOW_EXPAND, PANEL_SHADOW_OFFSET_Y);
	}

	/**
	 * If the current panel is not already closing, starts its close exactly as close() does. It
	 * then moves the content, clock, anchor, scroll ride and morph into the retiring slot and
	 * gives the current slot the spare or a new morph. Calling finishRetiring first ends any
	 * earlier retiree with onClosed.
	 */
	private void retireCurrent() {
		if (content == null) return;
		finishRetiring();
		if (!morph.isClosing()) {
			reanchorLive();
			morph.close();
			closeClock = 0f;
			handoffFromCx = panelRect.centerX();
			handoffFromCy = panelRect.centerY();
			content.onCloseBegan();
		}
		retiring = content;
		retiringClock = closeClock;
		retiringAnchor = anchor;
		retiringRide = ride;
		retiringRideLast = rideLast;
		retiringRideClip = rideClip;
		retiringRideMoved = rideMoved;
		// The ride now belongs to the retiree, so the incoming content starts with no scroll
		// binding.
		ride = null;
		rideClip = null;
		rideMoved = false;
		retiringFromCx = handoffFromCx;
		retiringFromCy = handoffFromCy;
		LiquidMorph outgoing = morph;
		morph = spareMorph != null ? spareMorph : new LiquidMorph();
		spareMorph = null;
		retiringMorph = outgoing;
		content = null;
	}

	/**
	 * Empties the slot before calling onClosed, so a reentrant call finds nothing to finish.
	 */
	private void finishRetiring() {
		if (retiring == null) return;
		PopoverContent done = retiring;
		retiring = null;
		spareMorph = retiringMorph;
		retiringMorph = null;
		retiringRide = null;
		retiringRideClip = null;
		retiringRideMoved = false;
		done.onClosed();
	}

	/**
	 * In Minecraft style the clock jumps to the full handoff span, so the handoff skips its
	 * animation.
	 */
	private void extractRetiring(WLGraphics2D graphics, float delta) {
		if (retiring == null) return;
		retiringClock += Math.max(0f, delta);
		if (UiStyle.minecraft()) retiringClock = Math.max(retiringClock, HANDOFF_TICKS);
		reanchorRetiring();
		retiringMorph.update(delta);
		// The scroll clip only applies after a scroll has actually moved the retiring panel.
		int[] clip = retiringRideMoved && retiringRideClip != null ? retiringRideClip.get() : null;
		if (clip != null) {
			graphics.enableScissor(clip[0], clip[1], clip[2], clip[3]);
		}
		try {
			extractRetiringBody(graphics);
		} finally {
			if (clip != null) {
				graphics.disableScissor();
			}
		}
	}

	/**
	 * Emits one layer below panelLayer so the incoming panel draws on top. A riding handoff fades
	 * with the morph's distance to the anchor; otherwise it smoothsteps over 7 ticks.
	 */
	private void extractRetiringBody(WLGraphics2D graphics) {
		GlassStyle origin = retiring.originStyle();
		GlassStyle style = origin != null ? origin.copy() : panelStyle(panelLayer).scaled(WLScreen.uiScaleFactor());
		style.opacity(style.getOpacity() * hostAlpha);
		retiring.hostAlpha(hostAlpha);
		if (retiring.landsOnAnchor()) {
			float landing = landingAmount(retiringMorph);
			style.opacity(style.getOpacity() * (1f - landing));
			retiring.landing(landing);
		}
		emitLanding(graphics, retiring, retiringMorph, style, panelLayer - 1, 1f - closeStyleT(retiringMorph));
		boolean rides = retiring.handoffRides();
		float span = rides ? HANDOFF_TICKS : HANDOFF_TICKS_FIXED;
		float t = Math.max(0f, Math.min(1f, retiringClock / span));
		float handoff = rides ? handoffLanding(retiringMorph) : t * t * (3f - 2f * t);
		if (handoff > 0f && retiringAnchor != null) {
			org.joml.Matrix3x2fStack hp = graphics.pose();
			if (rides) {
				// k falls from 1 to 0 over 7.2 ticks. At k = 1 the handoff is scaled 1.12 about
				// the anchor centre and offset by 10% of the gap to the old panel centre, so a gap
				// of 100 px gives a 10 px shift.
				float k = 1f - handoffMove(retiringClock);
				float ax = retiringAnchor.centerX(), ay = retiringAnchor.centerY();
				float sc = 1f + (HANDOFF_ANCHOR_SPAN * k);
				hp.pushMatrix();
				hp.translate(ax + (retiringFromCx - ax) * HANDOFF_DRIFT * k, ay + (retiringFromCy - ay) * HANDOFF_DRIFT * k);
				hp.scale(sc, sc);
				hp.translate(-ax, -ay);
			}
			try {
				blurredHandoff(graphics, retiring, handoff);
			} finally {
				if (rides) {
					hp.popMatrix();
				}
			}
		}
		// A non-riding trigger handoff holds the slot until its fixed span elapses even after the
		// morph is done.
		if (retiringMorph.isDone() && (!retiring.hasTriggerHandoff() || rides || retiringClock >= span)) {
			finishRetiring();
		}
	}

	/**
	 * The flash decays as e^(−closeClock / closeFlashTicks); closeFlash 0.5 after one flash period
	 * gives about 0.18, tinting 18% toward white. Skipped when not closing or in Minecraft style.
	 */
	private void applyCloseFlash(GlassStyle emitted) {
		MorphProfile profile = morph.profile();
		if (profile.closeFlash <= 0f || !morph.isClosing() || UiStyle.minecraft()) return;
		float flash = profile.closeFlash * (float) Math.exp(-closeClock / Math.max(0.01f, profile.closeFlashTicks));
		if (flash <= 0.005f) return;
		emitted.tint(ColorUtils.lerpColor(emitted.getTintColor(), 0xFFFFFF, flash), Mth.lerp(flash, emitted.getTintAlpha(), 1.1f));
	}

	// Fakes a blur by drawing the content several times along a golden-angle spiral.
	private void extractContent(WLGraphics2D graphics, int px, int py, int pw, int ph, int mx, int my, float delta, float alpha) {
		// The blur radius grows as alpha falls, so fully revealed content is drawn sharp in a
		// single pass.
		float blur = morph.profile().contentBlur * WLScreen.uiScaleFactor() * (1f - Mth.clamp(alpha, 0f, 1f));
		if (blur < 0.1f || alpha <= 0.001f || UiStyle.minecraft()) {
			content.extract(graphics, px, py, pw, ph, mx, my, delta, alpha);
			return;
		}
		// Tap alpha is chosen so 8 stacked taps compose to alpha: 1 − (1 − each)^8 = alpha. For
		// alpha 0.5 each tap is about 0.083.
		float each = 1f - (float) Math.pow(1f - Math.min(alpha, 0.999f), 1.0 / CONTENT_BLUR_TAPS);
		org.joml.Matrix3x2fStack pose = graphics.pose();
		for (int i = 0; i < CONTENT_BLUR_TAPS; i++) {
			// The square-root radius spreads taps evenly over the disc area rather than bunching
			// them at the centre.
			float r = blur * (float) Math.sqrt((i + 0.5f) / CONTENT_BLUR_TAPS);
			float angle = i * GOLDEN_ANGLE;
			pose.pushMatrix();
			pose.translate(r * (float) Math.cos(angle), r * (float) Math.sin(angle));
			try {
				// Only the first tap receives the frame delta, so content timers advance once per
				// frame.
				content.extract(graphics, px, py, pw, ph, mx, my, i == 0 ? delta : 0f, each);
			} finally {
				pose.popMatrix();
			}
		}
	}

	/**
	 * Uses the same stacked-tap blur with 12 taps. The radius shrinks to zero as handoff reaches
	 * 1, and non-riding handoffs are drawn once without blur.
	 */
	private static void blurredHandoff(WLGraphics2D graphics, PopoverContent content, float handoff) {
		float radius = HANDOFF_BLUR_PX * WLScreen.uiScaleFactor() * (1f - handoff);
		if (!content.handoffRides() || handoff <= 0f || radius < 0.05f || UiStyle.minecraft()) {
			content.extractTriggerHandoff(graphics, handoff);
			return;
		}
		float each = 1f - (float) Math.pow(1f - Math.min(handoff, 0.999f), 1.0 / HANDOFF_BLUR_TAPS);
		org.joml.Matrix3x2fStack pose = graphics.pose();
		for (int i = 0; i < HANDOFF_BLUR_TAPS; i++) {
			float r = radius * (float) Math.sqrt((i + 0.5f) / HANDOFF_BLUR_TAPS);
			float angle = i * GOLDEN_ANGLE;
			pose.pushMatrix();
			pose.translate(r * (float) Math.cos(angle), r * (float) Math.sin(angle));
			try {
				content.extractTriggerHandoff(graphics, each);
			} finally {
				pose.popMatrix();
			}
		}
	}

	/**
	 * Morph value 0.15 gives (0.15 − 0.05) / 0.2 = 0.5.
	 */
	private static float closeStyleT(LiquidMorph morph) {
		float sv = Math.max(0f, Math.min(1f, morph.value()));
		return Math.max(0f, Math.min(1f, (sv - CLOSE_STYLE_DONE) / (CLOSE_GLASS_HOLD_UNTIL - CLOSE_STYLE_DONE)));
	}

	/**
	 * Crossfades the glass between layer and the content's landing layer by shift; shift 0.3 emits
	 * 70% opacity on layer and 30% on the landing layer.
	 */
	private void emitLanding(WLGraphics2D graphics, PopoverContent content, LiquidMorph morph, GlassStyle style, int layer, float shift) {
		int landingLayer = content.landingLayer();
		if (landingLayer < 0) {
			morph.emit(graphics, style, layer);
			return;
		}
		float landing = Math.max(0f, Math.min(1f, shift));
		if (landing < 0.999f) {
			morph.emit(graphics, style.copy().opacity(style.getOpacity() * (1f - landing)), layer);
		}
		if (landing > 0.001f) {
			morph.emit(graphics, style.copy().opacity(style.getOpacity() * landing), landingLayer);
		}
		content.extractLanding(graphics, morph.current(), landing);
	}

	/**
	 * Returns 1 when the morph sits on the anchor and 0 once its deviation reaches 60% of the
	 * anchor extent (at least 1). With extent 20 and deviation 6, t is 0.5 and the result is 0.5.
	 */
	private static float handoffLanding(LiquidMorph morph) {
		float span = Math.max(1f, HANDOFF_LAND_SPAN * morph.anchorExtent());
		float t = Math.max(0f, Math.min(1f, morph.anchorDeviation() / span));
		return 1f - (t * t * (3f - 2f * t));
	}

	/**
	 * Same curve with a span of 30% of the anchor size.
	 */
	private static float landingAmount(LiquidMorph morph) {
		float span = Math.max(1f, LANDING_SPAN * morph.anchorSize());
		float t = Math.max(0f, Math.min(1f, morph.anchorDeviation() / span));
		return 1f - (t * t * (3f - 2f * t));
	}

	/**
	 * Panel centre when the close began; shiftCurrent keeps it aligned with scrolling.
	 */
	private float handoffFromCx, handoffFromCy;

	private float retiringFromCx, retiringFromCy;

	/**
	 * A non-riding fade is 1 at morph value 0 and 0 from 0.12 up; value 0.06 gives 0.5.
	 */
	private float handoffFade() {
		if (content == null) return 0f;
		if (content.handoffRides()) return handoffLanding(morph);
		float t = 1f - Math.max(0f, Math.min(1f, morph.value() / HANDOFF_ANCHOR_SPAN));
		return t * t * (3f - 2f * t);
	}

	private static float handoffMove(float clock) {
		float t = Math.max(0f, Math.min(1f, clock / (HANDOFF_TICKS * HANDOFF_MOVE_FRACTION)));
		return t * t * (3f - 2f * t);
	}

	// A closed popover with a trigger handoff stays around until the next input.
	private boolean lingering() {
		return content != null && content.hasTriggerHandoff() && morph.isClosing() && morph.isDone();
	}

	/**
	 * Clears content before onClosed so the callback sees the host as empty. A true result makes
	 * input handlers return false, leaving that event unconsumed.
	 */
	private boolean finishLinger() {
		if (!lingering()) return false;
		PopoverContent closed = content;
		content = null;
		closed.onClosed();
		return true;
	}

	public boolean isOpen() {
		return content != null;
	}

	public boolean isClosing() {
		return content != null && morph.isClosing();
	}

	/**
	 * Ends a lingering popover first, so a finished close stops taking input.
	 */
	public boolean takesInput() {
		finishLinger();
		return content != null && !morph.isClosing();
	}

	public void setHostAlpha(float alpha) {
		hostAlpha = Math.max(0f, Math.min(1f, alpha));
	}

	/**
	 * Uses the rounded panel rect with exclusive right and bottom edges.
	 */
	public boolean containsPoint(double mouseX, double mouseY) {
		if (content == null || panelRect == null) return false;
		int px = Math.round(panelRect.x()), py = Math.round(panelRect.y());
		int pw = Math.round(panelRect.w()), ph = Math.round(panelRect.h());
		return mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph;
	}

	/**
	 * Strict comparisons on the unrounded rect, so regions that only touch an edge do not
	 * intersect.
	 */
	private boolean intersects(float x0, float y0, float x1, float y1) {
		if (content == null || panelRect == null) return false;
		return x0 < panelRect.x() + panelRect.w() && x1 > panelRect.x() && y0 < panelRect.y() + panelRect.h() && y1 > panelRect.y();
	}

	public void open(LiquidRect anchor, int screenW, int screenH, PopoverContent content) {
		fading = false;
		positionMode = PositionMode.ANCHORED;
		openInternal(anchor, screenW, screenH, content);
	}

	public void openCentered(LiquidRect anchor, int boundsX, int boundsY, int boundsW, int boundsH, int screenW, int screenH, PopoverContent content) {
		fading = false;
		positionMode = PositionMode.CENTERED;
		this.boundsX = boundsX;
		this.boundsY = boundsY;
		this.boundsW = boundsW;
		this.boundsH = boundsH;
		openInternal(anchor, screenW, screenH, content);
	}

	/**
	 * The laid-out panel rect serves as its own anchor, so unless morphStart says otherwise the
	 * morph starts at full size. screenW and screenH are set before layout because layoutPanel
	 * reads them.
	 */
	public void openFaded(int boundsX, int boundsY, int boundsW, int boundsH, int screenW, int screenH, PopoverContent content) {
		fading = true;
		positionMode = PositionMode.CENTERED;
		this.boundsX = boundsX;
		this.boundsY = boundsY;
		this.boundsW = boundsW;
		this.boundsH = boundsH;
		this.screenW = screenW;
		this.screenH = screenH;
		int w = Math.min(content.preferredWidth(), Math.max(1, Math.round(screenW - screenMargin() * 2)));
		int h = Math.min(content.preferredHeight(), Math.max(1, Math.round(screenH - screenMargin() * 2)));
		openInternal(layoutPanel(w, h, true), screenW, screenH, content);
	}

	public void openAt(LiquidRect anchor, float x, float y, int screenW, int screenH, PopoverContent content) {
		fading = false;
		positionMode = PositionMode.EXPLICIT;
		explicitX = x;
		explicitY = y;
		openInternal(anchor, screenW, screenH, content);
	}

	/**
	 * Reopening with an equal anchor while open and not closing does nothing, even with different
	 * content. Width is at least the anchor width and at most the screen minus both margins:
	 * screen 300 at factor 1 caps it at 288.
	 */
	private void openInternal(LiquidRect anchor, int screenW, int screenH, PopoverContent content) {
		if (this.content != null && !morph.isClosing() && anchor.equals(this.anchor)) return;
		retireCurrent();
		ride = null;
		rideClip = null;
		rideMoved = false;
		resizing = false;
		OPEN_HOSTS.add(this);
		this.content = content;
		handoffEmitted = 0f;
		this.anchor = anchor;
		this.screenW = screenW;
		this.screenH = screenH;
		int w = Math.min(Math.max(Math.round(anchor.w()), content.preferredWidth()), Math.max(1, Math.round(screenW - screenMargin() * 2)));
		int h = Math.min(content.preferredHeight(), Math.max(1, Math.round(screenH - screenMargin() * 2)));

		bloomCx = anchor.x() + anchor.w() / 2f;
		bloomCy = anchor.y() + anchor.h() / 2f;
		bloomSeedRadius = Math.max(anchor.w(), anchor.h()) / 2f;
		animT = 0f;

		// A profile supplied by the content overrides the host's own.
		MorphProfile profile = content.morphProfile() != null ? content.morphProfile() : morphProfile;
		morph.profile(profile).bridged(content.bridged());
		panelRect = layoutPanel(w, h, true);
		LiquidRect start = content.morphStart();
		// The open bounces only if the content asks for it and the panel is not fading.
		morph.open(start != null ? start : anchor, panelRect, content.bouncyOpen() && !fading);
	}

	/**
	 * Centres the panel, then clamps it to margins inside the bounds. If it cannot fit, it stays
	 * plainly centred: bounds 0..100, size 96, margin 6 give lo 6 and hi −2, so x is 2.
	 */
	private static float centeredInBounds(int boundsStart, int boundsSize, int size) {
		float centered = boundsStart + (boundsSize - size) / 2f;
		float lo = boundsStart + screenMargin();
		float hi = boundsStart + boundsSize - screenMargin() - size;
		return hi >= lo ? Math.max(lo, Math.min(centered, hi)) : centered;
	}

	/**
	 * Explicit positions are clamped to the screen margins. Anchored panels align to the anchor's
	 * left edge, or to its right edge when the anchor centre is in the right half of the screen,
	 * and keep clear of the content's right reserve.
	 */
	private LiquidRect layoutPanel(int w, int h, boolean initialOpen) {
		if (positionMode == PositionMode.EXPLICIT) {
			float x = Math.max(screenMargin(), Math.min(explicitX, screenW - screenMargin() - w));
			float y = Math.max(screenMargin(), Math.min(explicitY, screenH - screenMargin() - h));
			return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
		}
		if (positionMode == PositionMode.CENTERED) {
			float x = Math.max(screenMargin(), centeredInBounds(boundsX, boundsW, w));
			float y;
			// A growFromTop resize keeps the current top; otherwise the panel is re-centred
			// vertically.
			if (initialOpen || content == null || !content.growFromTop()) {
				y = Math.max(screenMargin(), centeredInBounds(boundsY, boundsH, h));
			} else {
				y = Math.max(screenMargin(), Math.min(panelRect.y(), screenH - screenMargin() - h));
			}
			return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
		}
		float anchorCenter = anchor.x() + anchor.w() / 2f;
		float xAligned = anchorCenter > screenW / 2f ? anchor.x() + anchor.w() - w : anchor.x();
		float reserveRight = content == null ? screenMargin() : Math.max(screenMargin(), content.reserveRightPx());
		float x = Math.max(screenMargin(), Math.min(xAligned, screenW - reserveRight - w));
		float y;
		// A panel that would cross the bottom margin is bottom-aligned to the anchor instead.
		// Screen 200, anchor y 150 h 20 and panel h 120 give 270 > 194, so y becomes 170 − 120 =
		// 50.
		if (initialOpen || content == null || !content.growFromTop()) {
			y = anchor.y();
			if (y + h > screenH - screenMargin()) {
				float yBottomAligned = anchor.y() + anchor.h() - h;
				y = yBottomAligned >= screenMargin() ? yBottomAligned : Math.max(screenMargin(), screenH - screenMargin() - h);
			}
		} else {
			y = Math.max(screenMargin(), Math.min(panelRect.y(), screenH - screenMargin() - h));
		}
		return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
	}

	/**
	 * Does nothing when empty or already closing. The live anchor is taken first so the close aims
	 * at where the anchor is now, and the panel centre is saved for the handoff drift.
	 */
	public void close() {
		if (content == null || morph.isClosing()) return;
		reanchorLive();
		morph.close();
		closeClock = 0f;
		handoffFromCx = panelRect.centerX();
		handoffFromCy = panelRect.centerY();
		content.onCloseBegan();
	}

	/**
	 * Reads the current offset as the baseline, so only later changes move the panel. The clip is
	 * dropped when there is no supplier.
	 */
	public void rideScroll(@Nullable DoubleSupplier scrollOffset, @Nullable Supplier<int[]> clip) {
		ride = scrollOffset;
		rideLast = scrollOffset == null ? 0L : Math.round(scrollOffset.getAsDouble());
		rideClip = scrollOffset == null ? null : clip;
		rideMoved = false;
	}

	/**
	 * Returns the negated change since the last read: offset 40 to 55 moves the panel up 15. The
	 * baseline always advances, so scrolling while open is consumed without moving anything.
	 */
	private float takeRide() {
		if (ride == null) return 0f;
		long now = Math.round(ride.getAsDouble());
		long moved = now - rideLast;
		rideLast = now;
		if (moved != 0L && morph.isClosing()) {
			rideMoved = true;
		}
		return -moved;
	}

	private float takeRetiringRide() {
		if (retiringRide == null) return 0f;
		long now = Math.round(retiringRide.getAsDouble());
		long moved = now - retiringRideLast;
		retiringRideLast = now;
		if (moved != 0L) {
			retiringRideMoved = true;
		}
		return -moved;
	}

	/**
	 * Moves the morph, panel, anchor, handoff origin and bloom together so they stay aligned.
	 */
	private void shiftCurrent(float dx, float dy) {
		if (dx == 0f && dy == 0f) return;
		morph.translate(dx, dy);
		panelRect = panelRect.offset(dx, dy);
		if (anchor != null) {
			anchor = anchor.offset(dx, dy);
		}
		handoffFromCx += dx;
		handoffFromCy += dy;
		bloomCx += dx;
		bloomCy += dy;
	}

	/**
	 * A live anchor from the content wins over the scroll ride. While closing, everything shifts
	 * by how far the anchor centre moved, and without a live anchor only a closing panel follows
	 * the scroll.
	 */
	private void reanchorLive() {
		LiquidRect live = content.liveAnchor();
		float rideDy = takeRide();
		if (live == null) {
			if (morph.isClosing()) shiftCurrent(0f, rideDy);
			return;
		}
		if (morph.isClosing() && anchor != null) {
			shiftCurrent(live.centerX() - anchor.centerX(), live.centerY() - anchor.centerY());
		}
		anchor = live;
		morph.followAnchor(live);
	}

	/**
	 * Unlike the current panel, the retiree shifts by the scroll or the anchor move whatever its
	 * state.
	 */
	private void reanchorRetiring() {
		LiquidRect live = retiring.liveAnchor();
		float rideDy = takeRetiringRide();
		if (retiringAnchor == null) return;
		float dx = live == null ? 0f : live.centerX() - retiringAnchor.centerX();
		float dy = live == null ? rideDy : live.centerY() - retiringAnchor.centerY();
		if (dx != 0f || dy != 0f) {
			retiringMorph.translate(dx, dy);
			retiringFromCx += dx;
			retiringFromCy += dy;
			retiringAnchor = retiringAnchor.offset(dx, dy);
		}
		if (live != null) {
			retiringAnchor = live;
			retiringMorph.followAnchor(live);
		}
	}

	/**
	 * Ends both slots with no animation. The host stays in OPEN_HOSTS until the next extract call
	 * sees it empty.
	 */
	public void closeInstant() {
		finishRetiring();
		if (content != null) {
			PopoverContent closed = content;
			content = null;
			closed.onClosed();
		}
	}

	/**
	 * Draws the retiree first so the current panel lands on top of it. In Minecraft style the open
	 * jumps to its end and a close jumps to the full handoff span.
	 */
	public void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
		extractRetiring(graphics, delta);
		if (content == null) {
			OPEN_HOSTS.remove(this);
			return;
		}
		if (morph.isClosing()) {
			closeClock += Math.max(0f, delta);
		} else {
			animT = Math.min(DURATION_TICKS, animT + Math.max(0f, delta));
		}
		if (UiStyle.minecraft()) {
			animT = DURATION_TICKS;
			if (morph.isClosing()) {
				closeClock = Math.max(closeClock, HANDOFF_TICKS);
			}
		}
		reanchorLive();

		morph.update(delta);
		// As with the retiree, the scroll clip applies only once a scroll has moved the closing
		// panel.
		int[] clip = morph.isClosing() && rideMoved && rideClip != null ? rideClip.get() : null;
		if (clip != null) {
			graphics.enableScissor(clip[0], clip[1], clip[2], clip[3]);
		}
		try {
			extractBody(graphics, mouseX, mouseY, delta);
		} finally {
			if (clip != null) {
				graphics.disableScissor();
			}
		}
	}

	private void extractBody(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
		float fadeIn = fadeAlpha();
		// Decided before drawing so the final frame is still drawn. A fading panel ends when its
		// close fade reaches 0; otherwise it ends when the morph reports done, unless a trigger
		// handoff makes it linger.
		boolean retireAfterFrame = fading ? (morph.isClosing() && fadeIn <= 0f) : (morph.isDone() && !content.hasTriggerHandoff());
		// After the open finishes, the preferred size is rechecked every frame. Any change
		// retargets the morph to a freshly laid-out rect, and Minecraft style applies it at once
		// with a zero-delta update.
		if (!morph.isClosing() && animT >= DURATION_TICKS) {
			int w = Math.min(Math.max(Math.round(anchor.w()), content.preferredWidth()), Math.max(1, Math.round(screenW - screenMargin() * 2)));
			int h = Math.min(content.preferredHeight(), Math.max(1, Math.round(screenH - screenMargin() * 2)));
			if (w != Math.round(panelRect.w()) || h != Math.round(panelRect.h())) {
				LiquidRect next = layoutPanel(w, h, false);
				morph.retarget(next);
				panelRect = next;
				resizing = true;
				if (UiStyle.minecraft()) morph.update(0f);
			}
		}
		boolean stillOpening = !morph.isClosing() && animT < DURATION_TICKS;
		boolean pinnedGeneric = !stillOpening && !morph.isClosing();
		GlassStyle origin = content.originStyle();
		GlassStyle scaledPanelStyle = panelStyle(panelLayer).scaled(WLScreen.uiScaleFactor());
		GlassStyle panelStyle = scaledPanelStyle;
		float panelMix = 1f;
		// keepsOriginStyle pins the origin look. A fully open panel uses pure panel style, a
		// closing one follows closeStyleT, and an opening one follows the frost ramp.
		if (origin != null) {
			float sv = Math.max(0f, Math.min(1f, morph.value()));
			if (content.keepsOriginStyle()) {
				panelStyle = origin.copy();
				panelMix = 0f;
			} else if (pinnedGeneric || morph.isClosing()) {
				float styleT = pinnedGeneric ? 1f : Math.max(0f, Math.min(1f, (sv - CLOSE_STYLE_DONE) / (CLOSE_GLASS_HOLD_UNTIL - CLOSE_STYLE_DONE)));
				panelMix = styleT;
				panelStyle = styleAt(origin, scaledPanelStyle, styleT);
			} else {
				float frostT = Math.max(0f, Math.min(1f, (animT - FROST_START_TICKS) / (FROST_END_TICKS - FROST_START_TICKS)));
				panelMix = frostT;
				panelStyle = styleAt(origin, scaledPanelStyle, frostT);
			}
		}
		// lensScale applies in proportion to panelMix; lensScale 0.5 at mix 0.5 gives 0.75.
		float lensK = 1f + (content.lensScale() - 1f) * panelMix;
		GlassStyle emitted = fadeLens(softenLens(panelStyle, lensK), Math.max(0f, Math.min(1f, morph.value())));
		float panelIor = content.panelRefractionFactor();
		// The content's refraction factor, floored at 1, is blended in by panelMix.
		if (panelIor > 0f && panelMix > 0f) {
			float ior = Math.max(1f, panelIor);
			emitted.refractionFactor(emitted.getRefFactor() + (ior - emitted.getRefFactor()) * panelMix);
		}
		if (fading) {
			emitted.opacity(emitted.getOpacity() * fadeIn);
		}
		if (content.landsOnAnchor()) {
			float landing = landingAmount(morph);
			emitted.opacity(emitted.getOpacity() * (1f - landing));
			content.landing(landing);
		}
		// Host alpha multiplies after the fade and landing factors, and the close flash is applied
		// last.
		emitted.opacity(emitted.getOpacity() * hostAlpha);
		applyCloseFlash(emitted);
		content.hostAlpha(hostAlpha);

		// With an origin style, landing follows the style blend; otherwise it follows the morph's
		// distance to the anchor.
		emitLanding(graphics, content, morph, emitted, panelLayer, origin != null ? 1f - panelMix : landingAmount(morph));

		int bloom = content.bloomColor();
		float v = Math.max(0f, Math.min(1f, morph.value()));
		if (bloom != 0) {
			// Alpha comes from the top byte of the bloom colour. Opening decays as e^(−animT/2.5),
			// which is 0.37 at animT 2.5. Closing ramps in over the first tick and fades once the
			// morph value drops below 0.25.
			float fade = morph.isClosing() ? Math.min(1f, closeClock) * Math.min(1f, v * 4f) : (float) Math.exp(-animT / BLOOM_DECAY_TICKS);
			float alpha = (((bloom >>> 24) & 0xFF) / 255f) * fade * hostAlpha * morph.profile().openGlow;
			if (alpha > 0.01f) {
				float radius = bloomSeedRadius * (1.4f + 2.6f * v);
				int glow = (Math.round(alpha * 255f) << 24) | (bloom & 0x00FFFFFF);
				graphics.radialGlow(bloomCx, bloomCy, radius, glow);
			}
			// The white core flash decays faster (1.4 ticks), and its radius grows from 1.6 to 2.8
			// seed radii with the morph value.
			float coreFade = morph.isClosing() ? Math.min(1f, closeClock * 1.5f) * Math.min(1f, v * 4f) : (float) Math.exp(-animT / CORE_FLASH_DECAY_TICKS);
			float coreAlpha = CORE_FLASH_ALPHA * coreFade * hostAlpha;
			if (coreAlpha > 0.01f) {
				float coreRadius = bloomSeedRadius * (CORE_FLASH_RADIUS + CORE_FLASH_GROWTH * v);
				int core = (Math.round(coreAlpha * 255f) << 24) | 0xFFFFFF;
				graphics.radialGlow(bloomCx, bloomCy, coreRadius, core);
			}
		}

		float reveal;
		if (fading) {
			reveal = fadeIn;
		} else if (morph.isClosing()) {
			// Closing content reveal runs from morph value 0.35 (hidden) to 0.85 (full).
			reveal = Math.max(0f, Math.min(1f, (v - CLOSE_CONTENT_GONE) / 0.5f));
		} else if (stillOpening) {
			MorphProfile profile = morph.profile();
			float span = Math.max(0.01f, profile.contentRevealFull - profile.contentRevealStart);
			float gate = Math.max(0f, Math.min(1f, (v - profile.contentRevealStart) / span));
			// While opening, the reveal is the smaller of the profile's value window and a time
			// ramp over contentAlphaTicks.
			reveal = Math.min(gate, Math.min(1f, animT / Math.max(0.01f, profile.contentAlphaTicks)));
		} else {
			reveal = 1f;
		}

		// Keep the content scissor inside the rounded corners of the morphing shape.
		LiquidRect current = morph.current();
		// Only the corner radius beyond the panel's own trims the scissor. An excess of 20 gives
		// an inset of about 6 px, capped at 6% of the morph's width or height.
		float excess = Math.max(0f, current.clampedRadius() - panelRect.cornerRadius());
		float cut = 0.293f;
		int insetX = Math.round(Math.min(cut * excess, 0.06f * current.w()));
		int insetY = Math.round(Math.min(cut * excess, 0.06f * current.h()));
		int scX0 = Math.round(current.x()) + insetX;
		int scY0 = Math.round(current.y()) + insetY;
		int scX1 = Math.round(current.x() + current.w()) - insetX;
		int scY1 = Math.round(current.y() + current.h()) - insetY;
		// Clamped to the GUI-scaled window so the scissor never leaves the screen.
		int winW = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
		int winH = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
		scX0 = Math.max(0, scX0);
		scY0 = Math.max(0, scY0);
		scX1 = Math.min(winW, scX1);
		scY1 = Math.min(winH, scY1);

		if (scX1 > scX0 && scY1 > scY0) {
			int px = Math.round(panelRect.x()), py = Math.round(panelRect.y());
			int pw = Math.round(panelRect.w()), ph = Math.round(panelRect.h());
			float panelCx = panelRect.centerX(), panelCy = panelRect.centerY();
			// fit is the scale from the panel to the current morph rect. drift is the larger of
			// the size gap and the centre offset, and content rides the morph only while drift is
			// at least a quarter pixel.
			float fit = Math.max(0.001f, Math.min(current.w() / panelRect.w(), current.h() / panelRect.h()));
			float drift = Math.max(Math.abs(fit - 1f) * 0.5f * Math.max(panelRect.w(), panelRect.h()), Math.max(Math.abs(current.centerX() - panelCx), Math.abs(current.centerY() - panelCy)));
			if (drift < RIDE_REST_PX || morph.isClosing()) {
				resizing = false;
			}
			boolean riding = content.ridesContent() && !resizing && drift >= RIDE_REST_PX;
			float rideScale = riding ? fit : 1f;
			int mx = mouseX, my = mouseY;
			if (riding) {
				// The mouse is mapped back into panel space: at fit 0.5, a cursor 10 px right of
				// the morph centre reads as 20 px right of the panel centre.
				mx = Math.round(panelCx + (mouseX - current.centerX()) / rideScale);
				my = Math.round(panelCy + (mouseY - current.centerY()) / rideScale);
			}
			graphics.enableScissor(scX0, scY0, scX1, scY1);
			org.joml.Matrix3x2fStack pose = graphics.pose();
			if (riding) {
				pose.pushMatrix();
				pose.translate(current.centerX(), current.centerY());
				pose.scale(rideScale, rideScale);
				pose.translate(-panelCx, -panelCy);
			}
			try {
				extractContent(graphics, px, py, pw, ph, mx, my, delta, reveal * hostAlpha);
			} finally {
				if (riding) {
					pose.popMatrix();
				}
			}
			graphics.disableScissor();
		}
		// The handoff draws after the content; handoffEmitted gives it one final call at fade 0
		// once the fade ends.
		float handoff = handoffFade();
		if (handoff > 0f || handoffEmitted > 0f) {
			handoffEmitted = handoff;
			// Drift and scaling apply only to a riding handoff while closing, using the same curve
			// as the retiree.
			boolean posed = content.handoffRides() && morph.isClosing();
			org.joml.Matrix3x2fStack hp = graphics.pose();
			if (posed) {
				float k = 1f - handoffMove(closeClock);
				float ax = anchor.centerX(), ay = anchor.centerY();
				float sc = 1f + (HANDOFF_ANCHOR_SPAN * k);
				hp.pushMatrix();
				hp.translate(ax + (handoffFromCx - ax) * HANDOFF_DRIFT * k, ay + (handoffFromCy - ay) * HANDOFF_DRIFT * k);

				hp.scale(sc, sc);
				hp.translate(-ax, -ay);
			}
			try {
				blurredHandoff(graphics, content, handoff);
			} finally {
				if (posed) {
					hp.popMatrix();
				}
			}
		}

		if (retireAfterFrame) {
			PopoverContent closed = content;
			content = null;
			closed.onClosed();
		}
	}

	/**
	 * Fading out, closeClock 1 gives 1 − 1/4 = 0.75; non-fading panels return 1.
	 */
	private float fadeAlpha() {
		if (!fading) return 1f;
		float t = morph.isClosing() ? 1f - closeClock / FADE_TICKS : animT / FADE_TICKS;
		return Math.max(0f, Math.min(1f, t));
	}

	/**
	 * Unlike anyPanelContains, this is still true while closing.
	 */
	public boolean isOverPanel(double x, double y) {
		if (!isOpen() || content == null) return false;
		int px = Math.round(panelRect.x());
		int py = Math.round(panelRect.y());
		int pw = Math.round(panelRect.w());
		int ph = Math.round(panelRect.h());
		return x >= px && x < px + pw && y >= py && y < py + ph;
	}

	/**
	 * Ending a linger consumes nothing. Clicks inside the panel are forwarded and reported as
	 * handled. Outside, the content may claim the click; otherwise the panel closes and the click
	 * is still consumed.
	 */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (finishLinger()) return false;
		if (content == null) return false;
		int px = Math.round(panelRect.x()), py = Math.round(panelRect.y());
		int pw = Math.round(panelRect.w()), ph = Math.round(panelRect.h());
		if (event.x() >= px && event.x() < px + pw && event.y() >= py && event.y() < py + ph) {
			content.mouseClicked(event, doubleClick, px, py, pw, ph);
			return true;
		}
		if (content.mouseClickedOutside(event, doubleClick)) return true;
		close();
		return true;
	}

	/**
	 * Forwarded with no bounds check and always reported as handled.
	 */
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (finishLinger()) return false;
		if (content == null) return false;
		content.mouseDragged(event, dragX, dragY, Math.round(panelRect.x()), Math.round(panelRect.y()), Math.round(panelRect.w()), Math.round(panelRect.h()));
		return true;
	}

	/**
	 * Unlike clicks, the content's own result decides whether the scroll is consumed.
	 */
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (finishLinger()) return false;
		if (content == null) return false;
		return content.mouseScrolled(mouseX, mouseY, scrollX, scrollY, Math.round(panelRect.x()), Math.round(panelRect.y()), Math.round(panelRect.w()), Math.round(panelRect.h()));
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		if (finishLinger()) return false;
		if (content == null) return false;
		content.mouseReleased(event);
		return true;
	}

	public boolean keyPressed(KeyEvent event) {
		if (finishLinger()) return false;
		if (content == null) return false;

		// Escape goes to the content first only while a higher-layer host is open; otherwise, or
		// if the content declines, this panel closes.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			if (hasOpenAbove() && content.keyPressed(event)) return true;
			close();
			return true;
		}
		return content.keyPressed(event);
	}

	/**
	 * Counts any host on a higher layer that has content, including one that is closing.
	 */
	private boolean hasOpenAbove() {
		for (PopoverHost host : OPEN_HOSTS) {
			if (host != this && host.isOpen() && host.panelLayer > panelLayer) return true;
		}
		return false;
	}

	/**
	 * Typed characters count as consumed only if the content reports so.
	 */
	public boolean charTyped(CharacterEvent event) {
		if (finishLinger()) return false;
		return content != null && content.charTyped(event);
	}
}
