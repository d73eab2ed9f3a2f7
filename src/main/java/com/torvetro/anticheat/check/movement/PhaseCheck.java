/*
 * Flags players whose destination position lies inside solid blocks, as judged by
 * BlockUtil.isInsideSolid. Consecutive hits fill a buffer, and the check fails and clears the
 * buffer once it reaches bufferLimit.
 */
package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

/**
 * Anti-phase: detects players standing inside solid collision blocks, which
 * normal survival movement can never produce.
 */
public final class PhaseCheck extends MovementCheck {

    public PhaseCheck(AntiCheatPlugin plugin) {
        super(plugin, "phase", "Phase");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        // Unlike the other exemptions, this skips without a reward, so the buffer is left
        // unchanged.
        if (!move.chunksLoaded()) {
            return;
        }
        if (move.player().isFlying() || move.player().getAllowFlight()
                || move.player().isGliding() || move.player().isInsideVehicle()) {
            reward(data, 1.0);
            return;
        }

        if (!BlockUtil.isInsideSolid(move.player(), move.to())) {
            reward(data, 1.0);
            return;
        }

        // One violation point per tick spent inside a block; any clear tick rewards instead.
        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("inside solid at %.1f,%.1f,%.1f",
                    move.to().getX(), move.to().getY(), move.to().getZ()));
            data.resetBuffer(id());
        }
    }
}
