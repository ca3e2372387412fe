package main.walksy.lib.core.hud;

import java.util.List;

import main.walksy.lib.api.config.option.OptionGroup;

/**
 * What the hud editor shows for one space: the name of the mod that owns it and the option groups
 * its element asks for.
 *
 * @param owner the owning mod's name; empty when no mod owns the space
 */
record HudOptions(String owner, List<OptionGroup> groups) {

    static HudOptions of(HudSpace space) {
        throw new UnsupportedOperationException("TODO");
    }
}
