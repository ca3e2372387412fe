/*
 * Checks that opt-out messages on the library's server-control channel apply only while a session
 * is joined, ignore mods that are not registered and malformed payloads, replace the earlier list,
 * and are cleared on leaving. It does this first by calling the networking object directly, then
 * through a scripted host run with the library loaded as usual.
 */
package main.walksy.lib.core.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import main.walksy.lib.HostRun;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerControlNetworkingTest {

    /**
     * The channel id the messages are sent on; send checks that a receiver is registered for it.
     */
    private static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("walksylib", "server_control");

    @Test
    void optOutsSentAfterJoiningApplyAndLeavingClearsThem() {
        ServerOptOuts optOuts = new ServerOptOuts();
        // Only "example" is registered, which is why "not-enrolled" in a message never becomes
        // opted out.
        optOuts.register(new Mod(FabricLoader.getInstance().getModContainer("example").orElseThrow(), null, "Example Mod"));
        ServerControlNetworking control = new ServerControlNetworking(optOuts);
        control.register();

        // A message that arrives before the join is announced counts once the session starts.
        send("{\"optOuts\": [\"example\", \"not-enrolled\"]}");
        // Ticking before the join leaves the message pending rather than applied.
        control.tick();
        assertFalse(optOuts.isOptedOut("example"));
        control.onJoinedServer();
        control.tick();
        assertTrue(optOuts.isOptedOut("example"));
        assertFalse(optOuts.isOptedOut("not-enrolled"));

        // Malformed messages change nothing; a new list replaces the old one.
        send("not json");
        control.tick();
        assertTrue(optOuts.isOptedOut("example"));
        send("{\"optOuts\": []}");
        control.tick();
        assertFalse(optOuts.isOptedOut("example"));

        send("{\"optOuts\": [\"example\"]}");
        control.tick();
        // Leaving clears the list, and the tick after it confirms that nothing re-applies it.
        control.onLeftServer();
        control.tick();
        assertFalse(optOuts.isOptedOut("example"));
    }

    @Test
    void theLibraryListensOnItsChannelFromTheStart(@TempDir Path game) {
        // No manual registration here: the library's own startup must already listen on the
        // channel.
        String printed = HostRun.runWatching(game, Map.of(), "join", "payload walksylib:server_control {\"optOuts\": [\"example\"]}",
                "tick", "leave", "tick");
        String left = printed.substring(printed.indexOf("> leave"));
        assertTrue(printed.substring(0, printed.indexOf("> leave")).contains("example opted out true"), printed);
        assertTrue(left.contains("example opted out false"), left);
    }

    private static void send(String json) {
        assertTrue(ClientPlayNetworking.receive(CHANNEL, new FriendlyByteBuf().writeUtf(json)));
    }
}
