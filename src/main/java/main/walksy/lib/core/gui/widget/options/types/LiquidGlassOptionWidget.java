package main.walksy.lib.core.gui.widget.options.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.GlassParam;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.ConfigSerializer;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.category.CategoryTabBar;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.toast.WLToast;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * An option row whose control is an "Edit Glass" pill. Clicking it opens a popover with a live
 * preview, presets, Basic and Advanced tabs, and a nested colour picker.
 */
public class LiquidGlassOptionWidget extends OptionRowWidget<LiquidGlass> {

    // ---- Open-pill style ----------------------------------------------

    private static final AtomicLong FADE_KEYS = new AtomicLong(6_399_312L);
    /**
     * The pill's hover eases in and out at this rate per second.
     */
    private static final float HOVER_SPEED = 14f;
    /// The pill reads "Edit Style" on the Minecraft style and "Edit Glass" otherwise.
    private static final String EDIT_GLASS_LABEL = "Edit Glass";
    private static final String EDIT_STYLE_LABEL = "Edit Style";

    private static String editLabel() {
        return UiStyle.minecraft() ? EDIT_STYLE_LABEL : EDIT_GLASS_LABEL;
    }
    private static final String DEFAULT_PRESET = "Default";
    /// The fringe slider shows the real fringe multiplied by this factor, as a percentage.
    private static final float FRINGE_PERCENT = 5f;
    private static final float EDIT_PILL_H_PADDING = 8f;
    private final GlassStyle editPillStyle = ResetButton.knobStyle(12)
            .fadeKey(FADE_KEYS.incrementAndGet());
    private final long editorPreviewFadeKey;
    /// One fade key for the base tint swatch, then one per parameter.
    private final long tintSwatchFadeKey;
    private final long cardFadeKey;

    // ---- Popover -------------------------------------------------------

    private static final float POPOVER_WIDTH = 300f;
    /// Padding and gap around popover content.
    private static final float POP_PAD = 14f;
    private static final float POP_GAP = 8f;
    /// Live-preview height and surface-corner roundness.
    private static final float PREVIEW_HEIGHT = 72f;
    private static final float PREVIEW_RADIUS = 8f;
    /// The demo card's width as a share of the preview, when the option names no
    /// preview width.
    private static final float PREVIEW_GLASS_WIDTH = 0.56f;
    /// Vertical inset per side of the demo card, when the option names no preview
    /// height.
    private static final float PREVIEW_GLASS_INSET = 18f;
    /// Minimum room per side kept between a sized demo card and the preview frame.
    private static final float PREVIEW_GLASS_MARGIN = 6f;
    private static final float SKY_HUE_SPEED = 0.02f;
    private static final float SKY_SATURATION = 0.55f;
    private static final float SKY_BRIGHTNESS = 0.42f;
    /// Width, spacing, scroll speed and alpha of the light stripes behind the preview.
    private static final float STRIPE_WIDTH = 3f;
    private static final float STRIPE_SPACING = 14f;
    private static final float STRIPE_SPEED = 20f;
    private static final float STRIPE_ALPHA = 0.18f;
    /// Horizontal inset over which stripes fade from clear to full brightness as
    /// they cross the frame's rounded corners — no hard edge where one is cut off.
    private static final float STRIPE_FADE = 18f;
    /// Coloured orbs drifting across the preview sky. Each row: radius, x and y
    /// frequency, x and y phase, and a hue offset from the sky base.
    private static final float[][] ORBS = {
            {13f, 0.23f, 0.31f, 0.0f, 1.7f, 0.92f},
            {10f, 0.17f, 0.27f, 2.1f, 0.4f, 0.08f},
            {16f, 0.13f, 0.21f, 4.2f, 2.9f, 0.55f},
            {8f, 0.29f, 0.19f, 1.1f, 5.0f, 0.15f},
            {11f, 0.19f, 0.35f, 3.3f, 3.8f, 0.75f},
    };

    /// Height of the preset buttons and the gap between them.
    private static final float PRESET_HEIGHT = 20f;
    private static final float PRESET_GAP = 5f;
    /// One row in the card, the card's radius, the rows' horizontal
    /// inset, and the label column width.
    private static final float CARD_ROW_H = 26f;
    private static final float CARD_RADIUS = 8f;
    private static final float ROW_INSET = 10f;
    private static final float SETTINGS_LABEL_COLUMN = 118f;
    /// Width and glyph count of the numeric field at a slider's end.
    private static final float UNIT_FIELD_WIDTH = 46f;
    private static final int UNIT_FIELD_LENGTH = 8;

    /// Fraction of the row height a colour swatch fills.
    private static final float SWATCH_RATIO = 0.5f;
    /// Popover content animates in over four sections, top to bottom.
    private static final int SECTIONS = 4;
    /// The card's render layer.
    private static final int CARD_LAYER = 31;
    /// The layer of the editor's controls, above the card.
    private static final int EDITOR_CONTENT_LAYER = 32;
    /// The nested colour picker's panel and content layers.
    private static final int NESTED_PANEL_LAYER = 40;
    private static final int NESTED_CONTENT_LAYER = 41;
    /// The live-preview demo card's layer.
    private static final int PREVIEW_LAYER = 47;
    /// The Basic / Advanced tab labels.
    private static final String BASIC_LABEL = "Basic";
    private static final String ADVANCED_LABEL = "Advanced";
    /// Width and height of the Basic / Advanced tab row.
    private static final float TABS_WIDTH = 128f;
    private static final float TABS_HEIGHT = 18f;
    /// The tab bar's layer.
    private static final int TAB_LAYER = 32;
    private static final float TAB_SPEED = 12f;
    /// A tab switch fades the old rows out and the new rows in rather than popping.
    private static final float SWITCH_FADE_SPEED = 7f;
    /// Advanced-tab scroll: eased approach speed and wheel rows per notch.
    private static final float SCROLL_EASE = 18f;
    private static final float SCROLL_ROWS = 1.5f;
    /// Section-header height inside the advanced list, and how far its label's
    /// baseline sits above the header's bottom edge.
    private static final float SECTION_HEADER_H = 22f;
    private static final float HEADER_BASELINE_INSET = 6f;
    /// Scrollbar hairline inset from the card edge, width, and minimum thumb height.
    private static final float SCROLLBAR_INSET = 3f;
    private static final float SCROLLBAR_WIDTH = 2f;
    private static final float SCROLLBAR_MIN = 16f;
    /// The card is at least this many rows tall, and the advanced tab's data fields
    /// show this many glyphs — fewer than [#UNIT_FIELD_LENGTH].
    private static final int ADVANCED_VISIBLE_ROWS = 6;
    private static final int ADVANCED_FIELD_LENGTH = 7;
    /// Gap between a row label and its reset icon, and the icon's size relative to
    /// the label.
    private static final float RESET_GAP = 5f;
    private static final float RESET_SIZE_RATIO = 1.1f;
    /// Slack around a reset icon's hit box, so the target isn't pixel-exact.
    private static final float RESET_SLOP = 3f;
    /// Header-icon layout: left of the Basic/Advanced tabs and between
    /// the icons themselves.
    private static final float HEADER_RESET_GAP = 8f;
    private static final float HEADER_ICON_GAP = 6f;
    /// Key wrapping a copied style on the clipboard.
    private static final String CLIPBOARD_KEY = "walksylibGlass";
    /// Minimum breathing room kept between the picker popover and the screen edge
    /// when placing it beside the clicked swatch.
    private static final float NESTED_PICKER_EDGE_MARGIN = 4f;
    /// Gap between the editor panel's edge and the picker it spawns beside it.
    private static final float NESTED_PICKER_GAP = 14f;
    /// How fast the editor's content fades out (then back in when covering ends) as a
    /// picker crosses over it.
    private static final float COVER_FADE_SPEED = 8f;
    /// The refraction factor the popover panels report.
    private static final float PANEL_REFRACTION_IOR = 1.25f;
    // --- Nested colour picker --------------------------------------------
    /// The picker box's height as a fraction of the content width.
    private static final float PICKER_BOX_ASPECT = 0.4f;
    /// Hue strip height, and the hex and RGB field rows.
    private static final float PICKER_HUE_H = 10f;
    private static final float PICKER_HEX_ROW_H = 18f;
    /// Swatch gap between cells.
    private static final float PICKER_SWATCH_GAP = 3f;
    /// Height of a swatch row's label and the gap below it.
    private static final float PICKER_SWATCH_ROW_LABEL_H = 10f;
    private static final float PICKER_SWATCH_LABEL_GAP = 3f;
    /// Easing speed of the shadow sliders' availability as Shadows turns on/off.
    private static final float SHADOW_AVAILABILITY_SPEED = 10f;

    private final Map<GlassParam, SliderControl> paramSliders = new EnumMap<>(GlassParam.class);

    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();
    /// Live pill frame for the popover's origin handoff.
    private float pillX0, pillY0, pillW, pillH;
    /// The picker's working colour, kept as HSB so hue survives edits.
    private WLColor tintColor;
    /// Set for the duration of a nested colour picker: swatch edits apply to this
    /// parameter (or to the base tint, when null).
    private GlassParam colorTarget;
    /// The current value's look without advanced overrides, cached until the value
    /// or theme changes.
    private LiquidGlass referenceGlass;
    private GlassStyle referenceLook;
    private Theme referenceTheme;

    /// Sliders for the basic rows; each edits the [LiquidGlass] value in whole steps.
    private final SliderControl blurSlider;
    private final SliderControl strengthSlider;
    private final SliderControl refractionSlider;
    private final SliderControl lensSlider;
    /// Shows the fringe as a percentage (see [#FRINGE_PERCENT]).
    private final SliderControl fringeSlider;
    private final SliderControl shadowSlider;
    private final SliderControl innerShadowSlider;
    private final ToggleControl shadowsToggle;
    /// The corner radius — the live-preview card adopts it.
    private final SliderControl cornerSlider;
    private final ColorPickerBody colorPickerBody;

    /// True while the popover is open — clears the hover wash for the duration.
    private boolean popoverActive;
    /// Eased hover progress (0 → 1).
    private float hoverAnim;
    /// Eased shadow availability (0 = Shadows off, 1 = Shadows on); dims the
    /// Shadow rows' sliders.
    private float shadowAvailability = 1f;

    /// The editor's rows and their labels.
    private enum Row {
        BLUR("Blur"), TINT("Tint"), STRENGTH("Tint Strength"),
        REFRACTION("Refraction"), LENS("Lens Width"), FRINGE("Chromatic Aberration"),
        SHADOWS("Shadows"), SHADOW("Shadow Strength"), INNER_SHADOW("Inner Shadow"),
        CORNERS("Corner Radius");
        private final String label;

        Row(final String label) { this.label = label; }
    }

    private interface IntGetter { int get(); }
    /**
     * Returns the edited glass for a whole-number slider value. The value is never changed in
     * place.
     */
    private interface Edit { LiquidGlass apply(LiquidGlass glass, int value); }

    public LiquidGlassOptionWidget(final Option<LiquidGlass> option, final RowContext ctx,
                                   final int x, final int y, final int width, final int height) {
        super(option, ctx, x, y, width, height);
        // All fade keys come from the one static counter, so every widget instance and control
        // draws from ranges that never overlap.
        this.editorPreviewFadeKey = FADE_KEYS.incrementAndGet();
        // Reserves one fade key per GlassParam plus one for the base tint, and keeps the first key
        // of that block. With the counter at 100 and five parameters, addAndGet(6) gives 106 and
        // minus 5 gives 101, so keys 101 to 106 are this widget's. extractSwatch uses the base key
        // for the tint and base + 1 + ordinal for each parameter.
        this.tintSwatchFadeKey = FADE_KEYS.addAndGet(GlassParam.values().length + 1) - GlassParam.values().length;
        this.cardFadeKey = FADE_KEYS.incrementAndGet();
        this.tintColor = new WLColor(0xFFFFFF);
        // Reserves a block of 30 keys for the colour picker body and passes on the first one. With
        // the counter at 200, addAndGet(30) gives 230, so the base is 201 and keys 201 to 230
        // belong to the picker.
        final long colorPickerFadeKeyBase = FADE_KEYS.addAndGet(ColorPickerBody.FADE_KEY_COUNT) - ColorPickerBody.FADE_KEY_COUNT + 1L;
        this.colorPickerBody = new ColorPickerBody(
                () -> this.tintColor,
                hue -> this.mutateTint(c -> { c.setHue(hue); c.syncValueFromHsb(); }),
                (sat, val) -> this.mutateTint(c -> {
                    c.setSaturation(sat); c.setBrightness(val); c.syncValueFromHsb();
                }),
                this::applyTint,
                this::applyTint,
                this.uiScale,
                colorPickerFadeKeyBase,
                ColorPickerBody.Metrics.embeddedPicker(),
                new ColorPickerBody.Layers(45, 44, NESTED_CONTENT_LAYER, NESTED_PANEL_LAYER)
        );
        this.blurSlider = slider(() -> this.value().blur(), 128, " px",
                (glass, v) -> glass.withBlur(v));
        this.strengthSlider = slider(() -> this.value().tintStrength(), 200, "%",
                (glass, v) -> glass.withTintStrength(v));
        this.refractionSlider = slider(() -> this.value().refraction(), 100, "%",
                (glass, v) -> glass.withRefraction(v));
        // The stored lens width is rounded for display, so a fractional width shows as the nearest
        // whole pixel.
        this.lensSlider = slider(() -> Math.round(this.value().lensWidth()), 24, " px",
                (glass, v) -> glass.withLensWidth(v));
        // The fringe is stored unscaled and shown times FRINGE_PERCENT. A fringe of 4.0 shows as
        // 20%, a slider value of 20 writes 4.0 back, and the slider's maximum of 100 stands for a
        // fringe of 20. Values that aren't multiples of 0.2 show rounded.
        this.fringeSlider = slider(() -> Math.round(this.value().fringe() * FRINGE_PERCENT), 100, "%",
                (glass, v) -> glass.withFringe(v / FRINGE_PERCENT));
        this.shadowSlider = slider(() -> this.value().shadow(), 300, "%",
                (glass, v) -> glass.withShadow(v));
        this.innerShadowSlider = slider(() -> this.value().innerShadow(), 300, "%",
                (glass, v) -> glass.withInnerShadow(v));
        this.shadowsToggle = new ToggleControl(
                () -> this.value().shadows(),
                this.uiScale, reserveFadeKeys(), v -> this.mutate(glass -> glass.withShadows(v)),
                EDITOR_CONTENT_LAYER);
        this.cornerSlider = slider(() -> this.value().cornerRadius(), 24,
                " px", (glass, v) -> glass.withCornerRadius(v));
    }

    private SliderControl slider(final IntGetter getter, final int max, final String unit, final Edit edit) {
        // Every basic slider runs from 0 in whole steps, and the dragged value is rounded before
        // it reaches the Edit.
        return new SliderControl(() -> getter.get(), 0, max, 1, reserveFadeKeys(),
                v -> this.mutate(glass -> edit.apply(glass, (int) Math.round(v))), true,
                v -> Math.round(v) + unit, unitMetrics(), this.uiScale, EDITOR_CONTENT_LAYER);
    }

    /// The popover slider metrics with a wider, longer field for the value and unit.
    private static SliderControl.Metrics unitMetrics() {
        final SliderControl.Metrics base = SliderControl.Metrics.popover();
        return new SliderControl.Metrics(base.knobWidthRatio(), base.knobRestWidthRatio(),
                base.knobRestH(), base.knobPressH(), base.trackH(), UNIT_FIELD_WIDTH, base.valueGap(),
                base.fieldHeightRatio(), base.labelSize(), base.fieldTextSize(), base.fieldTextInset(),
                base.textColor(), UNIT_FIELD_LENGTH, false, base.fieldCapHeight());
    }

    private long reserveFadeKeys() {
        // Reserves five consecutive keys and returns the first. With the counter at 300 this gives
        // 301, and 301 to 305 are taken. Every control that calls this gets its own block, and no
        // block is shared across instances.
        return FADE_KEYS.addAndGet(5L) - 4L;
    }

    private LiquidGlass value() {
        final LiquidGlass v = this.option.getValue();
        // A null stored value reads as LiquidGlass.POPOVER, so the first edit stores a value built
        // from it.
        return v == null ? LiquidGlass.POPOVER : v;
    }

    /// Applies an edit to the current value and stores the result.
    private void mutate(final UnaryOperator<LiquidGlass> edit) {
        this.option.setValue(edit.apply(this.value()));
    }

    /// Editing pipeline for the colour picker's HSB bindings: mutate a copy of the
    /// HSB working colour, keep it, and push its RGB to the model.
    private void mutateTint(final Consumer<WLColor> mutator) {
        // The edit runs on a copy, and the working colour is replaced only after the mutator has
        // finished.
        final WLColor updated = this.tintColor.copy();
        mutator.accept(updated);
        this.tintColor = updated;
        this.setPickedColor(updated.getRGB() & 0xFFFFFF);
    }

    /// Direct push of an already-exact argb.
    private void applyTint(final int argb) {
        // Rebuilt from the RGB channels alone, and the alpha byte is ignored.
        this.tintColor = new WLColor(
                (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
        this.setPickedColor(argb & 0xFFFFFF);
    }

    /// Route a picked colour to the open picker's target: the base tint through
    /// [LiquidGlass#withTint], or a parameter as an advanced override.
    private void setPickedColor(final int rgb) {
        final GlassParam target = this.colorTarget;
        if (target == null) {
            this.mutate(glass -> glass.withTint(rgb));
        } else {
            this.mutate(glass -> glass.withAdvanced(target, rgb));
        }
    }

    /// Drop one advanced override back to the look's own value.
    private void resetParam(final GlassParam param) {
        final LiquidGlass glass = this.value();
        // Nothing to drop, so no value is stored.
        if (!glass.advanced().containsKey(param)) return;
        // Advanced overrides are rebuilt on a value with none, copying every entry except the
        // dropped parameter.
        var next = glass.withoutAdvanced();
        for (var entry : glass.advanced().entrySet()) {
            if (entry.getKey() != param) next = next.withAdvanced(entry.getKey(), entry.getValue());
        }
        final LiquidGlass result = next;
        this.mutate(ignored -> result);
    }

    private LiquidGlass defaults() {
        final LiquidGlass fallback = this.option.getDefaultValue();
        return fallback == null ? LiquidGlass.POPOVER : fallback;
    }

    /// Whether a row's value differs from the option's default.
    private boolean rowChanged(final Row row) {
        final LiquidGlass v = this.value();
        final LiquidGlass d = this.defaults();
        return switch (row) {
            case BLUR -> v.blur() != d.blur();
            case TINT -> v.tint() != d.tint();
            case STRENGTH -> v.tintStrength() != d.tintStrength();
            case REFRACTION -> v.refraction() != d.refraction();
            case LENS -> v.lensWidth() != d.lensWidth();
            case FRINGE -> v.fringe() != d.fringe();
            case SHADOWS -> v.shadows() != d.shadows();
            case SHADOW -> v.shadow() != d.shadow();
            case INNER_SHADOW -> v.innerShadow() != d.innerShadow();
            case CORNERS -> v.cornerRadius() != d.cornerRadius();
        };
    }

    /// Drop one row to the option's default.
    private void resetRow(final Row row) {
        final LiquidGlass d = this.defaults();
        this.mutate(v -> switch (row) {
            case BLUR -> v.withBlur(d.blur());
            case TINT -> v.withTint(d.tint());
            case STRENGTH -> v.withTintStrength(d.tintStrength());
            case REFRACTION -> v.withRefraction(d.refraction());
            case LENS -> v.withLensWidth(d.lensWidth());
            case FRINGE -> v.withFringe(d.fringe());
            case SHADOWS -> v.withShadows(d.shadows());
            case SHADOW -> v.withShadow(d.shadow());
            case INNER_SHADOW -> v.withInnerShadow(d.innerShadow());
            case CORNERS -> v.withCornerRadius(d.cornerRadius());
        });
        // The picker's working colour is brought back into line with the restored tint. Other rows
        // don't touch it.
        if (row == Row.TINT) this.syncTintColor();
    }

    /// Restore the complete glass to the option's default as one edit.
    private void resetAll() {
        final LiquidGlass d = this.defaults();
        // The whole default replaces the value, advanced overrides included.
        this.mutate(v -> d);
        this.syncTintColor();
    }

    /// Copy the value to the clipboard as JSON, wrapped under [#CLIPBOARD_KEY].
    private void copyStyle() {
        final var root = new JsonObject();
        root.add(CLIPBOARD_KEY, ConfigSerializer.GSON.toJsonTree(this.value(), LiquidGlass.class));
        Minecraft.getInstance().keyboardHandler.setClipboard(ConfigSerializer.GSON.toJson(root));
        WalksyLib.getInstance().getToastManager().submit(
                WLToast.of("Style Copied", this.option.getName() + " can now be pasted into another style")
                        .icon(Icons.COPY).success());
    }

    /// Replace the value with a copied style; blur and corners keep their current
    /// values when the option doesn't allow editing them.
    private void pasteStyle() {
        final LiquidGlass pasted = parseClipboard(Minecraft.getInstance().keyboardHandler.getClipboard());
        if (pasted == null) {
            WalksyLib.getInstance().getToastManager().submit(
                    WLToast.of("Nothing To Paste", "Copy a glass style first").icon(Icons.PASTE).warning());
            return;
        }
        this.mutate(current -> {
            LiquidGlass next = pasted;
            // When blur or corners aren't editable, the pasted value takes the current blur or
            // radius instead of its own.
            if (!this.option.isGlassBlurEditable()) next = next.withBlur(current.blur());
            if (!this.option.isGlassCornersEditable()) next = next.withCornerRadius(current.cornerRadius());
            return next;
        });
        this.syncTintColor();
    }

    private static LiquidGlass parseClipboard(final String text) {
        if (text == null || text.isBlank()) return null;
        try {
            final JsonElement parsed = JsonParser.parseString(text.trim());
            if (!parsed.isJsonObject()) return null;
            final var object = parsed.getAsJsonObject();
            // Accepts either a style wrapped under CLIPBOARD_KEY, as copyStyle writes it, or a
            // bare style object.
            final var glassJson = object.has(CLIPBOARD_KEY) ? object.get(CLIPBOARD_KEY) : object;
            // Any JSON object without both "blur" and "refraction" is rejected before it reaches
            // Gson.
            if (!glassJson.isJsonObject() || !glassJson.getAsJsonObject().has("blur")
                    || !glassJson.getAsJsonObject().has("refraction")) return null;
            return ConfigSerializer.GSON.fromJson(glassJson, LiquidGlass.class);
        } catch (final RuntimeException ignored) {
            // Malformed JSON or a failed conversion counts as nothing to paste, and pasteStyle
            // then shows its warning toast.
            return null;
        }
    }

    /// The look of the current value without advanced overrides, through the
    /// option's preview when it has one; cached until the value or theme changes.
    private GlassStyle referenceLook() {
        final LiquidGlass base = this.value().withoutAdvanced();
        final Theme theme = Theme.get();
        // The cache key is the theme instance and the base value without overrides. Changing only
        // an advanced override keeps the cached look.
        if (this.referenceLook == null || theme != this.referenceTheme || !base.equals(this.referenceGlass)) {
            final Function<LiquidGlass, GlassStyle> preview = this.option.getGlassPreview();
            this.referenceLook = preview == null ? base.style(EDITOR_CONTENT_LAYER, 1f) : preview.apply(base);
            this.referenceGlass = base;
            this.referenceTheme = theme;
        }
        return this.referenceLook;
    }

    /// A parameter's effective value: its stored override, else the reference
    /// look's own value.
    private float paramValue(final GlassParam param) {
        final Float stored = this.value().advanced().get(param);
        // An override wins. Otherwise the value is read from the reference look, and never from
        // another override.
        return stored != null ? stored : param.get(this.referenceLook());
    }

    /// Lazily built, cached per parameter.
    private SliderControl paramSlider(final GlassParam param) {
        // One slider per parameter, built on first use. Its fade keys are reserved only then.
        return this.paramSliders.computeIfAbsent(param, p -> new SliderControl(
                () -> p.toDisplay(this.paramValue(p)), p.displayMin(), p.displayMax(), p.displayStep(),
                reserveFadeKeys(),
                v -> this.mutate(glass -> glass.withAdvanced(p, p.fromDisplay(v))), true,
                p::format, advancedMetrics(), this.uiScale, EDITOR_CONTENT_LAYER));
    }

    /// Slider metrics for the advanced tab's parameter rows: the basic tab's field
    /// width with its own glyph cap.
    private static SliderControl.Metrics advancedMetrics() {
        final SliderControl.Metrics base = SliderControl.Metrics.popover();
        return new SliderControl.Metrics(base.knobWidthRatio(), base.knobRestWidthRatio(),
                base.knobRestH(), base.knobPressH(), base.trackH(), UNIT_FIELD_WIDTH, base.valueGap(),
                base.fieldHeightRatio(), base.labelSize(), base.fieldTextSize(), base.fieldTextInset(),
                base.textColor(), ADVANCED_FIELD_LENGTH, true, base.fieldCapHeight());
    }

    /// A look's shown tint: the reference look's tint when it follows the theme.
    private int displayTint(final LiquidGlass glass) {
        // A theme-following glass shows the reference look's tint with alpha masked off. Otherwise
        // it shows its own stored tint.
        return glass.followsTheme() ? this.referenceLook().getTintColor() & 0xFFFFFF : glass.tint();
    }

    /// Keep the picker's [#tintColor] working copy on the colour it edits — the
    /// base tint, or the target parameter's value. Writes nothing to the model.
    private void syncTintColor() {
        final int support = this.colorTarget == null
                ? this.displayTint(this.value())
                : (int) this.paramValue(this.colorTarget) & 0xFFFFFF;
        // The working colour is replaced only when its RGB differs. A colour rebuilt from RGB
        // would lose the HSB hue the picker keeps, and this runs every frame while no picker is
        // open.
        if ((this.tintColor.getRGB() & 0xFFFFFF) != support) {
            this.tintColor = new WLColor(support);
        }
    }

    private List<Row> basicRows() {
        // Blur shows only when editable; Corner Radius only when the option opts in.
        final List<Row> rows = new ArrayList<>(List.of(Row.BLUR, Row.TINT, Row.STRENGTH, Row.REFRACTION,
                Row.SHADOWS, Row.SHADOW, Row.INNER_SHADOW));
        if (!this.option.isGlassBlurEditable()) rows.remove(Row.BLUR);
        if (this.option.isGlassCornersEditable()) rows.add(Row.CORNERS);
        return rows;
    }

    private SliderControl sliderFor(final Row row) {
        return switch (row) {
            case BLUR -> this.blurSlider;
            case STRENGTH -> this.strengthSlider;
            case REFRACTION -> this.refractionSlider;
            case LENS -> this.lensSlider;
            case FRINGE -> this.fringeSlider;
            case SHADOW -> this.shadowSlider;
            case INNER_SHADOW -> this.innerShadowSlider;
            case CORNERS -> this.cornerSlider;
            // Tint uses a swatch and Shadows a toggle, so callers must branch on those rows before
            // asking for a slider.
            case TINT, SHADOWS -> null;
        };
    }

    private static boolean shadowRow(final Row row) {
        return row == Row.SHADOW || row == Row.INNER_SHADOW;
    }

    private List<SliderControl> allSliders() {
        final List<SliderControl> sliders = new ArrayList<>(List.of(this.blurSlider, this.strengthSlider,
                this.refractionSlider, this.lensSlider, this.fringeSlider, this.shadowSlider, this.innerShadowSlider,
                this.cornerSlider));
        // Parameter sliders appear here only once paramSlider has built them.
        sliders.addAll(this.paramSliders.values());
        return sliders;
    }

    /// The demo style for a glass: the option's preview look when it has one, else
    /// the glass's own style, on the given layer, scale and fade key.
    private GlassStyle previewStyle(final LiquidGlass glass, final int layer, final float scale, final long fadeKey) {
        final var preview = this.option.getGlassPreview();
        final GlassStyle look = preview == null ? glass.style(layer, 1f) : preview.apply(glass);
        // Layer, scale and fade key are applied to a copy of the look, and the preview is exempt
        // from appearance.
        return look.copy().layer(layer).exemptFromAppearance().scaled(scale).fadeKey(fadeKey);
    }

    /// Preset buttons: the option's default first ("Default"), then every
    /// built-in preset.
    private List<LiquidGlass.Preset> presets() {
        final LiquidGlass fallback = this.option.getDefaultValue();
        final List<LiquidGlass.Preset> presets = new ArrayList<>();
        // The Default preset always comes first. Its button replaces the whole value instead of
        // merging it through withLook.
        presets.add(new LiquidGlass.Preset(DEFAULT_PRESET, fallback == null ? LiquidGlass.POPOVER : fallback));
        presets.addAll(LiquidGlass.PRESETS);
        return presets;
    }

    @Override
    protected void extractControl(
            final WLGraphics2D graphics,
            final int mouseX, final int mouseY,
            final float dt, final float alpha,
            final boolean available
    ) {
        final float rowRight = this.getX() + this.getWidth() - PADDING * this.uiScale;
        final float pillTextSize = Type.FOOTNOTE.size() * this.uiScale;
        // The pill is the label's width plus 8 px on each side, scaled.
        this.pillW = Fonts.SFPRO_DISPLAY.width(editLabel(), pillTextSize) + EDIT_PILL_H_PADDING * 2 * this.uiScale;
        // The pill is 80% of the label row's height and is centred in it on the next line.
        this.pillH = rowLabelHeight() * 0.8f;
        this.pillX0 = rowRight - this.pillW;
        this.pillY0 = this.getY() + (rowLabelHeight() - this.pillH) / 2f;

        // While the editor is open, the pill isn't drawn here and its hover is reset, so it
        // doesn't wash back in when the editor closes.
        if (this.popoverActive) {
            this.hoverAnim = 0f;
            return;
        }

        // The pointer counts as over the pill only when no overlay covers that point.
        final boolean overPill = this.isOverControl(mouseX, mouseY) && !this.coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(overPill, available);
        this.hoverAnim = MathUtils.approach(this.hoverAnim, available && overPill ? 1f : 0f, HOVER_SPEED, dt);
        this.feel.update(PressFeel.held(this.gate), mouseX, mouseY,
                this.pillX0, this.pillY0, this.pillW, this.pillH, this.uiScale);
        this.feel.glass(graphics, this.pillH / 2f)
                .style(this.editPillStyle.scaled(this.uiScale).opacity(alpha))
                .hover(this.hoverAnim)
                .extract();

        ResetButton.lift(false, () -> this.feel.content(graphics,
                () -> this.extractPillLabel(graphics, alpha)));
    }

    private void extractPillLabel(final WLGraphics2D graphics, final float alpha) {
        final float size = Type.FOOTNOTE.size() * this.uiScale;
        // The label's baseline sits half a cap height below the pill's centre, which centres the
        // capitals vertically.
        final float top = Fonts.SFPRO_DISPLAY.topForBaseline(
                this.pillY0 + this.pillH / 2f + size * 0.59043f * 0.5f, size);
        final String label = editLabel();
        Fonts.SFPRO_DISPLAY.extract(graphics, label,
                this.pillX0 + (this.pillW - Fonts.SFPRO_DISPLAY.width(label, size)) / 2f, top, size,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    private boolean isOverControl(final double mouseX, final double mouseY) {
        final float slop = 2f * this.uiScale;
        // The hit box reaches 2 px (scaled) past the pill on every side.
        return mouseX >= this.pillX0 - slop && mouseX <= this.pillX0 + this.pillW + slop
                && mouseY >= this.pillY0 - slop && mouseY <= this.pillY0 + this.pillH + slop;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (event.button() != 0
                || !this.isInteractive()
                || !this.isOverControl(event.x(), event.y())) return false;
        // The press only arms the gate. mouseReleased hands the release point to the gate, which
        // decides whether openEditor runs.
        return this.gate.arm(this::isOverControl, this::openEditor);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        return this.gate.release(event.x(), event.y());
    }

    private void openEditor() {
        // Guards against a second editor while one is open or while the row can't be used.
        if (!this.isInteractive() || this.popoverActive) return;
        final LiquidRect anchor = new LiquidRect(
                this.pillX0, this.pillY0, this.pillW, this.pillH, this.pillH / 2f);
        // The working colour is synced before opening, so the first frame shows the current tint.
        this.syncTintColor();
        // The flag is set only if the host really opened the popover, so a refused open leaves the
        // pill live.
        if (this.openPopover(anchor, new GlassEditorPopover())) this.popoverActive = true;
    }

    // ---- Popover ---------------------------------------------------------

    private static boolean inRect(final double x, final double y,
                                  final float x0, final float y0, final float x1, final float y1) {
        // Half-open: the right and bottom edges aren't inside.
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    private float pad() { return POP_PAD * this.uiScale; }

    private float gap() { return POP_GAP * this.uiScale; }

    private float pickerSwatchSize(final int panelW) {
        final float contentWidth = panelW - this.pad() * 2f;
        // Twelve swatches per row with eleven gaps between them. A 200 px panel with 14 px padding
        // has 172 px of content. Less 33 px of gaps, that leaves (172 − 33) / 12 ≈ 11.6 px per
        // swatch at scale 1.
        return (contentWidth - 11 * PICKER_SWATCH_GAP * this.uiScale) / ColorPickerBody.SWATCH_COLUMNS;
    }

    /// The popover's vertical geometry, offset from the panel top, shared by the
    /// extract pass and the preferred height.
    private record Layout(float titleTop, float titleSize,
                          float previewY0, float previewY1,
                          float presetY0, float presetH,
                          float cardY0, float rowH, int rowCount,
                          float bottom) {
        float cardY1() { return cardY0 + rowH * rowCount; }
        float rowY(final int index) { return cardY0 + rowH * index; }
    }

    private Layout computeLayout(final int panelY) {
        final float s = this.uiScale;
        final float titleSize = LABEL_SIZE * s;
        final float titleTop = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(
                panelY + this.pad() + titleSize * 0.59043f, titleSize);
        final float previewY0 = titleTop + titleSize + this.gap();
        final float previewY1 = previewY0 + PREVIEW_HEIGHT * s;
        final float presetY0 = previewY1 + this.gap();
        final float presetH = PRESET_HEIGHT * s;
        final float cardY0 = presetY0 + presetH + this.gap() * 1.5f;
        final float rowH = CARD_ROW_H * s;
        // A fixed height across tabs, so switching never resizes the popover.
        final int rowCount = Math.max(this.basicRows().size(), ADVANCED_VISIBLE_ROWS);
        // The layout is relative to panelY. preferredHeight passes 0, so bottom is then the
        // panel's full height.
        final float bottom = cardY0 + rowH * rowCount + this.pad();
        return new Layout(titleTop, titleSize, previewY0, previewY1, presetY0, presetH,
                cardY0, rowH, rowCount, bottom);
    }

    /// A colour-swatch hit box; [#target] is the parameter it adjusts, or null
    /// for the base tint.
    private record Swatch(GlassParam target, float x0, float y0, float size) {
        boolean contains(final double x, final double y, final float slop) {
            // The box is grown by slop on every side before the half-open test.
            return inRect(x, y, this.x0 - slop, this.y0 - slop, this.x0 + this.size + slop, this.y0 + this.size + slop);
        }
    }

    /// A header or reset icon's click rect and what a click does.
    private record ResetMark(Runnable action, float x0, float y0, float x1, float y1) {
        boolean contains(final double x, final double y) { return inRect(x, y, this.x0, this.y0, this.x1, this.y1); }
    }

    /// One entry of the advanced tab's scrolling list — a section header, a basic
    /// row, or a parameter.
    private record Entry(GlassParam.Section header, Row row, GlassParam param) {
    }

    /// The advanced list: each section's header followed by its parameters, with
    /// Lens Width and Chromatic Aberration placed under refraction.
    private static List<Entry> advancedEntries() {
        final List<Entry> entries = new ArrayList<>();
        for (final GlassParam.Section section : GlassParam.Section.values()) {
            entries.add(new Entry(section, null, null));
            // Lens Width and Chromatic Aberration come right after the Refraction header, before
            // that section's parameters.
            if (section == GlassParam.Section.REFRACTION) {
                entries.add(new Entry(null, Row.LENS, null));
                entries.add(new Entry(null, Row.FRINGE, null));
            }
            for (final GlassParam param : GlassParam.values()) {
                if (param.section() == section) entries.add(new Entry(null, null, param));
            }
        }
        return entries;
    }

    // ---- Editor popover ----------------------------------------------------

    private final class GlassEditorPopover implements PopoverHost.PopoverContent {
        private final PopoverHost colorPopover = new PopoverHost(NESTED_PANEL_LAYER);
        private final List<ResetButton> presetButtons = new ArrayList<>();
        private final List<Entry> entries = advancedEntries();
        /// Rebuilt each extract — only sliders that can take input this frame.
        private final List<SliderControl> liveSliders = new ArrayList<>();
        /// Rebuilt each extract — the swatches drawn this frame.
        private final List<Swatch> liveSwatches = new ArrayList<>();
        /// Rebuilt each extract alongside the sliders: live icons and
        /// what each click does.
        private final List<ResetMark> liveResets = new ArrayList<>();
        private final PressGate press = new PressGate();
        /// The tab row's two categories.
        private final Category basicTab = Category.builder(BASIC_LABEL).build();
        private final Category advancedTab = Category.builder(ADVANCED_LABEL).build();
        /// Built on first extract, then placed each frame.
        private CategoryTabBar tabBar;
        /// The slider pressed on the latest mouse-down — it owns the drag until release.
        private SliderControl draggingSlider;
        /// Whether the shadows toggle was drawn this frame.
        private boolean toggleLive;
        /// Whether the Advanced tab is selected, and its eased progress (0 → 1) that
        /// the card's height follows.
        private boolean advanced;
        private float tabAnim;
        /// Snaps to zero on a tab switch and eases back, so the rows cross-dissolve.
        private float switchFade = 1f;
        /// Advanced-tab scroll state: the eased position and its target, plus the
        /// card viewport published each extract.
        private float scroll;
        private float scrollTarget;
        private float viewX0, viewY0, viewX1, viewY1;
        /// The tab row's rect, published in extract.
        private float tabsX0, tabsY0, tabsW, tabsH;

        /// The swatch the open picker was opened from.
        private Swatch pickerAnchor;
        /// Whether the open picker's panel overlaps this popover horizontally —
        /// only then does the picker cover any rows.
        private boolean pickerCovers;
        /// 0 → 1 coverage fade (see [#COVER_FADE_SPEED]).
        private float cover;

        private float s() { return LiquidGlassOptionWidget.this.uiScale; }

        private void ensurePresetButtons(final int width, final int height) {
            // Buttons are rebuilt only when the first button's size no longer matches.
            if (!this.presetButtons.isEmpty()
                    && this.presetButtons.get(0).getWidth() == width
                    && this.presetButtons.get(0).getHeight() == height) return;
            this.presetButtons.clear();
            for (final LiquidGlass.Preset preset : presets()) {
                // Default restores the option's default outright. Every other preset goes through
                // withLook on the current value.
                this.presetButtons.add(new ResetButton(0, 0, width, height, preset.name(),
                        () -> LiquidGlassOptionWidget.this.mutate(glass -> DEFAULT_PRESET.equals(preset.name())
                                ? preset.look() : glass.withLook(preset.look())),
                        CARD_LAYER));
            }
        }

        @Override
        public int preferredWidth() { return Math.round(POPOVER_WIDTH * this.s()); }

        /**
         * Laid out at panelY 0, so bottom is the total height.
         */
        @Override
        public int preferredHeight() { return Math.round(LiquidGlassOptionWidget.this.computeLayout(0).bottom()); }

        @Override
        public float panelRefractionFactor() { return PANEL_REFRACTION_IOR; }

        @Override
        public GlassStyle originStyle() {
            // The popover grows from the pill's own style, scaled and raised to layer 30.
            return LiquidGlassOptionWidget.this.editPillStyle.scaled(this.s()).layer(PopoverHost.PANEL_LAYER);
        }

        @Override
        public void onClosed() {
            // The nested picker closes with the editor.
            this.colorPopover.close();
            // Closing drops any drag, settles the toggle, and clears the colour target and the
            // open flag, so the pill is live again.
            this.draggingSlider = null;
            LiquidGlassOptionWidget.this.shadowsToggle.settle();
            LiquidGlassOptionWidget.this.colorTarget = null;
            LiquidGlassOptionWidget.this.popoverActive = false;
        }

        /// The editor opens and closes by lowering from / raising to the pill.
        @Override
        public boolean hasTriggerHandoff() { return true; }

        @Override
        public void extractTriggerHandoff(final WLGraphics2D graphics, final float handoff) {
            // The handoff progress doubles as the label's alpha while the editor lowers from or
            // rises to the pill.
            LiquidGlassOptionWidget.this.extractPillLabel(graphics, handoff);
        }

        /// Total height of every advanced row and header, at the current scale.
        private float contentHeight() {
            final float s = this.s();
            float h = 0f;
            for (final Entry entry : this.entries) {
                // Section headers are 22 px and rows 26 px at scale 1. Three headers and twelve
                // rows, for example, give 3 × 22 + 12 × 26 = 378 px.
                h += entry.header() != null ? SECTION_HEADER_H * s : CARD_ROW_H * s;
            }
            return h;
        }

        private float maxScroll() {
            // Never negative. Before the first extract the viewport has zero height, so this
            // equals the full content height until the viewport is published.
            return Math.max(0f, this.contentHeight() - (this.viewY1 - this.viewY0));
        }

        private record PickerLayout(float boxY0, float boxY1, float hueY0, float hexY0, float rgbY0,
                                    float popularLabelY, float popularSwatchY, float favoritesLabelY,
                                    float favoritesSwatchY, float bottom) {
        }

        // ---- Extract ---------------------------------------------------------

        @Override
        public void extract(
                final WLGraphics2D graphics,
                final int panelX, final int panelY, final int panelW, final int panelH,
                final int mouseX, final int mouseY, final float delta, final float reveal
        ) {
            final float s = this.s();
            final LiquidGlass glass = LiquidGlassOptionWidget.this.value();
            // While no picker is open, the working colour follows the base tint, so
            // external edits and reverts move it.
            if (!this.colorPopover.isOpen()) {
                // While no picker is open there is no colour target, and the working colour
                // follows the base tint, so external edits and reverts move it too.
                LiquidGlassOptionWidget.this.colorTarget = null;
                LiquidGlassOptionWidget.this.syncTintColor();
            }

            // Frame delta is in ticks, and there are 20 ticks per second. A delta of 1 gives 0.05
            // s. All eases below use seconds.
            final float dtSeconds = delta / 20f;
            // Coverage eases toward one while the open picker covers the panel, and
            // back toward zero otherwise.
            final float coverTarget = this.colorPopover.isOpen() && this.pickerCovers ? 1f : 0f;
            final float coverStep = dtSeconds * COVER_FADE_SPEED;
            // A fixed linear step toward the target, clamped between the current value and the
            // target so it can't overshoot. With cover 0.95, target 1 and a step of 0.4, the
            // result is exactly 1 rather than 1.35.
            this.cover = Mth.clamp(this.cover + Math.signum(coverTarget - this.cover) * coverStep,
                    Math.min(this.cover, coverTarget), Math.max(this.cover, coverTarget));
            this.tabAnim = MathUtils.approach(this.tabAnim, this.advanced ? 1f : 0f, TAB_SPEED, dtSeconds);
            this.switchFade = MathUtils.approach(this.switchFade, 1f, SWITCH_FADE_SPEED, dtSeconds);
            // An exponential ease toward the target. The factor is clamped to 1 so that a long
            // frame lands on the target instead of overshooting. At one tick the factor is 18 ×
            // 0.05 = 0.9.
            this.scroll += (this.scrollTarget - this.scroll) * Mth.clamp(dtSeconds * SCROLL_EASE, 0f, 1f);
            // Content fades out as the picker slides over it and back after.
            final float shown = 1f - this.cover;

            final Layout l = LiquidGlassOptionWidget.this.computeLayout(panelY);
            final float x0 = panelX + LiquidGlassOptionWidget.this.pad();
            final float x1 = panelX + panelW - LiquidGlassOptionWidget.this.pad();
            final float cx = (x0 + x1) / 2f;
            final Matrix3x2fStack pose = graphics.pose();
            // The nested picker sits outside this panel, so it draws without the
            // panel's scissor, which is restored afterwards.
            final WLRect outerScissor = graphics.scissor();
            // The nested picker is drawn first and outside this panel's scissor. The outer scissor
            // is put back from its left, top, width and height before the editor draws its own
            // content.
            graphics.disableScissor();

            this.colorPopover.extract(graphics, mouseX, mouseY, delta);
            if (outerScissor != null) graphics.enableScissor(outerScissor.left(), outerScissor.top(),
                    outerScissor.left() + outerScissor.width(), outerScissor.top() + outerScissor.height());

            // The live hit lists are cleared before the early return below. A fully covered editor
            // therefore keeps no stale sliders, swatches or icons from an earlier frame.
            this.liveSliders.clear();
            this.liveSwatches.clear();
            this.liveResets.clear();
            this.toggleLive = false;
            // Once the picker fully covers the panel, nothing else is drawn. The picker above is
            // still drawn.
            if (shown <= 0f) return;

            // Sections materialise one after the other.
            int section = 0;

            // --- Header: title leading, the Basic / Advanced tabs trailing. ---
            float a = Materialize.enter(pose, Materialize.stagger(reveal, section++, SECTIONS), cx,
                    l.titleTop() + l.titleSize() / 2f, s) * shown;
            Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, LiquidGlassOptionWidget.this.option.getName(),
                    x0, l.titleTop(), l.titleSize(), ColorUtils.withAlpha(OptionRowWidget.LABEL_COLOR(), a));
            this.extractTabs(graphics, x1, l.titleTop() + l.titleSize() / 2f, mouseX, mouseY, delta, a);
            Materialize.exit(pose);

            // --- Live preview --------------------------------------------------
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, SECTIONS), cx,
                    (l.previewY0() + l.previewY1()) / 2f, s) * shown;
            this.extractPreview(graphics, glass, x0, l.previewY0(), x1, l.previewY1(), a);
            Materialize.exit(pose);

            // --- Presets: one row of equal buttons. ---
            final List<LiquidGlass.Preset> presets = presets();
            final int presetCount = presets.size();
            final float presetGap = PRESET_GAP * s;
            // Equal widths across the content width, less the gaps. With 272 px of content, five
            // presets and 5 px gaps, each button is (272 − 20) / 5 = 50.4 px.
            final float presetW = (x1 - x0 - presetGap * (presetCount - 1)) / presetCount;
            // Buttons are rebuilt only when the rounded size changes.
            this.ensurePresetButtons(Math.round(presetW), Math.round(l.presetH()));
            // Presets fade with their stagger but aren't moved by Materialize.enter, unlike the
            // other sections.
            final float presetAlpha = Materialize.stagger(reveal, section++, SECTIONS) * shown;
            for (int i = 0; i < presetCount; i++) {
                final var button = this.presetButtons.get(i);
                button.setX(Math.round(x0 + i * (presetW + presetGap)));
                button.setY(Math.round(l.presetY0()));
                button.setAlpha(presetAlpha);
                graphics.widget(button, mouseX, mouseY, delta);
            }

            // --- The card: basic rows or the scrolling advanced list, cross-dissolving. ---
            final int basicCount = LiquidGlassOptionWidget.this.basicRows().size();
            final float basicH = l.rowH() * basicCount;
            final float fullH = l.rowH() * l.rowCount();
            // The card height follows the eased tab progress, from the basic row count up to the
            // fixed row count.
            final float cardH = Mth.lerp(this.tabAnim, basicH, fullH);
            final float cardY1 = l.cardY0() + cardH;
            final float cardCy = l.cardY0() + cardH / 2f;
            // The card is the last of the SECTIONS stagger steps, so section is not advanced past
            // it.
            a = Materialize.enter(pose, Materialize.stagger(reveal, section, SECTIONS), cx, cardCy, s) * shown;
            graphics.glass()
                    .dimensions(x0, l.cardY0(), x1 - x0, cardH)
                    .cornerRadius(CARD_RADIUS * s)
                    .style(PopoverHost.surfaceStyle().layer(CARD_LAYER).fadeKey(LiquidGlassOptionWidget.this.cardFadeKey)
                            .scaled(s).opacity(a))
                    .extract();
            // The viewport is published for this frame's hit tests, scroll clamping and the
            // scrollbar.
            this.viewX0 = x0;
            this.viewX1 = x1;
            this.viewY0 = l.cardY0();
            this.viewY1 = cardY1;
            // The rows multiply in the tab-switch fade on top of the section alpha, so a switch
            // fades the new rows in from zero.
            final float contentAlpha = a * this.switchFade;
            if (this.advanced) {
                this.extractAdvanced(graphics, glass, x0, x1, l.rowH(), dtSeconds, mouseX, mouseY, delta, contentAlpha);
            } else {
                this.extractBasic(graphics, glass, x0, x1, l, dtSeconds, mouseX, mouseY, delta, contentAlpha);
            }
            Materialize.exit(pose);
        }

        /// The tab row, with paste and copy icons to its left, and a reset icon
        /// further left whenever the look departs from the option's default.
        private void extractTabs(final WLGraphics2D graphics, final float right, final float centerY,
                                 final int mouseX, final int mouseY, final float delta, final float a) {
            final float s = this.s();
            this.tabsW = TABS_WIDTH * s;
            this.tabsH = TABS_HEIGHT * s;
            this.tabsX0 = right - this.tabsW;
            this.tabsY0 = centerY - this.tabsH / 2f;

            final int x = Math.round(this.tabsX0);
            final int y = Math.round(this.tabsY0);
            // The tab bar is built once at its first position and then re-placed every frame.
            if (this.tabBar == null) {
                this.tabBar = new CategoryTabBar(List.of(this.basicTab, this.advancedTab),
                        category -> this.setTab(category == this.advancedTab),
                        () -> this.advanced ? this.advancedTab : this.basicTab,
                        null, x, y, Math.round(this.tabsH))
                        .fixedWidth(Math.round(this.tabsW)).layers(EDITOR_CONTENT_LAYER);
            }
            this.tabBar.place(x, y);
            this.tabBar.setAlpha(a);
            this.tabBar.solidAccent(this.colorPopover.isOpen());
            // The tab bar's own position and width are read back, so the header icons line up
            // against where the bar really sits.
            this.tabsX0 = this.tabBar.getX();
            this.tabsW = this.tabBar.getWidth();
            final float iconSize = Type.SUBHEADLINE.size() * s * RESET_SIZE_RATIO;
            // Paste sits next to the tabs, copy left of it.
            final float pasteX = this.tabsX0 - HEADER_RESET_GAP * s - iconSize;
            final float copyX = pasteX - HEADER_ICON_GAP * s - iconSize;
            this.extractHeaderIcon(graphics, Icons.PASTE, pasteX, centerY, iconSize,
                    LiquidGlassOptionWidget.this::pasteStyle, mouseX, mouseY, a);
            this.extractHeaderIcon(graphics, Icons.COPY, copyX, centerY, iconSize,
                    LiquidGlassOptionWidget.this::copyStyle, mouseX, mouseY, a);
            // Reset sits leftmost of all, and only when there is something to undo.
            if (!LiquidGlassOptionWidget.this.value().equals(LiquidGlassOptionWidget.this.defaults())) {
                // The reset icon sits left of copy. It is drawn only when the whole value differs
                // from the default, including advanced overrides.
                final float iconX = copyX - HEADER_RESET_GAP * s - iconSize;
                this.extractResetIcon(graphics, iconX, centerY, iconSize, LiquidGlassOptionWidget.this::resetAll,
                        mouseX, mouseY, a);
            }
            ResetButton.lift(true, EDITOR_CONTENT_LAYER + 1, () -> this.tabBar.extractInlineLabels(graphics));
            graphics.widget(this.tabBar, mouseX, mouseY, delta);
        }

        /// A reset icon, drawn and hit-tested like the header icons.
        private void extractResetIcon(final WLGraphics2D graphics, final float x, final float centerY,
                                      final float size, final Runnable action,
                                      final int mouseX, final int mouseY, final float a) {
            this.extractHeaderIcon(graphics, Icons.RESET, x, centerY, size, action, mouseX, mouseY, a);
        }

        /// A clickable icon: registered as a live hit rect with [#RESET_SLOP] slack,
        /// recoloured to the label colour on hover.
        private void extractHeaderIcon(final WLGraphics2D graphics, final Icons.Icon icon, final float x,
                                       final float centerY, final float size, final Runnable action,
                                       final int mouseX, final int mouseY, final float a) {
            final float slop = RESET_SLOP * this.s();
            final float y = centerY - size / 2f;
            final var mark = new ResetMark(action, x - slop, y - slop, x + size + slop, y + size + slop);
            this.liveResets.add(mark);
            // Header and reset icons show no hover while the picker is open, matching clicks,
            // which then all go to the picker.
            final boolean hovered = !this.colorPopover.isOpen() && mark.contains(mouseX, mouseY);
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            final int color = hovered ? Theme.get().label() : Theme.get().tertiaryLabel();
            icon.extract(graphics, x, y, size, ColorUtils.withAlpha(color, a));
        }

        /// A row's reset icon just after its label, shown only when the row differs
        /// from its default.
        private void extractRowReset(final WLGraphics2D graphics, final String label, final float x,
                                     final float rowY, final float rowH, final float labelSize,
                                     final boolean changed, final Runnable action,
                                     final int mouseX, final int mouseY, final float a) {
            if (!changed) return;
            final float size = labelSize * RESET_SIZE_RATIO;
            final float iconX = x + Fonts.SFPRO_DISPLAY.width(label, labelSize) + RESET_GAP * this.s();
            this.extractResetIcon(graphics, iconX, rowY + rowH / 2f, size, action, mouseX, mouseY, a);
        }

        /// Basic tab: the rows, hairline-divided, with a colour swatch in Tint's row
        /// and the Shadows toggle in its own. The shadow sliders ease their
        /// availability with the toggle and take input only while Shadows is on.
        private void extractBasic(final WLGraphics2D graphics, final LiquidGlass glass,
                                  final float x0, final float x1, final Layout l,
                                  final float dtSeconds, final int mouseX, final int mouseY,
                                  final float delta, final float a) {
            final float s = this.s();
            final float hair = WLScreen.hairlinePx();
            final float rowInset = ROW_INSET * s;
            final List<Row> rows = LiquidGlassOptionWidget.this.basicRows();
            // Availability eases only while the basic tab is drawn, so it resumes from where it
            // was left after time on the advanced tab.
            LiquidGlassOptionWidget.this.shadowAvailability = MathUtils.approach(
                    LiquidGlassOptionWidget.this.shadowAvailability,
                    glass.shadows() ? 1f : 0f, SHADOW_AVAILABILITY_SPEED, dtSeconds);
            // Hairlines go between rows, starting at the second, so there is none above the first
            // row.
            for (int i = 1; i < rows.size(); i++) {
                final float sy = l.rowY(i);
                graphics.fill(x0 + rowInset, sy, x1 - rowInset, sy + hair,
                        ColorUtils.withAlpha(Theme.get().separator(), a), null);
            }
            final float rowLabelSize = Type.SUBHEADLINE.size() * s;
            final float rowTextX = x0 + rowInset;
            final float rowCtrlX1 = x1 - rowInset;
            final float ctrlX0 = rowTextX + SETTINGS_LABEL_COLUMN * s;
            for (int i = 0; i < rows.size(); i++) {
                final Row row = rows.get(i);
                final float rowY = l.rowY(i);
                this.extractRowLabel(graphics, row.label, rowTextX, rowY, l.rowH(), rowLabelSize, Theme.get().label(), a);
                this.extractRowReset(graphics, row.label, rowTextX, rowY, l.rowH(), rowLabelSize,
                        LiquidGlassOptionWidget.this.rowChanged(row), () -> LiquidGlassOptionWidget.this.resetRow(row),
                        mouseX, mouseY, a);
                if (row == Row.TINT) {
                    this.extractSwatch(graphics, null, LiquidGlassOptionWidget.this.displayTint(glass),
                            rowCtrlX1, rowY, l.rowH(), mouseX, mouseY, a);
                } else if (row == Row.SHADOWS) {
                    LiquidGlassOptionWidget.this.shadowsToggle.extract(graphics, dtSeconds, a, rowCtrlX1, rowY, l.rowH());
                    this.toggleLive = true;
                } else {
                    final SliderControl slider = LiquidGlassOptionWidget.this.sliderFor(row);
                    final boolean shadowRow = shadowRow(row);
                    // Shadow and Inner Shadow dim with the eased availability. Every other slider
                    // is fully available.
                    slider.setAvailability(shadowRow ? LiquidGlassOptionWidget.this.shadowAvailability : 1f);
                    slider.extractInRow(graphics, dtSeconds, ctrlX0, rowCtrlX1, rowY, l.rowH(), a, mouseX, mouseY, delta);
                    // Shadow sliders are drawn even while Shadows is off, but they join the live
                    // list only while it is on.
                    if (!shadowRow || glass.shadows()) this.liveSliders.add(slider);
                }
            }
        }

        /// Advanced tab: section headers and rows in one scrolling list.
        private void extractAdvanced(final WLGraphics2D graphics, final LiquidGlass glass,
                                     final float x0, final float x1, final float rowH,
                                     final float dtSeconds, final int mouseX, final int mouseY,
                                     final float delta, final float a) {
            final float s = this.s();
            // Both the target and the eased position are clamped each frame, because the viewport
            // height follows the tab animation and maxScroll changes with it.
            this.scrollTarget = Mth.clamp(this.scrollTarget, 0f, this.maxScroll());
            this.scroll = Mth.clamp(this.scroll, 0f, this.maxScroll());

            final float hair = WLScreen.hairlinePx();
            final float rowInset = ROW_INSET * s;
            final float rowLabelSize = Type.SUBHEADLINE.size() * s;
            final float headerSize = Type.FOOTNOTE.size() * s;
            final float rowTextX = x0 + rowInset;
            final float rowCtrlX1 = x1 - rowInset;
            final float ctrlX0 = rowTextX + SETTINGS_LABEL_COLUMN * s;

            // Rows are clipped to the card viewport. The try/finally makes sure the scissor is
            // disabled even if drawing throws.
            graphics.enableScissorWithin(this.viewX0, this.viewY0, this.viewX1, this.viewY1);
            try {
                // The first entry starts at the viewport top minus the scroll offset, and each
                // entry adds its own height.
                float y = this.viewY0 - this.scroll;
                Entry previous = null;
                for (final Entry entry : this.entries) {
                    final float h = entry.header() != null ? SECTION_HEADER_H * s : rowH;
                    // Entries that are even partly inside the viewport are drawn.
                    final boolean visible = y + h > this.viewY0 && y < this.viewY1;
                    if (visible && entry.header() != null) {
                        final float baseline = y + h - HEADER_BASELINE_INSET * s;
                        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics,
                                entry.header().label().toUpperCase(Locale.ROOT), rowTextX,
                                Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(baseline, headerSize),
                                headerSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
                    } else if (visible) {
                        // A separator is drawn only between two consecutive non-header entries,
                        // never directly under a section header.
                        if (previous != null && previous.header() == null) {
                            graphics.fill(rowTextX, y, rowCtrlX1, y + hair,
                                    ColorUtils.withAlpha(Theme.get().separator(), a), null);
                        }
                        // Only rows fully inside the viewport take input.
                        final boolean fullyVisible = y >= this.viewY0 - 0.5f && y + h <= this.viewY1 + 0.5f;
                        // Advanced entries with a Row are only LENS and FRINGE, so sliderFor never
                        // returns null here.
                        if (entry.row() != null) {
                            this.extractRowLabel(graphics, entry.row().label, rowTextX, y, h, rowLabelSize, Theme.get().label(), a);
                            final Row row = entry.row();
                            this.extractRowReset(graphics, row.label, rowTextX, y, h, rowLabelSize,
                                    LiquidGlassOptionWidget.this.rowChanged(row),
                                    () -> LiquidGlassOptionWidget.this.resetRow(row), mouseX, mouseY, a);
                            final SliderControl slider = LiquidGlassOptionWidget.this.sliderFor(entry.row());
                            slider.extractInRow(graphics, dtSeconds, ctrlX0, rowCtrlX1, y, h, a, mouseX, mouseY, delta);
                            // A partly clipped slider is drawn but takes no input until it is
                            // fully in view. The 0.5 px tolerance absorbs rounding.
                            if (fullyVisible) this.liveSliders.add(slider);
                        } else {
                            this.extractParamRow(graphics, glass, entry.param(), rowTextX, ctrlX0,
                                    rowCtrlX1, y, h, rowLabelSize, dtSeconds, mouseX, mouseY, delta, a, fullyVisible);
                        }
                    }
                    previous = entry;
                    y += h;
                }
            } finally {
                graphics.disableScissor();
            }

            this.extractScrollbar(graphics, x1, a);
        }

        /// One parameter row: label on the left, a colour swatch for colours and a
        /// slider otherwise.
        private void extractParamRow(final WLGraphics2D graphics, final LiquidGlass glass, final GlassParam param,
                                     final float rowTextX, final float ctrlX0, final float rowCtrlX1,
                                     final float y, final float h, final float labelSize,
                                     final float dtSeconds,
                                     final int mouseX, final int mouseY, final float delta,
                                     final float a, final boolean interactive) {
            this.extractRowLabel(graphics, param.label(), rowTextX, y, h, labelSize, Theme.get().label(), a);
            this.extractRowReset(graphics, param.label(), rowTextX, y, h, labelSize,
                    glass.advanced().containsKey(param), () -> LiquidGlassOptionWidget.this.resetParam(param),
                    mouseX, mouseY, a);
            if (param.isColor()) {
                this.extractSwatch(graphics, param, (int) LiquidGlassOptionWidget.this.paramValue(param),
                        rowCtrlX1, y, h, mouseX, mouseY, a);
            } else {
                final SliderControl slider = LiquidGlassOptionWidget.this.paramSlider(param);
                slider.extractInRow(graphics, dtSeconds, ctrlX0, rowCtrlX1, y, h, a, mouseX, mouseY, delta);
                if (interactive) this.liveSliders.add(slider);
            }
        }

        /// The advanced list's scrollbar: a thin pill on the card's right
        /// edge, shown only while the content overflows.
        private void extractScrollbar(final WLGraphics2D graphics, final float x1, final float a) {
            final float maxScroll = this.maxScroll();
            if (maxScroll <= 0f) return;
            final float s = this.s();
            final float viewH = this.viewY1 - this.viewY0;
            final float inset = SCROLLBAR_INSET * s;
            final float trackH = viewH - inset * 2f;
            // The thumb is proportional to the visible share of the content, with a floor of
            // SCROLLBAR_MIN. With a 156 px view, 3 px insets (a 150 px track) and 400 px of
            // content, the thumb is 150 × 156 / 400 = 58.5 px.
            final float thumbH = Math.max(SCROLLBAR_MIN * s, trackH * viewH / this.contentHeight());
            // Runs only when maxScroll is above zero, so frac stays in [0, 1] and the division is
            // safe.
            final float frac = this.scroll / maxScroll;
            final float thumbY = this.viewY0 + inset + (trackH - thumbH) * frac;
            final float w = SCROLLBAR_WIDTH * s;
            final float bx = x1 - inset - w;
            final int color = ColorUtils.withAlpha(Theme.get().tertiaryLabel(), a);
            graphics.fillRoundedGradient(bx, thumbY, bx + w, thumbY + thumbH, color, color, color, color, w / 2f);
        }

        /// The animated backdrop, drawn inside a popover content stratum, and the
        /// demo card centred over it.
        private void extractPreview(final WLGraphics2D graphics, final LiquidGlass glass,
                                    final float x0, final float y0, final float x1, final float y1,
                                    final float alpha) {
            final float s = this.s();
            // The sky is drawn in popover content stratum 30. endPopover runs in finally so the
            // stratum is always closed.
            WLRenderSystem.contentStratum().beginPopover(PopoverHost.PANEL_LAYER);
            try {
                this.extractScene(graphics, x0, y0, x1, y1, alpha);
            } finally {
                WLRenderSystem.contentStratum().endPopover();
            }

            final float wantedW = LiquidGlassOptionWidget.this.option.getGlassPreviewWidth();
            final float wantedH = LiquidGlassOptionWidget.this.option.getGlassPreviewHeight();
            final float roomW = x1 - x0 - PREVIEW_GLASS_MARGIN * 2f * s;
            final float roomH = y1 - y0 - PREVIEW_GLASS_MARGIN * 2f * s;
            // A preview size named by the option is scaled and capped to the frame minus the
            // margins. Without one, the card takes 56% of the width. A 272 × 72 preview gives a
            // card about 152 px wide and 72 − 36 = 36 px tall.
            final float glassW = wantedW > 0f ? Math.min(wantedW * s, roomW) : (x1 - x0) * PREVIEW_GLASS_WIDTH;
            final float glassH = wantedH > 0f ? Math.min(wantedH * s, roomH) : (y1 - y0 - PREVIEW_GLASS_INSET * 2f * s);
            final float gx = (x0 + x1) / 2f - glassW / 2f;
            final float gy = (y0 + y1) / 2f - glassH / 2f;
            graphics.glass()
                    .dimensions(gx, gy, glassW, glassH)
                    .cornerRadius(glass.cornerRadius(s, glassW, glassH))
                    .style(LiquidGlassOptionWidget.this.previewStyle(glass, PREVIEW_LAYER, s, LiquidGlassOptionWidget.this.editorPreviewFadeKey).opacity(alpha))
                    .extract();
        }

        /// The preview's animated sky: a hue-cycling gradient, drifting light
        /// stripes, and coloured orbs.
        private void extractScene(final WLGraphics2D graphics, final float x0, final float y0,
                                  final float x1, final float y1, final float alpha) {
            final float s = this.s();
            // Time wraps every 3600 s (3.6e12 ns) so the float seconds stay small enough to keep
            // frame-level precision. The animation jumps back to t = 0 once per wrap.
            final float t = (System.nanoTime() % 3_600_000_000_000L) / 1_000_000_000f;
            final float radius = PREVIEW_RADIUS * s;
            final float hue = t * SKY_HUE_SPEED;
            graphics.fillRoundedGradient(x0, y0, x1, y1,
                    sky(hue, alpha), sky(hue + 0.12f, alpha),
                    sky(hue + 0.33f, alpha), sky(hue + 0.21f, alpha), radius);

            final float stripeW = STRIPE_WIDTH * s;
            final float spacing = STRIPE_SPACING * s;
            final int stripe = ColorUtils.withAlpha(0xFFFFFFFF, STRIPE_ALPHA * alpha);
            // Drift stays in [0, spacing), so the stripe pattern scrolls right and repeats without
            // a seam. Stripes start one spacing left of the frame so its left edge is never left
            // bare.
            final float drift = (t * STRIPE_SPEED * s) % spacing;
            final float fade = STRIPE_FADE * s;
            float sx = x0 - spacing + drift;
            for (; sx < x1; sx += spacing) {
                // The distance from the stripe to the nearer rounded-corner band. A stripe inside
                // the corner radius of either side is skipped, and one within STRIPE_FADE of that
                // band is dimmed.
                final float edge = Math.min(sx - x0 - radius, x1 - radius - (sx + stripeW));
                float k = Math.max(0f, Math.min(1f, edge / fade));
                if (k <= 0f) continue;
                // Smoothstep, 3k² − 2k³, so the fade eases in and out. A linear k of 0.5 stays
                // 0.5, and 0.25 becomes about 0.16.
                k = k * k * (3f - 2f * k);
                final int color = ColorUtils.withAlpha(stripe, k);
                graphics.fillRoundedGradient(sx, y0, sx + stripeW, y1,
                        color, color, color, color, stripeW / 2f);
            }

            // Orbs drifting on their own sine sweeps, hue-shifted from the sky.
            final float w = x1 - x0;
            final float h = y1 - y0;
            for (final float[] orb : ORBS) {
                final float r = orb[0] * s;
                // The orb centre sweeps between x0 + r and x1 − r, so a whole orb stays inside the
                // preview horizontally. The same holds vertically on the next line.
                final float cx = x0 + r + (w - r * 2f) * (0.5f + 0.5f * (float) Math.sin(t * orb[1] + orb[3]));
                final float cy = y0 + r + (h - r * 2f) * (0.5f + 0.5f * (float) Math.sin(t * orb[2] + orb[4]));
                final int color = ColorUtils.withAlpha(
                        WLColor.getHSBColor(orb[5] + hue, 0.75f, 1f).getRGB() | 0xFF000000, alpha);
                graphics.fillRoundedGradient(cx - r, cy - r, cx + r, cy + r,
                        color, color, color, color, r);
            }
        }

        private static int sky(float hue, final float alpha) {
            // Wraps the hue into [0, 1). A hue of 1.33 becomes 0.33, and −0.2 becomes 0.8.
            hue -= (float) Math.floor(hue);
            return ColorUtils.withAlpha(WLColor.getHSBColor(hue, SKY_SATURATION, SKY_BRIGHTNESS).getRGB() | 0xFF000000, alpha);
        }

        // ---- Colour value swatch -------------------------------------------

        private void extractSwatch(final WLGraphics2D graphics, final GlassParam target, final int rgb,
                                   final float rowCtrlX1, final float rowY, final float rowH,
                                   final int mouseX, final int mouseY, final float alpha) {
            final float swatchSize = rowH * SWATCH_RATIO;
            final float swatchX0 = rowCtrlX1 - swatchSize;
            final float swatchY0 = rowY + (rowH - swatchSize) / 2f;
            final var swatch = new Swatch(target, swatchX0, swatchY0, swatchSize);
            // The swatch is registered for hit-testing before the check that hides it while its
            // own picker is open.
            this.liveSwatches.add(swatch);

            // While the nested picker is open on this swatch, the swatch isn't drawn.
            if (this.colorPopover.isOpen() && LiquidGlassOptionWidget.this.colorTarget == target) return;

            WLRenderSystem.cursors().requestIf(swatch.contains(mouseX, mouseY, 0f), Cursors.Cursor.POINTER);
            // Each swatch fades on its own key from the block reserved in the constructor: the
            // base tint uses the first key and a parameter uses 1 + its ordinal.
            graphics.glass()
                    .dimensions(swatchX0, swatchY0, swatchSize, swatchSize)
                    .cornerRadius(swatchSize * 0.3f)
                    .style(new GlassStyle().blurRadius(10).layer(EDITOR_CONTENT_LAYER)
                            .fadeKey(LiquidGlassOptionWidget.this.tintSwatchFadeKey + (target == null ? 0 : 1 + target.ordinal()))
                            .tint(rgb & 0xFFFFFF, 1.25f)
                            .shadow(0f, 0f, 0f, 0f)
                            .shadowColor(Theme.get().shadowColor(), 0f)
                            .scaled(this.s()).opacity(alpha))
                    .extract();
        }

        private void extractRowLabel(final WLGraphics2D graphics, final String text,
                                     final float x, final float rowY, final float rowH,
                                     final float size, final int color, final float alpha) {
            final float cap = size * 0.59043f;
            final float baseline = rowY + rowH / 2f + cap * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, text, x,
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(color, alpha));
        }

        // ---- Nested colour picker ------------------------------------------

        private void openColorPicker(final Swatch swatch, final int panelX, final int panelW) {
            LiquidGlassOptionWidget.this.colorTarget = swatch.target();
            LiquidGlassOptionWidget.this.syncTintColor();
            this.pickerAnchor = swatch;
            final LiquidRect triggerAnchor = new LiquidRect(
                    swatch.x0(), swatch.y0(), swatch.size(), swatch.size(), swatch.size() * 0.3f);
            final Window window = Minecraft.getInstance().getWindow();
            final int screenW = window.getGuiScaledWidth();
            final int screenH = window.getGuiScaledHeight();
            final var picker = new ColorPickerPopover();
            final int pickerW = picker.preferredWidth();
            final int gap = Math.round(NESTED_PICKER_GAP * this.s());
            final int edgeMargin = Math.round(NESTED_PICKER_EDGE_MARGIN * this.s());
            // The picker goes to the right of the editor if it fits inside the edge margin, else
            // to the left. If neither fits, it is clamped into the screen and may overlap the
            // editor.
            final int rightX = panelX + panelW + gap;
            final int leftX = panelX - gap - pickerW;
            final int boundsX;
            if (rightX + pickerW <= screenW - edgeMargin) boundsX = rightX;
            else if (leftX >= edgeMargin) boundsX = leftX;
            else boundsX = Math.max(edgeMargin, Math.min(rightX, screenW - edgeMargin - pickerW));
            // A horizontal overlap with the editor panel. Only then does the editor's content fade
            // out under the picker.
            this.pickerCovers = boundsX < panelX + panelW && boundsX + pickerW > panelX;
            final int pickerH = picker.preferredHeight();
            final int margin = Math.round(PopoverHost.screenMargin());
            // The picker is centred vertically on the swatch and then clamped to the screen
            // margin. If the picker is taller than the screen, max() pins it to the top margin.
            int boundsY = Math.round(swatch.y0() + swatch.size() / 2f - pickerH / 2f);
            boundsY = Math.max(margin, Math.min(boundsY, screenH - margin - pickerH));
            this.colorPopover.openCentered(triggerAnchor, boundsX, boundsY, pickerW, pickerH, screenW, screenH, picker);
        }

        /**
         * The nested picker. All colour edits go through colorPickerBody into the working colour
         * and then to colorTarget.
         */
        private final class ColorPickerPopover implements PopoverHost.PopoverContent {
            private static final float WIDTH = 200f;
            private static final int PICKER_SECTIONS = 6;

            /**
             * Which picker area owns the current drag, set on press and cleared on release.
             */
            private enum Drag { NONE, BOX, HUE }

            private Drag drag = Drag.NONE;

            private float s() { return LiquidGlassOptionWidget.this.uiScale; }

            @Override
            public int preferredWidth() { return Math.round(WIDTH * this.s()); }

            @Override
            public int preferredHeight() { return Math.round(this.layout(0, this.preferredWidth()).bottom()); }

            @Override
            public float panelRefractionFactor() { return PANEL_REFRACTION_IOR; }

            @Override
            public GlassStyle originStyle() {
                return new GlassStyle().blurRadius(10).layer(NESTED_PANEL_LAYER)
                        .tint(LiquidGlassOptionWidget.this.tintColor.getRGB() & 0xFFFFFF, 1.25f);
            }

            @Override
            public int bloomColor() {
                // A 0x50 alpha bloom in the working colour's RGB. The colour's own alpha is masked
                // off.
                return 0x50000000 | (LiquidGlassOptionWidget.this.tintColor.getRGB() & 0xFFFFFF);
            }

            private PickerLayout layout(final int panelY, final int panelW) {
                final float s = this.s();
                final float pad = LiquidGlassOptionWidget.this.pad();
                final float gap = LiquidGlassOptionWidget.this.gap();
                final float available = panelW - pad * 2f;
                final float swSize = LiquidGlassOptionWidget.this.pickerSwatchSize(panelW);
                final float labelBlock = PICKER_SWATCH_ROW_LABEL_H * s + PICKER_SWATCH_LABEL_GAP * s;
                final float boxY0 = panelY + pad;
                // The box height is a fixed share of the content width. 172 px of content gives a
                // box about 68.8 px tall.
                final float boxY1 = boxY0 + available * PICKER_BOX_ASPECT;
                final float hueY0 = boxY1 + gap;
                final float hexY0 = hueY0 + PICKER_HUE_H * s + gap;
                final float rgbY0 = hexY0 + PICKER_HEX_ROW_H * s + gap;
                final float popularLabelY = rgbY0 + PICKER_HEX_ROW_H * s + gap;
                final float popularSwatchY = popularLabelY + labelBlock;
                final float favoritesLabelY = popularSwatchY + swSize + gap;
                final float favoritesSwatchY = favoritesLabelY + labelBlock;
                final float bottom = favoritesSwatchY + swSize + pad;
                return new PickerLayout(boxY0, boxY1, hueY0, hexY0, rgbY0, popularLabelY, popularSwatchY,
                        favoritesLabelY, favoritesSwatchY, bottom);
            }

            @Override
            public void extract(final WLGraphics2D graphics, final int panelX, final int panelY,
                                final int panelW, final int panelH, final int mouseX, final int mouseY,
                                final float delta, final float reveal) {
                final float s = this.s();
                final var body = LiquidGlassOptionWidget.this.colorPickerBody;
                final float x0 = panelX + LiquidGlassOptionWidget.this.pad();
                final float x1 = panelX + panelW - LiquidGlassOptionWidget.this.pad();
                final float cx = (x0 + x1) / 2f;
                final PickerLayout l = this.layout(panelY, panelW);
                final float dtSeconds = delta / 20f;
                final float swSize = LiquidGlassOptionWidget.this.pickerSwatchSize(panelW);
                final float labelBlock = PICKER_SWATCH_ROW_LABEL_H * s + PICKER_SWATCH_LABEL_GAP * s;
                final Matrix3x2fStack pose = graphics.pose();

                int section = 0;
                float a = Materialize.enter(pose, Materialize.stagger(reveal, section++, PICKER_SECTIONS),
                        cx, (l.boxY0() + l.boxY1()) / 2f, s);
                body.extractBox(graphics, dtSeconds, x0, x1, l.boxY0(), l.boxY1(),
                        this.drag == Drag.BOX, mouseX, mouseY, a);
                Materialize.exit(pose);
                a = Materialize.enter(pose, Materialize.stagger(reveal, section++, PICKER_SECTIONS),
                        cx, l.hueY0() + PICKER_HUE_H * s / 2f, s);
                body.extractHueStrip(graphics, dtSeconds, x0, x1, l.hueY0(), this.drag == Drag.HUE, mouseX, mouseY, a);
                Materialize.exit(pose);
                a = Materialize.enter(pose, Materialize.stagger(reveal, section++, PICKER_SECTIONS),
                        cx, l.hexY0() + PICKER_HEX_ROW_H * s / 2f, s);
                body.extractHexField(graphics, x0, l.hexY0(), x1 - x0, PICKER_HEX_ROW_H * s, mouseX, mouseY, delta, a);
                Materialize.exit(pose);
                a = Materialize.enter(pose, Materialize.stagger(reveal, section++, PICKER_SECTIONS),
                        cx, l.rgbY0() + PICKER_HEX_ROW_H * s / 2f, s);
                body.extractRgbRow(graphics, x0, x1, l.rgbY0(), PICKER_HEX_ROW_H * s, mouseX, mouseY, delta, a);
                Materialize.exit(pose);
                a = Materialize.enter(pose, Materialize.stagger(reveal, section++, PICKER_SECTIONS),
                        cx, l.popularLabelY() + (labelBlock + swSize) / 2f, s);
                body.extractSwatchLabel(graphics, "Main", x0, l.popularLabelY(), a);
                body.extractPopularRow(graphics, dtSeconds, x0, l.popularSwatchY(), swSize, mouseX, mouseY, a);
                Materialize.exit(pose);
                // The favourites row is the last of the PICKER_SECTIONS steps, so section is not
                // advanced past it.
                a = Materialize.enter(pose, Materialize.stagger(reveal, section, PICKER_SECTIONS),
                        cx, l.favoritesLabelY() + (labelBlock + swSize) / 2f, s);
                body.extractFavoritesLabel(graphics, x0, l.favoritesLabelY(), mouseX, mouseY, a);
                body.extractFavoritesRow(graphics, dtSeconds, x0, l.favoritesSwatchY(), swSize, mouseX, mouseY, a);
                Materialize.exit(pose);
            }

            @Override
            public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick,
                                        final int panelX, final int panelY, final int panelW, final int panelH) {
                final int button = event.button();
                // Left and right buttons only; the right button reaches only the favourites row.
                if (button != 0 && button != 1) return false;
                final var body = LiquidGlassOptionWidget.this.colorPickerBody;
                final double mx = event.x();
                final double my = event.y();
                final float x0 = panelX + LiquidGlassOptionWidget.this.pad();
                final float x1 = panelX + panelW - LiquidGlassOptionWidget.this.pad();
                final PickerLayout l = this.layout(panelY, panelW);
                final float swSize = LiquidGlassOptionWidget.this.pickerSwatchSize(panelW);
                // The favourites row takes both left and right clicks. Everything after it is left
                // button only.
                if (body.handleFavoritesRowClick(event, mx, my, x0, l.favoritesSwatchY(), swSize)) return true;
                if (button != 0) return false;
                if (body.fieldClicked(event, doubleClick, mx, my)) return true;
                // The box and the hue strip are matched by y alone; applyBox and applyHue get the
                // horizontal bounds.
                if (my >= l.boxY0() && my < l.boxY1()) {
                    this.drag = Drag.BOX;
                    body.applyBox(mx, my, x0, x1, l.boxY0(), l.boxY1());
                    return true;
                }
                if (my >= l.hueY0() && my < l.hueY0() + PICKER_HUE_H * this.s()) {
                    this.drag = Drag.HUE;
                    body.applyHue(mx, x0, x1);
                    return true;
                }
                // A left click anywhere else in the picker is consumed, whether or not it lands on
                // a popular swatch.
                body.handlePopularRowClick(event, mx, my, x0, l.popularSwatchY(), swSize);
                return true;
            }

            @Override
            public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY,
                                        final int panelX, final int panelY, final int panelW, final int panelH) {
                final var body = LiquidGlassOptionWidget.this.colorPickerBody;
                if (this.drag != Drag.NONE) {
                    final PickerLayout l = this.layout(panelY, panelW);
                    final float x0 = panelX + LiquidGlassOptionWidget.this.pad();
                    final float x1 = panelX + panelW - LiquidGlassOptionWidget.this.pad();
                    if (this.drag == Drag.BOX) {
                        body.applyBox(event.x(), event.y(), x0, x1, l.boxY0(), l.boxY1());
                    } else {
                        body.applyHue(event.x(), x0, x1);
                    }
                    return true;
                }
                // With no box or hue drag running, a drag reaches the picker body only while one
                // of its fields is focused.
                return body.isFieldFocused() && body.fieldDragged(event, dragX, dragY);
            }

            @Override
            public boolean mouseReleased(final MouseButtonEvent event) {
                // Any release ends a box or hue drag and is always consumed.
                LiquidGlassOptionWidget.this.colorPickerBody.release(event.x(), event.y());
                this.drag = Drag.NONE;
                return true;
            }

            @Override
            public boolean keyPressed(final KeyEvent event) {
                final var body = LiquidGlassOptionWidget.this.colorPickerBody;
                return body.isFieldFocused() && body.fieldKeyPressed(event);
            }

            @Override
            public boolean charTyped(final CharacterEvent event) {
                final var body = LiquidGlassOptionWidget.this.colorPickerBody;
                return body.isFieldFocused() && body.fieldCharTyped(event);
            }
        }

        // ---- Hit routing across the tab row and the present view --------------

        /// Whether the pointer is over the card's viewport.
        private boolean inView(final double mx, final double my) {
            return inRect(mx, my, this.viewX0, this.viewY0, this.viewX1, this.viewY1);
        }

        private void setTab(final boolean advanced) {
            if (this.advanced == advanced) return;
            this.advanced = advanced;
            this.switchFade = 0f;
            // No in-progress gesture survives the swap.
            this.draggingSlider = null;
            LiquidGlassOptionWidget.this.shadowsToggle.cancel();
            // Only sliders that were live on the last frame have their fields unfocused here.
            for (final var slider : this.liveSliders) slider.setFieldFocused(false);
        }

        @Override
        public boolean mouseClickedOutside(final MouseButtonEvent event, final boolean doubleClick) {
            // Clicks outside the editor reach the picker only while it is open, and are otherwise
            // left unhandled here.
            return this.colorPopover.isOpen() && this.colorPopover.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick,
                                    final int panelX, final int panelY, final int panelW, final int panelH) {
            // While the picker is open, every click inside the editor goes to the picker, and the
            // editor's own controls take none.
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseClicked(event, doubleClick);
            if (event.button() != 0) return false;

            final double mx = event.x();
            final double my = event.y();
            if (this.tabBar != null && this.tabBar.isMouseOver(mx, my)) {
                return this.tabBar.mouseClicked(event, doubleClick);
            }
            // Header icons above the card always count. Row reset icons count only inside the
            // viewport, because rows that scroll out stay registered while partly visible.
            for (final ResetMark mark : this.liveResets) {
                // Icons below the header count only inside the viewport.
                if (mark.contains(mx, my) && (my < this.viewY0 || this.inView(mx, my)))
                    return this.press.arm(mark::contains, mark.action());
            }
            // Inactive preset buttons are skipped and the click falls through to the checks below.
            for (final ResetButton button : this.presetButtons) {
                if (button.active && button.isMouseOver(mx, my))
                    return button.mouseClicked(event, doubleClick);
            }
            // Focus the live field under the cursor, if any, and unfocus all others.
            final boolean inView = this.inView(mx, my);
            // If several live fields sit under the cursor, the last one in the list wins. Every
            // other slider, including those not drawn this frame, loses focus.
            SliderControl clickedField = null;
            if (inView) {
                for (final SliderControl slider : this.liveSliders) {
                    if (slider.isOverField(mx, my)) clickedField = slider;
                }
            }
            // Focus is applied to every slider, built lazily or not, so at most one field is ever
            // focused.
            for (final var slider : LiquidGlassOptionWidget.this.allSliders()) {
                slider.setFieldFocused(slider == clickedField);
            }
            if (clickedField != null) {
                clickedField.fieldClicked(event, doubleClick);
                return true;
            }
            // A left click outside the card viewport is consumed even when nothing was hit.
            if (!inView) return true;

            // Hit order inside the viewport: the Shadows toggle, then slider tracks, then colour
            // swatches.
            if (this.toggleLive && LiquidGlassOptionWidget.this.shadowsToggle.mouseClicked(event)) return true;
            for (final var slider : this.liveSliders) {
                if (slider.isOverTrack(mx, my)) {
                    this.draggingSlider = slider;
                    slider.startDrag(mx);
                    return true;
                }
            }
            final float slop = 2f * this.s();
            // The swatch hit box gets 2 px of scaled slop, and the same test decides on release
            // whether the picker opens.
            for (final Swatch swatch : this.liveSwatches) {
                // The base tint swatch sits in the basic card and is not limited to the viewport.
                // Parameter swatches scroll, so they count only inside it.
                if (swatch.contains(mx, my, slop) && (swatch.target() == null || this.inView(mx, my))) {
                    return this.press.arm((px, py) -> swatch.contains(px, py, slop),
                            () -> this.openColorPicker(swatch, panelX, panelW));
                }
            }
            // Any remaining left click inside the viewport is consumed.
            return true;
        }

        @Override
        public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY,
                                    final int panelX, final int panelY, final int panelW, final int panelH) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseDragged(event, dragX, dragY);
            if (this.tabBar != null && this.tabBar.mouseDragged(event, dragX, dragY)) return true;
            if (this.draggingSlider != null) {
                this.draggingSlider.dragTo(event.x());
                return true;
            }
            if (LiquidGlassOptionWidget.this.shadowsToggle.mouseDragged(event)) return true;
            for (final var slider : LiquidGlassOptionWidget.this.allSliders()) {
                if (slider.isFieldFocused()) return slider.fieldDragged(event, dragX, dragY);
            }
            for (final ResetButton button : this.presetButtons) {
                if (button.mouseDragged(event, dragX, dragY)) return true;
            }
            return false;
        }

        @Override
        public boolean mouseReleased(final MouseButtonEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseReleased(event);
            boolean handled = this.tabBar != null && this.tabBar.mouseReleased(event);
            // Non-short-circuiting |= so that the tab bar, the press gate, the toggle and every
            // preset button each see the release, even after an earlier one has handled it.
            handled |= this.press.release(event.x(), event.y());
            handled |= LiquidGlassOptionWidget.this.shadowsToggle.mouseReleased(event);
            for (final ResetButton button : this.presetButtons) handled |= button.mouseReleased(event);
            // An active slider drag always ends here and always consumes the release.
            if (this.draggingSlider != null) {
                this.draggingSlider.release();
                this.draggingSlider = null;
                return true;
            }
            return handled;
        }

        @Override
        public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
                                     final double scrollY, final int panelX, final int panelY,
                                     final int panelW, final int panelH) {
            if (this.colorPopover.isOpen()) {
                return this.colorPopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            if (this.advanced && this.inView(mouseX, mouseY)) {
                // Positive scrollY, a wheel notch up, moves toward the top. One notch moves 26 ×
                // 1.5 = 39 px at scale 1, clamped to [0, maxScroll].
                this.scrollTarget = Mth.clamp(
                        this.scrollTarget - (float) scrollY * CARD_ROW_H * SCROLL_ROWS * this.s(),
                        0f, this.maxScroll());
                return true;
            }
            return false;
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.keyPressed(event);
            // Keys go to the first focused slider field. With no focused field, the key is not
            // handled.
            for (final var slider : LiquidGlassOptionWidget.this.allSliders()) {
                if (slider.isFieldFocused()) return slider.fieldKeyPressed(event);
            }
            return false;
        }

        @Override
        public boolean charTyped(final CharacterEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.charTyped(event);
            for (final var slider : LiquidGlassOptionWidget.this.allSliders()) {
                if (slider.isFieldFocused()) return slider.fieldCharTyped(event);
            }
            return false;
        }
    }
}
