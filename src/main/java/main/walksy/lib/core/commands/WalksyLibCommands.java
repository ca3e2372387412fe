package main.walksy.lib.core.commands;

/**
 * The library's client commands.
 */
public final class WalksyLibCommands {

    private WalksyLibCommands() {
    }

    public static void register() {
        throw new UnsupportedOperationException("TODO");
    }
}
