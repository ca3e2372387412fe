package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;

/**
 * The Performance page. It holds no settings yet, so it shows the empty state.
 */
public final class PerformanceConfig {

    private static final String CATEGORY = "Performance";

    private Config config;

    /** Builds the Performance config on first use. */
    public Config config() {
        if (config == null) {
            config = Config.builder()
                    .path(PathUtils.ofLibraryDir("walksylib"))
                    .sharedFile()
                    .category(Category.builder(CATEGORY).library().build())
                    .build();
        }
        return config;
    }
}
