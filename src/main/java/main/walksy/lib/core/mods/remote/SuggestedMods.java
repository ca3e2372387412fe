package main.walksy.lib.core.mods.remote;

/**
 * The companion mods suggested to the player.
 */
public final class SuggestedMods {
}
