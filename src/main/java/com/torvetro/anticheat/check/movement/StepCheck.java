/*
 * Flags upward moves between two grounded ticks that rise higher than the step height plus any
 * jump-boost allowance and tolerance. Over-limit ticks fill a buffer, and the check fails and
 * clears the buffer once it reaches bufferLimit; all other ticks are rewarded.
 */
package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Anti-Step: detects upward step height exceeding what the block
 * geometry allows when grounded.
 */
public final class StepCheck extends MovementCheck {

    private static final double MAX_STEP = 0.6; // vanilla step height

    public StepCheck(AntiCheatPlugin plugin) {
        super(plugin, "step", "Step");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        if (move.inLiquid() || move.onClimbable() || move.specialNearby() || !move.chunksLoaded()
                || move.player().isFlying() || move.player().getAllowFlight()) {
            reward(data, 1.0);
            return;
        }

        // Only consider grounded vertical deltas greater than zero.
        if (!move.onGround() || !move.lastOnGround() || move.deltaY() <= 0) {
            // Airborne, just-landed, level or descending ticks earn half the reward rather than
            // the full exemption reward.
            reward(data, 0.5);
            return;
        }

        double limit = MAX_STEP;

        PotionEffect jump = move.player().getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jump != null) {
            // Amplifier 1 (Jump Boost II) adds 1.0, giving 0.6 + 1.0 + 0.05 = 1.65 with the
            // default tolerance.
            limit += 0.5 * (jump.getAmplifier() + 1);
        }

        limit += option("tolerance", 0.05);
        if (move.deltaY() > limit) {
            // A single step over the limit only adds one point, so it takes repeated tall steps to
            // reach bufferLimit.
            double vl = data.addBuffer(id(), 1.0, bufferLimit());
            if (vl >= bufferLimit()) {
                fail(data, 1.0, String.format("dy=%.3f limit=%.3f", move.deltaY(), limit));
                data.resetBuffer(id());
            }
        } else {
            reward(data, 0.5);
        }
    }
}
