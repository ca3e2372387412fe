package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Warning;

/**
 * Builder for on/off options, with an optional warning confirmed before the option is switched on.
 */
public final class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {

    private Warning warning;

    public BooleanOptionBuilder(String name, Supplier<Boolean> getter, boolean defaultValue, Consumer<Boolean> setter) {
        super(name, getter, defaultValue, setter);
    }

    /** Asks the player to confirm {@code warning} before the option is switched on. */
    public BooleanOptionBuilder warning(Warning warning) {
        this.warning = warning;
        return this;
    }

    @Override
    public Warning warning() {
        return warning;
    }

    @Override
    public Class<Boolean> valueType() {
        return Boolean.class;
    }
}
