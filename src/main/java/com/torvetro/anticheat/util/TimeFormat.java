package com.torvetro.anticheat.util;

/** Short relative times for staff-facing lists. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** How long ago {@code epochMillis} was, e.g. {@code 5m ago}. */
    public static String ago(long epochMillis) {
        // Times in the future clamp to "0s ago".
        long seconds = Math.max(0L, (System.currentTimeMillis() - epochMillis) / 1000L);
        if (seconds < 60) return seconds + "s ago";
        // Whole units round down, so 119 seconds reads "1m ago".
        if (seconds < 3_600) return seconds / 60 + "m ago";
        if (seconds < 86_400) return seconds / 3_600 + "h ago";
        return seconds / 86_400 + "d ago";
    }
}
