package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;

/**
 * The Logs page.
 */
public final class LogsConfig {

    public Config config() {
        throw new UnsupportedOperationException("TODO");
    }
}
