package main.walksy.lib.api.render;

import net.minecraft.resources.Identifier;

/**
 * Animated images: an image id maps to the texture of its current frame.
 */
public final class AnimatedTextures {
    private AnimatedTextures() {
    }

    public static boolean isRegistered(Identifier id) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The texture of the current frame of {@code id}; {@code id} itself for a still image. */
    public static Identifier currentFrame(Identifier id) {
        throw new UnsupportedOperationException("TODO");
    }
}
