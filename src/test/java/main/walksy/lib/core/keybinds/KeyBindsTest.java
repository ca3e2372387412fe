/*
 * Registers three key mappings with a KeyBinds whose config directory points at a temporary
 * folder, then reads the page it builds and the conflicts it reports. Groups follow the categories
 * in order of first registration, a translation-key name is shown as its display name, and two
 * mappings on the same key name each other.
 */
package main.walksy.lib.core.keybinds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.WLKeyMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyBindsTest {

    /**
     * Fresh for each test, so the config KeyBinds writes lands in an empty folder.
     */
    @TempDir
    Path config;

    @Test
    void thePageListsEveryMappingByCategoryAndNamesTheBindsOnTheSameKey() {
        // setProperty returns the earlier value, which the finally block puts back, or clears if
        // there was none.
        String previous = System.setProperty("walksylib.configDir", config.toString());
        try {
            KeyBinds binds = new KeyBinds();
            WLKeyMapping zoom = mapping("key.example.zoom", "z", "Camera");
            WLKeyMapping dash = mapping("Dash", "w", "Movement");
            WLKeyMapping peek = mapping("Peek", "z", "Camera");
            List.of(zoom, dash, peek).forEach(binds::register);

            List<OptionGroup> groups = binds.config().categories().getFirst().groups();
            assertEquals(List.of("Camera", "Movement"), groups.stream().map(OptionGroup::getName).toList());
            // The translation key "key.example.zoom" is listed as "Zoom", while plain names like
            // "Peek" stand as given.
            assertEquals(List.of("Zoom", "Peek"), groups.getFirst().getOptions().stream().map(Option::getName).toList());

            // A mapping is not listed among its own conflicts; only the other mapping on Z is.
            assertEquals(List.of("Peek"), binds.conflictsFor(zoom));
            assertEquals(List.of("Zoom"), binds.conflictsFor(peek));
            // The game binds W to walking forward.
            assertEquals(List.of("Forward"), binds.conflictsFor(dash));
        } finally {
            if (previous == null) System.clearProperty("walksylib.configDir");
            else System.setProperty("walksylib.configDir", previous);
        }
    }

    /**
     * Turns a short key name such as "z" into the game's key through its "key.keyboard." name.
     */
    private static WLKeyMapping mapping(String name, String key, String category) {
        return new WLKeyMapping(name, InputConstants.getKey("key.keyboard." + key), category);
    }
}
