package main.walksy.lib.core.teams;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.mods.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Team definitions shared by every mod, shown as the library's Teams page.
 */
public final class GlobalTeams {

    public Config config() {
        throw new UnsupportedOperationException("TODO");
    }

    public void save() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The name of the category holding {@code mod}'s teams; null when it has none. */
    public @Nullable String categoryOf(Mod mod) {
        throw new UnsupportedOperationException("TODO");
    }
}
