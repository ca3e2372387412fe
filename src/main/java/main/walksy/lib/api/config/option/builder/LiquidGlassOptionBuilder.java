/*
 * Builds a configuration option whose value is a LiquidGlass, recording whether its corners and
 * blur may be edited, an optional function that turns the value into a preview GlassStyle, and a
 * preview size. Each setter returns the builder for chaining, and the overridden accessors report
 * these settings in place of the base class defaults when build passes the builder to Option.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.core.render.glass.api.GlassStyle;

public final class LiquidGlassOptionBuilder extends OptionBuilder<LiquidGlass, LiquidGlassOptionBuilder> {

    /**
     * Both flags start true, so editing stays allowed unless fixedCorners or fixedBlur is called.
     */
    private boolean cornersEditable = true;
    private boolean blurEditable = true;
    private float previewWidth;
    private float previewHeight;
    private Function<LiquidGlass, GlassStyle> preview;

    public LiquidGlassOptionBuilder(
            String name,
            Supplier<LiquidGlass> getter,
            LiquidGlass defaultValue,
            Consumer<LiquidGlass> setter
    ) {
        super(name, getter, defaultValue, setter);
    }

    public LiquidGlassOptionBuilder fixedCorners() {
        this.cornersEditable = false;
        return this;
    }

    public LiquidGlassOptionBuilder fixedBlur() {
        this.blurEditable = false;
        return this;
    }

    public LiquidGlassOptionBuilder preview(Function<LiquidGlass, GlassStyle> preview) {
        this.preview = preview;
        return this;
    }

    public LiquidGlassOptionBuilder previewSize(float width, float height) {
        // Negative sizes clamp to zero, so previewSize(-5, 40) stores 0 and 40.
        this.previewWidth = Math.max(0.0f, width);
        this.previewHeight = Math.max(0.0f, height);
        return this;
    }

    public LiquidGlassOptionBuilder hud() {
        // Goes through preview, so it replaces any earlier preview function, and a later preview
        // call replaces it in turn.
        return preview(glass -> glass.hudStyle(0, 1.0f));
    }

    @Override
    public float glassPreviewWidth() {
        return previewWidth;
    }

    @Override
    public float glassPreviewHeight() {
        return previewHeight;
    }

    @Override
    public Function<LiquidGlass, GlassStyle> glassPreview() {
        // Null when neither preview nor hud was called.
        return preview;
    }

    @Override
    public boolean glassBlurEditable() {
        return blurEditable;
    }

    @Override
    public boolean glassCornersEditable() {
        return cornersEditable;
    }

    @Override
    public Class<LiquidGlass> valueType() {
        return LiquidGlass.class;
    }
}
