// Stand-in for the game's mouse state (net.minecraft.client.MouseHandler): only what this project calls.
package net.minecraft.client;

/** The cursor position in window pixels. */
public final class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
