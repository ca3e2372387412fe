/*
 * Builds option rows on RowBench's context, clicks them as the game would, and follows any popover
 * that a row opens into the bench.
 */
package main.walksy.lib.core.gui.widget.options.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.Warning;
import main.walksy.lib.core.gui.modal.ConfirmPopover;
import main.walksy.lib.core.gui.widget.options.RowBench;

import org.junit.jupiter.api.Test;

/** A boolean with a warning asks before it turns on; a button row runs its action. */
class BooleanOptionWidgetTest {

    private final RowBench bench = new RowBench();
    private boolean on;
    private int said;

    @Test
    void warningAsksFirstAndTheAnswerTurnsItOn() {
        BooleanOptionWidget row = new BooleanOptionWidget(Options.ofBoolean("Risky", () -> on, false, v -> on = v)
                .warning(new Warning("Sure?", "It is risky", () -> said++, null)).build(), bench.ctx, 0, 0, 300, 22);
        // The click at x 277, y 11 is near the right end of the 300 by 22 row. Because of the
        // warning, it only opens a popover, and the value stays off.
        bench.click(row, 277, 11);
        assertFalse(on);
        // The popover is drawn at its preferred size so that panelW and panelH give the box the
        // confirm click is measured from.
        bench.drawPopover(bench.popover.preferredWidth(), bench.popover.preferredHeight());
        assertTrue(bench.popover instanceof ConfirmPopover);
        // The confirm button is the right half of the bottom line.
        bench.clickPopover(bench.panelW - 20, bench.panelH - 20);
        assertTrue(on);
        // `said` counts runs of the warning's callback, so one confirmation gives 1.
        assertEquals(1, said);
    }

    @Test
    void buttonRunsItsActionOnRelease() {
        ButtonOptionWidget row = new ButtonOptionWidget(Options.ofButton("Say", () -> said++).build(), bench.ctx,
                0, 0, 300, 22);
        // A click and release at the row's middle runs the action once.
        bench.click(row, 150, 11);
        assertEquals(1, said);
    }
}
