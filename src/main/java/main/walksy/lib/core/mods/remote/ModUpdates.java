package main.walksy.lib.core.mods.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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

    /** The library's own update, tracked from the first call on. */
    public ModUpdate library() {
        return this.tracked.computeIfAbsent(LIBRARY_ID, ModUpdates::create);
    }

    /** Tracks the mod with id {@code modId} if the site publishes it. */
    public void registerIfPublished(String modId) {
        throw new UnsupportedOperationException("TODO");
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
        throw new UnsupportedOperationException("TODO");
    }

    public void stopChecking() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The update of {@code mod}; null when it is not tracked. */
    public @Nullable ModUpdate of(Mod mod) {
        ModContainer container = mod.getContainer();
        return container == null ? null : this.tracked.get(container.getMetadata().getId());
    }

    /** An update holding the installed name and version; an absent mod has no version yet. */
    private static ModUpdate create(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(ModContainer::getMetadata)
                .map(metadata -> new ModUpdate(modId, metadata.getName(), metadata.getVersion().getFriendlyString()))
                .orElseGet(() -> new ModUpdate(modId, modId, ""));
    }
}
