package main.walksy.lib.core.render.element;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/**
 * An element that already is a game render state. It is handed to the game unchanged, and lets
 * such states travel in element lists (captures, deferred HUD text).
 */
public interface VanillaElement extends WLElement {
    GuiElementRenderState state();
}
