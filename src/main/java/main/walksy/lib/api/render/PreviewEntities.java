package main.walksy.lib.api.render;

/**
 * Entities kept for preview widgets, so a preview never builds its own.
 */
public final class PreviewEntities {
}
