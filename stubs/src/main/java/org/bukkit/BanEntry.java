// Stand-in for Bukkit's org.bukkit.BanEntry: one ban with its reason, source and optional expiry.
package org.bukkit;

import java.util.Date;

public class BanEntry<T> {
    private final T target;
    private final String reason, source;
    private final Date expiration;

    public BanEntry(T target, String reason, Date expiration, String source) {
        this.target = target; this.reason = reason; this.expiration = expiration; this.source = source;
    }

    public T getBanTarget() { return target; }
    public String getReason() { return reason; }
    public String getSource() { return source; }
    /** Null for a permanent ban. */
    public Date getExpiration() { return expiration; }
    public boolean isExpired() { return expiration != null && expiration.getTime() <= System.currentTimeMillis(); }
    @Override public String toString() { return "BanEntry{" + target + ", " + reason + ", until " + (expiration == null ? "forever" : expiration) + "}"; }
}
