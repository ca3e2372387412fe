package main.walksy.lib.api.config.option;

/**
 * How an option is presented while its availability condition is false.
 */
public enum AvailabilityMode {
    /** Shown, but dimmed and not interactive. */
    GRAY_OUT,
    /** Left out of the list. */
    HIDE
}
