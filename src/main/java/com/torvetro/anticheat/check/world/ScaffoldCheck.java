/*
 * Flags block placements made while moving, below foot level and aimed well away from where the
 * player looks. Each such placement adds one to a per-player scratch streak, and reaching the
 * configured streak fails the check and clears it. A slow placement clears the streak without
 * reward. A placement at or above feet level, or one close to the line of sight, clears it and
 * rewards.
 */
package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ScaffoldCheck extends WorldCheck {
    private static final String STREAK = ".streak";

    public ScaffoldCheck(AntiCheatPlugin plugin) {
        super(plugin, "scaffold", "Scaffold");
    }

    @Override
    public void onPlace(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) return;

        Vector velocity = player.getVelocity();
        // Horizontal speed ignores Y, so falling or jumping alone never passes the speed gate;
        // e.g. X 0.06 and Z 0.08 give 0.10, above the 0.08 default.
        double speed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        if (speed < option("min-speed", 0.08)) {
            data.setScratch(id() + STREAK, 0);
            return;
        }

        // With feet at block Y 64, a block at Y 64 or higher is treated as not below; only Y 63 or
        // lower continues.
        if (block.getY() > player.getLocation().getBlockY() - 1) {
            data.setScratch(id() + STREAK, 0);
            reward(data, 0.5);
            return;
        }

        Vector eye = player.getEyeLocation().toVector();
        Vector target = block.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5));
        Vector toTarget = target.subtract(eye);
        // The eye sits almost at the block centre, so no angle is defined; the streak is left
        // unchanged.
        if (toTarget.lengthSquared() < 0.01) return;

        // Angle between where the player looks and the centre of the placed block.
        double angle = Math.toDegrees(player.getEyeLocation().getDirection().angle(toTarget));
        if (angle < option("min-angle", 75.0)) {
            data.setScratch(id() + STREAK, 0);
            reward(data, 0.5);
            return;
        }

        double streak = data.addScratch(id() + STREAK, 1);
        // With the default of 4, the fourth wide-angle placement in a row fails.
        if (streak >= option("required-streak", 4)) {
            fail(data, 1.0, String.format("angle=%.0f streak=%.0f speed=%.2f", angle, streak, speed));
            data.setScratch(id() + STREAK, 0);
        }
    }
}
