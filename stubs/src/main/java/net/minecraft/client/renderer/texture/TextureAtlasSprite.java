// Stand-in for the game's atlas sprite (net.minecraft.client.renderer.texture.TextureAtlasSprite): a named region
// of an atlas texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/**
 * Holds an atlas id, the sprite contents and fixed UV corners, set once by the package-private
 * constructor and then only read.
 */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, float u0, float v0, float u1, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
