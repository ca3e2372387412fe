package main.walksy.lib.core.mods.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.jetbrains.annotations.Nullable;

/**
 * The update checks of the library and of every mod that takes part.
 */
public final class ModUpdates {

    private static final String LIBRARY_ID = "walksylib";

    /** Tracked mods by id, in registration order. */
    private final Map<String, ModUpdate> tracked = new LinkedHashMap<>();
    private final List<Consumer<ModUpdate>> installListeners = new ArrayList<>();
    /** Counts the rounds of checks; an answer from an earlier round than this one is dropped. */
    private int round;

    /** The library's own update, tracked from the first call on. */
    public ModUpdate library() {
        return this.tracked.computeIfAbsent(LIBRARY_ID, this::create);
    }

    /**
     * Tracks the mod with id {@code modId} if the site publishes it: it is tracked from now on, and a
     * check that finds no such project on the site drops it.
     */
    public void registerIfPublished(String modId) {
        this.tracked.computeIfAbsent(modId, this::create);
    }

    /** The ids of every tracked mod. */
    public Collection<String> trackedIds() {
        return List.copyOf(this.tracked.keySet());
    }

    /** Called with the update whenever an install finishes, failed or done. */
    public void onInstallFinished(Consumer<ModUpdate> listener) {
        this.installListeners.add(listener);
    }

    /** Checks every tracked mod, calling {@code onOutdated} for each one found outdated. */
    public void checkAll(Consumer<ModUpdate> onOutdated) {
        int round = ++this.round;
        String gameVersion = ModrinthApi.gameVersion();
        for (ModUpdate update : List.copyOf(this.tracked.values())) {
            ModrinthApi.request(() -> ModUpdate.lookUp(update.modId(), update.currentVersion(), gameVersion), latest -> {
                // Checks were stopped or started again since this one was asked.
                if (round != this.round) return;
                if (latest == null) {
                    if (!LIBRARY_ID.equals(update.modId())) this.tracked.remove(update.modId());
                    return;
                }
                update.found(latest);
                if (update.isOutdated()) onOutdated.accept(update);
            }, reason -> WalksyLib.getLogger().err("Could not check " + update.displayName() + " for updates: " + reason));
        }
    }

    /** Drops the answers of checks still under way and forgets the versions found, but not an install's. */
    public void stopChecking() {
        this.round++;
        for (ModUpdate update : this.tracked.values()) {
            if (update.installState != ModUpdate.Install.DOWNLOADING && update.installState != ModUpdate.Install.DONE) {
                update.latestVersion = "";
            }
        }
    }

    /** The update of {@code mod}; null when it is not tracked. */
    public @Nullable ModUpdate of(Mod mod) {
        ModContainer container = mod.getContainer();
        return container == null ? null : this.tracked.get(container.getMetadata().getId());
    }

    /** An update holding the installed name and version; an absent mod has no version yet. */
    private ModUpdate create(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(ModContainer::getMetadata)
                .map(metadata -> new ModUpdate(modId, metadata.getName(), metadata.getVersion().getFriendlyString(),
                        this::installFinished))
                .orElseGet(() -> new ModUpdate(modId, modId, "", this::installFinished));
    }

    private void installFinished(ModUpdate update) {
        for (Consumer<ModUpdate> listener : this.installListeners) {
            listener.accept(update);
        }
    }
}
