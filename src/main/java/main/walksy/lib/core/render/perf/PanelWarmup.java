package main.walksy.lib.core.render.perf;

/**
 * Prepares the options panel ahead of its first opening, so it opens without a hitch.
 */
public final class PanelWarmup {
}
