package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The plain builder for an option of any value type, with no type-specific hooks.
 */
public final class SimpleOptionBuilder<T> extends OptionBuilder<T, SimpleOptionBuilder<T>> {

    private final Class<T> type;

    public SimpleOptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter, Class<T> type) {
        super(name, getter, defaultValue, setter);
        this.type = type;
    }

    @Override
    public Class<T> valueType() {
        return type;
    }
}
