/*
 * Record holding one tick of a player's movement: the from and to positions, per-axis and
 * horizontal deltas, and ground and environment flags, plus two predicates derived from them.
 */
package com.torvetro.anticheat.check.movement;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Immutable per-tick movement context shared across movement checks.
 */
public record MoveData(
        Player player,
        Location from,
        Location to,
        double deltaX,
        double deltaY,
        double deltaZ,
        double deltaXZ,
        boolean onGround,
        boolean lastOnGround,
        boolean clientOnGround,
        boolean inLiquid,
        boolean onClimbable,
        boolean specialNearby,
        boolean chunksLoaded
) {
    /**
     * True only when all three axis deltas are exactly zero; deltaXZ is not consulted.
     */
    public boolean stationary() {
        return deltaX == 0.0 && deltaY == 0.0 && deltaZ == 0.0;
    }

    public boolean rotationOnly() {
        // Needs a stationary tick plus a yaw or pitch change, using exact float comparison.
        return stationary() && (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch());
    }
}
