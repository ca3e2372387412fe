package main.walksy.lib.core.gui.liquid;

import java.util.List;

/**
 * One frame of a liquid morph: the metaball blobs and how smoothly they merge.
 *
 * @param blobs     the blob rects
 * @param smoothing the merge smoothing between blobs (0 = hard union)
 */
public record LiquidShape(List<LiquidRect> blobs, float smoothing) {
}
