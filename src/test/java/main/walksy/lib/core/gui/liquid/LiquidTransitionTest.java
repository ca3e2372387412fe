/*
 * Drives LiquidTransition with fixed updates of 1 and checks its current rect and progress value.
 * An open grows from an origin rect to the panel and a later expand only retargets; a reshape
 * glides between rects while the value stays at 1; an eased symmetric close shrinks onto its first
 * endpoint and reports when it is done.
 */
package main.walksy.lib.core.gui.liquid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.walksy.lib.core.gui.animation.ScreenAnimation;

import org.junit.jupiter.api.Test;

class LiquidTransitionTest {

    private static final LiquidRect ROW = new LiquidRect(10, 10, 100, 20, 6);
    private static final LiquidRect PANEL = new LiquidRect(100, 50, 500, 300, 16);

    /**
     * Each call passes an update of 1; forty of them are enough for these transitions to settle.
     */
    private static void run(LiquidTransition transition, int ticks) {
        for (int i = 0; i < ticks; i++) transition.update(1F);
    }

    @Test
    void opensFromTheOriginAndLaterOpensOnlyRetarget() {
        LiquidTransition transition = new LiquidTransition(LiquidProfile.smooth(), 0.5F);
        transition.reset();
        transition.setEndpoints(ROW, PANEL);
        transition.expand();
        // Right after expand, before any update, the rect is still the origin and the value 0.
        assertEquals(ROW, transition.currentPrimary());
        assertEquals(0F, transition.value());
        run(transition, 40);
        assertTrue(transition.isSettled());
        assertEquals(PANEL, transition.currentPrimary());

        // A resize or a rebuild opens again: the panel moves, the open does not restart.
        LiquidRect moved = PANEL.offset(20, 0);
        transition.setEndpoints(ROW, moved);
        transition.expand();
        // The value stays at 1 and the rect jumps straight to the moved target instead of
        // replaying the open.
        assertEquals(1F, transition.value());
        assertEquals(moved, transition.currentPrimary());

        // A reshape glides from the old rect while the content stays fully shown.
        LiquidRect larger = new LiquidRect(80, 40, 560, 340, 16);
        transition.reshape(moved, larger);
        run(transition, 1);
        assertEquals(1F, transition.value());
        // One update in, the rect is between the old and new shapes.
        assertFalse(larger.equals(transition.currentPrimary()));
        run(transition, 40);
        assertEquals(larger, transition.currentPrimary());
    }

    @Test
    void anEasedCloseShrinksOntoTheEndpointAndFinishes() {
        LiquidTransition transition = new LiquidTransition(LiquidProfile.smooth(), 0.5F);
        transition.open(PANEL);
        run(transition, 40);
        // PANEL inset by 25 on each side and 15 top and bottom: 100 + 25 = 125, 50 + 15 = 65, 500
        // - 50 = 450, 300 - 30 = 270.
        LiquidRect shrunken = new LiquidRect(125, 65, 450, 270, 16);
        transition.setEndpoints(shrunken, PANEL);
        // Wobble off and a fixed easing make the halfway value predictable.
        transition.profile().wobble = 0F;
        transition.profile().easing = ScreenAnimation.Easing.EASE_OUT_CUBIC;
        transition.closeSymmetric();
        assertTrue(transition.isClosing());
        run(transition, 5);
        assertFalse(transition.isDoneClosing());
        float half = transition.value();
        assertTrue(half > 0F && half < 0.5F, "ease-out is past halfway at half time: " + half);
        run(transition, 5);
        assertTrue(transition.isDoneClosing());
        assertEquals(0F, transition.value());
        // The close ends on the first endpoint passed to setEndpoints.
        assertEquals(shrunken, transition.currentPrimary());
    }
}
