package com.torvetro.anticheat.player;

import java.util.ArrayDeque;
import java.util.Deque;

/** The most recent arm-swing times of one player, for click-timing analysis. */
public final class ClickHistory {

    private static final int CAPACITY = 50;

    private final Deque<Long> times = new ArrayDeque<>();

    public synchronized void record(long millis) {
        if (times.size() >= CAPACITY) {
            times.pollFirst();
        }
        times.addLast(millis);
    }

    public synchronized int size() {
        return times.size();
    }

    /** Gaps between consecutive swings, oldest first. */
    public synchronized long[] intervals() {
        long[] out = new long[Math.max(0, times.size() - 1)];
        Long previous = null;
        int i = 0;
        for (Long time : times) {
            if (previous != null) {
                out[i++] = time - previous;
            }
            previous = time;
        }
        return out;
    }

    public synchronized void clear() {
        times.clear();
    }

    public static double standardDeviation(long[] values) {
        if (values.length == 0) {
            return 0.0;
        }
        double mean = mean(values);
        double sum = 0.0;
        for (long value : values) {
            sum += (value - mean) * (value - mean);
        }
        return Math.sqrt(sum / values.length);
    }

    /** Clicks per second implied by the mean interval (a mean under 1 ms counts as 1 ms). */
    public static double clicksPerSecond(long[] intervals) {
        return intervals.length == 0 ? 0.0 : 1000.0 / Math.max(1.0, mean(intervals));
    }

    /** Share of intervals within {@code toleranceMs} of the interval before them. */
    public static double duplicateRatio(long[] intervals, int toleranceMs) {
        if (intervals.length < 2) {
            return 0.0;
        }
        int duplicates = 0;
        for (int i = 1; i < intervals.length; i++) {
            if (Math.abs(intervals[i] - intervals[i - 1]) <= toleranceMs) {
                duplicates++;
            }
        }
        return duplicates / (double) (intervals.length - 1);
    }

    private static double mean(long[] values) {
        double sum = 0.0;
        for (long value : values) {
            sum += value;
        }
        return sum / values.length;
    }
}
