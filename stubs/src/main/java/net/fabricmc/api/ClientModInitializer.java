// Stand-in for the mod loader's client entrypoint type (net.fabricmc.api.ClientModInitializer).
package net.fabricmc.api;

/** A mod's {@code client} entrypoint; the game calls it once at start. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
