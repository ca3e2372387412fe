package main.walksy.lib.core.mods.remote;

/**
 * A mod that is not installed but is suggested alongside the installed ones.
 */
public final class ModSuggestion {
}
