// Stand-in for the game's texture atlas (net.minecraft.client.renderer.texture.TextureAtlas): holds a sprite for
// each sprite image the resources have (textures/<name>.png), each in its own cell of a grid; any other name gives
// the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game's atlas, which stitches its sprites at their own sizes when resources load, this
 * stub adds a sprite on first lookup, in a fixed 16-pixel cell, and writes no pixels to the
 * texture.
 */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private static final int CELL = 16;
    private static final int CELLS = 64;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        createTexture(location::toString, CELL * CELLS, CELL * CELLS);
        this.missing = stitch(Identifier.withDefaultNamespace("missingno"));
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null && Minecraft.getInstance().getResourceManager().getResource(
                Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png")).isPresent()) {
            sprite = stitch(name);
        }
        return sprite != null ? sprite : missing;
    }

    private TextureAtlasSprite stitch(Identifier name) {
        int cell = sprites.size();
        float u0 = (float) (cell % CELLS) / CELLS;
        float v0 = (float) (cell / CELLS) / CELLS;
        TextureAtlasSprite sprite = new TextureAtlasSprite(location, new SpriteContents(name),
                u0, v0, u0 + 1f / CELLS, v0 + 1f / CELLS);
        sprites.put(name, sprite);
        return sprite;
    }
}
