package main.walksy.lib.core.render;

/**
 * The lengths of the MSDF and bitmap text queues at one moment; text queued after it can be
 * tagged with a stratum through {@link WLRenderSystem}.
 */
public record TextQueueMark(int msdf, int bitmap) {
}
