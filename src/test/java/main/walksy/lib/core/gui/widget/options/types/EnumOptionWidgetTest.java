package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.DayOfWeek;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.gui.widget.options.RowBench;

import org.junit.jupiter.api.Test;

/** Picking an enum value from the list its pill opens, the current value first. */
class EnumOptionWidgetTest {

    private DayOfWeek day = DayOfWeek.WEDNESDAY;

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void valueIsPickedFromTheList() {
        RowBench bench = new RowBench();
        Option<Enum> option = (Option) Options.ofEnum("Day", () -> day, DayOfWeek.MONDAY, v -> day = v, DayOfWeek.class).build();
        EnumOptionWidget row = new EnumOptionWidget(option, bench.ctx, 0, 0, 300, 22);
        bench.click(row, 288, 11);
        bench.drawPopover(100, bench.popover.preferredHeight());
        // Rows of 22.4: Wednesday, then the others in order, so the third is Tuesday.
        bench.clickPopover(20, 22.4 * 2 + 11);
        assertEquals(DayOfWeek.TUESDAY, day);
    }
}
