/*
 * Draws and drives an HSB color picker: a saturation/brightness box, a hue strip, a hex field,
 * three RGB channel fields, a preset swatch row and a favorites row. Each frame the extract
 * methods read the live color from the supplier and draw from it; the apply, click and key methods
 * turn input into calls on the hue, box, hex and swatch consumers and never change the color here.
 * Swatch presses are armed on a shared press gate and only take effect when release() is called
 * over the same cell. Glass fade keys are handed out from one base value as fixed offsets, so each
 * knob, field and swatch keeps its own key.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

/**
 * Color picker body: a saturation/brightness square, a hue strip, hex and
 * RGB fields, a row of preset swatches and a favorites row.
 *
 * <p>The anchor color is read live through a {@link Supplier} (not a snapshot)
 * so it tracks external changes; writes go through {@link HueConsumer} /
 * {@link BoxConsumer} / {@link IntConsumer}.
 */
public final class ColorPickerBody {
    /**
     * Shared by the preset and favorites rows, so at most one swatch press is pending at a time;
     * the owner must route mouse-up to release() for any armed action to fire.
     */
    private final PressGate swatchGate = new PressGate();
    /**
     * Rate passed to MathUtils.approach when hover animations move toward 1 (hovered) or 0 (not
     * hovered), scaled by the frame delta.
     */
    private static final float HOVER_SPEED = 14f;

    private static final float BOX_RADIUS = 6f;
    public static final int SWATCH_COLUMNS = 12;
    public static final int FADE_KEY_COUNT = 30;
    /**
     * Multiplies the theme's card fill alpha so the text-field glass reads as a stronger fill than
     * a plain card.
     */
    private static final float FIELD_FILL_BOOST = 2.4f;
    private static final float RGB_GROUP_GAP = 6f;
    private static final float RGB_LABEL_W = 10f;
    private static final String[] RGB_LABELS = {"R", "G", "B"};

    private final Supplier<WLColor> color;
    private final HueConsumer onHue;
    private final BoxConsumer onBox;
    private final IntConsumer onHex;
    private final IntConsumer onSwatch;
    private final float uiScale;
    private final Metrics metrics;
    private final Layers layers;
    private final long swatchBlockBase;
    private final LiquidKnob2D boxKnob;
    private final LiquidKnob2D hueKnob;
    private final GlassStyle hexFieldStyle;
    /** Class-init guard: {@link #POPULAR_COLORS()} must provide exactly {@link #SWATCH_COLUMNS} entries. */
    static {
        // Runs at class initialisation and calls Theme.get(), so a theme must already be available
        // when this class is first loaded; the hover arrays and the fade-key offsets below all
        // assume twelve presets.
        if (POPULAR_COLORS().length != SWATCH_COLUMNS) {
            throw new IllegalStateException("POPULAR_COLORS() must have exactly SWATCH_COLUMNS entries");
        }
    }
    private final HexField hexField;
    private final ChannelField[] channelFields = new ChannelField[3];

    /**
     * Per-cell hover progress in 0..1 for the preset row, advanced each frame in
     * extractPopularRow.
     */
    private final float[] popularHoverAnim = new float[SWATCH_COLUMNS];
    /**
     * Slot 0 is the add tile and slot i+1 is favorite i; the array holds SWATCH_COLUMNS slots, so
     * the row animates the tile plus up to eleven favorites.
     */
    private final float[] favoritesHoverAnim = new float[SWATCH_COLUMNS];

    /** The picker swatches, taken from the current theme's system palette. */
    public static int[] POPULAR_COLORS() {
        return Theme.get().systemPalette();
    }

    private static final String FAVORITES_LABEL = "Favorites";

    public record Metrics(
            float boxKnobRestDiameter, float boxKnobPressDiameter,
            float hueKnobRestDiameter, float hueKnobPressDiameter, float hueHeight,
            float swatchGap, float swatchHoverGrow,
            float swatchRowLabelHeight, float swatchLabelGap,
            float swatchLabelSize, int swatchRowLabelColor) {

        /**
         * Differs from embeddedPicker only in the hue knob's pressed diameter, which is 18 here
         * against 16 there; the remaining values are shared and given in the record's field order.
         */
        public static Metrics rowPicker() {
            return new Metrics(9f, 13f, 9f, 18f, 10f, 3f, 0.6f, 10f, 3f, 9f,
                    Theme.get().label());
        }

        public static Metrics embeddedPicker() {
            return new Metrics(9f, 13f, 9f, 16f, 10f, 3f, 0.6f, 10f, 3f, 9f,
                    Theme.get().label());
        }
    }

    /** Layer ids for the knobs, the text fields, the swatches and the box/hue content boundary. */
    public record Layers(int knobLayer, int hexFieldLayer, int swatchLayer, int contentBoundaryLayer) {}

    /**
     * Receives a hue in 0..1, because applyHue clamps the cursor fraction before calling it.
     */
    public interface HueConsumer { void accept(float hue); }
    /**
     * Receives saturation and brightness, each clamped to 0..1 by applyBox, with brightness
     * already flipped so that the top edge gives 1.
     */
    public interface BoxConsumer { void accept(float saturation, float brightness); }

    public ColorPickerBody(Supplier<WLColor> color, HueConsumer onHue, BoxConsumer onBox,
                           IntConsumer onHex, IntConsumer onSwatch, float uiScale,
                           long fadeKeyBase, Metrics metrics, Layers layers) {
        this.color = color;
        this.onHue = onHue;
        this.onBox = onBox;
        this.onHex = onHex;
        this.onSwatch = onSwatch;
        this.uiScale = uiScale;
        this.metrics = metrics;
        this.layers = layers;
        // Offsets 0 to 5 are taken by the two knobs, the hex field and the three channel fields,
        // so swatch keys start at offset 6; presets use +0..+11 past this and favorites +12
        // onward.
        this.swatchBlockBase = fadeKeyBase + 6;

        WLColor initial = color.get();
        // The knob's vertical coordinate is 1 - brightness, so full brightness sits at the top of
        // the box, matching the inversion in applyBox.
        this.boxKnob = new LiquidKnob2D(initial.getSaturation(), 1f - initial.getBrightness(), uiScale,
                fadeKeyBase, layers.knobLayer(), metrics.boxKnobRestDiameter(), metrics.boxKnobPressDiameter())
                .withoutInnerShadow();
        // The hue knob's vertical position is fixed at 0.5, so it only slides horizontally along
        // the strip.
        this.hueKnob = new LiquidKnob2D(initial.getHue(), 0.5f, uiScale,
                fadeKeyBase + 1, layers.knobLayer(), metrics.hueKnobRestDiameter(), metrics.hueKnobPressDiameter())
                .withoutInnerShadow();
        this.hexFieldStyle = fieldStyle(layers.hexFieldLayer(), fadeKeyBase + 2);
        this.hexField = new HexField();
        for (int i = 0; i < 3; i++) {
            channelFields[i] = new ChannelField(i, fieldStyle(layers.hexFieldLayer(), fadeKeyBase + 3 + i));
        }
    }

    /**
     * Each field gets its own style instance so that it can carry its own fade key while sharing
     * one layer.
     */
    private GlassStyle fieldStyle(int layer, long fadeKey) {
        return PopoverHost.surfaceStyle()
                .tint(Theme.get().cardFill(), Theme.tintAlpha(Theme.get().cardFillAlpha() * FIELD_FILL_BOOST))
                .layer(layer)
                .fadeKey(fadeKey);
    }


    public void extractBox(WLGraphics2D graphics, float dt, float x0, float x1, float y0, float y1,
                           boolean dragging, int mouseX, int mouseY, float alpha) {
        WLColor c = color.get();
        int white = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
        // Full saturation and brightness at the current hue gives the box's top-right corner;
        // forcing the alpha byte to opaque before applying the fade alpha keeps the corner from
        // inheriting any alpha in the color.
        int hue = ColorUtils.withAlpha(WLColor.getHSBColor(c.getHue(), 1f, 1f).getRGB() | 0xFF000000, alpha);
        int black = ColorUtils.withAlpha(0xFF000000, alpha);
        // The box's four-corner white/hue/black fade is drawn through the content
        // stratum's popover boundary; the box knob is glass and drawn separately.
        WLRenderSystem.contentStratum().beginPopover(layers.contentBoundaryLayer());
        try {
            // Corner colors are passed as white, hue, black, black, so the top runs from white to
            // pure hue and the bottom edge is black.
            graphics.fillRoundedGradient(x0, y0, x1, y1, white, hue, black, black, BOX_RADIUS * uiScale);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
        }
        // Keeps the knob centre half its rest diameter inside each edge, so the knob never
        // overhangs the box; for example a rest diameter of 9 at scale 2 gives an inset of 9.
        float inset = metrics.boxKnobRestDiameter() * uiScale / 2f;
        boxKnob.extract(graphics, dt,
                c.getSaturation(), 1f - c.getBrightness(),
                dragging, c.isPulse(),
                x0 + inset, x1 - inset,
                y0 + inset, y1 - inset,
                alpha);
    }

    /**
     * Maps the cursor to fractions of the box and clamps them, so drags outside the box pin to the
     * edges; for a box from 0 to 100 on both axes, a cursor at (25, 20) gives saturation 0.25 and
     * brightness 0.8.
     */
    public void applyBox(double mouseX, double mouseY, float x0, float x1, float y0, float y1) {
        float sat = Mth.clamp((float) ((mouseX - x0) / (x1 - x0)), 0f, 1f);
        float v = Mth.clamp(1f - (float) ((mouseY - y0) / (y1 - y0)), 0f, 1f);
        onBox.accept(sat, v);
    }

    public void extractHueStrip(WLGraphics2D graphics, float dt, float x0, float x1, float y0,
                                boolean dragging, int mouseX, int mouseY, float alpha) {
        WLColor c = color.get();
        // Snap the band to whole physical pixels.
        y0 = WLScreen.snapPhysical(y0);
        // Snapping both edges keeps the band a whole number of physical pixels tall whatever
        // uiScale is.
        float y1 = WLScreen.snapPhysical(y0 + metrics.hueHeight() * uiScale);
        float r = (y1 - y0) / 2f;
        // Rounded end caps plus one float-coordinate quad per hue segment, each the same width.
        int[] stops = new int[7];
        for (int i = 0; i <= 6; i++) {
            stops[i] = ColorUtils.withAlpha(WLColor.getHSBColor(i / 6f, 1f, 1f).getRGB() | 0xFF000000, alpha);
        }
        WLRenderSystem.contentStratum().beginPopover(layers.contentBoundaryLayer());
        try {
            // The caps are solid squares of width 2r with radius r, giving round ends; the
            // gradient segments begin r in from each end so they cover the caps' inner halves.
            graphics.fillRoundedGradient(x0, y0, x0 + r * 2f, y1, stops[0], stops[0], stops[0], stops[0], r);
            graphics.fillRoundedGradient(x1 - r * 2f, y0, x1, y1, stops[6], stops[6], stops[6], stops[6], r);
            // For x0 = 0, x1 = 130 and r = 5, the gradient spans 5 to 125 and each of the six
            // segments is 20 wide.
            float gx0 = x0 + r, segW = (x1 - r - gx0) / 6f;
            for (int i = 0; i < 6; i++) {
                // Corner colors run left stop, right stop, right stop, left stop, so each quad
                // fades horizontally from stop i to stop i+1.
                graphics.fillRoundedGradient(gx0 + i * segW, y0, gx0 + (i + 1) * segW, y1,
                        stops[i], stops[i + 1], stops[i + 1], stops[i], 0f);
            }
        } finally {
            WLRenderSystem.contentStratum().endPopover();
        }
        // The knob stays inside the rounded ends by half its rest diameter, as in the box.
        float insetX = metrics.hueKnobRestDiameter() * uiScale / 2f;
        float knobY = (y0 + y1) / 2f;
        hueKnob.extract(graphics, dt,
                c.getHue(), 0.5f,
                dragging, c.isRainbow(),
                x0 + insetX, x1 - insetX,
                knobY, knobY,
                alpha);
    }

    /**
     * Maps the cursor across the full strip width to a 0..1 hue, clamped so drags past either end
     * pin to that end.
     */
    public void applyHue(double mouseX, float x0, float x1) {
        onHue.accept(Mth.clamp((float) ((mouseX - x0) / (x1 - x0)), 0f, 1f));
    }

    // Hex entry: mis-typed hex leaves the existing color untouched.
    public void extractHexField(WLGraphics2D graphics, float x0, float y0, float w, float h,
                                int mouseX, int mouseY, float delta, float alpha) {
        // Pin the field's box to whole pixels.
        hexField.setX(Math.round(x0));
        hexField.setY(Math.round(y0));
        hexField.setWidth(Math.round(w));
        hexField.setHeight(Math.round(h));
        // Re-seed from the live color whenever the field isn't being edited,
        // so the hex and RGB fields agree.
        if (!hexField.isFocused()) {
            WLColor c = color.get();
            // Two uppercase hex digits per channel with no alpha, so red 255, green 128, blue 0
            // shows as FF8000.
            hexField.setValue(String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
        }
        hexField.setAlpha(alpha);
        graphics.widget(hexField, mouseX, mouseY, delta);
    }

    /** R / G / B entry row -- three equal fields with a caption each, live two-way bound to the color. */
    public void extractRgbRow(WLGraphics2D graphics, float x0, float x1, float y, float rowH,
                              int mouseX, int mouseY, float delta, float alpha) {
        WLColor c = color.get();
        // The three groups split the width left after two inter-group gaps; for a 200-wide row at
        // scale 1 each group is about 62.67 wide, with 10 for the caption and about 52.67 for the
        // field.
        float groupW = (x1 - x0 - 2f * RGB_GROUP_GAP * uiScale) / 3f;
        float labelW = RGB_LABEL_W * uiScale;
        float fieldW = groupW - labelW;
        float textSize = OptionRowWidget.LABEL_SIZE * uiScale;
        // Cap height is taken as a fixed fraction of the text size, and the baseline sits half of
        // it below the row centre so the capitals look vertically centred.
        float capHeight = textSize * 0.59043f;
        // Baseline centred on the row.
        float baseline = y + rowH / 2f + capHeight * 0.5f;
        float labelTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize);
        // Channel values are read once for this frame, so all three fields reseed from the same
        // color.
        int[] values = {c.getRed(), c.getGreen(), c.getBlue()};
        for (int i = 0; i < 3; i++) {
            // Each group's left edge steps by one group width plus one gap.
            float gx0 = x0 + i * (groupW + RGB_GROUP_GAP * uiScale);
            Fonts.SFPRO_DISPLAY.extract(graphics, RGB_LABELS[i], gx0, labelTop, textSize,
                    ColorUtils.withAlpha(Theme.get().label(), alpha));
            ChannelField field = channelFields[i];
            field.setX(Math.round(gx0 + labelW));
            field.setY(Math.round(y));
            field.setWidth(Math.round(fieldW));
            field.setHeight(Math.round(rowH));
            // Reseed when not being edited.
            if (!field.isFocused()) field.setValue(String.valueOf(values[i]));
            field.setAlpha(alpha);
            graphics.widget(field, mouseX, mouseY, delta);
        }
    }

    /**
     * Focuses the field under the cursor and forwards the click to it; every other field loses focus.
     * Returns false when no field was hit.
     */
    public boolean fieldClicked(MouseButtonEvent event, boolean doubleClick, double mouseX, double mouseY) {
        // Hit-test first, then focus only the hit field.
        AbstractTextEditWidget hit = null;
        // Bounds are half-open on the right and bottom; if fields overlap, the last one in
        // fields() order that contains the cursor wins.
        for (AbstractTextEditWidget field : fields()) {
            if (mouseX >= field.getX() && mouseX < field.getX() + field.getWidth()
                    && mouseY >= field.getY() && mouseY < field.getY() + field.getHeight()) {
                hit = field;
            }
        }
        // Focus is set on every field, so a click off all fields leaves none focused and returns
        // false.
        for (AbstractTextEditWidget field : fields()) field.setFocused(field == hit);
        if (hit == null) return false;
        hit.onClick(event, doubleClick);
        return true;
    }

    /** Strip every field's focus. */
    public void clearFieldFocus() {
        for (AbstractTextEditWidget field : fields()) field.setFocused(false);
    }

    /** True while any hex/channel field holds focus. */
    public boolean isFieldFocused() { return focusedField() != null; }

    /**
     * Drag, key and character events go only to the focused field and report false when none is
     * focused, letting the caller pass the event on.
     */
    public boolean fieldDragged(MouseButtonEvent event, double dragX, double dragY) {
        AbstractTextEditWidget focused = focusedField();
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean fieldKeyPressed(KeyEvent event) {
        AbstractTextEditWidget focused = focusedField();
        return focused != null && focused.keyPressed(event);
    }

    public boolean fieldCharTyped(CharacterEvent event) {
        AbstractTextEditWidget focused = focusedField();
        return focused != null && focused.charTyped(event);
    }

    private AbstractTextEditWidget[] fields() {
        // A fresh array in fixed order (hex, red, green, blue); this order sets the hit priority
        // in fieldClicked and which field focusedField reports first.
        return new AbstractTextEditWidget[]{hexField, channelFields[0], channelFields[1], channelFields[2]};
    }

    private AbstractTextEditWidget focusedField() {
        for (AbstractTextEditWidget field : fields()) if (field.isFocused()) return field;
        return null;
    }

    /** One RGB channel entry (0-255), bound both ways to the live color. */
    private final class ChannelField extends AbstractTextEditWidget {
        private final int channel;
        private final GlassStyle style;

        ChannelField(final int channel, final GlassStyle style) {
            super(0, 0, 1, 1);
            this.channel = channel;
            this.style = style;
            // Three characters are enough for any value up to 255.
            setMaxLength(3);
        }

        @Override // digits only; over-range 3-digit entries clamp live in onTextChanged
        protected void insertText(String raw) {
            // Non-digit characters are dropped before insertion, so pasting "1a2" inserts "12".
            StringBuilder digits = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) {
                char ch = raw.charAt(i);
                if (Character.isDigit(ch)) digits.append(ch);
            }
            super.insertText(digits.toString());
        }

        @Override
        protected void onTextChanged() {
            String text = getValue();
            if (text.isEmpty()) return; // mid-edit blank isn't committed
            final int parsed;
            try {
                parsed = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                return;
            }
            // Values above 255 are clamped, so typing 300 commits 255; the other two channels come
            // from the live color.
            int clamped = Math.max(0, Math.min(255, parsed));
            WLColor current = color.get();
            int r = channel == 0 ? clamped : current.getRed();
            int g = channel == 1 ? clamped : current.getGreen();
            int b = channel == 2 ? clamped : current.getBlue();
            // The packed value has no alpha byte; for the green field with text 128 and a current
            // color of red 10 and blue 20 it sends (10<<16)|(128<<8)|20.
            onHex.accept((r << 16) | (g << 8) | b);
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {
            // Alpha is clamped to 0..1, and a field that is nearly invisible skips all drawing,
            // including its glass.
            float alpha = Math.max(0f, Math.min(1f, getAlpha()));
            if (alpha <= 0.001f) return;
            float dt = WLRenderSystem.frameDeltaSeconds();
            extractFieldGlass(graphics, style, alpha, uiScale, dt);
            float textStartX = getX() + 4f * uiScale;
            float innerWidth = Math.max(4f, getWidth() - 8f * uiScale);
            // Text is the row label size but no more than 55% of the field height, so short fields
            // shrink their text.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, getHeight() * 0.55f);
            String visible = layoutText(textStartX, innerWidth, size);
            float capHeight = size * 0.7f;
            float baseline = getY() + getHeight() / 2f + capHeight * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            if (!visible.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                        ColorUtils.withAlpha(Theme.get().label(), alpha));
            }
            // The empty prefix tells the caret and selection drawing that the text starts right at
            // textStartX.
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }
    }

    /**
     * Hex entry -- six hex digits drawn after a {@code #} prefix on the field's
     * glass. Each complete value is pushed through onHex as it is typed.
     */
    private final class HexField extends AbstractTextEditWidget {
        HexField() {
            super(0, 0, 1, 1);
            // Seven characters hold one RRGGBB value with a typed or pasted '#' in front.
            setMaxLength(7);
        }

        @Override
        protected void onTextChanged() {
            // A typed or pasted '#' and surrounding spaces are stripped before the length check.
            String hex = getValue().replace("#", "").trim();
            if (hex.length() != 6) return; // mid-edit partial isn't committed
            try {
                // Only a string of exactly six valid hex digits commits; FF8000 sends 0xFF8000,
                // and a string like ZZ0000 throws and is ignored, leaving the color as it was.
                onHex.accept(Integer.parseInt(hex, 16));
            } catch (NumberFormatException ignored) {
            }
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {
            float alpha = Math.max(0f, Math.min(1f, getAlpha()));
            if (alpha <= 0.001f) return;
            float dt = WLRenderSystem.frameDeltaSeconds();
            extractFieldGlass(graphics, hexFieldStyle, alpha, uiScale, dt);
            // The padding here is 5 on each side, against 4 for the channel fields, leaving room
            // for the '#' prefix.
            float textStartX = getX() + 5f * uiScale;
            float innerWidth = Math.max(4f, getWidth() - 10f * uiScale);
            float size = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, getHeight() * 0.55f);
            String visible = layoutText(textStartX, innerWidth, size);
            float capHeight = size * 0.7f;
            float baseline = getY() + getHeight() / 2f + capHeight * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            if (!visible.isEmpty()) {
                // The drawn '#' is not part of the field's value, so it does not count toward
                // the length limit.
                Fonts.SFPRO_DISPLAY.extract(graphics, "#" + visible, textStartX, textTop, size,
                        ColorUtils.withAlpha(Theme.get().label(), alpha));
            }
            // The '#' prefix is passed so that caret and selection positions are laid out after
            // it, matching the drawn text.
            extractCaretAndSelection(graphics, "#", textStartX, size, alpha, uiScale);
        }
    }

    // Flat glass for swatch cells: no blur, refraction, fresnel, glare, rim light or shadow.
    private static GlassStyle swatchCellStyle() {
        // A new style is built on every call, so each cell can set its own fade key, layer,
        // opacity and tint without affecting other cells.
        return new GlassStyle()
                .blurRadius(0)
                .refractionStrength(0f).refractionThickness(0f).refractionDispersion(0f).refractionReach(0f)
                .fresnelFactor(0f).fresnelRange(0f)
                .glareFactor(0f).glareRange(0f).edgeDarken(0f).brightEdge(0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .innerShadow(0f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f);
    }

    // Hover-growing swatch cell tinted with the swatch's RGB at 1.25 strength.
    private void extractSwatchCell(WLGraphics2D graphics, float x, float y, float size,
                                   int argb, float hoverAnim, long fadeKey, float alpha) {
        // Growth is applied on all four sides; at full hover with a 0.6 grow at scale 2, a 20-wide
        // cell grows by 1.2 per side to 22.4.
        float grow = hoverAnim * metrics.swatchHoverGrow() * uiScale;
        float gx = x - grow, gy = y - grow, gsize = size + grow * 2f;
        graphics.glass().dimensions(gx, gy, gsize, gsize)
                .cornerRadius(gsize * 0.28f)
                .style(swatchCellStyle().scaled(uiScale).fadeKey(fadeKey).layer(layers.swatchLayer()).opacity(alpha)
                        .tint(argb & 0xFFFFFF, 1.25f))
                .extract();
    }

    /** True while the cursor is over one grid cell's full square footprint. */
    private boolean isOverCell(double mouseX, double mouseY, float x, float y, float size) {
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    /**
     * Grid cell index under {@code mouseX} (rows share the layout, so x suffices), or -1 for the gaps between cells so a
     * press just outside a swatch does nothing. The index is found by division, then checked against the cell width.
     */
    private static int swatchIndexAt(double mouseX, float x0, float swSize, float gap) {
        // A cursor left of the row start returns -1 before dividing.
        float rel = (float) (mouseX - x0);
        if (rel < 0f) return -1;
        float period = swSize + gap;
        int idx = (int) (rel / period);
        float withinCell = rel - idx * period;
        // With a size of 20 and a gap of 3 the period is 23: an offset of 50 gives index 2, 4 into
        // the cell, so 2; an offset of 44 gives index 1 but 21 in, which falls in the gap, so -1.
        // The right edge is inclusive here.
        return withinCell <= swSize ? idx : -1;
    }

    /** Draws one row caption. */
    public void extractSwatchLabel(WLGraphics2D graphics, String text, float x0, float y, float alpha) {
        float size = metrics.swatchLabelSize() * uiScale;
        float capHeight = size * 0.59043f;
        // Centres capitals in a caption band of swatchRowLabelHeight, using the same cap-height
        // ratio as the RGB captions.
        float baseline = y + metrics.swatchRowLabelHeight() * uiScale / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x0, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                ColorUtils.withAlpha(metrics.swatchRowLabelColor(), alpha));
    }

    /** Draws the "Favorites" row caption (thin wrapper over {@link #extractSwatchLabel}). */
    public void extractFavoritesLabel(WLGraphics2D graphics, float x0, float y, int mouseX, int mouseY, float alpha) {
        // The mouse coordinates are accepted but not used.
        extractSwatchLabel(graphics, FAVORITES_LABEL, x0, y, alpha);
    }

    /** The fixed 12-swatch preset row, with hover grow. */
    public void extractPopularRow(WLGraphics2D graphics, float dt, float x0, float y, float swSize,
                                  int mouseX, int mouseY, float alpha) {
        float gap = metrics.swatchGap() * uiScale;
        for (int i = 0; i < POPULAR_COLORS().length; i++) {
            // Cells are laid out every swSize plus gap from x0; the click handler must be given
            // the same x0, y and swSize to hit-test the drawn cells.
            float cx0 = x0 + i * (swSize + gap);
            boolean hovered = isOverCell(mouseX, mouseY, cx0, y, swSize);
            // Each hovered cell requests the pointer cursor for this frame.
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            popularHoverAnim[i] = MathUtils.approach(popularHoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dt);
            extractSwatchCell(graphics, cx0, y, swSize, POPULAR_COLORS()[i],
                    popularHoverAnim[i], swatchBlockBase + i, alpha);
        }
    }

    /** Press a popular swatch; bail outside the row, and swallow presses beyond the last cell. */
    public boolean handlePopularRowClick(MouseButtonEvent event, double mouseX, double mouseY,
                                          float x0, float y, float swSize) {
        if (event.button() != 0) return false;
        // Presses outside the row's band are not consumed, so other handlers can take them.
        if (mouseY < y || mouseY >= y + swSize) return false;
        float gap = metrics.swatchGap() * uiScale;
        int idx = swatchIndexAt(mouseX, x0, swSize, gap);
        // Presses in the gaps or past the last preset are consumed but arm nothing.
        if (idx < 0 || idx >= POPULAR_COLORS().length) return true;
        // The target re-checks both the row band and the cell index at release time, so dragging
        // to another cell or off the row cancels the pick; the color is read again from the preset
        // list when the action fires.
        return swatchGate.arm((px, py) -> py >= y && py < y + swSize
                && swatchIndexAt(px, x0, swSize, gap) == idx, () -> onSwatch.accept(POPULAR_COLORS()[idx]));
    }

    /** Fires the armed press iff the cursor is still on its cell. */
    public boolean release(double mouseX, double mouseY) {
        return swatchGate.release(mouseX, mouseY);
    }

    /** [+] add tile then each saved favorite; hover grow mirrors the popular row. */
    public void extractFavoritesRow(WLGraphics2D graphics, float dt, float x0, float y, float swSize,
                                    int mouseX, int mouseY, float alpha) {
        // The favorites list is read fresh each frame, so additions and removals show on the next
        // draw.
        List<Integer> favorites = WalksyLib.getInstance().getFavoriteColors().get();
        float gap = metrics.swatchGap() * uiScale;

        // Tile 0: always the [+] add-current-colour tile, drawn as a glass swatch so it reads
        // as a normal cell in the row.
        boolean tileHovered = isOverCell(mouseX, mouseY, x0, y, swSize);
        WLRenderSystem.cursors().requestIf(tileHovered, Cursors.Cursor.POINTER);
        favoritesHoverAnim[0] = MathUtils.approach(favoritesHoverAnim[0], tileHovered ? 1f : 0f, HOVER_SPEED, dt);

        float grow = favoritesHoverAnim[0] * metrics.swatchHoverGrow() * uiScale;
        float gx = x0 - grow, gy = y - grow, gsize = swSize + grow * 2f;
        // The add tile takes the last key in a block of 24 swatch keys after the preset keys,
        // which is swatchBlockBase + 23.
        long tileFadeKey = swatchBlockBase + 24 - 1;
        graphics.glass().dimensions(gx, gy, gsize, gsize)
                .cornerRadius(gsize * 0.28f)
                .style(swatchCellStyle().scaled(uiScale).fadeKey(tileFadeKey).layer(layers.swatchLayer()).opacity(alpha)
                        .tint(Theme.get().controlTint(), Theme.get().fillPrimary()))
                .extract();
        // The plus icon is 40% of the grown tile and centred in it, so it grows with the hover.
        float iconSize = gsize * 0.40f;
        Icons.PLUS.extract(graphics, gx + (gsize - iconSize) / 2f, gy + (gsize - iconSize) / 2f,
                iconSize, ColorUtils.withAlpha(Theme.get().label(), alpha));

        // Tiles 1..n: the saved favorites, each drawn like a normal glass swatch.
        long favBase = swatchBlockBase + SWATCH_COLUMNS;
        for (int i = 0; i < favorites.size(); i++) {
            // Favorites start one period to the right, because slot 0 is the add tile.
            float cx0 = x0 + (i + 1) * (swSize + gap);
            boolean hovered = isOverCell(mouseX, mouseY, cx0, y, swSize);
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            int slot = i + 1;
            favoritesHoverAnim[slot] = MathUtils.approach(favoritesHoverAnim[slot], hovered ? 1f : 0f, HOVER_SPEED, dt);
            extractSwatchCell(graphics, cx0, y, swSize, favorites.get(i), favoritesHoverAnim[slot], favBase + i, alpha);
        }
    }

    /** [+] saves the current colour; left-clicking a swatch loads it, right-clicking removes it.
     * Bails outside the favorites row. */
    public boolean handleFavoritesRowClick(MouseButtonEvent event, double mouseX, double mouseY,
                                           float x0, float y, float swSize) {
        int button = event.button();
        // Only the left (0) and right (1) buttons are handled; any other button passes through
        // unconsumed.
        if (button != 0 && button != 1) return false;
        if (mouseY < y || mouseY >= y + swSize) return false;
        List<Integer> favorites = WalksyLib.getInstance().getFavoriteColors().get();
        float gap = metrics.swatchGap() * uiScale;
        int idx = swatchIndexAt(mouseX, x0, swSize, gap);
        // Shared release check for every branch: the cursor must still be in the row band and over
        // the same cell index.
        PressGate.Target same = (px, py) -> py >= y && py < y + swSize
                && swatchIndexAt(px, x0, swSize, gap) == idx;

        if (button == 1) {
            // Tile 0 is the [+] placeholder; right-clicking it does nothing.
            if (idx < 1 || idx - 1 >= favorites.size()) return true;
            // The color is captured at press time, and the removal at release uses that value.
            int removed = favorites.get(idx - 1);
            swatchGate.arm(same, () -> WalksyLib.getInstance().getFavoriteColors().remove(removed));
            return true;
        }
        // Left presses in a gap (index -1) or past the last favorite reach the end and are
        // consumed without arming anything.
        if (idx == 0) {
            // The press arms; the add fires on release.
            // Save the displayed colour with full opacity -- a transparent swatch is invisible.
            swatchGate.arm(same, () ->
                    WalksyLib.getInstance().getFavoriteColors().add(color.get().getRGB() | 0xFF000000));
        } else if (idx > 0 && idx - 1 < favorites.size()) {
            // The favorite's color is captured now and passed to the swatch consumer on release.
            int picked = favorites.get(idx - 1);
            swatchGate.arm(same, () -> onSwatch.accept(picked));
        }
        return true;
    }
}
