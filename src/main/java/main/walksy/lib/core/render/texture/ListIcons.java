package main.walksy.lib.core.render.texture;

import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Resolves {@link ListIcon}s for item ids, with a per-id cache, and draws them.
 *
 * <p>An icon's candidates are tried in order and the first that resolves is drawn. A sprite
 * candidate counts only when the atlas returns the exact sprite it named; an unknown atlas or any
 * other sprite falls through to the next candidate. Misses are cached as well as hits.
 */
public final class ListIcons {

    /**
     * Misses are stored as null values, so an entry can exist with a null icon. Entries are never
     * evicted.
     */
    private static final Map<String, ListIcon> ITEM_ICONS = new HashMap<>();
    private static final ListEntries ITEMS = ListEntries.items();

    private ListIcons() {
    }

    public static ListIcon forItem(String itemId) {
        if (itemId == null) {
            return null;
        }

        // containsKey rather than a null check on get, so a cached miss is not looked up again.
        if (ITEM_ICONS.containsKey(itemId)) {
            return ITEM_ICONS.get(itemId);
        }

        // An id that does not parse as an identifier is cached as a miss without asking ITEMS.
        ListIcon icon = Identifier.tryParse(itemId) == null ? null : ITEMS.icon(itemId);
        ITEM_ICONS.put(itemId, icon);
        return icon;
    }

    /** Resolves and draws the sprite for an item id; a no-op when it cannot be resolved or is invisible. */
    public static void extractItem(WLGraphics2D graphics, String itemId, float x, float y, float size, float alpha) {
        extract(graphics, forItem(itemId), x, y, size, alpha);
    }

    /**
     * Draws the icon as its item model when it names an item and that model can be drawn on the given
     * layer; falls back to the flat candidates otherwise.
     */
    public static void extract(WLGraphics2D ui, ListIcon icon, float x, float y, float size, float alpha, int layer) {
        if (icon != null && icon.itemId() != null && ItemModels.extractPlain(ui, icon.itemId(), x, y, size, layer, alpha)) {
            return;
        }

        extract(ui, icon, x, y, size, alpha);
    }

    /** Draws the first resolvable candidate of the icon into a {@code size}-square at ({@code x}, {@code y}). */
    public static void extract(WLGraphics2D ui, ListIcon icon, float x, float y, float size, float alpha) {
        // A near-zero alpha draws nothing.
        if (icon == null || alpha <= 0.001f) {
            return;
        }

        int tint = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
        for (ListIcon.Ref ref : icon.candidates()) {
            TextureAtlasSprite sprite;
            switch (ref) {
                case ListIcon.Ref.Texture texture -> {
                    // A texture candidate always ends the search. It is drawn whole, UV 0 to 1,
                    // with no check that it exists.
                    ui.blit(texture.texture(), x, y, 0.0f, 0.0f, size, size, 1, 1, 1, 1, tint);
                    return;
                }
                case ListIcon.Ref.Sprite named -> {
                    // An unknown atlas throws, and a sprite the atlas does not hold resolves to some
                    // other sprite; both count as a miss.
                    TextureAtlasSprite resolved;

                    try {
                        resolved = ui.getSprite(named.atlas(), named.texture());
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }

                    if (resolved == null || !resolved.contents().name().equals(named.texture())) {
                        continue;
                    }

                    sprite = resolved;
                }
                case ListIcon.Ref.Resolved lookup -> {
                    // The lookup may yield null, which counts as a miss.
                    sprite = lookup.sprite().get();
                    if (sprite == null) {
                        continue;
                    }
                }
            }

            // Only sprite cases reach this point. The sprite's UV bounds pick its region of the
            // atlas.
            ui.blitUv(sprite.atlasLocation(), x, y, size, size, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), tint);
            return;
        }
    }
}
