/*
 * Runs the game host over a temporary game directory and reads what it prints and what it leaves
 * in hud.json. One test seeds the layout file with an old-style fractional placement for a space
 * the example mod claims and one no mod claims, then checks how each is saved. The other watches
 * glass draw reports across a join, frames and ticks.
 */
package main.walksy.lib.core.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudSpacesTest {

    /**
     * A fresh directory for each test, used as the game directory by the host run.
     */
    @TempDir
    Path game;

    @Test
    void aSavedSpaceIsClaimedDrawnInGameAndSavedInItsAnchoredForm() throws Exception {
        Path layout = game.resolve("config/walksylib/hud.json");
        Files.createDirectories(layout.getParent());
        // The old form stores x and y as fractions; "gone:Meter" is a space that no installed mod
        // claims.
        Files.writeString(layout, """
                {"example:Badge": {"x": 0.25, "y": 0.5, "scale": 2}, "gone:Meter": {"x": 0.1, "y": 0.1, "scale": 1}}""");

        // Joins a world and draws one frame, which is what resolves the claimed placement against
        // the screen.
        String printed = HostRun.run(game, "join", "frame");

        // The unclaimed space is named in the printed output.
        assertTrue(printed.contains("gone:Meter"), printed);
        JsonObject saved = JsonParser.parseString(Files.readString(layout)).getAsJsonObject();
        // Drawing it in game resolved the old fraction against the screen, so it is saved anchored.
        JsonObject badge = saved.getAsJsonObject("example:Badge");
        assertTrue(badge.has("anchorX") && !badge.has("x"), badge::toString);
        // The scale of 2 is kept through the change of form.
        assertEquals(2f, badge.get("scale").getAsFloat());
        // A placement no installed mod claims is kept as it was.
        assertEquals(0.1f, saved.getAsJsonObject("gone:Meter").get("x").getAsFloat());
        // The unclaimed placement is not converted to the anchored form.
        assertFalse(saved.getAsJsonObject("gone:Meter").has("anchorX"));
    }

    @Test
    void glassDrawnOnTheHudIsRenderedIntoTheLayer() {
        // The watching run prints "[watching]" lines that report glass layer draws.
        String printed = HostRun.runWatching(game, Map.of(), "join", "tick", "frame 3", "tick");

        assertTrue(printed.contains("[watching] glass layer draws 0,"), printed);
        // Only the output after the last tick is searched, so a "draws 0," report must appear
        // earlier in the run and not after that tick.
        assertFalse(printed.substring(printed.lastIndexOf("> tick")).contains("[watching] glass layer draws 0,"), printed);
    }
}
