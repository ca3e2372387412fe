package main.walksy.lib.core.render.texture;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Draws item models into a square on a glass layer, faded by an alpha.
 */
public final class ItemModels {
    private ItemModels() {
    }

    /** Draws the plain model of {@code itemId}; false when it could not be drawn. */
    public static boolean extractPlain(WLGraphics2D graphics, String itemId, float x, float y, float size, int layer, float alpha) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void extractFaded(WLGraphics2D graphics, ItemSpec item, float x, float y, float size, int layer, float alpha) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Draws the item's model, or a stand-in when the model cannot be drawn. */
    public static void extractOrFallback(WLGraphics2D graphics, ItemSpec item, float x, float y, float size, int layer, float alpha) {
        throw new UnsupportedOperationException("TODO");
    }
}
