/*
 * Judges each survival placement two ways using scratch state: a one-second counting window and
 * the gap since the previous placement. The window test runs first and, when it fails, returns
 * before the gap test. Otherwise gaps at or above the minimum are rewarded, and shorter ones feed
 * the check's buffer, which fails and resets at its limit.
 */
package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Tracks placement rate and the gap between consecutive placements.
 * Intervals below the configured minimum are flagged, and a per-second
 * placement cap catches burst spam even when intervals jitter just above
 * the minimum.
 */
public final class FastPlaceCheck extends WorldCheck {

    private static final String LAST_PLACE = ".lastPlace";
    private static final String WINDOW_START = ".windowStart";
    private static final String WINDOW_COUNT = ".windowCount";

    public FastPlaceCheck(AntiCheatPlugin plugin) {
        super(plugin, "fastplace", "FastPlace");
    }

    @Override
    public void onPlace(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        long now = System.currentTimeMillis();
        double last = data.scratch(id() + LAST_PLACE, 0.0);
        // Stored before any return, so even a placement that fails the rate cap becomes the
        // reference for the next gap.
        data.setScratch(id() + LAST_PLACE, now);

        double windowStart = data.scratch(id() + WINDOW_START, 0.0);
        // The default start of 0 makes the first placement open a window; each window starts at a
        // placement, not on a fixed clock.
        if (now - windowStart > 1000.0) {
            data.setScratch(id() + WINDOW_START, now);
            data.setScratch(id() + WINDOW_COUNT, 1.0);
        } else {
            double count = data.addScratch(id() + WINDOW_COUNT, 1.0);
            double cap = option("max-per-second", 12);
            // With the default cap of 12 the 13th placement in a window fails; the count drops to
            // 0 but the window keeps its start.
            if (count > cap) {
                fail(data, 1.0, String.format("%.0f placements/sec", count));
                data.setScratch(id() + WINDOW_COUNT, 0.0);
                return;
            }
        }

        if (last <= 0.0) {
            return;
        }

        double interval = now - last;
        double minInterval = option("min-interval-ms", 45);
        if (interval >= minInterval) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("interval=%.0fms", interval));
            data.resetBuffer(id());
        }
    }
}
