package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Reach check: measures the distance from the player's eye to the block
 * being placed, broken, or interacted with, and flags anything beyond the
 * vanilla survival reach of 4.5 blocks plus a small tolerance so a player
 * hovering the cursor exactly on an edge doesn't false-positive.
 */
public final class InteractRangeCheck extends WorldCheck {

    /**
     * Survival reach in blocks. It can be overridden with the max-range option.
     */
    private static final double VANILLA_RANGE = 4.5;

    public InteractRangeCheck(AntiCheatPlugin plugin) {
        super(plugin, "interactrange", "InteractRange");
    }

    @Override
    public void onPlace(PlayerData data, Player player, Block block) {
        measure(data, player, block);
    }

    @Override
    public void onBreak(PlayerData data, Player player, Block block) {
        measure(data, player, block);
    }

    @Override
    public void onInteract(PlayerData data, Player player, Block block) {
        measure(data, player, block);
    }

    private void measure(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Location eye = player.getEyeLocation();
        // Use the nearest point inside the interacted block rather than its centre.
        double distance = distanceToBlock(eye, block);
        // With the defaults the limit is 4.5 + 0.5 = 5.0 blocks.
        double limit = option("max-range", VANILLA_RANGE) + option("tolerance", 0.5);

        if (distance <= limit) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("dist=%.2f limit=%.2f", distance, limit));
            data.resetBuffer(id());
        }
    }

    /** Distance from the eye to the nearest point of the block's bounding box. */
    private double distanceToBlock(Location eye, Block block) {
        // The clamp picks the nearest point on each axis. An eye inside the block's span on an
        // axis gives 0 distance on that axis.
        double x = clamp(eye.getX(), block.getX(), block.getX() + 1.0);
        double y = clamp(eye.getY(), block.getY(), block.getY() + 1.0);
        double z = clamp(eye.getZ(), block.getZ(), block.getZ() + 1.0);
        double dx = eye.getX() - x;
        double dy = eye.getY() - y;
        double dz = eye.getZ() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
