package main.walksy.lib.core.hud;

import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.ModContainer;

/**
 * What the hud editor shows for one space: the name of the mod that owns it and the option groups
 * its element asks for.
 *
 * @param owner the owning mod's name; empty when no mod owns the space
 */
record HudOptions(String owner, List<OptionGroup> groups) {

    /**
     * The owner is the mod whose id starts the space's id; the element's
     * {@linkplain main.walksy.lib.api.hud.HudElement#hudOptions() option names} are looked up in
     * that mod's config and shown as one group, in the order the element lists them.
     */
    static HudOptions of(HudSpace space) {
        String modId = space.id().substring(0, Math.max(0, space.id().indexOf(':')));
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            ModContainer container = mod.getContainer();
            if (container == null || !mod.hasConfig() || !container.getMetadata().getId().equals(modId)) continue;
            OptionGroup.Builder group = OptionGroup.builder(space.name());
            boolean any = false;
            for (String name : space.element().hudOptions()) {
                Option<?> option = mod.getConfig().options().filter(o -> name.equals(o.getName())).findFirst().orElse(null);
                if (option != null) {
                    group.option(option);
                    any = true;
                }
            }
            return new HudOptions(mod.getDisplayName(), any ? List.of(group.build()) : List.of());
        }
        return new HudOptions("", List.of());
    }
}
