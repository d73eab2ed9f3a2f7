// Stand-in for Bukkit's org.bukkit.BanList (a class here): bans that lapse at their expiry.
package org.bukkit;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BanList<T> {
    /**
     * Bans are kept only in memory in this stub, while the server's own ban lists are saved to
     * files.
     */
    private final List<BanEntry<T>> entries = new CopyOnWriteArrayList<>();

    /** Whether a ban on {@code banned} covers {@code target}. */
    protected abstract boolean matches(T banned, T target);

    public BanEntry<T> addBan(T target, String reason, Date expires, String source) {
        pardon(target);
        BanEntry<T> entry = new BanEntry<>(target, reason, expires, source);
        entries.add(entry);
        return entry;
    }
    public BanEntry<T> addBan(T target, String reason, Duration duration, String source) {
        return addBan(target, reason, duration == null ? null : new Date(System.currentTimeMillis() + duration.toMillis()), source);
    }
    public BanEntry<T> getBanEntry(T target) {
        entries.removeIf(BanEntry::isExpired);
        return entries.stream().filter(e -> matches(e.getBanTarget(), target)).findFirst().orElse(null);
    }
    public boolean isBanned(T target) { return getBanEntry(target) != null; }
    public void pardon(T target) { entries.removeIf(e -> matches(e.getBanTarget(), target)); }
}
