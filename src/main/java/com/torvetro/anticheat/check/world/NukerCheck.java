/*
 * Inspects each survival break with two independent tests that share scratch state keyed by the
 * check id. Blocks with positive hardness are counted in a one-second window that fails when the
 * count exceeds a cap. Every break, instant or not, then goes to checkSpread, which compares its
 * position with the previous break's position and feeds the check's buffer when they are too far
 * apart.
 */
package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Detects breaking too many non-instant blocks per second, and consecutive
 * breaks spread too far apart from each other.
 */
public final class NukerCheck extends WorldCheck {

    private static final String WINDOW_START = ".windowStart";
    private static final String WINDOW_COUNT = ".windowCount";
    private static final String LAST_X = ".lastX";
    private static final String LAST_Y = ".lastY";
    private static final String LAST_Z = ".lastZ";

    public NukerCheck(AntiCheatPlugin plugin) {
        super(plugin, "nuker", "Nuker");
    }

    @Override
    public void onBreak(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        boolean instant = block.getType().getHardness() <= 0.0f;
        long now = System.currentTimeMillis();

        // Per-second break count.
        if (!instant) {
            double windowStart = data.scratch(id() + WINDOW_START, 0.0);
            // A window opens at the first counted break more than 1000 ms after the last window
            // began; with the default cap of 8 the ninth break in it fails, and the count restarts
            // at 0 without ending the window.
            if (now - windowStart > 1000.0) {
                data.setScratch(id() + WINDOW_START, now);
                data.setScratch(id() + WINDOW_COUNT, 1.0);
            } else {
                double count = data.addScratch(id() + WINDOW_COUNT, 1.0);
                double cap = option("max-per-second", 8);
                if (count > cap) {
                    fail(data, 1.0, String.format("%.0f breaks/sec", count));
                    data.setScratch(id() + WINDOW_COUNT, 0.0);
                }
            }
        }

        // Block-spread sanity: legit mining stays near one target block.
        checkSpread(data, block, now);
    }

    private void checkSpread(PlayerData data, Block block, long now) {
        double lastX = data.scratch(id() + LAST_X, Double.NaN);
        // Y and Z default to the current block but go unused then, because a NaN X returns before
        // the comparison.
        double lastY = data.scratch(id() + LAST_Y, block.getY());
        double lastZ = data.scratch(id() + LAST_Z, block.getZ());

        data.setScratch(id() + LAST_X, block.getX());
        data.setScratch(id() + LAST_Y, block.getY());
        data.setScratch(id() + LAST_Z, block.getZ());

        if (Double.isNaN(lastX)) {
            return;
        }

        double dx = block.getX() - lastX;
        double dy = block.getY() - lastY;
        double dz = block.getZ() - lastZ;
        // Squared distance between consecutive breaks.
        double spread = dx * dx + dy * dy + dz * dz;

        double spreadCap = option("max-spread", 4.0);
        // Squares are compared to avoid a square root: with the default 4.0, breaks at (0,64,0)
        // then (3,64,3) give 18, which exceeds 16 and goes to the buffer.
        if (spread <= spreadCap * spreadCap) {
            reward(data, 0.5);
            return;
        }
        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("spread=%.1f blocks", Math.sqrt(spread)));
            data.resetBuffer(id());
        }
    }
}
