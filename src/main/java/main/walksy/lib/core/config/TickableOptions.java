package main.walksy.lib.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionChangeLogger;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;

/**
 * The configs whose options are advanced every client tick: a colour with its rainbow on moves
 * its hue along.
 */
public final class TickableOptions {

    /** The hue a rainbow at full speed (100) moves per tick: one cycle every two seconds. */
    private static final float HUE_PER_TICK_AT_FULL_SPEED = 1f / 40f;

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
        for (Supplier<Config> config : this.configs) {
            config.get().options().forEach(TickableOptions::tick);
        }
    }

    private static void tick(Option<?> option) {
        if (option.hasPages()) {
            option.getPages().values().forEach(page -> page.forEach(TickableOptions::tick));
        }
        if (option.getValue() instanceof WLColor color && color.isRainbow()) {
            WLColor next = color.copy();
            next.setHue(color.getHue() + color.getRainbowSpeed() / 100f * HUE_PER_TICK_AT_FULL_SPEED);
            next.syncValueFromHsb();
            @SuppressWarnings("unchecked")
            Option<WLColor> colorOption = (Option<WLColor>) option;
            // The cycle is an animation, not a change by the player: no handler runs, nothing is
            // logged, and saving does not announce it later either.
            OptionChangeLogger changes = WalksyLib.getInstance().getOptionChangeLogger();
            changes.suppress(() -> colorOption.setValue(next));
            changes.remember(colorOption);
        }
    }
}
