package main.walksy.lib.api.config.option;

/**
 * The rule a list option applies to typed entry names.
 */
public enum EntryNameRule {
    /** Names are kept as typed. */
    NONE;

    /** The name under this rule; never null, possibly empty. */
    public String clean(String name) {
        return switch (this) {
            case NONE -> name == null ? "" : name;
        };
    }
}
