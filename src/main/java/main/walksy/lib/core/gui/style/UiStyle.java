package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.WalksyLib;

/**
 * The library's overall look: liquid glass, or the game's own flat surfaces without springs or
 * glass motion.
 */
public enum UiStyle {
    MODERN,
    MINECRAFT;

    /**
     * Whether the Appearance page's current style is the game-style look.
     */
    public static boolean minecraft() {
        return WalksyLib.getInstance().getAppearancePage().style() == MINECRAFT;
    }
}
