package main.walksy.lib.core.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudEditScreenTest {

    @Test
    void theEditorMovesResizesScalesNudgesUndoesAndSavesTheLayout(@TempDir Path game) throws Exception {
        // At GUI scale 1 the example's 16x16 badge starts centred at (632, 352), offset by half a unit.
        String out = HostRun.run(game, Map.of("walksylib.guiScale", "1"),
                "mods", "config example", "frame 2",
                // The panel's Edit HUD row.
                "click 330 351", "release 330 351", "frame", "screen",
                // Select and drag by (40, 20): top-left (672.5, 372.5).
                "click 640 360", "drag 640 360 40 20", "release 680 380", "frame",
                // The corner handle doubles it with the top-left pinned.
                "click 688 388", "drag 688 388 16 16", "release 704 404", "frame",
                // The wheel scales it up a step and an arrow nudges it: one undo entry.
                "scroll 690 390 1", "key right",
                // Undo both entries, redo the resize.
                "key alt+z", "key alt+z", "key alt+shift+z",
                "key escape", "frame", "tick");
        assertTrue(out.contains("screen main.walksy.lib.core.hud.HudEditScreen"), out);
        String layout = Files.readString(game.resolve("config/walksylib/hud.json")).replaceAll("\\s", "");
        assertEquals("{\"example:Badge\":{\"anchorX\":0.5,\"anchorY\":0.5,\"offsetX\":48.5,\"offsetY\":28.5,\"scale\":2.0}}", layout);
    }
}
