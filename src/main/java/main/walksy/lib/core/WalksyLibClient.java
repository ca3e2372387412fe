package main.walksy.lib.core;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * The client entrypoint: starts the library and joins its hooks to the game's events. The hooks
 * Fabric API has no event for are mixins in {@code core.mixin.core}.
 */
public final class WalksyLibClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WalksyLib lib = WalksyLib.getInstance();
        lib.onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> lib.onClientReady());
        ClientTickEvents.END_CLIENT_TICK.register(lib::onClientTickEnd);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> lib.onClientStopping());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> lib.onJoinedServer());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> lib.onLeftServer());
    }
}
