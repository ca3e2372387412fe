// Stand-in for the game's GUI frame state (net.minecraft.client.renderer.state.gui.GuiRenderState): the GUI elements
// of one frame in strata, drawn in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>();
    private int firstStratumAfterBlur = Integer.MAX_VALUE;

    public GuiRenderState() {
        reset();
    }

    public void addGuiElement(GuiElementRenderState element) {
        strata.getLast().add(element);
    }

    public void nextStratum() {
        strata.add(new ArrayList<>());
    }

    /** The backdrop is blurred before the current stratum is drawn; a later request in the frame changes nothing. */
    public void blurBeforeThisStratum() {
        firstStratumAfterBlur = Math.min(firstStratumAfterBlur, strata.size() - 1);
    }

    /** The stratum the frame's blur comes before; {@link Integer#MAX_VALUE} when none was asked for. */
    public int firstStratumAfterBlur() {
        return firstStratumAfterBlur;
    }

    /** Drops every element and stratum, leaving one empty stratum for the next frame. */
    public void reset() {
        strata.clear();
        nextStratum();
        firstStratumAfterBlur = Integer.MAX_VALUE;
    }

    public List<List<GuiElementRenderState>> strata() {
        return strata;
    }
}
