package main.walksy.lib.core.input;

import net.minecraft.client.Minecraft;

/**
 * The mouse as the library's screens see it.
 */
public final class WLMouseHandler {

    /** On while the left mouse button is held, whether or not a screen saw it go down. */
    public boolean isLeftDown() {
        return Minecraft.getInstance().mouseHandler.isLeftPressed();
    }
}
