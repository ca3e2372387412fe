// Stand-in for the mod loader's loaded-mod handle (net.fabricmc.loader.api.ModContainer): only what this project calls.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    /** Entrypoint key to the {@code class} or {@code class::field} names the mod file lists. */
    final Map<String, List<String>> entrypoints;
    /** The folder or jar root the mod's files sit in. */
    private final Path root;

    ModContainer(ModMetadata metadata, Map<String, List<String>> entrypoints, Path root) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** A file of the mod, by its path from the mod's root; empty when there is none. */
    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
