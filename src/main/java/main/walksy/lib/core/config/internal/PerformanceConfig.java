package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;

/**
 * The Performance page.
 */
public final class PerformanceConfig {

    public Config config() {
        throw new UnsupportedOperationException("TODO");
    }
}
