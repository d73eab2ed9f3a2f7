package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Anti-NoFall: detects clients reporting they are on the ground while the
 * server knows the player is still falling (fall damage bypass usually done by
 * lying about onGround in position packets).
 */
public final class NoFallCheck extends MovementCheck {

    public NoFallCheck(AntiCheatPlugin plugin) {
        super(plugin, "nofall", "NoFall");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        if (move.inLiquid() || move.onClimbable() || move.specialNearby() || !move.chunksLoaded()
                || move.player().isFlying() || move.player().getAllowFlight()
                || move.player().isGliding()) {
            reward(data, 1.0);
            return;
        }

        // Server physics: not on ground, falling. Client claims onGround.
        boolean clientLied = move.clientOnGround() && !move.onGround() && move.deltaY() < -0.05;
        // The -0.05 margin keeps tiny downward deltas from counting. A ground claim while rising
        // or level never counts.
        if (!clientLied) {
            reward(data, 1.0);
            return;
        }

        // Each mismatch adds 1 and every clean tick rewards, so the buffer fills only on repeated
        // mismatches. It is emptied after each flag.
        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("client=ground server=air dy=%.3f fall=%.1f",
                    move.deltaY(), move.player().getFallDistance()));
            data.resetBuffer(id());
        }
    }
}
