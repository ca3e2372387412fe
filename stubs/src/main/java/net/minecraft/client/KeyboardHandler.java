// Stand-in for the game's keyboard and clipboard access (net.minecraft.client.KeyboardHandler): only what this project calls.
package net.minecraft.client;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Raw key and character input from the window, handed to the open screen; and the clipboard,
 * held in memory since the stand-in window has no system clipboard.
 */
public final class KeyboardHandler {
    private String clipboard = "";

    /** A key went down ({@link GLFW#GLFW_PRESS}), repeated or up; a screen sees the presses. */
    public void keyPress(long window, int action, KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (action == GLFW.GLFW_PRESS && minecraft.screen != null) {
            minecraft.screen.keyPressed(event);
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.charTyped(event);
        }
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
