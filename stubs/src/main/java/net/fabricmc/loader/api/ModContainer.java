// Stand-in for the mod loader's loaded-mod handle (net.fabricmc.loader.api.ModContainer): only what this project calls.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    /** Entrypoint key to the {@code class} or {@code class::field} names the mod file lists. */
    final Map<String, List<String>> entrypoints;

    ModContainer(ModMetadata metadata, Map<String, List<String>> entrypoints) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
