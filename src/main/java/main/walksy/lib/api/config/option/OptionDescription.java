package main.walksy.lib.api.config.option;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import main.walksy.lib.core.render.WLGraphics2D;

import org.jetbrains.annotations.Nullable;

/**
 * The secondary text, or custom-drawn band, under an option row.
 */
public final class OptionDescription {

    public enum Type {
        TEXT,
        RENDER
    }

    /** The band a {@link Type#RENDER} description draws into. */
    public record Panel(int x, int y, int width, int height) {
    }

    private final Type type;
    private final @Nullable Supplier<String> text;
    private final @Nullable BiConsumer<WLGraphics2D, Panel> renderer;

    private OptionDescription(Type type, @Nullable Supplier<String> text, @Nullable BiConsumer<WLGraphics2D, Panel> renderer) {
        this.type = type;
        this.text = text;
        this.renderer = renderer;
    }

    /** A text description, read each time it is shown. */
    public static OptionDescription ofText(Supplier<String> text) {
        return new OptionDescription(Type.TEXT, text, null);
    }

    /** A description drawn by {@code renderer} into its band. */
    public static OptionDescription ofRender(BiConsumer<WLGraphics2D, Panel> renderer) {
        return new OptionDescription(Type.RENDER, null, renderer);
    }

    public Type getType() {
        return type;
    }

    public @Nullable Supplier<String> getText() {
        return text;
    }

    public @Nullable BiConsumer<WLGraphics2D, Panel> getRenderer() {
        return renderer;
    }
}
