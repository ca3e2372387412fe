/*
 * Builds a SliderControl whose getter and writer both go through the test's `value` field, focuses
 * its value field, and types into it keystroke by keystroke. Every write is kept in `writes`, so a
 * test can check the whole sequence an entry produced and not just the final value.
 */
package main.walksy.lib.core.gui.widget.options.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What a typed entry in a slider's value field writes. */
class SliderControlTest {

    private final List<Double> writes = new ArrayList<>();
    private double value;

    /**
     * Copies the row metrics and sets only the 8 and the fractional flag. The field is focused
     * before the slider is returned, so typed characters reach it without a click.
     */
    private SliderControl slider(double min, double max, double step, boolean fractional) {
        SliderControl.Metrics row = SliderControl.Metrics.row();
        // The writer also stores into `value`, so the getter always returns the last write.
        SliderControl slider = new SliderControl(() -> value, min, max, step, 1, v -> writes.add(value = v), true,
                String::valueOf, new SliderControl.Metrics(row.knobWidthRatio(), row.knobRestWidthRatio(),
                row.knobRestH(), row.knobPressH(), row.trackH(), row.fieldWidth(), row.valueGap(),
                row.fieldHeightRatio(), row.labelSize(), row.fieldTextSize(), row.fieldTextInset(), row.textColor(), 8,
                fractional, row.fieldCapHeight()), 1f, 10);
        slider.setFieldFocused(true);
        return slider;
    }

    private static void type(SliderControl slider, String text) {
        text.chars().forEach(c -> slider.fieldCharTyped(new CharacterEvent(c, 0)));
    }

    @Test
    void anEntryPastTheRangeWritesNothingUntilTheFieldIsLeftThenItIsClamped() {
        value = 150;
        SliderControl slider = slider(0, 300, 5, false);
        // Ctrl+A selects the shown 150, so the typed digits replace it rather than append to it.
        slider.fieldKeyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL));
        type(slider, "999");
        // With a step of 5, typing 9 writes 10 and typing 99 writes 100. The entry 999 is past the
        // maximum of 300, so it writes nothing.
        assertEquals(List.of(10.0, 100.0), writes);
        slider.fieldKeyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        // Enter leaves the field, and only then is the entry clamped to 300 and written.
        assertEquals(List.of(10.0, 100.0, 300.0), writes);
    }

    @Test
    void fieldTakesADecimalPointOnlyWhenFractionalAndAMinusOnlyBelowZero() {
        // The minimum of -1 allows a minus, the fractional flag allows the point, and the x is
        // dropped, so the last write is -0.5.
        SliderControl fractional = slider(-1, 1, 0.1, true);
        type(fractional, "-0.5x");
        assertEquals(-0.5, writes.getLast(), 1e-9);

        writes.clear();
        value = 0;
        // `value` is reset so the new slider starts from 0. With a 0 to 100 range the minus and
        // the point are refused, so "-1.5" is read as 1 and then 15.
        SliderControl whole = slider(0, 100, 1, false);
        type(whole, "-1.5");
        assertEquals(List.of(1.0, 15.0), writes);
    }
}
