/*
 * Counts consecutive ticks in which a player stays nearly level just above a liquid block, with no
 * solid ground under the feet, and reports once that streak reaches a configured length. Every
 * exempting condition calls reset, which zeroes the streak and rewards the check, so any break in
 * the pattern restarts the count. Only a tick that passes every filter adds to the per-player
 * scratch counter. After a report the counter is zeroed, so a full new streak is needed before the
 * next one.
 */
package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Anti-Jesus: detects players walking at the surface of liquids without the
 * frost-walker effect enabled.
 */
public final class JesusCheck extends MovementCheck {

    /**
     * Suffix appended to id() to build the per-player scratch key that holds the surface streak.
     */
    private static final String STREAK = ".surfaceTicks";

    public JesusCheck(AntiCheatPlugin plugin) {
        super(plugin, "jesus", "Jesus");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        Player player = move.player();
        if (!move.chunksLoaded() || player.isInsideVehicle() || player.isGliding()
                || player.isRiptiding() || player.isFlying() || player.getAllowFlight()
                || player.isSwimming()) {
            reset(data);
            return;
        }

        ItemStack boots = player.getInventory().getBoots();
        // Null means no boots are worn; any Frost Walker level at all exempts the player.
        if (boots != null && boots.getEnchantmentLevel(Enchantment.FROST_WALKER) > 0) {
            reset(data);
            return;
        }

        Location at = move.to();
        World world = at.getWorld();
        if (world == null) {
            reset(data);
            return;
        }

        // Solid ground under the feet => not on liquid surface.
        if (BlockUtil.isOnGround(at, 0.1)) {
            reset(data);
            return;
        }

        // Samples the block 0.1 below the feet; floor rather than an int cast keeps negative
        // heights right, e.g. y=62.05 gives floor(61.95)=61, while y=-0.05 gives -1 instead of 0.
        Block below = world.getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() - 0.1), at.getBlockZ());
        if (!below.isLiquid()) {
            reset(data);
            return;
        }

        // Legitimate surface contacts that don't require frost walker.
        Material overlapping = at.getBlock().getType();
        if (overlapping == Material.LILY_PAD || overlapping == Material.FROGSPAWN) {
            reset(data);
            return;
        }

        // Players sinking in water aren't walking on the surface.
        if (player.isInWater() && move.deltaY() < -0.01) {
            reset(data);
            return;
        }

        // Vertical movement is bobbing, not surface walking.
        if (Math.abs(move.deltaY()) > option("max-vertical", 0.02)) {
            reset(data);
            return;
        }

        double surfaceTicks = data.addScratch(id() + STREAK, 1.0);
        // With the default 6, the report fires on the sixth qualifying tick in a row.
        if (surfaceTicks >= option("required-ticks", 6)) {
            fail(data, 1.0, String.format("on %s surface for %.0f ticks", below.getType().name().toLowerCase(Locale.ROOT), surfaceTicks));
            data.setScratch(id() + STREAK, 0.0);
        }
    }

    /**
     * Called from every exempting branch, so the streak only grows across unbroken runs of
     * qualifying ticks.
     */
    private void reset(PlayerData data) {
        data.setScratch(id() + STREAK, 0.0);
        reward(data, 1.0);
    }
}
