package main.walksy.lib.core.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.ModContainer;

/**
 * The mods whose features a server may turn off, and which of them the current server turned off.
 */
public final class ServerOptOuts {

    private final List<Mod> mods = new ArrayList<>();
    /** Ids of the enrolled mods the current server opted out of. */
    private final Set<String> optedOut = new HashSet<>();

    public void register(Mod mod) {
        this.mods.add(mod);
    }

    /** Whether the current server turned off the mod with id {@code modId}. */
    public boolean isOptedOut(String modId) {
        return this.optedOut.contains(modId);
    }

    /** Takes the server's list in place of the last one; ids of mods not enrolled are ignored. */
    void apply(Collection<String> modIds) {
        this.optedOut.clear();
        for (Mod mod : this.mods) {
            ModContainer container = mod.getContainer();
            if (container != null && modIds.contains(container.getMetadata().getId())) {
                this.optedOut.add(container.getMetadata().getId());
            }
        }
    }

    void clear() {
        this.optedOut.clear();
    }
}
