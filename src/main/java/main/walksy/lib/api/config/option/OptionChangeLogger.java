package main.walksy.lib.api.config.option;

/**
 * Decides whether an option's value change raises its change event. Loading a config runs inside
 * {@link #suppress(Runnable)}, so restored values fire no handlers.
 */
public final class OptionChangeLogger {

    private int suppressed;

    /** Runs {@code body} with option-change events held back; calls nest. */
    public void suppress(Runnable body) {
        suppressed++;
        try {
            body.run();
        } finally {
            suppressed--;
        }
    }

    /** Whether change events are currently held back. */
    public boolean isSuppressed() {
        return suppressed > 0;
    }
}
