/*
 * Passes a mouse click, drag, release, key press or typed character straight to one widget's
 * matching handler and returns that handler's boolean unchanged, adding no checks of its own.
 */
package main.walksy.lib.core.platform;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Hands input events on to a child widget.
 */
public final class WLInput {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private WLInput() {
    }

    public static boolean mouseClicked(AbstractWidget widget, MouseButtonEvent event, boolean doubleClick) {
        return widget.mouseClicked(event, doubleClick);
    }

    /**
     * dragX and dragY go through as given, with no scaling or snapping.
     */
    public static boolean mouseDragged(AbstractWidget widget, MouseButtonEvent event, double dragX, double dragY) {
        return widget.mouseDragged(event, dragX, dragY);
    }

    public static boolean mouseReleased(AbstractWidget widget, MouseButtonEvent event) {
        return widget.mouseReleased(event);
    }

    public static boolean keyPressed(AbstractWidget widget, KeyEvent event) {
        return widget.keyPressed(event);
    }

    public static boolean charTyped(AbstractWidget widget, CharacterEvent event) {
        return widget.charTyped(event);
    }
}
