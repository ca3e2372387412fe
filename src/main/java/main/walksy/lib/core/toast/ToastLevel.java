package main.walksy.lib.core.toast;

import main.walksy.lib.core.gui.style.Theme;

/**
 * How serious a notification is; it picks the notification's accent color.
 */
public enum ToastLevel {
    INFO,
    SUCCESS,
    WARNING,
    ERROR;

    /** Index of the green swatch in {@link Theme#systemPalette()}. */
    private static final int GREEN = 3;
    /** Index of the orange swatch in {@link Theme#systemPalette()}. */
    private static final int ORANGE = 1;

    /** The accent of the current theme for this level. */
    public int accent() {
        Theme theme = Theme.get();
        return switch (this) {
            case INFO -> theme.accent();
            case SUCCESS -> theme.systemPalette()[GREEN];
            case WARNING -> theme.systemPalette()[ORANGE];
            case ERROR -> theme.destructive();
        };
    }
}
