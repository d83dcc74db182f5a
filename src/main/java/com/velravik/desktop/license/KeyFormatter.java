/*
 * Turns typed purchase keys into one canonical string, checks its shape and regroups it for
 * display. format calls normalize itself, so it takes raw input, and null input gives an empty
 * result.
 */
package com.velravik.desktop.license;

import java.util.Locale;

/**
 * Purchase keys: hex digits, 16 or 24 of them, shown in groups of four joined by dashes. Typed
 * keys are normalized first: separators dropped, lower case, and the letters easily taken for
 * digits ({@code o}, {@code i}, {@code l}) read as those digits.
 */
public final class KeyFormatter {

    private static final int GROUP_LENGTH = 4;

    private KeyFormatter() {
    }

    /** The canonical form: no separators or spaces, lower case, look-alike letters as digits. */
    public static String normalize(String key) {
        if (key == null) {
            return "";
        }
        // Separators are stripped before the look-alike letters are mapped, so "ABCD-EF0l" becomes
        // "abcdef01".
        return key.toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_.]", "")
                .replace('o', '0').replace('i', '1').replace('l', '1');
    }

    /** Whether a normalized key has the form of a purchase key. */
    public static boolean isValid(String normalized) {
        return normalized != null && normalized.matches("[0-9a-f]{16}|[0-9a-f]{24}");
    }

    /** The key for display: normalized, in groups of four separated by dashes. */
    public static String format(String key) {
        String plain = normalize(key);
        StringBuilder shown = new StringBuilder();
        // Groups from the left, so a length that is not a multiple of four leaves a short last
        // group: 18 characters give four groups of four and one group of two.
        for (int i = 0; i < plain.length(); i += GROUP_LENGTH) {
            if (i > 0) {
                shown.append('-');
            }
            shown.append(plain, i, Math.min(plain.length(), i + GROUP_LENGTH));
        }
        return shown.toString();
    }
}
