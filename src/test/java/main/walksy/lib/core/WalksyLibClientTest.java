package main.walksy.lib.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library started as the game starts it: entrypoints from the mod files, mixins applied. */
class WalksyLibClientTest {

    @Test
    void startAndStopWriteTheLibraryAndModConfigs(@TempDir Path dir) throws IOException {
        HostRun.run(dir, "tick 3");

        JsonObject example = read(dir.resolve("config/example.json"));
        assertEquals("Hello", options(example, "Greeting & Friend Lists", "Text").get("Greeting").getAsString());
        // the example's key mapping is on the library's Key Binds page, under its translated category
        JsonObject library = read(dir.resolve("config/walksylib/walksylib.json"));
        assertEquals("key.keyboard.z", options(library, "Key Binds", "Example Mod").get("key.example.zoom").getAsString());
        assertTrue(read(dir.resolve(".walksylib/walksylib.json")).getAsJsonObject("categories").has("Appearance"));
    }

    @Test
    void modListConfigAndCommandOpenThePanel(@TempDir Path dir) {
        // the mod list's entry runs through the library's mixin; the command is there once in a world
        String printed = HostRun.run(dir, "join", "command walksylib", "tick", "screen",
                "mods", "frame", "config example", "screen");
        assertEquals(2, printed.split("screen main.walksy.lib.core.gui.WalksyLibPanelScreen", -1).length - 1, printed);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static JsonObject options(JsonObject config, String category, String group) {
        return config.getAsJsonObject("categories").getAsJsonObject(category)
                .getAsJsonObject("groups").getAsJsonObject(group).getAsJsonObject("options");
    }
}
