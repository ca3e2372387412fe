package main.walksy.lib.api.config.option;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.builder.BooleanOptionBuilder;
import main.walksy.lib.api.config.option.builder.ColorOptionBuilder;
import main.walksy.lib.api.config.option.builder.LiquidGlassOptionBuilder;
import main.walksy.lib.api.config.option.builder.NumberOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.PreviewCanvas;

/**
 * Entry points for declaring typed options. Other value types use their builders directly:
 * {@link main.walksy.lib.api.config.option.builder.SimpleOptionBuilder} for a plain value (a string,
 * an image {@code Identifier}, an {@code ItemInventory}, a {@code PixelGridAnimation}, mod links),
 * {@link main.walksy.lib.api.config.option.builder.ListOptionBuilder} for string lists and page
 * lists, {@link main.walksy.lib.api.config.option.builder.CroppedTextureOptionBuilder} for cropped
 * images.
 */
public final class Options {

    private Options() {
    }

    public static BooleanOptionBuilder ofBoolean(String name, Supplier<Boolean> getter, boolean defaultValue, Consumer<Boolean> setter) {
        return new BooleanOptionBuilder(name, getter, defaultValue, setter);
    }

    public static <E extends Enum<E>> SimpleOptionBuilder<E> ofEnum(String name, Supplier<E> getter, E defaultValue, Consumer<E> setter, Class<E> type) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, type);
    }

    public static NumberOptionBuilder<Integer> ofNumber(String name, Supplier<Integer> getter, int defaultValue, Consumer<Integer> setter) {
        return new NumberOptionBuilder<>(name, getter, defaultValue, setter, Integer.class);
    }

    /** A button row that runs {@code action}; it holds no value. */
    public static SimpleOptionBuilder<Runnable> ofButton(String name, Runnable action) {
        return new SimpleOptionBuilder<>(name, () -> action, action, null, Runnable.class);
    }

    public static LiquidGlassOptionBuilder ofLiquidGlass(String name, Supplier<LiquidGlass> getter, LiquidGlass defaultValue, Consumer<LiquidGlass> setter) {
        return new LiquidGlassOptionBuilder(name, getter, defaultValue, setter);
    }

    public static ColorOptionBuilder ofColor(String name, Supplier<WLColor> getter, WLColor defaultValue, Consumer<WLColor> setter) {
        return new ColorOptionBuilder(name, getter, defaultValue, setter);
    }

    /** A row that draws {@code painter} into its preview canvas; it holds no value. */
    public static SimpleOptionBuilder<Preview> ofPreview(String name, Consumer<PreviewCanvas> painter) {
        Preview preview = painter::accept;
        return new SimpleOptionBuilder<>(name, () -> preview, preview, null, Preview.class);
    }

    /**
     * A key-bind row for {@code mapping}. The value is the live mapping; writing a value rebinds
     * the mapping to that value's key, and the default is the mapping on its default key.
     */
    public static SimpleOptionBuilder<WLKeyMapping> ofKeybind(String name, WLKeyMapping mapping) {
        return new SimpleOptionBuilder<>(name, () -> mapping, mapping.onDefaultKey(),
                value -> mapping.rebind(value.currentKey()), WLKeyMapping.class);
    }
}
