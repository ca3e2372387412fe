package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * A labelled slider laid out inside a row each frame: a glass track with a liquid knob, and a
 * value field at the end where the value can be typed.
 */
public final class SliderControl {

    private final DoubleSupplier value;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleConsumer onChange;
    private final boolean editable;
    private final DoubleFunction<String> format;
    private final Metrics metrics;
    private final float uiScale;

    private final GlassStyle trackStyle;
    private final GlassStyle fillStyle;
    private final GlassStyle fieldStyle;
    private final LiquidKnob knob;
    private final ValueField field = new ValueField();

    private float availability = 1f;
    private boolean dragging;
    /** Pointer position 0..1 along the knob's travel while dragging; the knob follows it. */
    private float dragT;

    /**
     * Geometry of the last frame drawn, read by the hit tests and the drag mapping; all zero
     * until the first frame, so nothing is hit before it.
     */
    private float trackX0, trackX1, rowY0, rowY1, travelMin, travelMax;

    /**
     * @param value       the current value
     * @param step        the value snaps to multiples of this from {@code min}
     * @param fadeKeyBase first of the block of fade keys this slider's glass uses
     * @param onChange    receives each new value
     * @param editable    whether the value field takes typed input
     * @param format      the value as shown in the field
     */
    public SliderControl(DoubleSupplier value, double min, double max, double step, long fadeKeyBase,
                         DoubleConsumer onChange, boolean editable, DoubleFunction<String> format,
                         Metrics metrics, float uiScale, int layer) {
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.onChange = onChange;
        this.editable = editable;
        this.format = format;
        this.metrics = metrics;
        this.uiScale = uiScale;
        // Track and field share the base layer, the accent fill sits above the track and the knob
        // above both; the four fade keys are the block's first four.
        this.trackStyle = LiquidKnob.grayTrackStyle().layer(layer).fadeKey(fadeKeyBase);
        this.fillStyle = LiquidKnob.accentFillStyle().layer(layer + 1).fadeKey(fadeKeyBase + 1);
        this.fieldStyle = SearchBar.defaultStyle().layer(layer).fadeKey(fadeKeyBase + 3);
        this.knob = new LiquidKnob(position01(value.getAsDouble()), metrics.knobWidthRatio(), uiScale,
                fadeKeyBase + 2, layer + 2).restWidthRatio(metrics.knobRestWidthRatio());
        this.field.setMaxLength(metrics.fieldLength());
    }

    /** How available the slider's option is, 0..1; an unavailable slider dims. */
    public void setAvailability(float availability) {
        this.availability = Mth.clamp(availability, 0f, 1f);
        knob.setAvailability(this.availability);
    }

    /** Where {@code v} sits in the range, 0..1; an empty range reads as 0. */
    private float position01(double v) {
        return max > min ? (float) Math.max(0.0, Math.min(1.0, (v - min) / (max - min))) : 0f;
    }

    /**
     * {@code v} clamped to the range and snapped to the nearest step from {@code min}: on 0..10
     * in steps of 2, 4.9 gives 4 and 12 gives 10.
     */
    private double snap(double v) {
        double clamped = Math.max(min, Math.min(max, v));
        if (step <= 0) return clamped;
        return Math.min(max, min + Math.round((clamped - min) / step) * step);
    }

    /** Writes {@code v}, snapped, unless the value already holds it. */
    private void commit(double v) {
        double snapped = snap(v);
        if (snapped != value.getAsDouble()) onChange.accept(snapped);
    }

    /** Draws the slider between {@code x0} and {@code x1} in the row at {@code rowY}. */
    public void extractInRow(WLGraphics2D graphics, float dtSeconds, float x0, float x1, float rowY, float rowH,
                             float alpha, int mouseX, int mouseY, float delta) {
        float s = uiScale;
        float fieldW = metrics.fieldWidth() * s;
        float fieldH = rowH * metrics.fieldHeightRatio();
        float cy = rowY + rowH / 2f;
        trackX0 = x0;
        trackX1 = Math.max(x0, x1 - fieldW - metrics.valueGap() * s);
        rowY0 = rowY;
        rowY1 = rowY + rowH;
        float restH = metrics.knobRestH() * s;
        travelMin = trackX0 + restH * metrics.knobRestWidthRatio() / 2f;
        travelMax = Math.max(travelMin, trackX1 - restH * metrics.knobRestWidthRatio() / 2f);

        float h = metrics.trackH() * s;
        graphics.glass().dimensions(trackX0, cy - h / 2f, trackX1 - trackX0, h).cornerRadius(h / 2f)
                .style(LiquidKnob.dimmed(trackStyle, availability).scaled(s).opacity(alpha)).extract();
        // While dragging the knob follows the pointer itself, not the snapped value, so it moves
        // without steps.
        knob.extract(graphics, dtSeconds, dragging ? dragT : position01(value.getAsDouble()), dragging, dragging,
                travelMin, travelMax, cy, restH, metrics.knobPressH() * s, alpha);
        // The fill ends at the knob's animated centre, so it stays attached while the knob moves.
        float fillW = travelMin + (travelMax - travelMin) * Mth.clamp(knob.position01(), 0f, 1f) - trackX0;
        graphics.glass().dimensions(trackX0, cy - h / 2f, fillW, h).cornerRadius(h / 2f)
                .style(LiquidKnob.dimmed(fillStyle, availability).scaled(s).opacity(alpha)).extract();

        field.setX(Math.round(x1 - fieldW));
        field.setY(Math.round(cy - fieldH / 2f));
        field.setWidth(Math.max(1, Math.round(fieldW)));
        field.setHeight(Math.max(1, Math.round(fieldH)));
        field.active = editable;
        field.setAlpha(alpha);
        // The shown text follows the value except while it is being typed in.
        if (!field.isFocused()) field.setValue(format.apply(value.getAsDouble()));
        graphics.widget(field, mouseX, mouseY, delta);
    }

    public boolean isOverTrack(double mouseX, double mouseY) {
        return mouseX >= trackX0 && mouseX <= trackX1 && mouseY >= rowY0 && mouseY < rowY1 && trackX1 > trackX0;
    }

    /** Grabs the knob at {@code mouseX}. */
    public void startDrag(double mouseX) {
        dragging = true;
        dragTo(mouseX);
    }

    public void dragTo(double mouseX) {
        if (!dragging) return;
        dragT = travelMax > travelMin ? Mth.clamp((float) ((mouseX - travelMin) / (travelMax - travelMin)), 0f, 1f) : 0f;
        commit(min + dragT * (max - min));
    }

    public void release() {
        dragging = false;
    }

    public boolean isOverField(double mouseX, double mouseY) {
        return editable && mouseX >= field.getX() && mouseX < field.getX() + field.getWidth()
                && mouseY >= field.getY() && mouseY < field.getY() + field.getHeight();
    }

    public void setFieldFocused(boolean focused) {
        field.setFocused(focused);
    }

    public boolean isFieldFocused() {
        return field.isFocused();
    }

    public void fieldClicked(MouseButtonEvent event, boolean doubleClick) {
        field.onClick(event, doubleClick);
    }

    public boolean fieldDragged(MouseButtonEvent event, double dragX, double dragY) {
        return field.mouseDragged(event, dragX, dragY);
    }

    public boolean fieldKeyPressed(KeyEvent event) {
        return field.keyPressed(event);
    }

    public boolean fieldCharTyped(CharacterEvent event) {
        return field.charTyped(event);
    }

    /**
     * The typed number: the leading number of {@code text}, so a unit left after it is ignored
     * ("12 px" reads 12); null when the text starts with no number.
     */
    static Double parse(String text) {
        Matcher m = NUMBER.matcher(text.trim());
        return m.lookingAt() ? Double.valueOf(m.group()) : null;
    }

    private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)");

    /**
     * The value field. It takes digits, a decimal point when the metrics are fractional and a
     * minus sign when the range goes below zero. Each edit that reads a number in the range writes
     * it snapped to the step, so a number on its way to another (the 1 of 150) writes nothing; on
     * losing focus (Enter among others) the entry is written clamped into the range. An empty entry
     * or one with no number writes nothing. The field keeps the typed text while focused; once it
     * loses focus it shows the value again.
     */
    private final class ValueField extends AbstractTextEditWidget {
        ValueField() {
            super(0, 0, 1, 1);
        }

        @Override
        protected void insertText(String raw) {
            StringBuilder kept = new StringBuilder(raw.length());
            for (char c : raw.toCharArray()) {
                if (Character.isDigit(c) || c == '.' && metrics.fractional() || c == '-' && min < 0) kept.append(c);
            }
            super.insertText(kept.toString());
        }

        @Override
        protected void onTextChanged() {
            Double typed = parse(getValue());
            if (typed != null && typed >= min && typed <= max) commit(typed);
        }

        @Override
        public void setFocused(boolean focused) {
            Double typed = isFocused() && !focused ? parse(getValue()) : null;
            if (typed != null) commit(typed);
            super.setFocused(focused);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (handleCommonKeyPress(event)) return true;
            if (!isFocused() || !active) return false;
            return switch (event.key()) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
                    setFocused(false);
                    yield true;
                }
                default -> false;
            };
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
            float alpha = Mth.clamp(getAlpha(), 0f, 1f);
            if (alpha <= 0.001f) return;
            extractFieldGlass(graphics, fieldStyle, alpha, uiScale, WLRenderSystem.frameDeltaSeconds());
            float inset = metrics.fieldTextInset() * uiScale;
            float textStartX = getX() + inset;
            float size = Math.min(metrics.fieldTextSize() * uiScale, getHeight() * 0.55f);
            String visible = layoutText(textStartX, Math.max(4f, getWidth() - 2f * inset), size);
            float baseline = getY() + getHeight() / 2f + size * metrics.fieldCapHeight() * 0.5f;
            if (!visible.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size),
                        size, ColorUtils.withAlpha(metrics.textColor(), alpha * (0.5f + 0.5f * availability)));
            }
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }
    }

    /**
     * Sizes and colours, in UI pixels unless noted.
     *
     * @param knobWidthRatio     knob width over its height while held
     * @param knobRestWidthRatio knob width over its height at rest
     * @param knobRestH          knob height at rest
     * @param knobPressH         knob height while held
     * @param trackH             track thickness
     * @param fieldWidth         value field width
     * @param valueGap           gap between the track and the field
     * @param fieldHeightRatio   field height over the row height
     * @param labelSize          row label text size
     * @param fieldTextSize      field text size
     * @param fieldTextInset     field text inset from its left edge
     * @param textColor          field text colour, ARGB
     * @param fieldLength        most characters the field takes
     * @param fractional         whether the field takes a decimal point
     * @param fieldCapHeight     cap height over the text size, for centring the field text
     */
    public record Metrics(float knobWidthRatio, float knobRestWidthRatio, float knobRestH, float knobPressH,
                          float trackH, float fieldWidth, float valueGap, float fieldHeightRatio, float labelSize,
                          float fieldTextSize, float fieldTextInset, int textColor, int fieldLength,
                          boolean fractional, float fieldCapHeight) {

        /**
         * Sizes for a slider in a popover: the colour picker's speed slider and its three-digit
         * field, the field 0.7 of the row tall.
         */
        public static Metrics popover() {
            return new Metrics(1.4f, 1.4f, 10f, 16f, 4f, 26f, 4f, 0.7f, OptionRowWidget.LABEL_SIZE,
                    OptionRowWidget.LABEL_SIZE, 4f, Theme.get().label(), 3, false, 0.7f);
        }

        /** Sizes for a slider in an option row: the popover's, with a field for up to six characters. */
        public static Metrics row() {
            Metrics base = popover();
            return new Metrics(base.knobWidthRatio, base.knobRestWidthRatio, base.knobRestH, base.knobPressH,
                    base.trackH, 34f, base.valueGap, base.fieldHeightRatio, base.labelSize, base.fieldTextSize,
                    base.fieldTextInset, base.textColor, 6, false, base.fieldCapHeight);
        }

        /** These metrics with another field cap height. */
        public Metrics withFieldCapHeight(float capHeight) {
            return new Metrics(knobWidthRatio, knobRestWidthRatio, knobRestH, knobPressH, trackH, fieldWidth,
                    valueGap, fieldHeightRatio, labelSize, fieldTextSize, fieldTextInset, textColor, fieldLength,
                    fractional, capHeight);
        }
    }
}
