/*
 * Two ways of loading mapping keys from the library file. The first writes the file into a game
 * folder and starts a full run through HostRun, then reads the file again afterwards. The second
 * runs in this process: it points the config folder property at the test folder, writes the file,
 * creates the mappings, attaches them and loads the key-bind config. It then feeds raw key events
 * and restores the property afterwards, even on failure.
 */
package main.walksy.lib.api.config.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.HostRun;
import main.walksy.lib.core.WalksyLib;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Library key mappings: attached at start, keyed from the library file, pressed by raw key events. */
class WLKeyMappingTest {

    @TempDir
    Path dir;

    @Test
    void theExampleMappingKeepsTheKeySavedForItAcrossAStart() throws Exception {
        // HostRun sets the config folder to the game folder's config folder, so the library file
        // sits here.
        Path file = dir.resolve("config/walksylib/walksylib.json");
        Files.createDirectories(file.getParent());
        // Saved keys sit under the Key Binds category, then a group, then the mapping's
        // translation key, with the key name as the value.
        Files.writeString(file, "{\"format\":2,\"categories\":{\"Key Binds\":{\"groups\":{\"Example Mod\":"
                + "{\"options\":{\"key.example.zoom\":\"key.keyboard.r\"}}}}}}");
        // The run must end without error, or HostRun fails the test with all the run printed.
        HostRun.run(dir, "tick 2");
        // Checks the text the run left in the file, with the key still R.
        assertTrue(Files.readString(file).contains("\"key.example.zoom\": \"key.keyboard.r\""));
    }

    @Test
    void attachedMappingTakesItsConfiguredKeyAndCountsPresses() throws Exception {
        // Kept so the property can be put back as it was, or cleared if it was unset.
        String configDir = System.getProperty("walksylib.configDir");
        System.setProperty("walksylib.configDir", dir.toString());
        try {
            Files.createDirectories(dir.resolve("walksylib"));
            Files.writeString(dir.resolve("walksylib/walksylib.json"), "{\"format\":2,\"categories\":{\"Key Binds\":{\"groups\":"
                    + "{\"key.categories.keytest\":{\"options\":{\"key.keytest.dash\":\"key.keyboard.t\"}}}}}}");
            // The default is G but the file says T, so after loading the mapping must use T.
            WLKeyMapping dash = new WLKeyMapping("key.keytest.dash", InputConstants.getKey("key.keyboard.g"), "key.categories.keytest");
            WLKeyMapping unbound = new WLKeyMapping("key.keytest.none", InputConstants.UNKNOWN, "key.categories.keytest");
            // Mappings created above are attached first, then the config is read, and that order
            // gives them the saved key.
            WLKeyMapping.attachPending();
            WalksyLib.getInstance().getKeyBinds().config();
            assertEquals(GLFW.GLFW_KEY_T, dash.currentKey().getValue());

            WalksyLib.getInstance().onKeyInput(GLFW.GLFW_KEY_T, GLFW.GLFW_PRESS, 0);
            assertTrue(dash.isDown());
            WalksyLib.getInstance().onKeyInput(GLFW.GLFW_KEY_T, GLFW.GLFW_RELEASE, 0);
            assertFalse(dash.isDown());
            // Of these three presses only the T counts: with the earlier T press that makes two
            // clicks, and the old default G and the unknown key add none.
            WalksyLib.getInstance().onKeyInput(GLFW.GLFW_KEY_T, GLFW.GLFW_PRESS, 0);
            WalksyLib.getInstance().onKeyInput(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS, 0);
            WalksyLib.getInstance().onKeyInput(GLFW.GLFW_KEY_UNKNOWN, GLFW.GLFW_PRESS, 0);
            assertTrue(dash.consumeClick() && dash.consumeClick());
            assertFalse(dash.consumeClick());
            // An unbound mapping takes no press, not even of the unknown key.
            assertFalse(unbound.consumeClick());
        } finally {
            if (configDir == null) System.clearProperty("walksylib.configDir");
            else System.setProperty("walksylib.configDir", configDir);
        }
    }
}
