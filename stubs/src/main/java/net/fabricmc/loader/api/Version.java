// Stand-in for the mod loader's version type (net.fabricmc.loader.api.Version): only what this project calls.
package net.fabricmc.loader.api;

import org.jetbrains.annotations.Nullable;

/**
 * A semantic version {@code 1.2.3-pre.1+build}: numbers compare numerically (missing ones count as
 * 0), a pre-release sorts before its release, build metadata is ignored. A version read from a mod
 * file that is not semantic compares by its text.
 */
public final class Version implements Comparable<Version> {
    private final String friendly;
    @Nullable
    private final int[] numbers;
    @Nullable
    private final String[] preRelease;

    private Version(String friendly, @Nullable int[] numbers, @Nullable String[] preRelease) {
        this.friendly = friendly;
        this.numbers = numbers;
        this.preRelease = preRelease;
    }

    public static Version parse(String text) throws VersionParsingException {
        String core = text.strip();
        int plus = core.indexOf('+');
        if (plus >= 0) core = core.substring(0, plus);
        String[] pre = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            pre = core.substring(dash + 1).split("\\.", -1);
            core = core.substring(0, dash);
            for (String part : pre) {
                if (part.isEmpty()) throw new VersionParsingException("Empty pre-release part in " + text);
            }
        }
        String[] parts = core.split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit)) {
                throw new VersionParsingException("Not a semantic version: " + text);
            }
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new VersionParsingException("Version number too large in " + text);
            }
        }
        return new Version(text, numbers, pre);
    }

    /** The loader's reading of a mod file: semantic where it parses, plain text otherwise. */
    static Version of(String text) {
        try {
            return parse(text);
        } catch (VersionParsingException e) {
            return new Version(text, null, null);
        }
    }

    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public int compareTo(Version other) {
        if (numbers == null || other.numbers == null) {
            return friendly.compareTo(other.friendly);
        }
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        if (preRelease == null || other.preRelease == null) {
            return preRelease == other.preRelease ? 0 : preRelease == null ? 1 : -1;
        }
        for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
            int order = comparePart(preRelease[i], other.preRelease[i]);
            if (order != 0) return order;
        }
        return Integer.compare(preRelease.length, other.preRelease.length);
    }

    /** Numeric parts compare as numbers and sort before text parts. */
    private static int comparePart(String a, String b) {
        boolean numA = a.chars().allMatch(Character::isDigit);
        boolean numB = b.chars().allMatch(Character::isDigit);
        if (numA && numB) return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
        if (numA != numB) return numA ? -1 : 1;
        return a.compareTo(b);
    }
}
