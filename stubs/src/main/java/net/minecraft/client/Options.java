// Stand-in for the game's settings (net.minecraft.client.Options): only what this project calls.
package net.minecraft.client;

public final class Options {
    /** Every key binding the game knows; mods' bindings are appended when they register. */
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
