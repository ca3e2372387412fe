// Stand-in for the game's settings (net.minecraft.client.Options): only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public final class Options {
    /** Every key binding the game knows, on the game's default keys; mods' bindings are appended when they register. */
    public KeyMapping[] keyMappings = {
            bind("key.forward", "w"), bind("key.left", "a"), bind("key.back", "s"), bind("key.right", "d"),
            bind("key.jump", "space"), bind("key.inventory", "e"), bind("key.drop", "q"), bind("key.chat", "t"),
    };

    private static KeyMapping bind(String name, String key) {
        return new KeyMapping(name, InputConstants.getKey("key.keyboard." + key));
    }
}
