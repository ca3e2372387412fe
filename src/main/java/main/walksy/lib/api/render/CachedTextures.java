package main.walksy.lib.api.render;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * User images copied into the library's cache and registered as textures. Cached images get ids
 * under {@code walksylib:cache/}; they load in the background.
 */
public final class CachedTextures {
    /** File-dialog patterns for the images that can be imported. */
    public static final String[] IMAGE_FILTER_PATTERNS = {"*.png", "*.jpg", "*.jpeg", "*.gif"};

    private static final String NAMESPACE = "walksylib";
    private static final String CACHE_PATH = "cache/";

    private CachedTextures() {
    }

    /** Whether {@code id} names a cached user image rather than a resource. */
    public static boolean isCacheBacked(Identifier id) {
        return NAMESPACE.equals(id.getNamespace()) && id.getPath().startsWith(CACHE_PATH);
    }

    /** Copies the image at {@code file} into the cache and returns its id. */
    public static Identifier importFile(Path file) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Loads the cached image {@code id} as a texture in the background, then runs
     * {@code onLoaded}; {@code force} reloads an image that is already loaded.
     */
    public static void load(Identifier id, boolean force, Runnable onLoaded) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Starts loading {@code id} unless it is loaded or loading. */
    public static void ensureLoaded(Identifier id) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isReady(Identifier id) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {@code {width, height}} of a loaded image, or {@code null}. */
    public static int @Nullable [] size(Identifier id) {
        throw new UnsupportedOperationException("TODO");
    }
}
