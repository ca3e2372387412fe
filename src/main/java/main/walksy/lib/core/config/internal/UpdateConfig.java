package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;

/**
 * The Update page, shown while a newer library version is out.
 */
public final class UpdateConfig {

    public Config config() {
        throw new UnsupportedOperationException("TODO");
    }
}
