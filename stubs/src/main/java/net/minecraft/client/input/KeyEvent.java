// Stand-in for the game's key event (net.minecraft.client.input.KeyEvent): only what this project calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press: the GLFW key code, the platform scancode and the GLFW modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }
}
