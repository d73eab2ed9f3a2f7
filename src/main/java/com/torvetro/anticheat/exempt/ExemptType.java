package com.torvetro.anticheat.exempt;

import java.util.Locale;

/**
 * Reasons a player can be exempted from checks for a short, automatically
 * expiring window. {@link #defaultTicks()} is the built-in baseline; each value
 * can be overridden under {@code exemptions.durations} in the main config.
 */
public enum ExemptType {
    /**
     * Durations are in server ticks. ExemptionManager turns them into milliseconds at 50 ms per
     * tick.
     */
    TELEPORT(20),
    RESPAWN(40),
    WORLD_CHANGE(60),
    JOIN(40),
    VEHICLE(20),
    ELYTRA(40),
    RIPTIDE(40),
    LEVITATION(20),
    SLOW_FALLING(20),
    JUMP_BOOST(10),
    PISTON(20),
    BUBBLE_COLUMN(20),
    CLIMBABLE(10),
    KNOCKBACK(20),
    LAUNCH(140),
    CHUNK_NOT_LOADED(20),
    GAMEMODE(20),
    HIGH_PING(20),
    EXPLOSION(20),
    SLIME(20),
    LOW_TPS(60);

    private final int defaultTicks;

    ExemptType(final int defaultTicks) {
        this.defaultTicks = defaultTicks;
    }

    public int defaultTicks() {
        return this.defaultTicks;
    }

    /**
     * Config key form of the name, e.g. CHUNK_NOT_LOADED becomes "chunk-not-loaded". Locale.ROOT
     * keeps the lowercasing the same on every server locale.
     */
    public String configKey() {
        return this.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
