package com.torvetro.anticheat.player;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.bukkit.Location;

/**
 * Recent timed positions of one player, so a hit can be judged against where
 * the victim stood when the attacker saw them.
 */
public final class MovementHistory {

    private static final int CAPACITY = 40;

    /** One recorded position and when it was taken. */
    public record Snapshot(long time, double x, double y, double z) { }

    private final Deque<Snapshot> snapshots = new ArrayDeque<>();

    public synchronized void record(Location at) {
        if (snapshots.size() >= CAPACITY) {
            snapshots.pollFirst();
        }
        snapshots.addLast(new Snapshot(System.currentTimeMillis(), at.getX(), at.getY(), at.getZ()));
    }

    /** The position in force {@code millis} ago, or null when none is recorded from that far back. */
    public synchronized Snapshot atMillisAgo(long millis) {
        long target = System.currentTimeMillis() - millis;
        for (Iterator<Snapshot> it = snapshots.descendingIterator(); it.hasNext(); ) {
            Snapshot snapshot = it.next();
            if (snapshot.time() <= target) {
                return snapshot;
            }
        }
        return null;
    }

    public synchronized void clear() {
        snapshots.clear();
    }
}
