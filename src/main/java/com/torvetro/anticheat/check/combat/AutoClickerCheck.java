package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.ClickHistory;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Detects inhuman click timings from per-arm-swing intervals.
 *
 * <p>Human clicks have noticeable jitter. This check flags when the
 * inter-click interval standard deviation is suspiciously low or the
 * duplicate-interval ratio is too high; a very high CPS adds extra weight.
 */
public final class AutoClickerCheck extends CombatCheck {

    public AutoClickerCheck(AntiCheatPlugin plugin) {
        super(plugin, "autoclicker", "AutoClicker");
    }

    @Override
    public void onSwing(PlayerData data, Player player) {
        ClickHistory history = data.clickHistory();
        // The swing is recorded before the sample check, so warm-up swings still fill the history.
        history.record(System.currentTimeMillis());

        int minSamples = option("min-samples", 20);
        if (history.size() < minSamples) {
            return;
        }

        long[] intervals = history.intervals();
        // At least two intervals are needed for a deviation to mean anything.
        if (intervals.length < 2) {
            return;
        }

        double deviation = ClickHistory.standardDeviation(intervals);
        double cps = ClickHistory.clicksPerSecond(intervals);
        double duplicateRatio = ClickHistory.duplicateRatio(intervals,
                option("duplicate-tolerance-ms", 2));

        // CPS too low for combat: ignore.
        if (cps < option("min-cps", 6.0)) {
            reward(data, 1.0);
            return;
        }

        boolean veryConsistent = deviation < option("max-deviation", 12.0);
        boolean mostlyDuplicates = duplicateRatio > option("max-duplicate-ratio", 0.55);

        if (!veryConsistent && !mostlyDuplicates) {
            reward(data, 1.0);
            return;
        }

        // Both anomalies together weigh more; a single one accumulates slowly.
        double weight = 1.0;
        // Example: both anomalies at 20 CPS give 2.0 + 1.0 = 3.0. One anomaly below high-cps gives
        // 1.0.
        if (veryConsistent && mostlyDuplicates) {
            weight = 2.0;
        }
        if (cps > option("high-cps", 16.0)) {
            weight += 1.0;
        }

        double vl = data.addBuffer(id(), weight, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("cps=%.1f sd=%.1f dup=%.2f", cps, deviation, duplicateRatio));
            data.resetBuffer(id());
            // The history is cleared with the buffer, so a new flag needs min-samples fresh
            // swings.
            history.clear();
        }
    }
}
