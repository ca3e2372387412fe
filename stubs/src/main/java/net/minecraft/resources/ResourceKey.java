// Stand-in for the game's typed registry key (net.minecraft.resources.ResourceKey): only what this project calls.
package net.minecraft.resources;

/** The key of a registry, by its id. */
public record ResourceKey<T>(Identifier location) {
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier location) {
        return new ResourceKey<>(location);
    }
}
