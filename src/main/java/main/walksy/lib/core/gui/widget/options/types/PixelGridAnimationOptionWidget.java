/*
 * Edits a pixel-grid animation option from a settings row. The row draws a small live preview, an
 * "Edit Animation" pill and, when the option has a HUD element and the HUD editor is not open, an
 * "Edit HUD" pill. Pressing the edit pill opens an AnimationEditorPopover with a header, a
 * zoomable paint canvas, frame actions, a thumbnail strip and a settings card. Drawing and
 * hit-testing both rebuild their geometry from computeLayout, and geometry cached while drawing is
 * read later by the click handlers. Every change to the animation goes through mutate, which edits
 * a copy and sets it back. The paint colour is kept only in this widget and is edited by a nested
 * ColorPickerPopover that shares a single ColorPickerBody.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * The row is bound to a PixelGridAnimation option. extractControl draws the collapsed control, and
 * the row's own mouse handlers open the editor. Input inside the editor reaches the two nested
 * popover content classes.
 */
public class PixelGridAnimationOptionWidget extends OptionRowWidget<PixelGridAnimation> {
	/**
	 * gate and feel drive the edit pill's press, hudGate and hudFeel drive the HUD pill, and
	 * gridGate is armed for presses on the editor's grid-size row.
	 */
	private final PressGate gate = new PressGate();
	private final PressFeel feel = new PressFeel();
	private final PressFeel hudFeel = new PressFeel();
	private final PressGate gridGate = new PressGate();
	private final PressGate hudGate = new PressGate();

	/**
	 * Shared by every instance, so each glass style, slider and picker in every widget draws a
	 * fade key no other control uses.
	 */
	private static final AtomicLong FADE_KEYS = new AtomicLong(9559552L);
	/**
	 * The preview square's corner radius is this fraction of its side.
	 */
	private static final float PREVIEW_CORNER_RATIO = 0.30f;
	/**
	 * Rate passed to MathUtils.approach when easing hover values toward 0 or 1.
	 */
	private static final float HOVER_SPEED = 14f;

	/**
	 * Each of the three glass styles gets its own fade key in the constructor.
	 */
	private final GlassStyle previewStyle;
	private final GlassStyle editPillStyle;
	private static final String EDIT_LABEL = "Edit Animation";
	private static final String HUD_LABEL = "Edit HUD";
	private static final float EDIT_PILL_GAP = 8f;
	private static final float EDIT_PILL_H_PADDING = 8f;
	private final GlassStyle hudPillStyle;
	/**
	 * Evaluated once when the class loads, and used as the wrap size for description text.
	 */
	private static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();
	private static final float POPOVER_WIDTH = 296f;
	private static final float POP_PAD = 14f;
	private static final float POP_GAP = 7f;
	private static final float LIVE_PREVIEW_SIZE = 34f;
	/**
	 * Fade key for the flat box behind the editor's live preview.
	 */
	private final long livePreviewFadeKey;
	private static final float CARD_ROW_H = 30f;
	private static final float CARD_RADIUS = 8f;
	private static final float SETTINGS_LABEL_COLUMN = 74f;
	private static final float BLOCK_GAP = 12f;
	private static final float THUMB_SIZE = 22f;
	private static final float THUMB_GAP = 6f;
	/**
	 * Once the thumbnail strip would need more rows than this, computeLayout shrinks the
	 * thumbnails instead.
	 */
	private static final int MAX_STRIP_ROWS = 4;
	private static final float MIN_THUMB_SIZE = 8f;
	private static final float FRAME_BUTTON_W = 22f;
	private static final float FRAME_BUTTON_GAP = 4f;
	private static final float FRAME_ICON_RATIO = 0.42f;
	private static final float OUTLINE_ICON_RATIO = 0.55f;
	private static final float DISABLED_ICON_ALPHA = 0.35f;
	/**
	 * Horizontal room kept for the add and remove buttons at the strip's right end: 22 * 2 + 4 =
	 * 48 units before scaling.
	 */
	private static final float FRAME_BUTTONS_RESERVE = FRAME_BUTTON_W * 2f + FRAME_BUTTON_GAP;
	private static final float ACTION_ROW_H = 22f;
	private static final float CLEAR_BUTTON_W = 46f;
	private static final float CLEAR_BUTTON_HEIGHT_RATIO = 0.72f;
	private static final float SMALL_BUTTON_RATIO = 0.78f;
	private static final float UNIT_FIELD_WIDTH = 46f;
	private static final int UNIT_FIELD_LENGTH = 8;
	/**
	 * The frame-time slider runs from 1 to this value. Speed and ticks are mapped as speed = 21 -
	 * ticks.
	 */
	private static final int MAX_FRAME_TICKS = 20;
	private static final int MIN_PIXEL_SIZE = 1;
	private static final int MAX_PIXEL_SIZE = 10;
	/**
	 * The canvas side is this many units times uiScale, but never wider than the panel's inner
	 * width.
	 */
	private static final float CANVAS_SIZE = 160f;
	/**
	 * Scroll zoom is clamped between these bounds. Each scroll unit changes it by GRID_ZOOM_STEP.
	 */
	private static final float MIN_GRID_ZOOM = 1f;
	private static final float MAX_GRID_ZOOM = 4f;
	private static final float GRID_ZOOM_STEP = 0.35f;

	/**
	 * These layers stack the card under the editor content, the nested colour panel over both, and
	 * the grid-size panel on top.
	 */
	private static final int CARD_LAYER = 31;
	private static final int EDITOR_CONTENT_LAYER = 32;
	private static final int NESTED_PANEL_LAYER = 40;
	private static final int NESTED_CONTENT_LAYER = 41;
	private static final float NESTED_PICKER_EDGE_MARGIN = 4f;
	private static final float NESTED_PICKER_GAP = 14f;
	private static final float PANEL_REFRACTION_IOR = 1.25f;
	/**
	 * The colour picker body is given the layers 45, 44, 41 and 40, derived from this value and
	 * the nested constants.
	 */
	private static final int GRID_SIZE_PANEL_LAYER = 46;
	/**
	 * Listed in enum declaration order, which is the order the grid-size pill offers them.
	 */
	private static final List<PixelGrid.Resolution> GRID_SIZE_VALUES = List.of(PixelGrid.Resolution.values());
	private static final float PICKER_BOX_ASPECT = 0.4f;
	private static final float PICKER_HUE_H = 10f;
	private static final float PICKER_HEX_ROW_H = 18f;
	private static final float PICKER_SWATCH_GAP = 3f;
	private static final float PICKER_SWATCH_ROW_LABEL_H = 10f;
	private static final float PICKER_SWATCH_LABEL_GAP = 3f;
	/**
	 * Read from the theme once when the class loads. The methods below read the theme on every
	 * call instead.
	 */
	private static final int HOVER_HIGHLIGHT = ColorUtils.withAlpha(Theme.get().label(), 0.25f);
	private static final int CHECKER_CELLS = 4;
	private static final int GRID_LINE_COLOR = ColorUtils.withAlpha(Theme.get().label(), 0.10f);
	private static final float UNSELECTED_THUMB_ALPHA = 0.45f;
	private static final float CENTER_RING_ALPHA = 0.55f;

	/**
	 * Unlike the static constants, these reads follow whatever theme is current when a frame is
	 * drawn.
	 */
	private static int CHECKER_DARK() {
		return Theme.get().gridCheckerDark();
	}

	private static int CHECKER_LIGHT() {
		return Theme.get().gridCheckerLight();
	}

	private static int SELECTED_RING_COLOR() {
		return Theme.get().accent();
	}

	private static int SELECTED_THUMB_RING() {
		return Theme.get().label();
	}

	/**
	 * Hosts the grid-size dropdown. The pill opens it with the scaled screen size and closes it
	 * through close.
	 */
	private final PopoverHost gridSizePopover = new PopoverHost(GRID_SIZE_PANEL_LAYER);
	private final PillSelectorWidget<PixelGrid.Resolution> gridSizePill;
	private final SliderControl speedSlider;
	private final SliderControl sizeSlider;
	private final ColorPickerBody colorPickerBody;

	private final long pickerTriggerFadeKey;
	private final long cardFadeKey;

	private final WLButton addFrameButton;
	private final WLButton removeFrameButton;
	private final WLButton clearFrameButton;
	private final WLButton copyFrameButton;
	private final WLButton pasteFrameButton;
	/**
	 * Static, so a frame copied in one widget instance can be pasted into another. It stays null
	 * until the first copy.
	 */
	private static PixelGrid frameClipboard;

	/**
	 * Starts as white. It is never written to the option, and every edit replaces it with a new
	 * WLColor.
	 */
	private WLColor paintColor = new WLColor(255, 255, 255);
	/**
	 * Index into the animation's frames. The editor clamps it at the start of each draw, and
	 * removal clamps it as well.
	 */
	private int selectedFrame;
	/**
	 * Set when the editor opens and cleared by the popover's onClosed. While set, the pill press
	 * cannot open a second editor.
	 */
	private boolean popoverActive;
	private float hoverAnim;
	/**
	 * Written by extractControl on each draw and read by the hit tests. Until the first draw they
	 * are 0, so no click can land on the pills.
	 */
	private float previewX0, previewY0, previewSize;
	private float pillX0, pillY0, pillW, pillH;
	/**
	 * hudPillW is 0 whenever there is no HUD space, which makes isOverHudPill false and skips the
	 * HUD pill entirely.
	 */
	private float hudPillX0;
	private float hudPillW;
	private float hudHoverAnim;

	/**
	 * Fade keys are taken from the shared counter in a fixed order. Each control then keeps its
	 * keys for the life of the widget.
	 */
	public PixelGridAnimationOptionWidget(Option<PixelGridAnimation> option,
	                                      RowContext ctx,
	                                      int x, int y, int width, int height) {
		super(option, ctx, x, y, width, height);
		this.previewStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
		this.editPillStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
		this.hudPillStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
		this.livePreviewFadeKey = FADE_KEYS.incrementAndGet();
		this.pickerTriggerFadeKey = FADE_KEYS.incrementAndGet();
		this.cardFadeKey = FADE_KEYS.incrementAndGet();
		// Reserves 30 consecutive keys and keeps the first. For example, with the counter at N,
		// addAndGet gives N+30, and N+30-30+1 = N+1, so the picker owns N+1 through N+30.
		long colorPickerFadeKeyBase = FADE_KEYS.addAndGet(ColorPickerBody.FADE_KEY_COUNT) - ColorPickerBody.FADE_KEY_COUNT + 1L;
		// Hue and saturation/brightness changes go through mutatePaintColor, which re-syncs the
		// stored value from HSB. Direct RGB input and swatches rebuild the colour from the
		// 0xRRGGBB bits.
		this.colorPickerBody = new ColorPickerBody(
				() -> this.paintColor,
				t -> mutatePaintColor(c -> {
					c.setHue(t);
					c.syncValueFromHsb();
				}),
				(sat, val) -> mutatePaintColor(c -> {
					c.setSaturation(sat);
					c.setBrightness(val);
					c.syncValueFromHsb();
				}),
				rgb -> paintColor = new WLColor(
						(rgb >> 16) & 0xFF,
						(rgb >> 8) & 0xFF,
						rgb & 0xFF),
				this::applyPaintSwatch,
				uiScale,
				colorPickerFadeKeyBase,
				ColorPickerBody.Metrics.embeddedPicker(),
				new ColorPickerBody.Layers(
						GRID_SIZE_PANEL_LAYER - 1,
						GRID_SIZE_PANEL_LAYER - 2,
						NESTED_CONTENT_LAYER,
						NESTED_PANEL_LAYER
				));
		// The buttons are created with placeholder 1x1 bounds. layoutFrameButton gives them their
		// real size and position on every editor draw.
		this.addFrameButton = WLButton.icon(0, 0, 1, 1, b -> addFrame());
		this.removeFrameButton = WLButton.icon(0, 0, 1, 1, b -> removeSelectedFrame());
		this.clearFrameButton = new WLButton(0, 0, 1, 1, "Clear", b -> clearSelectedFrame());
		this.copyFrameButton = new WLButton(0, 0, 1, 1, "", b -> copySelectedFrame());
		this.pasteFrameButton = new WLButton(0, 0, 1, 1, "", b -> pasteIntoSelectedFrame());
		// Every editor button is drawn on the editor content layer, above the card.
		for (WLButton editButton : new WLButton[]{
				this.addFrameButton,
				this.removeFrameButton,
				this.clearFrameButton,
				this.copyFrameButton,
				this.pasteFrameButton}) {
			editButton.style().layer(EDITOR_CONTENT_LAYER);
		}
		// The pill reads the selected frame's resolution, calls resizeGrid for every frame on a
		// pick, and labels each entry as "N x N".
		this.gridSizePill = new PillSelectorWidget<>(
				this::currentFrameSize,
				this::resizeGrid,
				GRID_SIZE_VALUES,
				res -> res.cells() + " x " + res.cells(),
				PillSelectorWidget.defaultStyle().layer(EDITOR_CONTENT_LAYER).fadeKey(reserveFadeKeys()),
				uiScale, GRID_SIZE_PANEL_LAYER,
				(anchor, ax, ay, content) -> {
					Minecraft mc = Minecraft.getInstance();
					int screenW = mc.getWindow().getGuiScaledWidth();
					int screenH = mc.getWindow().getGuiScaledHeight();
					gridSizePopover.openAt(anchor, ax, ay, screenW, screenH, content);
				},
				gridSizePopover::close).localAnchors()
				.heldBy(gridGate::isArmed);
		// The slider shows frame ticks and stores speed = 21 - round(ticks). For example, 5 ticks
		// stores speed 16, and frameTicks(16) gives 5 back. The label is singular only at exactly
		// 1 tick.
		this.speedSlider = new SliderControl(
				() -> frameTicks(option.getValue().getAnimationSpeed()),
				1d, MAX_FRAME_TICKS, 1d,
				reserveFadeKeys(),
				ticks -> mutate(a -> a.setAnimationSpeed(
						(MAX_FRAME_TICKS + 1) - (int) Math.round(ticks))),
				true,
				ticks -> Math.round(ticks) + (Math.round(ticks) == 1 ? " tick" : " ticks"),
				unitMetrics(), uiScale, EDITOR_CONTENT_LAYER);
		// Shows the animation size rounded and clamped to 1..10, and stores the rounded slider
		// value.
		this.sizeSlider = new SliderControl(
				() -> Math.max(MIN_PIXEL_SIZE, Math.min(MAX_PIXEL_SIZE, Math.round(option.getValue().getSize()))),
				MIN_PIXEL_SIZE, MAX_PIXEL_SIZE, 1d,
				reserveFadeKeys(),
				size -> mutate(a -> a.setSize(Math.round(size))),
				true,
				size -> Math.round(size) + " px",
				unitMetrics(), uiScale, EDITOR_CONTENT_LAYER);
	}

	/**
	 * Copies the standard popover slider metrics, replacing only the value-field width, the field
	 * length and one boolean flag.
	 */
	private static SliderControl.Metrics unitMetrics() {
		SliderControl.Metrics base = SliderControl.Metrics.popover();
		return new SliderControl.Metrics(
				base.knobWidthRatio(), base.knobRestWidthRatio(),
				base.knobRestH(), base.knobPressH(), base.trackH(),
				UNIT_FIELD_WIDTH, base.valueGap(),
				base.fieldHeightRatio(),
				base.labelSize(), base.fieldTextSize(), base.fieldTextInset(),
				base.textColor(),
				UNIT_FIELD_LENGTH, false, base.fieldCapHeight());
	}

	// Animation speed runs opposite to frame time: a higher speed means fewer ticks per frame.
	private static int frameTicks(int animationSpeed) {
		// Clamped to 1..20. For example, speed 21 gives 0, which becomes 1, and speed 0 gives 21,
		// which becomes 20.
		return Math.max(1, Math.min(MAX_FRAME_TICKS, (MAX_FRAME_TICKS + 1) - animationSpeed));
	}

	/**
	 * Reserves five keys and returns the first. With the counter at N it moves to N+5 and N+1 is
	 * returned.
	 */
	private long reserveFadeKeys() {
		return FADE_KEYS.addAndGet(5L) - 4L;
	}

	/**
	 * The mutator edits a copy, and the option only receives it through setValue. If the mutator
	 * throws, setValue is never reached and the option keeps its old value.
	 */
	private void mutate(Consumer<PixelGridAnimation> mutator) {
		PixelGridAnimation updated = option.getValue().copy();
		mutator.accept(updated);
		option.setValue(updated);
	}

	/**
	 * The colour is replaced rather than edited in place, so the getter handed to ColorPickerBody
	 * always returns the latest object.
	 */
	private void mutatePaintColor(Consumer<WLColor> mutator) {
		WLColor updated = paintColor.copy();
		mutator.accept(updated);
		paintColor = updated;
	}

	/**
	 * Alpha is discarded here. paintCell forces full alpha when it writes a cell.
	 */
	private void applyPaintSwatch(int argb) {
		paintColor = new WLColor(
				(argb >> 16) & 0xFF,
				(argb >> 8) & 0xFF,
				argb & 0xFF);
	}

	/**
	 * Falls back to the default resolution when no frame exists at the selected index, such as
	 * when the animation has no frames.
	 */
	private PixelGrid.Resolution currentFrameSize() {
		PixelGrid frame = option.getValue().getFrame(selectedFrame);
		return frame == null ? PixelGrid.DEFAULT_RESOLUTION : frame.getResolution();
	}

	/**
	 * The new frame copies the first frame's resolution, so frames keep one shared size.
	 * Afterwards the selection moves to the last index.
	 */
	private void addFrame() {
		java.util.List<PixelGrid> frames = option.getValue().getFrames();
		PixelGrid template = frames.isEmpty() ? null : frames.get(0);
		PixelGrid.Resolution resolution = template == null ? PixelGrid.DEFAULT_RESOLUTION : template.getResolution();
		mutate(a -> a.addFrame(PixelGrid.create(resolution).build()));
		selectedFrame = option.getValue().getFrames().size() - 1;
	}

	private void removeSelectedFrame() {
		// The last remaining frame cannot be removed. The index is captured before mutate because
		// selectedFrame is reassigned afterwards.
		if (option.getValue().getFrames().size() <= 1) return;
		int index = selectedFrame;
		mutate(a -> a.removeFrame(index));
		// Keeps the selection in range. For example, with 3 frames and frame 2 selected, removal
		// leaves 2 frames and the selection becomes 1.
		selectedFrame = Math.max(0, Math.min(selectedFrame, option.getValue().getFrames().size() - 1));
	}

	private void copySelectedFrame() {
		PixelGrid frame = option.getValue().getFrame(selectedFrame);
		if (frame == null) return;
		// Stores the result of frame.copy() rather than the frame held by the option.
		frameClipboard = frame.copy();
	}

	/**
	 * Pastes the clipboard centred on the target frame. Target cells outside the pasted area are
	 * set to 0, so the result replaces the whole frame rather than overlaying it.
	 */
	private void pasteIntoSelectedFrame() {
		PixelGrid src = frameClipboard;
		if (src == null) return;
		int index = selectedFrame;
		mutate(a -> {
			PixelGrid dst = a.getFrame(index);
			if (dst == null) return;
			// The offsets use integer division. Pasting 8 wide into 16 gives offX 4, so x 4..11
			// take source 0..7. Pasting 16 into 8 gives offX -4, so the centre 4..11 of the source
			// is cropped in. Pasting 4 into 9 gives (9-4)/2 = 2.
			int offX = (dst.getWidth() - src.getWidth()) / 2;
			int offY = (dst.getHeight() - src.getHeight()) / 2;
			for (int y = 0; y < dst.getHeight(); y++) {
				for (int x = 0; x < dst.getWidth(); x++) {
					int sx = x - offX;
					int sy = y - offY;
					boolean in = sx >= 0 && sy >= 0 && sx < src.getWidth() && sy < src.getHeight();
					dst.setColor(x, y, in ? src.getColor(sx, sy) : 0);
				}
			}
		});
	}

	/**
	 * Replaces the frame with a blank grid of the same resolution instead of erasing its cells one
	 * by one.
	 */
	private void clearSelectedFrame() {
		PixelGrid frame = option.getValue().getFrame(selectedFrame);
		if (frame == null) return;
		PixelGrid.Resolution resolution = frame.getResolution();
		int index = selectedFrame;
		mutate(a -> a.getFrames().set(index,
				PixelGrid.create(resolution).build()));
	}

	/**
	 * Every frame is resized, so all frames keep the same resolution. Frames already at the target
	 * are left as they are.
	 */
	private void resizeGrid(PixelGrid.Resolution target) {
		mutate(a -> {
			java.util.List<PixelGrid> frames = a.getFrames();
			for (int i = 0; i < frames.size(); i++) {
				PixelGrid old = frames.get(i);
				if (old.getResolution() == target) continue;
				frames.set(i, old.resizedTo(target));
			}
		});
	}

	/**
	 * The editor's padding and gap, scaled by uiScale. ColorPickerPopover defines its own pad and
	 * gap.
	 */
	private float pad() {
		return POP_PAD * uiScale;
	}

	private float gap() {
		return POP_GAP * uiScale;
	}

	@Override
	protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float dt, float a, boolean interactive) {
		float space = rowLabelHeight();
		float pillH = space * 0.80f;
		float pillX1 = getX() + getWidth() - PADDING * uiScale;
		float sizePx = Type.FOOTNOTE.size() * uiScale;
		float textWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, sizePx);
		// The pill is as wide as its label plus 8 units of padding on each side.
		float pillW = textWidth + EDIT_PILL_H_PADDING * 2f * uiScale;

		float pillX0 = pillX1 - pillW;
		float pillY0 = getY() + (space - pillH) / 2f;

		this.pillX0 = pillX0;
		this.pillY0 = pillY0;
		this.pillW = pillW;
		this.pillH = pillH;

		float hudW = 0f;
		if (hasHudSpace()) {
			hudW = Fonts.SFPRO_DISPLAY.width(HUD_LABEL, sizePx) + EDIT_PILL_H_PADDING * 2f * uiScale;
		}
		this.hudPillW = hudW;
		this.hudPillX0 = pillX0 - EDIT_PILL_GAP * uiScale - hudW;

		// Without a HUD pill, the preview sits directly left of the edit pill.
		float previewRight = hudW > 0f ? hudPillX0 : pillX0;
		float pvX1 = previewRight - EDIT_PILL_GAP * uiScale;
		float pvX0 = pvX1 - pillH;
		float pvY0 = getY() + (space - pillH) / 2f;
		this.previewX0 = pvX0;
		this.previewY0 = pvY0;
		this.previewSize = pillH;
		// The preview is a square whose side equals the pill height.
		g.glass().dimensions(pvX0, pvY0, pillH, pillH)
				.cornerRadius(pillH * PREVIEW_CORNER_RATIO)
				.style(previewStyle.scaled(uiScale).opacity(a)).extract();
		float inset = 3f * uiScale;
		extractAnimationFitted(g, option.getValue(),
				pvX0 + inset, pvY0 + inset, pillH - inset * 2f, pillH - inset * 2f);

		extractHudPill(g, mouseX, mouseY, dt, a, interactive, pillY0, pillH);

		// While the editor is open, the edit pill is not drawn here and its hover value is reset
		// to 0, so the pill starts from rest once the editor closes.
		if (this.popoverActive) {
			this.hoverAnim = 0f;
			return;
		}

		float alpha = a;
		// hovered also needs interactive. The cursor request gets the raw hover test and receives
		// interactive as a separate argument.
		boolean hovered = interactive && isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
		WLRenderSystem.cursors().requestControl(
				isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), interactive);
		this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
		// The pill's glass and label are both drawn through feel, so they move together when the
		// pill is pressed.
		this.feel.update(PressFeel.held(gate), mouseX, mouseY, pillX0, pillY0, pillW, pillH, uiScale);
		this.feel.glass(g, pillH / 2f)
				.style(editPillStyle.scaled(uiScale).opacity(alpha))
				.hover(this.hoverAnim)
				.extract();
		this.feel.content(g, () -> extractEditPillLabel(g, alpha));
	}

	private void extractHudPill(WLGraphics2D g, int mouseX, int mouseY, float dt, float a,
	                             boolean interactive, float pillY0, float pillH) {
		if (hudPillW <= 0f) return;
		boolean hudHovered = interactive && isOverHudPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
		WLRenderSystem.cursors().requestControl(
				isOverHudPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), interactive);
		hudHoverAnim = MathUtils.approach(hudHoverAnim, hudHovered ? 1f : 0f, HOVER_SPEED, dt);
		hudFeel.update(PressFeel.held(hudGate), mouseX, mouseY, hudPillX0, pillY0, hudPillW, pillH, uiScale);
		hudFeel.glass(g, pillH / 2f)
				.style(hudPillStyle.scaled(uiScale).opacity(a))
				.hover(hudHoverAnim)
				.extract();
		float sizePx = Type.FOOTNOTE.size() * uiScale;
		float textWidth = Fonts.SFPRO_DISPLAY.width(HUD_LABEL, sizePx);
		// The baseline sits half a cap height below the pill's middle, so the capitals are centred
		// vertically. The cap-height factor is the same one extractEditPillLabel uses.
		float cellBottom = pillY0 + pillH / 2f + sizePx * 0.59043f * 0.5f;
		float textY = Fonts.SFPRO_DISPLAY.topForBaseline(cellBottom, sizePx);
		hudFeel.content(g, () ->
				Fonts.SFPRO_DISPLAY.extract(g, HUD_LABEL,
						hudPillX0 + (hudPillW - textWidth) / 2f,
						textY, sizePx, ColorUtils.withAlpha(Theme.get().label(), a)));
	}

	private boolean hasHudSpace() {
		// The HUD pill is hidden while the HUD edit screen is open, so it cannot open that screen
		// a second time.
		return this.option.getHudElement() != null && !HudEditScreen.isOpen();
	}

	private boolean isOverHudPill(double mouseX, double mouseY) {
		// Uses half-open bounds with no slop, unlike isOverControl, which adds 2 units on every
		// side.
		return hudPillW > 0f
				&& mouseX >= hudPillX0 && mouseX < hudPillX0 + hudPillW
				&& mouseY >= pillY0 && mouseY < pillY0 + pillH;
	}

	/**
	 * The label is centred horizontally in the cached pill rectangle. The open popover also calls
	 * this method to draw its trigger handoff.
	 */
	private void extractEditPillLabel(WLGraphics2D g, float a) {
		float sizePx = Type.FOOTNOTE.size() * uiScale;
		float textWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, sizePx);
		float capHeight = sizePx * 0.59043f;
		float cellBottom = pillY0 + pillH / 2f + capHeight * 0.5f;
		float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(cellBottom, sizePx);
		Fonts.SFPRO_DISPLAY.extract(g, EDIT_LABEL,
				pillX0 + (pillW - textWidth) / 2f, textTop, sizePx,
				ColorUtils.withAlpha(Theme.get().label(), a));
	}

	private static void extractAnimationFitted(WLGraphics2D g, PixelGridAnimation anim,
	                                             float boxX, float boxY, float boxW, float boxH) {
		PixelGrid frame = anim.getCurrentFrame();
		if (frame == null) return;
		float naturalW = frame.getWidth() * anim.getSize();
		float naturalH = frame.getHeight() * anim.getSize();
		// A size of 0 or below, or an empty frame, draws nothing, which also keeps the scale
		// division from running.
		if (naturalW <= 0f || naturalH <= 0f) return;
		float scale = Math.min(boxW / naturalW, boxH / naturalH);
		float drawnW = naturalW * scale;
		float drawnH = naturalH * scale;
		float drawX = boxX + (boxW - drawnW) / 2f;
		float drawY = boxY + (boxH - drawnH) / 2f;
		extractLitCells(g, frame, drawX, drawY, anim.getSize() * scale, 1f);
	}

	private static void extractLitCells(WLGraphics2D g, PixelGrid grid,
	                                       float x0, float y0, float cellSize, float alpha) {
		int w = grid.getWidth();
		int h = grid.getHeight();
		Matrix3x2f m = g.pose();
		float[] ex = DevicePixels.snapEdgesX(x0, cellSize, w, m);
		float[] ey = DevicePixels.snapEdgesY(y0, cellSize, h, m);
		// Every lit cell covers at least one device pixel.
		float min = 1f / DevicePixels.perLogicalX();
		float min2 = 1f / DevicePixels.perLogicalY();
		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				int color = grid.getColor(px, py);
				if (color == 0) continue;
				int c = ColorUtils.withAlpha(color, alpha);
				g.fill(ex[px], ey[py],
						Math.max(ex[px + 1], ex[px] + min),
						Math.max(ey[py + 1], ey[py] + min2), c, c);
			}
		}
	}

	private boolean isOverControl(double mouseX, double mouseY) {
		// Adds 2 units of slop around the pill on every side, so presses just outside the edge
		// still count.
		float slop = 2f * uiScale;
		return mouseX >= pillX0 - slop && mouseX <= pillX0 + pillW + slop
				&& mouseY >= pillY0 - slop && mouseY <= pillY0 + pillH + slop;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() != 0 || !isInteractive() || ctx == null || ctx.onOpenPopover() == null) return false;
		// The HUD pill is checked before the edit pill because the two rectangles are tested one
		// after the other.
		if (isOverHudPill(event.x(), event.y())) {
			return hudGate.arm(this::isOverHudPill,
					() -> WLClient.setScreen(
							new HudEditScreen(WLClient.screen(),
									this.option.getHudSpace())));
		}
		if (!isOverControl(event.x(), event.y())) return false;
		// The gate is given a hit-test predicate along with the action. The action checks
		// popoverActive and interactivity again when it runs, so a stale press cannot open a
		// second editor.
		return gate.arm(this::isOverControl, () -> {
			if (this.popoverActive || !isInteractive()) return;
			this.popoverActive = true;
			// The anchor matches the pill's rectangle and its fully rounded corners.
			LiquidRect anchor = new LiquidRect(this.pillX0, this.pillY0, this.pillW, this.pillH, this.pillH / 2f);
			ctx.onOpenPopover().accept(anchor, new AnimationEditorPopover());
		});
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// The HUD release is evaluated first so that both gates are always released. Writing it
		// inline after the || would skip it whenever the edit gate returned true.
		boolean hud = hudGate.release(event.x(), event.y());
		return gate.release(event.x(), event.y()) || hud;
	}

	/**
	 * A new instance is created on every open, so zoom, pan and painting state start fresh each
	 * time the editor appears.
	 */
	private final class AnimationEditorPopover implements PopoverHost.PopoverContent {
		private final PressGate press = new PressGate();
		/**
		 * Hosts the nested colour picker. It is drawn and given input ahead of the editor's own
		 * controls.
		 */
		private final PopoverHost colorPopover = new PopoverHost(NESTED_PANEL_LAYER);
		private float triggerSwatchX0;
		private float triggerSwatchY0;
		private float triggerSwatchSize;
		private boolean painting;
		private boolean paintErasing;
		/**
		 * The slider whose track was pressed. Drag events go to it until release clears it.
		 */
		private SliderControl draggingSlider;
		private float gridZoom = MIN_GRID_ZOOM;
		private float panX;
		private float panY;

		/**
		 * Builds the canvas view for the current zoom. The cell size comes from the frame width
		 * for both axes. Pan is clamped so the zoomed grid always covers the window, and at zoom 1
		 * the slack is 0, so pan is forced back to 0.
		 */
		private GridView gridView(Layout l, int panelX, PixelGrid frame) {
			float window = l.canvasSize();
			float cell = window / frame.getWidth() * gridZoom;
			float span = cell * frame.getWidth();
			float slack = Math.max(0f, (span - window) / 2f);
			// For example, a 160 window with 16 cells at zoom 2 gives cell 20, span 320 and slack
			// 80. Pan stays within ±80, and the origin is vx0 - 80 + panX.
			panX = Math.max(-slack, Math.min(slack, panX));
			panY = Math.max(-slack, Math.min(slack, panY));
			float vx0 = l.canvasX0(panelX);
			float vy0 = l.canvasY0();
			return new GridView(vx0 + (window - span) / 2f + panX,
					vy0 + (window - span) / 2f + panY, cell, vx0, vy0, window);
		}

		@Override
		public int preferredWidth() {
			return Math.round(POPOVER_WIDTH * uiScale);
		}

		@Override
		public float panelRefractionFactor() {
			return PANEL_REFRACTION_IOR;
		}

		@Override
		public float reserveRightPx() {
			// Room for the label column plus 144 units of control width.
			return (SETTINGS_LABEL_COLUMN + 144f) * uiScale;
		}

		@Override
		public int preferredHeight() {
			// Computing the layout at panelY 0 makes its bottom equal to the height the panel
			// needs.
			return Math.round(computeLayout(0, preferredWidth(), option.getValue()).bottom());
		}

		@Override
		public boolean growFromTop() {
			return true;
		}

		@Override
		public GlassStyle originStyle() {
			// One layer below the card, so the origin shape stays beneath the editor card.
			return editPillStyle.scaled(uiScale).layer(CARD_LAYER - 1);
		}

		@Override
		public void onClosed() {
			// Lets the edit pill open the editor again.
			popoverActive = false;
		}

		@Override
		public boolean hasTriggerHandoff() {
			return true;
		}

		@Override
		public void extractTriggerHandoff(WLGraphics2D g, float portion) {
			extractEditPillLabel(g, portion);
		}

		private SliderControl[] sliders() {
			// The frame-time slider only exists with two or more frames, which matches showSpeed
			// in computeLayout.
			return option.getValue().getFrames().size() > 1
					? new SliderControl[]{speedSlider, sizeSlider}
					: new SliderControl[]{sizeSlider};
		}

		private void paintCell(int gx, int gy) {
			PixelGrid frame = option.getValue().getFrame(selectedFrame);
			if (frame == null) return;
			// Erasing writes 0. Painting writes the colour with its alpha byte forced full.
			int value = paintErasing ? 0 : paintColor.getRGB() | 0xFF000000;
			// Skips unchanged cells, so dragging over a cell that already has the colour does not
			// copy and set the whole animation again.
			if (frame.getColor(gx, gy) == value) return;
			int index = selectedFrame;
			mutate(a -> a.getFrames().get(index).setColor(gx, gy, value));
		}

		@Override
		public void extract(WLGraphics2D g, int panelX, int panelY, int panelW, int panelH,
		                    int mouseX, int mouseY, float dt, float revealProgress) {
			PixelGridAnimation anim = option.getValue();
			java.util.List<PixelGrid> frames = anim.getFrames();
			selectedFrame = Math.max(0, Math.min(selectedFrame, frames.size() - 1));
			Layout l = computeLayout(panelY, panelW, anim);
			float x0 = panelX + pad();
			float x1 = panelX + panelW - pad();
			float cx = (x0 + x1) / 2f;
			Matrix3x2fStack pose = g.pose();
			// dt divided by 20 is passed wherever the controls expect seconds.
			float dtSeconds = dt / 20f;
			// Nested popovers draw outside this panel's scissor, which is restored afterwards.
			WLRect outerScissor = g.scissor();
			g.disableScissor();
			this.colorPopover.extract(g, mouseX, mouseY, dt);
			if (outerScissor != null) {
				g.enableScissor(outerScissor.left(), outerScissor.top(),
						outerScissor.left() + outerScissor.width(), outerScissor.top() + outerScissor.height());
			}
			// The grid-size dropdown is drawn outside the scissor in the same way, and the outer
			// scissor is restored again afterwards.
			g.disableScissor();
			gridSizePopover.extract(g, mouseX, mouseY, dt);
			if (outerScissor != null) {
				g.enableScissor(outerScissor.left(), outerScissor.top(),
						outerScissor.left() + outerScissor.width(), outerScissor.top() + outerScissor.height());
			}
			// The four reveal sections are the header, canvas with actions, strip, and card. Each
			// enter returns the section's alpha and is paired with an exit.
			int sections = 4;
			int section = 0;
			float p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, sections),
					cx, l.previewY0() + l.previewSize() / 2f, uiScale);
			Fonts.SFPRO_DISPLAY_BOLD.extract(g, option.getName(),
					x0, l.titleTop(), l.titleSize(), ColorUtils.withAlpha(LABEL_COLOR(), p));
			float descSize = Type.FOOTNOTE.size() * uiScale;
			for (int i = 0; i < l.descLines().size(); i++) {
				float bottom = l.descTop() + i * l.descLineHeight() + descSize * 0.59043f;
				float top = Fonts.SFPRO_DISPLAY.topForBaseline(bottom, descSize);
				Fonts.SFPRO_DISPLAY.extract(g, l.descLines().get(i), x0, top, descSize,
						ColorUtils.withAlpha(Theme.get().secondaryLabel(), p));
			}
			// The layout stores previewX0 relative to the panel, so panelX is added here.
			float pX = panelX + l.previewX0();
			// Flat, non-refracting tinted box behind the live preview.
			g.glass().dimensions(pX, l.previewY0(), l.previewSize(), l.previewSize())
					.cornerRadius(CARD_RADIUS * uiScale)
					.style(new GlassStyle()
							.blurRadius(0)
							.tint(Theme.get().controlTint(), Theme.get().fillTertiary())
							.refractionStrength(0f)
							.refractionThickness(0f)
							.refractionFactor(0f)
							.refractionDispersion(0f)
							.fresnelFactor(0f)
							.glareFactor(0f)
							.layer(EDITOR_CONTENT_LAYER)
							.fadeKey(livePreviewFadeKey)
							.scaled(uiScale)
							.opacity(p))
					.extract();
			float previewInset = 4f * uiScale;
			extractAnimationFitted(g, anim, pX + previewInset, l.previewY0() + previewInset,
					l.previewSize() - previewInset * 2f, l.previewSize() - previewInset * 2f);
			Materialize.exit(pose);
			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, sections),
					cx, (l.canvasY0() + l.canvasY1()) / 2f, uiScale);
			PixelGrid selected = anim.getFrame(selectedFrame);
			if (selected != null) {
				GridView view = gridView(l, panelX, selected);
				int[] hover = view.cellAt(mouseX, mouseY, selected.getWidth());
				// The canvas is scissored only when zoomed, because at zoom 1 the grid exactly
				// fills the window.
				boolean clipped = gridZoom > 1f;
				if (clipped) {
					g.enableScissor(Math.round(view.vx0()), Math.round(view.vy0()),
							Math.round(view.vx0() + view.size()),
							Math.round(view.vy0() + view.size()));
				}
				extractEditorGrid(g, selected, view.originX(), view.originY(), view.cell(), p,
						hover == null ? -1 : hover[0], hover == null ? -1 : hover[1]);
				if (clipped) g.disableScissor();
			}

			float actionH = l.actionH();
			float actionGap = FRAME_BUTTON_GAP * uiScale;
			float clearW = CLEAR_BUTTON_W * uiScale;
			// Paste is disabled until something has been copied, and its icon is dimmed to match.
			pasteFrameButton.active = frameClipboard != null;
			float iconS = actionH * SMALL_BUTTON_RATIO;
			float iconY = l.actionY0() + (actionH - iconS) / 2f;
			// Copy and paste sit at the left of the action row, clear at the right, and the frame
			// counter is centred between them.
			layoutFrameButton(copyFrameButton, x0, iconY, iconS, iconS, p);
			layoutFrameButton(pasteFrameButton, x0 + iconS + actionGap, iconY, iconS, iconS, p);
			float clearH = actionH * CLEAR_BUTTON_HEIGHT_RATIO;
			layoutFrameButton(clearFrameButton, x1 - clearW, l.actionY0() + (actionH - clearH) / 2f, clearW, clearH, p);
			g.widget(copyFrameButton, mouseX, mouseY, dt);
			g.widget(pasteFrameButton, mouseX, mouseY, dt);
			g.widget(clearFrameButton, mouseX, mouseY, dt);
			extractFrameButtonIcon(g, Icons.COPY, copyFrameButton, p, 0f, OUTLINE_ICON_RATIO);
			extractFrameButtonIcon(g, Icons.PASTE, pasteFrameButton,
					p * (frameClipboard != null ? 1f : DISABLED_ICON_ALPHA), 0f, OUTLINE_ICON_RATIO);

			// Shown 1-based. For example, index 0 of 3 frames reads "Frame 1 of 3".
			String label = "Frame " + (selectedFrame + 1) + " of " + frames.size();
			float counterSize = Type.CAPTION1.size() * uiScale;
			float counterWidth = Fonts.SFPRO_DISPLAY.width(label, counterSize);
			float counterCell = l.actionY0() + actionH / 2f + counterSize * 0.59043f / 2f;
			Fonts.SFPRO_DISPLAY.extract(g, label,
					cx - counterWidth / 2f,
					Fonts.SFPRO_DISPLAY.topForBaseline(counterCell, counterSize),
					counterSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), p));
			Materialize.exit(pose);

			float thumb = l.stripThumb();
			float reserve = FRAME_BUTTONS_RESERVE * uiScale;
			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, sections),
					cx, (l.stripY0() + l.stripY1()) / 2f, uiScale);
			for (int i = 0; i < frames.size(); i++) {
				float fx = l.thumbX(i, x0);
				float fy = l.thumbY(i);
				boolean isSelected = i == selectedFrame;
				// Each thumbnail's cell size is the thumbnail side divided by the frame width.
				// Unselected thumbnails are drawn at 45% alpha.
				extractGrid(g, frames.get(i), fx, fy, thumb / Math.max(1, frames.get(i).getWidth()),
						isSelected ? p : p * UNSELECTED_THUMB_ALPHA);
				// Draws the selection ring as four snapped bars, one unit of padding plus the ring
				// thickness outside the thumbnail. The thickness is at least one hairline.
				if (isSelected) {
					Matrix3x2f pm = g.pose();
					float pad = 1f * uiScale;
					float ringT = Math.max(WLScreen.hairlinePx(), 1f * uiScale);
					ringT = DevicePixels.snapSizeY(ringT);
					float x0b = DevicePixels.snapX(fx - pad - ringT, pm);
					float y0b = DevicePixels.snapY(fy - pad - ringT, pm);
					float x1b = DevicePixels.snapX(fx + thumb + pad + ringT, pm);
					float y1b = DevicePixels.snapY(fy + thumb + pad + ringT, pm);
					int ring = ColorUtils.withAlpha(SELECTED_THUMB_RING(), p);
					g.fill(x0b, y0b, x1b, y0b + ringT, ring, null);
					g.fill(x0b, y1b - ringT, x1b, y1b, ring, null);
					g.fill(x0b, y0b, x0b + ringT, y1b, ring, null);
					g.fill(x1b - ringT, y0b, x1b, y1b, ring, null);
				}
			}
			float btnW = FRAME_BUTTON_W * uiScale;
			float btnGap = FRAME_BUTTON_GAP * uiScale;
			// The add and remove buttons fill the reserved space at the strip's right end, each
			// one centred within a 22-unit slot.
			float btnX0 = x1 - reserve;
			float smallH = ACTION_ROW_H * uiScale;
			// Matches the guard in removeSelectedFrame: removal is disabled when only one frame is
			// left.
			removeFrameButton.active = frames.size() > 1;
			float squareS = btnW * SMALL_BUTTON_RATIO;
			float squareH = smallH * SMALL_BUTTON_RATIO;
			float squareY = l.stripY0() + (smallH - squareH) / 2f;
			layoutFrameButton(addFrameButton, btnX0 + (btnW - squareS) / 2f, squareY, squareS, squareH, p);
			layoutFrameButton(removeFrameButton, btnX0 + btnW + btnGap + (btnW - squareS) / 2f, squareY, squareS, squareH, p);
			g.widget(addFrameButton, mouseX, mouseY, dt);
			g.widget(removeFrameButton, mouseX, mouseY, dt);
			extractFrameButtonIcon(g, Icons.PLUS, addFrameButton, p, 0f);
			extractFrameButtonIcon(g, Icons.MINUS, removeFrameButton,
					p * (frames.size() > 1 ? 1f : DISABLED_ICON_ALPHA), 0f);
			Materialize.exit(pose);

			// The whole card shares one stagger value. The grid-size pill is drawn between an exit
			// and a re-enter, so it is not under the card's reveal transform.
			float cardBeat = Materialize.stagger(revealProgress, section++, sections);
			float cardCy = (l.cardY0() + l.cardY1()) / 2f;
			p = Materialize.enter(pose, cardBeat, cx, cardCy, uiScale);
			g.glass().dimensions(x0, l.cardY0(), x1 - x0, l.cardY1() - l.cardY0())
					.cornerRadius(CARD_RADIUS * uiScale)
					.style(cardStyle().scaled(uiScale).opacity(p)).extract();
			float hair = WLScreen.hairlinePx();
			float rowInset = 10f * uiScale;
			// Separators are drawn between rows only, so there is one fewer separator than there
			// are rows.
			int rows = l.showSpeed() ? 4 : 3;
			for (int i = 1; i < rows; i++) {
				float sy = l.cardY0() + i * l.rowH();
				g.fill(x0 + rowInset, sy, x1 - rowInset, sy + hair,
						ColorUtils.withAlpha(Theme.get().separator(), p), null);
			}
			float rowSize = Type.SUBHEADLINE.size() * uiScale;
			float controlX0 = x0 + rowInset;
			float controlX1 = x1 - rowInset;
			extractCardRowLabel(g, "Grid Size", controlX0, l.gridSizeY(), l.rowH(), rowSize, p);
			Materialize.exit(pose);
			gridSizePill.extract(g, p, controlX1, l.gridSizeY(), l.rowH(), mouseX, mouseY, dt);
			p = Materialize.enter(pose, cardBeat, cx, cardCy, uiScale);
			extractCardRowLabel(g, "Paint Color", controlX0, l.paintY(), l.rowH(), rowSize, p);
			// The swatch is half the row height and right-aligned. Its position is cached as the
			// anchor for openPaintPicker.
			float swatchDiam = l.rowH() * 0.5f;
			float swatchX0 = controlX1 - swatchDiam;
			float swatchY0 = l.paintY() + (l.rowH() - swatchDiam) / 2f;
			triggerSwatchX0 = swatchX0;
			triggerSwatchY0 = swatchY0;
			triggerSwatchSize = swatchDiam;
			// The swatch is hidden while the picker is open.
			if (!colorPopover.isOpen()) {
				WLRenderSystem.cursors().requestIf(mouseX >= swatchX0 && mouseX < swatchX0 + swatchDiam
						&& mouseY >= swatchY0 && mouseY < swatchY0 + swatchDiam, Cursors.Cursor.POINTER);
				g.glass().dimensions(swatchX0, swatchY0, swatchDiam, swatchDiam)
						.cornerRadius(swatchDiam * 0.3f)
						.style(new GlassStyle()
								.blurRadius(10)
								.layer(EDITOR_CONTENT_LAYER)
								.fadeKey(pickerTriggerFadeKey)
								.tint(paintColor.getRGB() & 0xFFFFFF, PANEL_REFRACTION_IOR)
								.shadow(0f, 0f, 0f, 0f)
								.shadowColor(Theme.get().shadowColor(), 0f)
								.scaled(uiScale)
								.opacity(p))
						.extract();
			}
			// Slider fields start after the fixed label column.
			float fieldX0 = controlX0 + SETTINGS_LABEL_COLUMN * uiScale;
			if (l.showSpeed()) {
				extractCardRowLabel(g, "Frame Time", controlX0, l.speedY(), l.rowH(), rowSize, p);
				speedSlider.extractInRow(g, dtSeconds, fieldX0, controlX1, l.speedY(), l.rowH(),
						p, mouseX, mouseY, dt);
			}
			extractCardRowLabel(g, "Pixel Size", controlX0, l.sizeY(), l.rowH(), rowSize, p);
			sizeSlider.extractInRow(g, dtSeconds, fieldX0, controlX1, l.sizeY(), l.rowH(),
					p, mouseX, mouseY, dt);
			Materialize.exit(pose);
		}

		private GlassStyle cardStyle() {
			return PopoverHost.surfaceStyle()
					.layer(CARD_LAYER)
					.fadeKey(cardFadeKey);
		}

		private void layoutFrameButton(WLButton button, float x, float y, float width, float height, float alpha) {
			// Bounds are rounded to whole units. The corner radius is half the shorter side,
			// giving a pill shape. The text size never falls below the caption size.
			button.setX(Math.round(x));
			button.setY(Math.round(y));
			button.setWidth(Math.round(width));
			button.setHeight(Math.round(height));
			button.setAlpha(alpha);
			button.setCornerRadius(Math.min(width, height) / 2f);
			button.setTextSize(Math.max(Type.CAPTION1.size() * uiScale, height * 0.5f));
		}

		private void extractFrameButtonIcon(WLGraphics2D g, Icons.Icon icon, WLButton button,
		                                    float alpha, float rotationDegrees) {
			extractFrameButtonIcon(g, icon, button, alpha, rotationDegrees, FRAME_ICON_RATIO);
		}

		private void extractFrameButtonIcon(WLGraphics2D g, Icons.Icon icon, WLButton button,
		                                    float alpha, float rotationDegrees, float ratio) {
			// The icon is a fraction of the button's shorter side and centred in it. It is drawn
			// through stretchContent so it follows the button's press effect.
			float size = Math.min(button.getWidth(), button.getHeight()) * ratio;
			float ix = button.getX() + (button.getWidth() - size) / 2f;
			float iy = button.getY() + (button.getHeight() - size) / 2f;
			int color = ColorUtils.withAlpha(Theme.get().label(), alpha);
			button.stretchContent(() -> {
				if (rotationDegrees == 0f) {
					icon.extract(g, ix, iy, size, color);
				} else {
					icon.extractRotated(g, ix, iy, size, color, rotationDegrees);
				}
			});
		}

		private void extractCardRowLabel(WLGraphics2D g, String text, float x, float rowY,
		                                 float rowH, float size, float alpha) {
			// Centres the capitals on the row, using the same baseline rule as the pills.
			float cellBottom = rowY + rowH / 2f + size * 0.59043f * 0.5f;
			Fonts.SFPRO_DISPLAY.extract(g, text, x,
					Fonts.SFPRO_DISPLAY.topForBaseline(cellBottom, size), size,
					ColorUtils.withAlpha(Theme.get().label(), alpha));
		}

		@Override
		public boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
			if (colorPopover.isOpen() && colorPopover.mouseClicked(event, doubleClick)) {
				return true;
			}
			return gridSizePopover.isOpen() && gridSizePopover.mouseClicked(event, doubleClick);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
		                            int panelX, int panelY, int panelW, int panelH) {
			// While a nested popover is open, it takes every click inside the editor as well.
			if (colorPopover.isOpen()) {
				return colorPopover.mouseClicked(event, doubleClick);
			}
			if (gridSizePopover.isOpen()) {
				return gridSizePopover.mouseClicked(event, doubleClick);
			}
			int button = event.button();
			if (button != 0 && button != 1) return false;
			PixelGridAnimation anim = option.getValue();
			java.util.List<PixelGrid> frames = anim.getFrames();
			Layout l = computeLayout(panelY, panelW, anim);
			double mx = event.x();
			double my = event.y();
			float x0 = panelX + pad();
			float x1 = panelX + panelW - pad();
			PixelGrid painted = anim.getFrame(selectedFrame);
			// The canvas is tested before anything else. The left button paints, the right erases,
			// and both start a paint drag.
			int[] cell = painted == null ? null
					: gridView(l, panelX, painted).cellAt(mx, my, painted.getWidth());
			if (cell != null) {
				// Right button erases.
				paintErasing = button == 1;
				painting = true;
				paintCell(cell[0], cell[1]);
				return true;
			}
			// Everything below the canvas responds only to the left button.
			if (button != 0) return false;
			// If several fields overlap the click, the last match wins. Every slider's focus is
			// then set, so clicking anywhere else unfocuses all fields.
			SliderControl clickedField = null;
			for (SliderControl slider : sliders()) {
				if (slider.isOverField(mx, my)) clickedField = slider;
			}
			for (SliderControl slider : sliders()) {
				slider.setFieldFocused(slider == clickedField);
			}
			if (clickedField != null) {
				clickedField.fieldClicked(event, doubleClick);
				return true;
			}
			for (SliderControl slider : sliders()) {
				if (!slider.isOverTrack(mx, my)) continue;
				draggingSlider = slider;
				slider.startDrag(mx);
				return true;
			}
			// Thumbnails and frame buttons are only tested when the click is outside the grid-size
			// row.
			if (!inRect(mx, my, x0, l.gridSizeY(), x1, l.gridSizeY() + l.rowH())) {
				float thumb = l.stripThumb();
				for (int i = 0; i < frames.size(); i++) {
					float fx = l.thumbX(i, x0);
					float fy = l.thumbY(i);
					if (!inRect(mx, my, fx, fy, fx + thumb, fy + thumb)) continue;
					int frame = i;
					// The selection changes only through the armed gate's action, not on the press
					// itself.
					return press.arm(
							(px, py) -> inRect(px, py, fx, fy, fx + thumb, fy + thumb),
							() -> selectedFrame = frame);
				}
				if (addFrameButton.isMouseOver(mx, my)) return addFrameButton.mouseClicked(event, doubleClick);
				if (removeFrameButton.isMouseOver(mx, my)) return removeFrameButton.mouseClicked(event, doubleClick);
				if (copyFrameButton.isMouseOver(mx, my)) return copyFrameButton.mouseClicked(event, doubleClick);
				if (pasteFrameButton.isMouseOver(mx, my)) return pasteFrameButton.mouseClicked(event, doubleClick);
				if (clearFrameButton.isMouseOver(mx, my)) return clearFrameButton.mouseClicked(event, doubleClick);
			}
			if (inRect(mx, my, x0, l.gridSizeY(), x1, l.gridSizeY() + l.rowH())) {
				return gridGate.arm(
						(px, py) -> inRect(px, py, x0, l.gridSizeY(), x1, l.gridSizeY() + l.rowH()),
						() -> {
							// Opens the grid-size list only if it is not already open.
							if (!gridSizePill.isOpen()) gridSizePill.open();
						});
			}
			if (inRect(mx, my, x0, l.paintY(), x1, l.paintY() + l.rowH())) {
				return press.arm(
						(px, py) -> inRect(px, py, x0, l.paintY(), x1, l.paintY() + l.rowH()),
						() -> openPaintPicker(panelX, panelW));
			}
			return false;
		}

		/**
		 * Places the picker to the right of the panel, clamped to the screen edge. It flips to the
		 * left only when that clamp would push it past the panel's left edge. For example, panel x
		 * 100, width 296, gap 14, picker 200 and screen 900 give toRight 410 and limit 696, so it
		 * stays at 410.
		 */
		private void openPaintPicker(int panelX, int panelW) {
			LiquidRect triggerAnchor = new LiquidRect(
					triggerSwatchX0, triggerSwatchY0, triggerSwatchSize, triggerSwatchSize,
					triggerSwatchSize * 0.3f);
			Minecraft mc = Minecraft.getInstance();
			int screenW = mc.getWindow().getGuiScaledWidth();
			int screenH = mc.getWindow().getGuiScaledHeight();
			ColorPickerPopover picker = new ColorPickerPopover(colorPopover);
			int pickerW = picker.preferredWidth();
			int gap = Math.round(NESTED_PICKER_GAP * uiScale);
			int toRight = Math.round(panelX + panelW) + gap;
			int edgeMargin = Math.round(NESTED_PICKER_EDGE_MARGIN * uiScale);
			// Prefer the right side of the panel; flip to the left when it would run off screen.
			int boundsX = Math.min(toRight, screenW - edgeMargin - pickerW);
			if (boundsX < Math.round(panelX)) {
				boundsX = Math.round(panelX) - gap - pickerW;
			}
			int pickerH = picker.preferredHeight();
			int margin = Math.round(PopoverHost.screenMargin());
			// Vertically centred on the swatch, then kept within the screen margins.
			int boundsY = Math.round(triggerSwatchY0 + triggerSwatchSize / 2f - pickerH / 2f);
			boundsY = Math.max(margin, Math.min(boundsY, screenH - margin - pickerH));
			colorPopover.openCentered(triggerAnchor, boundsX, boundsY, pickerW, pickerH,
					screenW, screenH, picker);
		}

		@Override
		public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY,
		                            int panelX, int panelY, int panelW, int panelH) {
			if (colorPopover.isOpen()) {
				return colorPopover.mouseDragged(event, deltaX, deltaY);
			}
			if (gridSizePopover.isOpen()) {
				return gridSizePopover.mouseDragged(event, deltaX, deltaY);
			}
			// A paint drag keeps painting the cell under the pointer. Points outside the grid are
			// ignored but still consumed.
			if (painting) {
				PixelGridAnimation anim = option.getValue();
				Layout l = computeLayout(panelY, panelW, anim);
				PixelGrid painted = anim.getFrame(selectedFrame);
				int[] cell = painted == null ? null
						: gridView(l, panelX, painted).cellAt(event.x(), event.y(), painted.getWidth());
				if (cell != null) paintCell(cell[0], cell[1]);
				return true;
			}
			if (draggingSlider != null) {
				draggingSlider.dragTo(event.x());
				return true;
			}
			for (SliderControl slider : sliders()) {
				// Without an active drag, a focused slider field receives the drag.
				if (slider.isFieldFocused()) return slider.fieldDragged(event, deltaX, deltaY);
			}
			return false;
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
		                             int panelX, int panelY, int panelW, int panelH) {
			if (colorPopover.isOpen()) return colorPopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
			if (gridSizePopover.isOpen()) return gridSizePopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
			PixelGridAnimation anim = option.getValue();
			PixelGrid selected = anim.getFrame(selectedFrame);
			if (selected == null) return false;
			Layout l = computeLayout(panelY, panelW, anim);
			GridView before = gridView(l, panelX, selected);
			if (mouseX < before.vx0() || mouseX >= before.vx0() + before.size()
					|| mouseY < before.vy0() || mouseY >= before.vy0() + before.size()) return false;
			// Zoom around the cursor: keep the grid point under the mouse fixed.
			int cells = selected.getWidth();
			// Example: a 160 window with 16 cells at zoom 1 gives cell 10. The mouse at vx0+40 is
			// at gridX 4. Zooming to 1.35 gives cellAfter 13.5, span 216 and centred x vx0-28, so
			// panX = (vx0+40-54) - (vx0-28) = 14, which keeps gridX 4 under the mouse.
			float gridX = (float) (mouseX - before.originX()) / before.cell();
			float gridY = (float) (mouseY - before.originY()) / before.cell();
			gridZoom = Math.max(MIN_GRID_ZOOM,
					Math.min(MAX_GRID_ZOOM, gridZoom + (float) scrollY * GRID_ZOOM_STEP));
			float window = l.canvasSize();
			float cellAfter = window / cells * gridZoom;
			float spanAfter = cellAfter * cells;
			float centeredX = before.vx0() + (window - spanAfter) / 2f;
			float centeredY = before.vy0() + (window - spanAfter) / 2f;
			// Pan is not clamped here. The next gridView call clamps it to the new slack, which is
			// 28 in the example above.
			panX = (float) (mouseX - gridX * cellAfter) - centeredX;
			panY = (float) (mouseY - gridY * cellAfter) - centeredY;
			return true;
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent event) {
			if (colorPopover.isOpen()) {
				return colorPopover.mouseReleased(event);
			}
			if (gridSizePopover.isOpen()) {
				return gridSizePopover.mouseReleased(event);
			}
			painting = false;
			if (draggingSlider != null) {
				draggingSlider.release();
				draggingSlider = null;
			}
			press.release(event.x(), event.y());
			gridGate.release(event.x(), event.y());
			WLButton.release(addFrameButton, event);
			WLButton.release(removeFrameButton, event);
			WLButton.release(copyFrameButton, event);
			WLButton.release(pasteFrameButton, event);
			WLButton.release(clearFrameButton, event);
			return true;
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			if (colorPopover.isOpen()) return colorPopover.keyPressed(event);
			if (gridSizePopover.isOpen()) return gridSizePopover.keyPressed(event);
			for (SliderControl slider : sliders()) {
				if (slider.isFieldFocused()) return slider.fieldKeyPressed(event);
			}
			return false;
		}

		@Override
		public boolean charTyped(CharacterEvent event) {
			if (colorPopover.isOpen()) return colorPopover.charTyped(event);
			if (gridSizePopover.isOpen()) return gridSizePopover.charTyped(event);
			for (SliderControl slider : sliders()) {
				if (slider.isFieldFocused()) return slider.fieldCharTyped(event);
			}
			return false;
		}
	}

	/**
	 * Edits paintColor through the shared colorPickerBody. Drag remembers whether the box or the
	 * hue strip was pressed, so drags keep updating it.
	 */
	private final class ColorPickerPopover implements PopoverHost.PopoverContent {
		private static final float WIDTH = 200f;

		private static final float PAD = 14f;

		private static final float GAP = 8f;
		private enum Drag { NONE, BOX, HUE }

		private final PopoverHost host;
		private Drag drag = Drag.NONE;

		/**
		 * The six reveal sections are the box, hue, hex, RGB, main swatches and favourites.
		 */
		private static final int SECTIONS = 6;

		ColorPickerPopover(PopoverHost host) {
			this.host = host;
		}

		private float pad() {
			return PAD * uiScale;
		}

		private float gap() {
			return GAP * uiScale;
		}

		@Override
		public int preferredWidth() {
			return Math.round(WIDTH * uiScale);
		}

		@Override
		public int preferredHeight() {
			int w = preferredWidth();
			float contentW = w - pad() * 2f;
			float swatchSize = pickerSwatchSize(w);
			float h = pad()
					+ contentW * PICKER_BOX_ASPECT + gap()
					+ PICKER_HUE_H * uiScale + gap()
					+ PICKER_HEX_ROW_H * uiScale + gap()
					+ PICKER_HEX_ROW_H * uiScale + gap()
					+ PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swatchSize + gap()
					+ PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swatchSize
					+ pad();
			return Math.round(h);
		}

		@Override
		public float panelRefractionFactor() {
			return PANEL_REFRACTION_IOR;
		}

		@Override
		public GlassStyle originStyle() {
			// Tinted with the current paint colour, the same tint the swatch trigger uses.
			return new GlassStyle()
					.blurRadius(10)
					.layer(host.panelLayer())
					.tint(paintColor.getRGB() & 0xFFFFFF, PANEL_REFRACTION_IOR);
		}

		@Override
		public int bloomColor() {
			// A fixed alpha byte over the paint colour's RGB.
			return 0x50_000000 | (paintColor.getRGB() & 0xFFFFFF);
		}

		private record PickerLayout(float boxY0, float boxY1, float hueY0, float hexY0, float rgbY0,
		                            float popularLabelY, float popularSwatchY,
		                            float favoritesLabelY, float favoritesSwatchY) {}

		/**
		 * Absolute y positions for each block, stacked from the top padding down. Widths come from
		 * panelW.
		 */
		private PickerLayout layout(int panelY, int panelW) {
			float contentW = panelW - pad() * 2f;
			float swatchSize = pickerSwatchSize(panelW);
			float boxY0 = panelY + pad();
			float boxY1 = boxY0 + contentW * PICKER_BOX_ASPECT;
			float hueY0 = boxY1 + gap();
			float hexY0 = hueY0 + PICKER_HUE_H * uiScale + gap();
			float rgbY0 = hexY0 + PICKER_HEX_ROW_H * uiScale + gap();
			float popularLabelY = rgbY0 + PICKER_HEX_ROW_H * uiScale + gap();
			float popularSwatchY = popularLabelY + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale;
			float favoritesLabelY = popularSwatchY + swatchSize + gap();
			float favoritesSwatchY = favoritesLabelY + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale;
			return new PickerLayout(boxY0, boxY1, hueY0, hexY0, rgbY0,
					popularLabelY, popularSwatchY, favoritesLabelY, favoritesSwatchY);
		}

		@Override
		public void extract(WLGraphics2D g, int panelX, int panelY, int panelW, int panelH,
		                    int mouseX, int mouseY, float dt, float revealProgress) {
			float x0 = panelX + pad();
			float x1 = panelX + panelW - pad();
			float innerW = x1 - x0;
			float cx = (x0 + x1) / 2f;
			PickerLayout l = layout(panelY, panelW);
			float dtSeconds = dt / 20f;
			Matrix3x2fStack pose = g.pose();
			int section = 0;
			float p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, (l.boxY0() + l.boxY1()) / 2f, uiScale);
			colorPickerBody.extractBox(g, dtSeconds, x0, x1, l.boxY0(), l.boxY1(),
					drag == Drag.BOX, mouseX, mouseY, p);
			Materialize.exit(pose);

			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, l.hueY0() + PICKER_HUE_H * uiScale / 2f, uiScale);
			colorPickerBody.extractHueStrip(g, dtSeconds, x0, x1, l.hueY0(), drag == Drag.HUE,
					mouseX, mouseY, p);
			Materialize.exit(pose);

			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, l.hexY0() + PICKER_HEX_ROW_H * uiScale / 2f, uiScale);
			colorPickerBody.extractHexField(g, x0, l.hexY0(),
					innerW, PICKER_HEX_ROW_H * uiScale, mouseX, mouseY, dt, p);
			Materialize.exit(pose);

			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, l.rgbY0() + PICKER_HEX_ROW_H * uiScale / 2f, uiScale);
			colorPickerBody.extractRgbRow(g, x0, x1, l.rgbY0(),
					PICKER_HEX_ROW_H * uiScale, mouseX, mouseY, dt, p);
			Materialize.exit(pose);

			float swatchSize = pickerSwatchSize(panelW);

			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, l.popularLabelY() + (PICKER_SWATCH_ROW_LABEL_H * uiScale
							+ PICKER_SWATCH_LABEL_GAP * uiScale + swatchSize) / 2f, uiScale);
			colorPickerBody.extractSwatchLabel(g, "Main", x0, l.popularLabelY(), p);
			colorPickerBody.extractPopularRow(g, dtSeconds, x0, l.popularSwatchY(), swatchSize, mouseX, mouseY, p);
			Materialize.exit(pose);

			p = Materialize.enter(pose, Materialize.stagger(revealProgress, section++, SECTIONS),
					cx, l.favoritesLabelY() + (PICKER_SWATCH_ROW_LABEL_H * uiScale
							+ PICKER_SWATCH_LABEL_GAP * uiScale + swatchSize) / 2f, uiScale);
			colorPickerBody.extractFavoritesLabel(g, x0, l.favoritesLabelY(), mouseX, mouseY, p);
			colorPickerBody.extractFavoritesRow(g, dtSeconds, x0, l.favoritesSwatchY(), swatchSize, mouseX, mouseY, p);
			Materialize.exit(pose);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
		                            int panelX, int panelY, int panelW, int panelH) {
			int button = event.button();
			if (button != 0 && button != 1) return false;
			double mx = event.x();
			double my = event.y();
			float x0 = panelX + pad();
			float x1 = panelX + panelW - pad();
			PickerLayout l = layout(panelY, panelW);
			float swatchSize = pickerSwatchSize(panelW);
			if (colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, l.favoritesSwatchY(), swatchSize)) return true;
			if (button != 0) return false;
			if (colorPickerBody.fieldClicked(event, doubleClick, mx, my)) return true;
			// The box and hue strip are hit only by their y band, so a left click anywhere across
			// the panel's width in that band starts a drag.
			if (my >= l.boxY0() && my < l.boxY1()) {
				drag = Drag.BOX;
				colorPickerBody.applyBox(mx, my, x0, x1, l.boxY0(), l.boxY1());
				return true;
			}
			if (my >= l.hueY0() && my < l.hueY0() + PICKER_HUE_H * uiScale) {
				drag = Drag.HUE;
				colorPickerBody.applyHue(mx, x0, x1);
				return true;
			}
			if (colorPickerBody.handlePopularRowClick(event, mx, my, x0, l.popularSwatchY(), swatchSize)) return true;

			// Every left click inside the picker is consumed, even on empty space, so it never
			// falls through to the editor underneath.
			return true;
		}

		@Override
		public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
		                            int panelX, int panelY, int panelW, int panelH) {
			// During a box or hue drag, the colour keeps updating wherever the pointer goes.
			if (drag != Drag.NONE) {
				PickerLayout l = layout(panelY, panelW);
				float x0 = panelX + pad();
				float x1 = panelX + panelW - pad();
				if (drag == Drag.BOX) {
					colorPickerBody.applyBox(event.x(), event.y(), x0, x1, l.boxY0(), l.boxY1());
				} else {
					colorPickerBody.applyHue(event.x(), x0, x1);
				}
				return true;
			}
			if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldDragged(event, dragX, dragY);
			return false;
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent event) {
			// Releases the body's pressed state and always ends any drag.
			colorPickerBody.release(event.x(), event.y());
			drag = Drag.NONE;
			return true;
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			return colorPickerBody.isFieldFocused() && colorPickerBody.fieldKeyPressed(event);
		}

		@Override
		public boolean charTyped(CharacterEvent event) {
			return colorPickerBody.isFieldFocused() && colorPickerBody.fieldCharTyped(event);
		}
	}

	private static int fitPerRow(float available, float thumb, float gap) {
		// Counts n thumbnails with n*thumb + (n-1)*gap within the available width, and always at
		// least 1. For example, available 214, thumb 22 and gap 6 give floor(220/28) = 7.
		return Math.max(1, (int) Math.floor((available + gap) / (thumb + gap)));
	}

	private static int ceilDiv(int n, int d) {
		// Rounds up for positive values. For example, 40 frames over 7 per row gives 6 rows.
		return (n + d - 1) / d;
	}

	/**
	 * y values are absolute for the given panelY. previewX0 and canvasInsetX are relative to the
	 * panel, since computeLayout is not given panelX. rowY always holds four entries.
	 */
	private record Layout(float titleTop, float titleSize,
	                      float descTop, List<String> descLines, float descLineHeight,
	                      float previewX0, float previewY0, float previewSize,
	                      float canvasInsetX, float canvasY0, float canvasSize,
	                      float actionY0, float actionH,
	                      float stripY0, float stripY1,
	                      float stripThumb, float stripGap, int stripPerRow,
	                      float cardY0, float cardY1, float rowH, float[] rowY,
	                      boolean showSpeed, float bottom) {
		float canvasX0(int panelX) {
			return panelX + canvasInsetX;
		}

		float canvasY1() {
			return canvasY0 + canvasSize;
		}

		/**
		 * Thumbnails fill rows left to right, then wrap downwards.
		 */
		float thumbX(int index, float x0) {
			return x0 + (index % stripPerRow) * (stripThumb + stripGap);
		}

		float thumbY(int index) {
			return stripY0 + (index / stripPerRow) * (stripThumb + stripGap);
		}

		float gridSizeY() {
			return rowY[0];
		}

		float paintY() {
			return rowY[1];
		}

		/**
		 * Only meaningful when showSpeed is true. Otherwise rowY[2] holds the pixel-size row.
		 */
		float speedY() {
			return rowY[2];
		}

		float sizeY() {
			return rowY[showSpeed ? 3 : 2];
		}
	}

	// Twelve swatches per row with eleven gaps between them.
	private float pickerSwatchSize(int panelW) {
		float innerW = panelW - pad() * 2f;
		float availW = innerW - PICKER_SWATCH_GAP * 11f * uiScale;
		return availW / ColorPickerBody.SWATCH_COLUMNS;
	}

	private Layout computeLayout(int panelY, int panelW, PixelGridAnimation anim) {
		// Stacks, from the top: the header beside the preview, the canvas, the action row, the
		// thumbnail strip, and the settings card. Each block after the header is separated by
		// BLOCK_GAP, except the action row, which sits 8 units under the canvas.
		float s = uiScale;
		float innerW = panelW - pad() * 2f;
		float blockGap = BLOCK_GAP * s;

		float prevSize = LIVE_PREVIEW_SIZE * s;
		float previewX0 = panelW - pad() - prevSize;
		float previewY0 = panelY + pad();

		float titleSize = Type.HEADLINE.size() * s;
		float titleCapH = titleSize * 0.59043f;
		// The title's baseline is placed one cap height below the preview's top edge, so the tops
		// of its capitals line up with the preview.
		float titleTop = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(previewY0 + titleCapH, titleSize);

		float descTop = titleTop + titleSize + 4f * s;
		// Leaves room for the preview. descriptionLines subtracts both paddings from this width
		// again.
		int descMaxW = Math.round(panelW - prevSize - gap());
		List<String> descLines = descriptionLines(descMaxW);
		float descLineHeight = Type.FOOTNOTE.lineHeight() * s;

		// The header ends at whichever is lower, the preview or the last description line.
		float headerBottom = Math.max(previewY0 + prevSize,
				descLines.isEmpty() ? titleTop + titleSize
						: descTop + descLines.size() * descLineHeight);

		float canvasSize = Math.min(CANVAS_SIZE * s, innerW);
		// The canvas is centred horizontally inside the padding.
		float canvasInsetX = pad() + (innerW - canvasSize) / 2f;
		float canvasY0 = headerBottom + blockGap;
		float canvasY1 = canvasY0 + canvasSize;

		float actionY0 = canvasY1 + 8f * s;
		float actionH = ACTION_ROW_H * s;

		float stripY0 = actionY0 + actionH + blockGap;
		float stripGap = THUMB_GAP * s;
		float stripAvail = innerW - FRAME_BUTTONS_RESERVE * s - stripGap;
		float stripThumb = THUMB_SIZE * s;
		// Counted as at least 1, so an empty animation still reserves one strip row.
		int frameCount = Math.max(1, anim.getFrames().size());
		int stripPerRow = fitPerRow(stripAvail, stripThumb, stripGap);
		int stripRows = ceilDiv(frameCount, stripPerRow);
		// Too many rows: shrink the thumbnails so the strip fits within the row limit.
		if (stripRows > MAX_STRIP_ROWS) {
			stripThumb = Math.max(MIN_THUMB_SIZE * s, (stripAvail + stripGap) / ceilDiv(frameCount, MAX_STRIP_ROWS) - stripGap);
			stripPerRow = fitPerRow(stripAvail, stripThumb, stripGap);
			stripRows = ceilDiv(frameCount, stripPerRow);
		}
		float stripY1 = stripY0 + stripRows * (stripThumb + stripGap) - stripGap;

		boolean showSpeed = anim.getFrames().size() > 1;
		float rowH = CARD_ROW_H * s;
		int rows = showSpeed ? 4 : 3;
		float cardY0 = stripY1 + blockGap;
		// Sized for four rows in every case. Without a speed row, the last slot is set to the card
		// bottom so every entry holds a value.
		float[] rowY = new float[4];
		for (int i = 0; i < rows; i++) rowY[i] = cardY0 + i * rowH;
		float cardY1 = cardY0 + rows * rowH;
		if (!showSpeed) rowY[3] = cardY1;
		float bottom = cardY1 + pad();

		return new Layout(titleTop, titleSize, descTop, descLines, descLineHeight,
				previewX0, previewY0, prevSize,
				canvasInsetX, canvasY0, canvasSize,
				actionY0, actionH,
				stripY0, stripY1, stripThumb, stripGap, stripPerRow,
				cardY0, cardY1, rowH, rowY, showSpeed, bottom);
	}

	private List<String> descriptionLines(int maxWidth) {
		// Only text descriptions are wrapped. Other types, null and empty text give an empty list.
		OptionDescription desc = option.getDescription();
		if (desc == null || desc.getType() != OptionDescription.Type.TEXT) return List.of();
		String text = desc.getText().get();
		if (text == null || text.isEmpty()) return List.of();
		return Fonts.SFPRO_DISPLAY.wrap(text, DESCRIPTION_SIZE * uiScale, maxWidth - pad() * 2f);
	}

	/**
	 * originX and originY are the top-left of the whole zoomed grid, which may lie outside the
	 * window. vx0, vy0 and size describe the visible square window.
	 */
	private record GridView(float originX, float originY, float cell,
	                         float vx0, float vy0, float size) {
		int[] cellAt(double mx, double my, int cells) {
			// Returns null outside the window, or for window points that fall off the grid. The
			// same cell count is used for both axes.
			if (mx < vx0 || mx >= vx0 + size || my < vy0 || my >= vy0 + size) return null;
			int gx = (int) Math.floor((mx - originX) / cell);
			int gy = (int) Math.floor((my - originY) / cell);
			if (gx < 0 || gx >= cells || gy < 0 || gy >= cells) return null;
			return new int[]{gx, gy};
		}
	}

	/**
	 * A thumbnail is drawn as a dark backing across the whole grid with the lit cells on top.
	 */
	private void extractGrid(WLGraphics2D g, PixelGrid grid, float x0, float y0, float cellSize, float alpha) {
		int w = grid.getWidth();
		int h = grid.getHeight();
		Matrix3x2f m = g.pose();
		float[] ex = DevicePixels.snapEdgesX(x0, cellSize, w, m);
		float[] ey = DevicePixels.snapEdgesY(y0, cellSize, h, m);
		int backing = ColorUtils.withAlpha(CHECKER_DARK(), alpha);
		g.fill(ex[0], ey[0], ex[w], ey[h], backing, backing);
		extractLitCells(g, grid, x0, y0, cellSize, alpha);
	}

	/**
	 * Draws, in order: a light base, dark checker blocks, the painted cells, grid lines, the hover
	 * highlight and the centre-cell ring. Later fills sit over earlier ones.
	 */
	private void extractEditorGrid(WLGraphics2D g, PixelGrid grid, float x0, float y0,
	                                 float cellSize, float alpha, int hoverX, int hoverY) {
		int w = grid.getWidth();
		int h = grid.getHeight();
		Matrix3x2f m = g.pose();
		float[] ex = DevicePixels.snapEdgesX(x0, cellSize, w, m);
		float[] ey = DevicePixels.snapEdgesY(y0, cellSize, h, m);

		float gx0 = ex[0];
		float gy0 = ey[0];
		float gx1 = ex[w];
		float gy1 = ey[h];
		int paper = ColorUtils.withAlpha(CHECKER_LIGHT(), alpha);
		g.fill(gx0, gy0, gx1, gy1, paper, paper);

		int checker = ColorUtils.withAlpha(CHECKER_DARK(), alpha);
		// Blocks are 4x4 cells and filled where bx+by is even. For example, 16 cells give blocks
		// 0..3 on each axis. The edge index is capped at w or h, so a final partial block is
		// trimmed.
		for (int by = 0; by * CHECKER_CELLS < h; by++) {
			for (int bx = 0; bx * CHECKER_CELLS < w; bx++) {
				if (((bx + by) & 1) != 0) continue;
				float bx0 = ex[bx * CHECKER_CELLS];
				float by0 = ey[by * CHECKER_CELLS];
				float bx1 = ex[Math.min(w, (bx + 1) * CHECKER_CELLS)];
				float by1 = ey[Math.min(h, (by + 1) * CHECKER_CELLS)];
				g.fill(bx0, by0, bx1, by1, checker, checker);
			}
		}

		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				int argb = grid.getColor(px, py);
				if (argb == 0) continue;
				int c = ColorUtils.withAlpha(argb, alpha);
				g.fill(ex[px], ey[py], ex[px + 1], ey[py + 1], c, c);
			}
		}

		float line = WLScreen.hairlinePx();
		int lineC = ColorUtils.withAlpha(GRID_LINE_COLOR, alpha);
		for (int px = 0; px <= w; px++) {
			// Each line is clamped so the last one is drawn inside the grid's right edge instead
			// of past it.
			float lx = Math.min(ex[px], gx1 - line);
			g.fill(lx, gy0, lx + line, gy1, lineC, null);
		}
		for (int py = 0; py <= h; py++) {
			float ly = Math.min(ey[py], gy1 - line);
			g.fill(gx0, ly, gx1, ly + line, lineC, null);
		}

		if (hoverX >= 0 && hoverY >= 0) {
			g.fill(ex[hoverX], ey[hoverY], ex[hoverX + 1], ey[hoverY + 1],
					ColorUtils.withAlpha(HOVER_HIGHLIGHT, alpha), null);
		}

		// Outline the center cell.
		int ccx = w / 2;
		int ccy = h / 2;
		float cx0 = ex[ccx];
		float cy0 = ey[ccy];
		float cx1 = ex[ccx + 1];
		float cy1 = ey[ccy + 1];
		float ringT = line;
		int ring = ColorUtils.withAlpha(SELECTED_RING_COLOR(), alpha * CENTER_RING_ALPHA);
		g.fill(cx0, cy0, cx1, cy0 + ringT, ring, null);
		g.fill(cx0, cy1 - ringT, cx1, cy1, ring, null);
		g.fill(cx0, cy0, cx0 + ringT, cy1, ring, null);
		g.fill(cx1 - ringT, cy0, cx1, cy1, ring, null);
	}

	private static boolean inRect(double mx, double my, float x0, float y0, float x1, float y1) {
		// Half-open bounds: a point on the right or bottom edge is outside.
		return mx >= x0 && mx < x1 && my >= y0 && my < y1;
	}
}
