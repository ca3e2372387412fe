package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;

/**
 * The Update page, shown while a newer library version is out.
 */
public final class UpdateConfig {

    private Config config;

    /** The page's config: its one tab; the page itself is the update card and the releases since. */
    public Config config() {
        if (this.config == null) {
            this.config = Config.builder()
                    .category(Category.builder("Update").library().build())
                    .build();
        }
        return this.config;
    }
}
