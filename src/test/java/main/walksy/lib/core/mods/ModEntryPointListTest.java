/*
 * Seeds the example mod's config file with one changed option, runs the game host through a tick,
 * the mods screen, the library's config and a frame, and then reads the config files left in the
 * temporary game directory. The example file must keep the loaded value and gain the options it
 * lacked, and the library's two files must hold their categories.
 */
package main.walksy.lib.core.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModEntryPointListTest {

    /**
     * Fresh for each test; the host run uses it as the game directory.
     */
    @TempDir
    Path game;

    @Test
    void modsAreFoundTheirConfigsLoadedAndEverythingSavedAtStop() throws Exception {
        Path example = game.resolve("config/example.json");
        Files.createDirectories(example.getParent());
        // Only Greeting is written, with a value other than its default.
        Files.writeString(example, """
                {"format": 2, "categories": {"Greeting & Friend Lists": {"groups": {"Text": {"options": {"Greeting": "Hi"}}}}}}""");

        // The run ends by stopping the game, which is when every config is saved.
        HostRun.run(game, "tick", "mods", "config walksylib", "frame");

        // Loaded at start (else the default would be written back), saved whole at stop.
        JsonObject text = categories(example).getAsJsonObject("Greeting & Friend Lists").getAsJsonObject("groups")
                .getAsJsonObject("Text").getAsJsonObject("options");
        assertEquals("Hi", text.get("Greeting").getAsString());
        // Friends was not in the seeded file, so it shows that the whole category was written, not
        // just the loaded option.
        assertTrue(text.has("Friends"), text::toString);
        JsonObject library = categories(game.resolve("config/walksylib/walksylib.json"));
        assertTrue(library.has("Teams") && library.has("Key Binds"), library::toString);
        // A second library file, under .walksylib in the game directory, holds the Appearance
        // category.
        assertTrue(categories(game.resolve(".walksylib/walksylib.json")).has("Appearance"));
    }

    private static JsonObject categories(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("categories");
    }
}
