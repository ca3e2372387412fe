package main.walksy.lib.core.platform;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Reads the game's key bindings.
 */
public final class WLKeys {

    private WLKeys() {
    }

    /** The key {@code mapping} is bound to, as saved in the game's options. */
    public static InputConstants.Key boundKey(KeyMapping mapping) {
        return InputConstants.getKey(mapping.saveString());
    }
}
