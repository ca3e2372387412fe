package main.walksy.lib.core.utils;

import java.util.Locale;

/**
 * Display names for enum constants.
 */
public final class EnumNames {

    private EnumNames() {
    }

    /** The constant's name in words: {@code TOP_RIGHT} reads "Top Right". */
    public static String pretty(Enum<?> value) {
        StringBuilder out = new StringBuilder();
        for (String word : value.name().split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
