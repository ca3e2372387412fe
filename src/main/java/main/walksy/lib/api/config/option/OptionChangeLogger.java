package main.walksy.lib.api.config.option;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import main.walksy.lib.core.config.serialization.ConfigSerializer;

/**
 * The per-option change log: every announced change (a value set outside loading, or a reset) is
 * recorded with the option's name and its new value, newest last. It also decides whether a value
 * change raises its change event: loading a config runs inside {@link #suppress(Runnable)}, so
 * restored values fire no handlers and are not logged.
 */
public final class OptionChangeLogger {

    /** How many changes the log keeps; older ones drop off. */
    private static final int CAPACITY = 200;

    /** One logged change: when, which option, and its value afterwards as the config file writes it. */
    public record Entry(long timeMillis, String option, String value) {
    }

    private final Deque<Entry> entries = new ArrayDeque<>();
    /** The last logged or remembered value of each option; options are compared by identity. */
    private final Map<Option<?>, String> known = new WeakHashMap<>();
    private int suppressed;

    /** Runs {@code body} with option-change events held back; calls nest. */
    public void suppress(Runnable body) {
        suppressed++;
        try {
            body.run();
        } finally {
            suppressed--;
        }
    }

    /** Whether change events are currently held back. */
    public boolean isSuppressed() {
        return suppressed > 0;
    }

    /** Records that {@code option} changed to its current value. */
    public void log(Option<?> option) {
        String value = valueText(option);
        known.put(option, value);
        entries.addLast(new Entry(System.currentTimeMillis(), option.getName(), value));
        if (entries.size() > CAPACITY) entries.removeFirst();
    }

    /** Takes the current value of {@code option} as known without logging it, as after loading. */
    public void remember(Option<?> option) {
        known.put(option, valueText(option));
    }

    /** Whether {@code option} holds a value other than the one last logged or remembered. */
    public boolean isUnannounced(Option<?> option) {
        String value = known.get(option);
        return value != null && !value.equals(valueText(option));
    }

    /** The logged changes, oldest first. */
    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** The option's value as its config file holds it; plain text for a type the file does not hold. */
    static String valueText(Option<?> option) {
        try {
            return ConfigSerializer.GSON.toJson(option.getValue(), option.getType());
        } catch (RuntimeException e) {
            return String.valueOf(option.getValue());
        }
    }
}
