// Stand-in for the game's key binding (net.minecraft.client.KeyMapping): only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named action bound to one key; the unknown key means unbound. */
public class KeyMapping {
    private final String name;
    private InputConstants.Key key;

    public KeyMapping(String name, InputConstants.Key key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /** The bound key's name, as the options file stores it. */
    public String saveString() {
        return key.getName();
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }
}
