// Stand-in for the game's window (com.mojang.blaze3d.platform.Window): a framebuffer size and the GUI scale the
// game picks for it: the largest that still leaves 320x240 GUI units, at most the GUI scale option. No OS window is opened; the handle is 0
// unless one is given.
package com.mojang.blaze3d.platform;

public final class Window {
    private static final int MIN_GUI_WIDTH = 320;
    private static final int MIN_GUI_HEIGHT = 240;

    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        // The player's GUI scale option (system property walksylib.guiScale, 0 = auto) caps it.
        int wanted = Integer.getInteger("walksylib.guiScale", 0);
        int scale = 1;
        while (scale != wanted && width / (scale + 1) >= MIN_GUI_WIDTH && height / (scale + 1) >= MIN_GUI_HEIGHT) scale++;
        this.guiScale = scale;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The refresh rate in Hz of the monitor the window would be on: no monitor is read, so a common 60. */
    public int getRefreshRate() {
        return 60;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(width, guiScale);
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(height, guiScale);
    }
}
