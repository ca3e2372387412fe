package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.CroppedTexture;

/**
 * Builder for image options cropped to a fixed shape; the crop is free until an aspect is set.
 */
public final class CroppedTextureOptionBuilder extends OptionBuilder<CroppedTexture, CroppedTextureOptionBuilder> {

    private float aspect;

    public CroppedTextureOptionBuilder(String name, Supplier<CroppedTexture> getter, CroppedTexture defaultValue,
                                       Consumer<CroppedTexture> setter) {
        super(name, getter, defaultValue, setter);
    }

    /** Keeps the crop window at {@code widthOverHeight}. */
    public CroppedTextureOptionBuilder aspect(float widthOverHeight) {
        this.aspect = widthOverHeight;
        return this;
    }

    @Override
    public float cropAspect() {
        return aspect;
    }

    @Override
    public Class<CroppedTexture> valueType() {
        return CroppedTexture.class;
    }
}
