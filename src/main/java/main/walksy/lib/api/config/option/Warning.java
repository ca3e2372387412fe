package main.walksy.lib.api.config.option;

import org.jetbrains.annotations.Nullable;

/**
 * A confirmation shown before a boolean option is switched on.
 *
 * @param onYes run after the value was set, or {@code null}
 * @param onNo  run when the confirmation is dismissed, or {@code null}
 */
public record Warning(String title, String message, @Nullable Runnable onYes, @Nullable Runnable onNo) {
}
