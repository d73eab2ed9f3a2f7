package com.torvetro.anticheat.check;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.violation.PunishmentSettings;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Base class for every check.
 *
 * <p>A check answers one question: "is this player's behaviour plausible?"
 * It never punishes anyone directly. Instead it calls {@link #fail} whenever
 * the evidence looks bad, and the violation manager decides whether and how
 * to escalate.
 *
 * <p>Buffers belong to the {@link PlayerData}, keyed by {@link #id()}.
 */
public abstract class Check {

    protected final AntiCheatPlugin plugin;

    private final String id;
    private final CheckCategory category;
    private final String displayName;

    /**
     * These fields are volatile because bind() may rewrite them on reload while checks read them
     * on other threads.
     */
    private volatile boolean enabled = true;
    private volatile double maxVl = 20.0;
    private volatile double bufferLimit = 5.0;
    private volatile double decayAmount = 1.0;
    private volatile int decayIntervalSeconds = 20;
    private volatile boolean setback;
    private volatile PunishmentSettings punishment = PunishmentSettings.none();
    private volatile ConfigurationSection section;

    protected Check(final AntiCheatPlugin plugin, final String id, final CheckCategory category,
                    final String displayName) {
        this.plugin = plugin;
        this.id = id;
        this.category = category;
        this.displayName = displayName;
    }

    /** Stable machine id. Config sections and buffers are keyed by it. */
    public final String id() {
        return id;
    }

    public final CheckCategory category() {
        return category;
    }

    public final String displayName() {
        return displayName;
    }

    /**
     * Reads this check's options from {@code checks.<id>.*}.
     *
     * <p>Called at enable and again on reload. Subclasses with their own
     * tunables override {@link #onConfigured} rather than this, so the common
     * fields (enabled, buffer, decay) are never forgotten.
     */
    public final void bind(final ConfigurationSection section) {
        // The section is stored even when null so option() falls back to its defaults. The common
        // fields keep whatever values were last bound, which on a first bind are the initial
        // values above.
        this.section = section;
        if (section == null) {
            // Unmapped check: keep the defaults.
            return;
        }

        this.enabled = section.getBoolean("enabled", this.enabled);
        this.maxVl = section.getDouble("max-vl", this.maxVl);
        this.bufferLimit = section.getDouble("buffer", this.bufferLimit);
        this.setback = section.getBoolean("setback", this.setback);

        final ConfigurationSection decay = section.getConfigurationSection("decay");
        if (decay != null) {
            this.decayAmount = decay.getDouble("amount", this.decayAmount);
            // Missing decay keys keep their current values, so a partial decay block overrides
            // only what it names.
            this.decayIntervalSeconds = decay.getInt("interval-seconds", this.decayIntervalSeconds);
        }

        // The punishment is rebuilt on every bind, so a reload replaces it whole rather than
        // merging.
        this.punishment = PunishmentSettings.from(section.getConfigurationSection("punishment"));
        onConfigured(section);
    }

    /** Hook for per-check options, read after the common ones are bound. */
    protected void onConfigured(final ConfigurationSection section) {
    }

    /** A check-specific double, falling back to the supplied default. */
    protected final double option(final String key, final double fallback) {
        // The section is copied once so the null test and the read see the same section even if a
        // reload rebinds it concurrently.
        final ConfigurationSection local = this.section;
        return local == null ? fallback : local.getDouble(key, fallback);
    }

    /** A check-specific int, falling back to the supplied default. */
    protected final int option(final String key, final int fallback) {
        final ConfigurationSection local = this.section;
        return local == null ? fallback : local.getInt(key, fallback);
    }

    /** A check-specific boolean, falling back to the supplied default. */
    protected final boolean option(final String key, final boolean fallback) {
        final ConfigurationSection local = this.section;
        return local == null ? fallback : local.getBoolean(key, fallback);
    }

    public final boolean enabled() {
        return enabled;
    }

    public final void enabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final double maxVl() {
        return maxVl;
    }

    public final double bufferLimit() {
        return bufferLimit;
    }

    public final double decayAmount() {
        return decayAmount;
    }

    public final int decayIntervalSeconds() {
        return decayIntervalSeconds;
    }

    public final boolean setback() {
        return setback;
    }

    public final PunishmentSettings punishment() {
        return punishment;
    }

    /** Records one failed check, letting the violation system decide what to do. */
    protected final void fail(final PlayerData data, final double amount, final String details) {
        // The amount is passed on as given. Escalation and buffering are decided by the violation
        // manager.
        plugin.violations().flag(this, data, amount, details);
    }

    /** Records one failed check with no extra detail. */
    protected final void fail(final PlayerData data, final double amount) {
        fail(data, amount, "");
    }

    /** Lowers this check's buffer after clean behaviour. */
    protected final void reward(final PlayerData data, final double amount) {
        // The amount's sign is ignored, so reward(data, 2) and reward(data, -2) both lower the
        // buffer by 2.
        data.addBuffer(id, -Math.abs(amount), bufferLimit);
    }

    @Override
    public String toString() {
        return displayName + "[" + id + "]";
    }
}
