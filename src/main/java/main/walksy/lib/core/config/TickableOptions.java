package main.walksy.lib.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;

/**
 * The configs whose options are advanced every client tick.
 */
public final class TickableOptions {

    /** Each config is fetched again on every tick, so a rebuilt config is the one ticked. */
    private final List<Supplier<Config>> configs = new ArrayList<>();

    /** Adds the config of every mod that has one. */
    public void collect(ModEntryPointList mods) {
        for (Mod mod : mods.getMods()) {
            if (mod.hasConfig()) {
                this.add(mod::getConfig);
            }
        }
    }

    public void add(Supplier<Config> config) {
        this.configs.add(config);
    }

    public void tick() {
        throw new UnsupportedOperationException("TODO");
    }
}
