// Stand-in for the game's GUI frame state (net.minecraft.client.renderer.state.gui.GuiRenderState): the GUI elements
// of one frame in strata, drawn in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>();

    public GuiRenderState() {
        reset();
    }

    public void addGuiElement(GuiElementRenderState element) {
        strata.getLast().add(element);
    }

    public void nextStratum() {
        strata.add(new ArrayList<>());
    }

    /** The stand-in renderer draws no blur, so the request is accepted and dropped. */
    public void blurBeforeThisStratum() {
    }

    /** Drops every element and stratum, leaving one empty stratum for the next frame. */
    public void reset() {
        strata.clear();
        nextStratum();
    }

    public List<List<GuiElementRenderState>> strata() {
        return strata;
    }
}
