package main.walksy.lib.core.mods;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.Config;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The mods that declare a {@code walksylib} entrypoint, each with the config it hands the library
 * (a mod whose entrypoint gives no config is listed without one).
 */
public final class ModEntryPointList {

    private final List<Mod> mods = new ArrayList<>();

    /** Reads every mod's {@code walksylib} entrypoint from the loader. */
    public void retrieve() {
        for (EntrypointContainer<Config> entrypoint
                : FabricLoader.getInstance().getEntrypointContainers("walksylib", Config.class)) {
            ModContainer container = entrypoint.getProvider();
            this.mods.add(new Mod(container, entrypoint.getEntrypoint(), container.getMetadata().getName()));
        }
    }

    public void loadModConfigs() {
        for (Mod mod : this.mods) {
            if (mod.hasConfig()) {
                mod.getConfig().load();
            }
        }
    }

    public void saveModConfigs() {
        for (Mod mod : this.mods) {
            if (mod.hasConfig()) {
                mod.getConfig().save();
            }
        }
    }

    public List<Mod> getMods() {
        return this.mods;
    }

    /** On if the mod with id {@code modId} uses the library. */
    public boolean contains(String modId) {
        for (Mod mod : this.mods) {
            ModContainer container = mod.getContainer();
            if (container != null && modId.equals(container.getMetadata().getId())) {
                return true;
            }
        }
        return false;
    }
}
