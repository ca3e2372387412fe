package main.walksy.lib.core.render.texture;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.render.ContentStratum;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/**
 * Draws item models into a square on a glass layer, faded by an alpha. The game draws the model
 * itself, in its own GUI order over the glass composited before it; it cannot draw into the
 * content strata's beds, so while a stratum collects, the caller falls back to a flat icon.
 */
public final class ItemModels {
    /** The game's item models are 16 GUI units square. */
    private static final float MODEL_SIZE = 16f;
    private static final float INVISIBLE = 0.004f;
    private static final int FALLBACK_COLOR = 0xFF808080;
    private static final float FALLBACK_ALPHA = 0.35f;
    private static final float FALLBACK_ROUNDING = 0.2f;

    private ItemModels() {
    }

    /** Draws the plain model of {@code itemId}; false when it could not be drawn. */
    public static boolean extractPlain(WLGraphics2D graphics, String itemId, float x, float y, float size, int layer, float alpha) {
        ContentStratum stratum = WLRenderSystem.contentStratum();
        if (stratum.isActive() || stratum.isPopoverActive() || stratum.isDevActive() || stratum.isTopActive()) {
            return false;
        }
        Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) {
            return false;
        }
        // A faded-out model is drawn by drawing nothing; the game's models have no alpha of their own.
        if (alpha <= INVISIBLE) {
            return true;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(size / MODEL_SIZE);
            graphics.item(new ItemStack(item), 0, 0);
        } finally {
            pose.popMatrix();
        }
        return true;
    }

    public static void extractFaded(WLGraphics2D graphics, ItemSpec item, float x, float y, float size, int layer, float alpha) {
        extractPlain(graphics, item.getItemId(), x, y, size, layer, alpha);
    }

    /** Draws the item's model, or a stand-in when the model cannot be drawn. */
    public static void extractOrFallback(WLGraphics2D graphics, ItemSpec item, float x, float y, float size, int layer, float alpha) {
        if (extractPlain(graphics, item.getItemId(), x, y, size, layer, alpha)) {
            return;
        }
        // A rounded grey tile where the model would be.
        int color = ColorUtils.withAlpha(FALLBACK_COLOR, FALLBACK_ALPHA * alpha);
        graphics.fillRoundedGradient(x, y, x + size, y + size, color, color, color, color, size * FALLBACK_ROUNDING);
    }
}
