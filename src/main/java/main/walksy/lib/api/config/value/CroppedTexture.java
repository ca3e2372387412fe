package main.walksy.lib.api.config.value;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * An imported image and the crop window shown of it, as fractions (0-1) of the image's width and
 * height.
 */
public record CroppedTexture(@Nullable Identifier texture, float u0, float v0, float u1, float v1) {

    /** No image. */
    public static final CroppedTexture NONE = new CroppedTexture(null, 0f, 0f, 1f, 1f);

    /** The whole image. */
    public static CroppedTexture of(Identifier texture) {
        return new CroppedTexture(texture, 0f, 0f, 1f, 1f);
    }

    /**
     * The largest centred window of an {@code imageWidth} x {@code imageHeight} image whose width
     * over height is {@code aspect}; the whole image when {@code aspect} is zero or below.
     */
    public static CroppedTexture centered(Identifier texture, int imageWidth, int imageHeight, float aspect) {
        if (aspect <= 0f || imageWidth <= 0 || imageHeight <= 0) return of(texture);
        float width = Math.min(imageWidth, imageHeight * aspect);
        float height = width / aspect;
        float u = (imageWidth - width) / 2f / imageWidth;
        float v = (imageHeight - height) / 2f / imageHeight;
        return new CroppedTexture(texture, u, v, 1f - u, 1f - v);
    }

    public boolean isEmpty() {
        return texture == null;
    }

    /** The same image with another crop window. */
    public CroppedTexture withCrop(float u0, float v0, float u1, float v1) {
        return new CroppedTexture(texture, u0, v0, u1, v1);
    }
}
