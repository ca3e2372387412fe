package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;

/**
 * A named tab of a config: its groups, then its loose options.
 */
public final class Category {

    private final String name;
    private final boolean library;
    private final List<OptionGroup> groups;
    private final List<Option<?>> options;

    private Category(Builder builder) {
        this.name = builder.name;
        this.library = builder.library;
        this.groups = List.copyOf(builder.groups);
        this.options = List.copyOf(builder.options);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    public List<OptionGroup> groups() {
        return groups;
    }

    /** The options outside any group. */
    public List<Option<?>> options() {
        return options;
    }

    /** The loose options, then every group's options, in order. */
    public List<Option<?>> allOptions() {
        List<Option<?>> all = new ArrayList<>(options);
        for (OptionGroup group : groups) {
            all.addAll(group.getOptions());
        }
        return all;
    }

    public static final class Builder {
        private final String name;
        private boolean library;
        private final List<OptionGroup> groups = new ArrayList<>();
        private final List<Option<?>> options = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        /** Marks one of the library's own pages. */
        public Builder library() {
            this.library = true;
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        /** Adds an option outside any group. */
        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Category build() {
            return new Category(this);
        }
    }
}
