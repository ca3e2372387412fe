// Stand-in for the mod loader's entrypoint handle (net.fabricmc.loader.api.entrypoint.EntrypointContainer): only what this project calls.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public final class EntrypointContainer<T> {
    private final T entrypoint;
    private final ModContainer provider;

    public EntrypointContainer(T entrypoint, ModContainer provider) {
        this.entrypoint = entrypoint;
        this.provider = provider;
    }

    public T getEntrypoint() {
        return entrypoint;
    }

    public ModContainer getProvider() {
        return provider;
    }
}
