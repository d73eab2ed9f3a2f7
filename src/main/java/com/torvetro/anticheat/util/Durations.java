package com.torvetro.anticheat.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Short duration strings such as {@code 30d}, {@code 12h} or {@code 1d6h}; null means permanent. */
public final class Durations {

    private static final String UNITS = "smhdw";
    /**
     * Indexed in step with UNITS, so the unit letter at position i is worth SECONDS[i] seconds.
     */
    private static final long[] SECONDS = {1L, 60L, 3_600L, 86_400L, 604_800L};
    private static final Pattern PART = Pattern.compile("(\\d{1,9})([smhdw])");

    private Durations() {
    }

    /** Parses {@code text}; {@code permanent}, a zero span or anything unreadable gives {@code fallback}. */
    public static Duration parse(String text, Duration fallback) {
        String value = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // The whole string must be number-unit parts back to back, so "1d 6h" with an inner space,
        // "1.5h" or "permanent" all give the fallback.
        if (!value.matches("(\\d{1,9}[smhdw])+")) {
            return fallback;
        }
        long total = 0L;
        Matcher part = PART.matcher(value);
        while (part.find()) {
            // For "1d6h" this is 86400 + 6 * 3600 = 108000 seconds; nine digits of weeks still
            // fits in a long.
            total += Long.parseLong(part.group(1)) * SECONDS[UNITS.indexOf(part.group(2).charAt(0))];
        }
        return total > 0 ? Duration.ofSeconds(total) : fallback;
    }

    /** The same short form ({@code 1d6h}), or {@code permanent} for null. */
    public static String format(Duration duration) {
        if (duration == null) {
            return "permanent";
        }
        long left = duration.getSeconds();
        StringBuilder out = new StringBuilder();
        // Starts at days and never writes weeks, so 14 days prints "14d"; 90061 seconds prints
        // "1d1h1m1s".
        for (int i = 3; i >= 0; i--) {
            if (left >= SECONDS[i]) {
                out.append(left / SECONDS[i]).append(UNITS.charAt(i));
                left %= SECONDS[i];
            }
        }
        // A zero or negative span prints "0s".
        return out.length() == 0 ? "0s" : out.toString();
    }
}
