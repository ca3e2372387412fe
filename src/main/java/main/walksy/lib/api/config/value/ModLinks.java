package main.walksy.lib.api.config.value;

/**
 * The value type of a mod's links row; it is not saved.
 */
public final class ModLinks {
}
