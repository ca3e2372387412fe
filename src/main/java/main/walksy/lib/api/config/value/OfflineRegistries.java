package main.walksy.lib.api.config.value;

/**
 * Registry access for the pickers while no world is loaded.
 */
public final class OfflineRegistries {
}
