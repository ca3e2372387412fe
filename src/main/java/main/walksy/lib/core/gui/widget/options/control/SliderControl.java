package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A labelled slider laid out inside a row each frame: a glass track with a liquid knob, and a
 * value field at the end where the value can be typed.
 */
public final class SliderControl {

    private final DoubleSupplier value;
    private final double min;
    private final double max;
    private final double step;
    private final long fadeKeyBase;
    private final DoubleConsumer onChange;
    private final boolean editable;
    private final DoubleFunction<String> format;
    private final Metrics metrics;
    private final float uiScale;
    private final int layer;

    private float availability = 1f;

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
        this.fadeKeyBase = fadeKeyBase;
        this.onChange = onChange;
        this.editable = editable;
        this.format = format;
        this.metrics = metrics;
        this.uiScale = uiScale;
        this.layer = layer;
    }

    /** How available the slider's option is, 0..1; an unavailable slider dims. */
    public void setAvailability(float availability) {
        this.availability = availability;
    }

    /** Draws the slider between {@code x0} and {@code x1} in the row at {@code rowY}. */
    public void extractInRow(WLGraphics2D graphics, float dtSeconds, float x0, float x1, float rowY, float rowH,
                             float alpha, int mouseX, int mouseY, float delta) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isOverTrack(double mouseX, double mouseY) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Grabs the knob at {@code mouseX}. */
    public void startDrag(double mouseX) {
        throw new UnsupportedOperationException("TODO");
    }

    public void dragTo(double mouseX) {
        throw new UnsupportedOperationException("TODO");
    }

    public void release() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isOverField(double mouseX, double mouseY) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setFieldFocused(boolean focused) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isFieldFocused() {
        throw new UnsupportedOperationException("TODO");
    }

    public void fieldClicked(MouseButtonEvent event, boolean doubleClick) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean fieldDragged(MouseButtonEvent event, double dragX, double dragY) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean fieldKeyPressed(KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean fieldCharTyped(CharacterEvent event) {
        throw new UnsupportedOperationException("TODO");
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

        /** Sizes for a slider in a popover, matching the colour picker's speed slider and field. */
        public static Metrics popover() {
            return new Metrics(1.4f, 1.4f, 10f, 16f, 4f, 26f, 4f, 1f, OptionRowWidget.LABEL_SIZE,
                    OptionRowWidget.LABEL_SIZE, 4f, Theme.get().label(), 3, false, 0.7f);
        }

        /** Sizes for a slider in an option row; the same proportions as {@link #popover()}. */
        public static Metrics row() {
            return popover();
        }

        /** These metrics with another field cap height. */
        public Metrics withFieldCapHeight(float capHeight) {
            return new Metrics(knobWidthRatio, knobRestWidthRatio, knobRestH, knobPressH, trackH, fieldWidth,
                    valueGap, fieldHeightRatio, labelSize, fieldTextSize, fieldTextInset, textColor, fieldLength,
                    fractional, capHeight);
        }
    }
}
