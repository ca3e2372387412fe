package main.walksy.lib.core.config.serialization;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The sprite files behind saved sprite options, loaded as runtime textures.
 */
public final class SpriteCache {

    private SpriteCache() {
    }

    /** Loads the sprite file {@code fileName} as a texture; {@code null} when it cannot be loaded. */
    public static @Nullable Identifier loadTexture(String fileName) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Releases the sprites no option refers to any more. */
    public static void sweepUnused() {
        throw new UnsupportedOperationException("TODO");
    }
}
