// Stand-in for the mod-list mod's settings (com.terraformersmc.modmenu.config.ModMenuConfig): only what this project calls.
package com.terraformersmc.modmenu.config;

public final class ModMenuConfig {
    /** Smaller rows and icons in the mod list; off by default. */
    public static final BooleanOption COMPACT_LIST = new BooleanOption(false);

    private ModMenuConfig() {
    }

    public static final class BooleanOption {
        private final boolean value;

        BooleanOption(boolean value) {
            this.value = value;
        }

        public Boolean getValue() {
            return value;
        }
    }
}
