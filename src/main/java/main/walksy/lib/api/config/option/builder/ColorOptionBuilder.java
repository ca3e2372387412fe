/*
 * Collects a colour option's name, getter, default and setter through OptionBuilder, plus two
 * flags that alphaEditable and chromaEditable report. Each disable call only clears its own flag
 * and returns the builder for chaining, and nothing here sets a flag back to true.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.WLColor;

/**
 * Builder for colour options; alpha and chroma start editable.
 */
public final class ColorOptionBuilder extends OptionBuilder<WLColor, ColorOptionBuilder> {

    private boolean alphaEditable = true;
    private boolean chromaEditable = true;

    public ColorOptionBuilder(String name, Supplier<WLColor> getter, WLColor defaultValue, Consumer<WLColor> setter) {
        super(name, getter, defaultValue, setter);
    }

    public ColorOptionBuilder disableAlpha() {
        this.alphaEditable = false;
        return this;
    }

    public ColorOptionBuilder disableChroma() {
        this.chromaEditable = false;
        return this;
    }

    @Override
    public boolean alphaEditable() {
        return alphaEditable;
    }

    @Override
    public boolean chromaEditable() {
        return chromaEditable;
    }

    @Override
    public Class<WLColor> valueType() {
        // valueType reports WLColor as the option's value class.
        return WLColor.class;
    }
}
