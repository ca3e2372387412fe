package main.walksy.lib.core.utils;

import java.util.List;

/**
 * The game's legacy text colour codes, written {@code &} plus a code character.
 */
public final class LegacyText {

    /** One colour code and its colour. */
    public record Swatch(char code, int argb) {
    }

    private static final List<Swatch> SWATCHES = List.of(
            new Swatch('0', 0xFF000000), new Swatch('1', 0xFF0000AA),
            new Swatch('2', 0xFF00AA00), new Swatch('3', 0xFF00AAAA),
            new Swatch('4', 0xFFAA0000), new Swatch('5', 0xFFAA00AA),
            new Swatch('6', 0xFFFFAA00), new Swatch('7', 0xFFAAAAAA),
            new Swatch('8', 0xFF555555), new Swatch('9', 0xFF5555FF),
            new Swatch('a', 0xFF55FF55), new Swatch('b', 0xFF55FFFF),
            new Swatch('c', 0xFFFF5555), new Swatch('d', 0xFFFF55FF),
            new Swatch('e', 0xFFFFFF55), new Swatch('f', 0xFFFFFFFF));

    private LegacyText() {
    }

    /** The sixteen colour codes, {@code 0} to {@code f}. */
    public static List<Swatch> colorSwatches() {
        return SWATCHES;
    }

    /** The colour of the first colour code in {@code legacyText}, or {@code fallbackArgb} when it has none. */
    public static int colorOf(String legacyText, int fallbackArgb) {
        for (int i = 0; i + 1 < legacyText.length(); i++) {
            if (legacyText.charAt(i) != '&') continue;
            char code = Character.toLowerCase(legacyText.charAt(i + 1));
            for (Swatch swatch : SWATCHES) {
                if (swatch.code() == code) return swatch.argb();
            }
        }
        return fallbackArgb;
    }
}
