/*
 * Builds numeric options for any Number subtype. The Class token passed in is what valueType
 * returns, since the generic T is erased at runtime.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builder for numeric options, with the slider range and step.
 */
public final class NumberOptionBuilder<T extends Number> extends OptionBuilder<T, NumberOptionBuilder<T>> {

    private final Class<T> type;
    /**
     * min, max and increment stay null until range is called, so their getters return null for an
     * option whose range was never set.
     */
    private T min;
    private T max;
    private T increment;

    public NumberOptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter, Class<T> type) {
        super(name, getter, defaultValue, setter);
        this.type = type;
    }

    /** The smallest and largest value and the step between values. */
    public NumberOptionBuilder<T> range(T min, T max, T increment) {
        // A second call to range replaces all three values.
        this.min = min;
        this.max = max;
        this.increment = increment;
        return this;
    }

    @Override
    public T min() {
        return min;
    }

    @Override
    public T max() {
        return max;
    }

    @Override
    public T increment() {
        return increment;
    }

    @Override
    public Class<T> valueType() {
        return type;
    }
}
