package main.walksy.lib.core.mods.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's events reach the tracker through the library's hooks, from the start. */
class ShieldStateDataTrackerTest {

    @Test
    void shieldUseAndCooldownFollowTheGamesEvents(@TempDir Path game) {
        String out = HostRun.runWatching(game, Map.of(), "join", "player Alex 3 0 0", "hold Alex shield offhand",
                "use Alex offhand", "player Sam 5 0 0", "hold Player diamond_axe", "tick 3",
                // An axe hit on the blocking player, then the shield-break sound at that player.
                "attack Alex", "sound minecraft:item.shield.break 3 0 0", "tick",
                // The server's shield-disabled status for a player nobody hit: a cooldown, no event.
                "event Sam 30", "tick",
                // Leaving the server forgets every player's state.
                "leave", "join", "player Alex 3 0 0", "tick");
        String alex = "[watching] " + uuid("Alex");
        String sam = "[watching] " + uuid("Sam");
        assertTrue(out.contains(alex + " shield ticks 3, cooldown 0.0"), out);
        assertTrue(out.contains("[watching] shield disabled " + uuid("Alex")), out);
        assertTrue(out.contains(alex + " shield ticks 4, cooldown 0.99"), out);
        assertTrue(out.contains(sam + " shield ticks 0, cooldown 0.99"), out);
        assertFalse(out.contains("[watching] shield disabled " + uuid("Sam")), out);
        String rejoined = out.substring(out.lastIndexOf("> join"));
        assertTrue(rejoined.contains(alex + " shield ticks 0, cooldown 0.0"), rejoined);
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
