// Stand-in for the mod-list mod's mod entry (com.terraformersmc.modmenu.util.mod.Mod): only what this project calls.
package com.terraformersmc.modmenu.util.mod;

import net.fabricmc.loader.api.ModContainer;

public final class Mod {
    private final ModContainer container;

    public Mod(ModContainer container) {
        this.container = container;
    }

    public String getId() {
        return container.getMetadata().getId();
    }

    public String getName() {
        return container.getMetadata().getName();
    }
}
