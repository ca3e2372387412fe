package main.walksy.lib.core.gui.widget.options.types;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A number row: a slider with a typed value field, writing back the option's own number type.
 * The slider runs over the option's range in steps of its increment; an option declared without
 * a range runs from 0 to 100 in steps of 1. A typed entry is clamped into the range and snapped
 * to the step, and an empty one writes nothing.
 */
public class NumberOptionWidget extends OptionRowWidget<Number> {

    /** Each row takes a block of five fade keys from this shared counter. */
    private static final AtomicLong FADE_KEYS = new AtomicLong(7_340_032L);
    /** The slider's base layer: the track, then the fill and the knob above it. */
    private static final int SLIDER_LAYER = 10;

    private final SliderControl slider;
    private boolean dragging;

    public NumberOptionWidget(Option<Number> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        boolean whole = (Class<?>) option.getType() == Integer.class;
        double min = option.getMin() == null ? 0 : option.getMin().doubleValue();
        double max = option.getMax() == null ? 100 : option.getMax().doubleValue();
        double step = option.getIncrement() == null ? 1 : option.getIncrement().doubleValue();
        SliderControl.Metrics row = SliderControl.Metrics.row();
        this.slider = new SliderControl(() -> this.option.getValue().doubleValue(), min, max, step,
                FADE_KEYS.addAndGet(5L) - 4L, this::write, true, format(whole, step),
                new SliderControl.Metrics(row.knobWidthRatio(), row.knobRestWidthRatio(), row.knobRestH(),
                        row.knobPressH(), row.trackH(), row.fieldWidth(), row.valueGap(), row.fieldHeightRatio(),
                        row.labelSize(), row.fieldTextSize(), row.fieldTextInset(), row.textColor(), row.fieldLength(),
                        !whole, row.fieldCapHeight()),
                uiScale, SLIDER_LAYER);
    }

    /** Whole numbers as digits; others with as many decimals as the step has (a step of 0.05 shows 2). */
    private static java.util.function.DoubleFunction<String> format(boolean whole, double step) {
        if (whole) return v -> String.valueOf(Math.round(v));
        int decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
        return v -> String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /** Stores {@code v} as the option's own type, since the cast to {@code Number} hides it. */
    private void write(double v) {
        Class<?> type = option.getType();
        if (type == Integer.class) option.setValue((int) Math.round(v));
        else if (type == Float.class) option.setValue((float) v);
        else option.setValue(v);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        boolean covered = coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(!covered && slider.isOverTrack(mouseX, mouseY), available);
        WLRenderSystem.cursors().requestIf(available && !covered && slider.isOverField(mouseX, mouseY), Cursors.Cursor.TEXT);
        slider.setAvailability(availability());
        slider.extractInRow(graphics, dt, controlAreaX(), getX() + getWidth() - PADDING * uiScale, getY(),
                rowLabelHeight(), alpha, mouseX, mouseY, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInteractive() || coveredByOverlay(event.x(), event.y())) return false;
        boolean overField = slider.isOverField(event.x(), event.y());
        slider.setFieldFocused(overField);
        if (overField) {
            slider.fieldClicked(event, doubleClick);
            return true;
        }
        if (!slider.isOverTrack(event.x(), event.y())) return false;
        dragging = true;
        slider.startDrag(event.x());
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            slider.dragTo(event.x());
            return true;
        }
        return slider.isFieldFocused() && slider.fieldDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!dragging) return false;
        dragging = false;
        slider.release();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return slider.isFieldFocused() && slider.fieldKeyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return slider.isFieldFocused() && slider.fieldCharTyped(event);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Losing the row's focus ends typing, so the field shows the stored value again.
        if (!focused) slider.setFieldFocused(false);
    }
}
