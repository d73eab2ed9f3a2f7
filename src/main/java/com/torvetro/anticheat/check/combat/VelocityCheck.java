package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Detects reduced knockback.
 *
 * <p>When knockback is applied, the check measures how much of the expected
 * Y movement the player actually made over a small post-hit window. A player
 * too short of the expected knockback flags; a player that ignores the
 * knockback completely is caught as well.
 */
public final class VelocityCheck extends CombatCheck {

    private static final String EXPECTED_Y = ".expectedY";
    private static final String TICKS_LEFT = ".ticksLeft";
    private static final String BEST_RATIO = ".bestRatio";

    public VelocityCheck(AntiCheatPlugin plugin) {
        super(plugin, "velocity", "Velocity");
    }

    @Override
    public void onKnockback(PlayerData data, Player player, double expectedY) {
        // Knockback at or below 0.05 leaves any earlier measurement untouched.
        if (expectedY <= 0.05) {
            // Not enough vertical knockback to measure robustly; skip.
            return;
        }
        data.setScratch(id() + EXPECTED_Y, expectedY);
        // A new knockback overwrites a measurement still in progress and starts the window again.
        data.setScratch(id() + TICKS_LEFT, option("measure-ticks", 4));
        data.setScratch(id() + BEST_RATIO, 0.0);
    }

    /**
     * Records one movement made while a knockback measurement is running and
     * evaluates the result once the window has closed.
     */
    public void onPostKnockbackMove(PlayerData data, double actualDeltaY) {
        String tickKey = id() + TICKS_LEFT;
        double ticksLeft = data.scratch(tickKey, 0);
        if (ticksLeft <= 0) return;

        double expectedY = data.scratch(id() + EXPECTED_Y, 0);
        if (expectedY <= 0) return;

        // Downward movement counts as 0, not as a negative share.
        double ratio = Math.max(0.0, actualDeltaY / expectedY);
        String bestKey = id() + BEST_RATIO;
        // Only the best single move in the window counts. Example: expected 0.4 and a best move of
        // 0.2 give 0.5, which is below the default floor of 0.55.
        if (ratio > data.scratch(bestKey, 0)) data.setScratch(bestKey, ratio);

        data.setScratch(tickKey, ticksLeft - 1);
        // The window counts calls to this method, not server ticks.
        if ((ticksLeft - 1) > 0) return;

        // Window closed — evaluate against floor.
        double best = data.scratch(bestKey, 0);
        double floor = option("min-percentage", 0.55);
        if (best >= floor) {
            reward(data, 1.0);
        } else {
            double vl = data.addBuffer(id(), 1.0, bufferLimit());
            if (vl >= bufferLimit()) {
                fail(data, 1.0, String.format("took %.0f%% of knockback (min %.0f%%)", best * 100, floor * 100));
                data.resetBuffer(id());
            }
        }
        // ticksLeft is already 0 here. Clearing expectedY as well makes any later call return
        // early until the next knockback.
        data.setScratch(id() + EXPECTED_Y, 0);
    }

    /** Whether a knockback measurement is in progress. */
    public boolean isMeasuring(PlayerData data) {
        // This is true from a knockback until the last counted move has been evaluated.
        return data.scratch(id() + TICKS_LEFT, 0) > 0;
    }
}
