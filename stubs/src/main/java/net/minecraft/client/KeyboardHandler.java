// Stand-in for the game's keyboard and clipboard access (net.minecraft.client.KeyboardHandler): only what this project calls.
package net.minecraft.client;

/** The clipboard, held in memory since the stand-in window has no system clipboard. */
public final class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
