package main.walksy.lib.core.utils.log;

/**
 * The library's log, written to the standard error stream with a {@code [WalksyLib]} prefix.
 */
public final class WLLogger {

    private static final String PREFIX = "[WalksyLib] ";

    public void err(String message) {
        System.err.println(PREFIX + message);
    }
}
