// Stand-in for the game's mouse state (net.minecraft.client.MouseHandler): only what this project calls.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;

/** The cursor position in window pixels, and files dropped on the window. */
public final class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean isLeftPressed;

    public void onMove(long window, double xpos, double ypos) {
        this.xpos = xpos;
        this.ypos = ypos;
    }

    /** Files dropped on the window go to the open screen. */
    public void onDrop(long window, List<Path> paths, int failedFiles) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.onFilesDrop(paths);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    /** The host's side: the window's button callback, run before a press or release reaches the screen. */
    public void onButton(int button, boolean pressed) {
        if (button == 0) isLeftPressed = pressed;
    }
}
