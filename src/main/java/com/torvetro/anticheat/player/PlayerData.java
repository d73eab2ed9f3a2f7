package com.torvetro.anticheat.player;

import com.torvetro.anticheat.exempt.ExemptType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;

/**
 * Everything the plugin tracks about one online player: identity, toggles,
 * check buffers and scratch values, violation levels, the punishment ledger,
 * exemptions and setback state.
 *
 * <p>Touched from the main thread and from async tasks, so every map is a
 * {@link ConcurrentHashMap} and every plain field is volatile.
 */
public final class PlayerData {

    private final UUID uuid;
    private final String name;

    private volatile String address = "unknown";
    private volatile int ping;
    private volatile boolean bypass;
    private volatile boolean operator;
    private volatile boolean alertsEnabled = true;
    private volatile boolean verboseEnabled;
    private volatile String clientBrand = "unknown";
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    private final Map<String, Double> scratch = new ConcurrentHashMap<>();
    private final Map<String, Double> violations = new ConcurrentHashMap<>();
    /** Tier thresholds already punished in the current streak, per check id (or "__global__"). */
    private final Map<String, Set<Double>> punishedTiers = new ConcurrentHashMap<>();
    private volatile long lastFlagged;

    /** Exemption expiry, epoch millis. */
    private final Map<ExemptType, Long> exemptions = new ConcurrentHashMap<>();
    private final Set<String> manualExemptions = ConcurrentHashMap.newKeySet();
    private final Set<String> permissionBypass = ConcurrentHashMap.newKeySet();

    private volatile Location safeLocation;
    private final AtomicLong lastSetback = new AtomicLong();

    private final ClickHistory clickHistory = new ClickHistory();
    private final MovementHistory movementHistory = new MovementHistory();

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }

    public String address() { return address; }
    public void address(String address) { this.address = address == null ? "unknown" : address; }

    public int ping() { return ping; }
    public void ping(int ping) { this.ping = ping; }

    public boolean bypass() { return bypass; }
    public void bypass(boolean bypass) { this.bypass = bypass; }

    public boolean operator() { return operator; }
    public void operator(boolean operator) { this.operator = operator; }

    public boolean alertsEnabled() { return alertsEnabled; }
    public void alertsEnabled(boolean on) { this.alertsEnabled = on; }

    public boolean verboseEnabled() { return verboseEnabled; }
    public void verboseEnabled(boolean on) { this.verboseEnabled = on; }

    public String clientBrand() { return clientBrand; }
    public void clientBrand(String brand) { this.clientBrand = brand; }

    public Set<String> channels() { return Collections.unmodifiableSet(channels); }
    public void addChannel(String channel) { channels.add(channel); }

    // ---------------------------------------------------------- buffers and scratch

    /** Adds {@code delta} to a check's buffer and returns the new value, kept within 0..limit. */
    public double addBuffer(String id, double delta, double limit) {
        return buffers.compute(id, (key, old) -> Math.max(0.0, Math.min(limit, (old == null ? 0.0 : old) + delta)));
    }

    public void resetBuffer(String id) { buffers.remove(id); }

    public double scratch(String key, double fallback) { return scratch.getOrDefault(key, fallback); }
    public void setScratch(String key, double value) { scratch.put(key, value); }
    /** Adds to a scratch value (absent counts as 0) and returns the new value. */
    public double addScratch(String key, double delta) { return scratch.merge(key, delta, Double::sum); }
    public void clearScratch(String key) { scratch.remove(key); }

    // ------------------------------------------------------------------ violations

    /** Raises a check's violation level and returns the new level. */
    public double addViolation(String id, double amount) { return violations.merge(id, amount, Double::sum); }

    /** A copy of the levels above 0, sorted by check id. */
    public Map<String, Double> violationLevels() {
        Map<String, Double> copy = new TreeMap<>();
        violations.forEach((id, vl) -> { if (vl > 0) copy.put(id, vl); });
        return copy;
    }

    /** Lowers a level, never below 0; reaching 0 ends the check's punishment streak. */
    public void decayViolation(String id, double amount) {
        if (violations.computeIfPresent(id, (key, vl) -> vl - amount > 0 ? vl - amount : null) == null) {
            endStreak(id);
        }
    }

    public void resetViolation(String id) {
        violations.remove(id);
        endStreak(id);
    }

    public void resetAllViolations() {
        violations.clear();
        punishedTiers.clear();
    }

    private void endStreak(String id) {
        punishedTiers.remove(id);
        if (violations.isEmpty()) {
            punishedTiers.clear();
        }
    }

    public void markFlagged() { lastFlagged = System.currentTimeMillis(); }

    /** Whether any check flagged this player in the last {@code millis}. */
    public boolean flaggedWithin(long millis) { return System.currentTimeMillis() - lastFlagged < millis; }

    /** Records that the tier at {@code vl} fired; false when it already fired in this streak. */
    public boolean markTierPunished(String key, double vl) {
        return punishedTiers.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(vl);
    }

    public void clearPunishedTiers(String key) { punishedTiers.remove(key); }

    // ------------------------------------------------------------------ exemptions

    /** Exempts for {@code millis} from now; a longer exemption already running is kept. */
    public void exempt(ExemptType type, long millis) {
        exemptions.merge(type, System.currentTimeMillis() + millis, Math::max);
    }

    public boolean isExempt(ExemptType type) {
        Long until = exemptions.get(type);
        return until != null && until > System.currentTimeMillis();
    }

    public List<ExemptType> activeExemptions() {
        List<ExemptType> active = new ArrayList<>();
        for (ExemptType type : ExemptType.values()) {
            if (isExempt(type)) {
                active.add(type);
            }
        }
        return active;
    }

    /** True when the check, or {@code all}, is manually exempted. */
    public boolean isManuallyExempt(String id) {
        return manualExemptions.contains("all") || manualExemptions.contains(id);
    }

    public void setManuallyExempt(String id, boolean on) {
        if (on) manualExemptions.add(id); else manualExemptions.remove(id);
    }

    public Set<String> manualExemptions() { return Set.copyOf(manualExemptions); }

    public void setPermissionBypass(String id, boolean on) {
        if (on) permissionBypass.add(id); else permissionBypass.remove(id);
    }

    public boolean hasPermissionBypass(String id) { return permissionBypass.contains(id); }

    // -------------------------------------------------------------------- setbacks

    public Location safeLocation() {
        Location safe = safeLocation;
        return safe == null ? null : safe.clone();
    }

    public void safeLocation(Location location) { this.safeLocation = location == null ? null : location.clone(); }

    /** True (and starts the cooldown) when no setback happened in the last {@code cooldownMs}. */
    public boolean tryConsumeSetback(long cooldownMs) {
        long now = System.currentTimeMillis();
        long last = lastSetback.get();
        return now - last >= cooldownMs && lastSetback.compareAndSet(last, now);
    }

    public ClickHistory clickHistory() { return clickHistory; }
    public MovementHistory movementHistory() { return movementHistory; }
}
