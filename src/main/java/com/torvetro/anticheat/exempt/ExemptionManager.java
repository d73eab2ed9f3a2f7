package com.torvetro.anticheat.exempt;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.player.PlayerData;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Central registry of why a player is currently exempt from checks: timed
 * grace periods (teleport, world change, respawn, vehicle state, ...), ping,
 * and operator/bypass status all resolve through here.
 */
public final class ExemptionManager {

    private final AntiCheatPlugin plugin;
    private final Map<ExemptType, Integer> durations = new EnumMap<>(ExemptType.class);

    /** Exemptions that only silence movement-category checks. */
    private static final ExemptType[] MOVEMENT_ONLY = {
            ExemptType.VEHICLE, ExemptType.ELYTRA, ExemptType.RIPTIDE, ExemptType.LEVITATION,
            ExemptType.SLOW_FALLING, ExemptType.JUMP_BOOST, ExemptType.PISTON,
            ExemptType.BUBBLE_COLUMN, ExemptType.CLIMBABLE, ExemptType.SLIME,
            ExemptType.LAUNCH
    };

    /** Exemptions that should silence every check, not just movement-based ones. */
    private static final ExemptType[] GLOBAL = {
            ExemptType.TELEPORT, ExemptType.RESPAWN, ExemptType.WORLD_CHANGE,
            ExemptType.JOIN, ExemptType.CHUNK_NOT_LOADED, ExemptType.GAMEMODE,
            ExemptType.EXPLOSION
    };

    public ExemptionManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clearing first means a reload drops old values. A missing section or key falls back to
     * defaultTicks, and negative values clamp to 0, which turns that exemption off.
     */
    public void bindConfig() {
        this.durations.clear();
        final ConfigurationSection section = this.plugin.configs().main().getConfigurationSection("exemptions.durations");
        for (ExemptType type : ExemptType.values()) {
            int ticks = section == null ? type.defaultTicks() : section.getInt(type.configKey(), type.defaultTicks());
            this.durations.put(type, Math.max(0, ticks));
        }
    }

    public int ticksFor(ExemptType type) {
        // Falls back to the built-in default when bindConfig has not filled the map yet.
        return this.durations.getOrDefault(type, type.defaultTicks());
    }

    /** Grants an exemption using its configured duration. */
    public void exempt(PlayerData data, ExemptType type) {
        // A zero duration, e.g. one configured off, grants nothing.
        int ticks = ticksFor(type);
        if (ticks > 0) {
            // Ticks to milliseconds, e.g. TELEPORT's 20 ticks becomes 1000 ms. The long literal
            // keeps the product out of int arithmetic.
            data.exempt(type, ticks * 50L);
        }
    }

    /** Grants an exemption with a custom duration, in ticks. */
    public void exempt(PlayerData data, ExemptType type, int ticks) {
        // Zero or negative custom durations are ignored rather than granted.
        if (ticks > 0) {
            data.exempt(type, ticks * 50L);
        }
    }

    /**
     * Whether {@code data} should be skipped by {@code check} right now: true
     * for bypassing players, operators (when {@code exempt-op} is on), manual
     * or permission exemptions for the check, an active {@link #GLOBAL} grace
     * period, or - for movement checks only - ping above the limit, low TPS,
     * knockback, or any active exemption in {@link #MOVEMENT_ONLY}.
     */
    public boolean isExempt(PlayerData data, Check check) {
        if (data.bypass()) {
            return true;
        }
        if (data.operator() && this.plugin.configs().exemptOp()) {
            return true;
        }
        if (data.isManuallyExempt(check.id()) || data.hasPermissionBypass(check.id())) {
            return true;
        }
        for (ExemptType type : GLOBAL) {
            if (data.isExempt(type)) {
                return true;
            }
        }
        // Everything below applies only to movement checks. Other categories stop here.
        if (check.category() != CheckCategory.MOVEMENT) {
            return false;
        }
        // Ping above the configured limit exempts at once, even with no HIGH_PING grant active.
        if (data.ping() > this.plugin.configs().maxPing() || data.isExempt(ExemptType.HIGH_PING)) {
            return true;
        }
        if (data.isExempt(ExemptType.LOW_TPS)) {
            return true;
        }
        for (ExemptType type : MOVEMENT_ONLY) {
            if (data.isExempt(type)) {
                return true;
            }
        }
        return data.isExempt(ExemptType.KNOCKBACK);
    }

    public boolean isExempt(PlayerData data, ExemptType type) {
        return data.isExempt(type);
    }
}
