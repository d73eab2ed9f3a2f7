/*
 * Times each survival break of a block with positive hardness from the last interact on the same
 * block, then compares that time with a predicted mining time. onInteract stores the start time
 * and a coordinate key in scratch. onBreak consumes the start time, skips when it is missing or
 * the key differs, and gets the prediction from expectedMillis and toolSpeed. Breaks at or above a
 * tolerance fraction of the prediction are rewarded; faster ones feed the check's buffer, which
 * fails and resets once it reaches its limit.
 */
package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Flags block breaks that complete faster than survival mining physics
 * allow. Vanilla breaking time depends on block hardness, held-tool speed,
 * Efficiency, Haste/Mining Fatigue, water submersion and airborne status —
 * this reproduces that formula and compares it to the server-measured
 * interaction-to-break duration.
 */
public final class FastBreakCheck extends WorldCheck {

    private static final String START_TIME = ".breakStart";
    private static final String START_BLOCK = ".breakBlock";

    public FastBreakCheck(AntiCheatPlugin plugin) {
        super(plugin, "fastbreak", "FastBreak");
    }

    @Override
    public void onInteract(PlayerData data, Player player, Block block) {
        data.setScratch(id() + START_TIME, System.currentTimeMillis());
        data.setScratch(id() + START_BLOCK, blockKey(block));
    }

    @Override
    public void onBreak(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        float hardness = block.getType().getHardness();
        if (hardness <= 0.0f) {
            return; // instant breaks have no timing to check.
        }

        double breakStart = data.scratch(id() + START_TIME, 0.0);
        // NaN as the default marks that no interact was recorded, since any real key is a finite
        // number.
        double recordedBlock = data.scratch(id() + START_BLOCK, Double.NaN);
        // One-shot key: each break consumes its start time.
        data.clearScratch(id() + START_TIME);
        if (breakStart <= 0.0 || Double.isNaN(recordedBlock) || recordedBlock != blockKey(block)) {
            return; // no matching interact for this block; can't judge.
        }

        double elapsedMs = System.currentTimeMillis() - breakStart;
        double expectedMs = expectedMillis(player, block, hardness);
        double tolerance = option("tolerance-factor", 0.6);
        // With the default 0.6, a predicted 400 ms break passes at 240 ms or more.
        if (elapsedMs >= expectedMs * tolerance) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("%s in %.0fms, expected %.0fms",
                    block.getType().name().toLowerCase(Locale.ROOT), elapsedMs, expectedMs * tolerance));
            data.resetBuffer(id());
        }
    }

    /** Approximates the vanilla break-time formula, in milliseconds. */
    private double expectedMillis(Player player, Block block, float hardness) {
        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean correctTool = block.isPreferredTool(tool);

        // Without the preferred tool the base speed is 1 and Efficiency is ignored.
        double toolSpeed = correctTool ? toolSpeed(tool.getType()) : 1.0;
        if (correctTool) {
            int efficiency = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (efficiency > 0) {
                // Efficiency adds its level squared plus one; level 5 adds 26, raising an iron
                // tool from 6 to 32.
                toolSpeed += efficiency * efficiency + 1.0;
            }
        }

        PotionEffect haste =
                player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            // Each Haste level adds 20%: amplifier 1 multiplies speed by 1.4.
            toolSpeed *= 1.0 + 0.2 * (haste.getAmplifier() + 1);
        }

        PotionEffect fatigue =
                player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            // Each Mining Fatigue level multiplies by 0.3, counting at most four levels.
            toolSpeed *= Math.pow(0.3, Math.min(4, fatigue.getAmplifier() + 1));
        }

        ItemStack helmet = player.getInventory().getHelmet();
        if (player.isInWater()) {
            if (helmet == null || helmet.getEnchantmentLevel(
                    Enchantment.AQUA_AFFINITY) == 0) {
                // In water without Aqua Affinity on the helmet, or with no helmet, speed is
                // divided by five.
                toolSpeed /= 5.0;
            }
        }
        // Not being on the ground within 0.02 divides by five again, on top of any water penalty.
        if (!BlockUtil.isOnGround(player.getLocation(), 0.02)) {
            toolSpeed /= 5.0;
        }

        // Stone (hardness 1.5) with a plain iron pickaxe on the ground gives 6 / 1.5 / 30, about
        // 0.133 per tick; ceil(1 / 0.133) is 8 ticks, and 8 times 50 ms is 400 ms.
        double speed = toolSpeed / hardness / (correctTool ? 30.0 : 100.0);
        if (speed >= 1.0) {
            return 0.0; // instamine tool/effect combo.
        }
        // Each tick counts as 50 ms, and partial ticks round up.
        return Math.ceil(1.0 / speed) * 50.0;
    }

    private double toolSpeed(Material tool) {
        String name = tool.name();
        if (name.endsWith("_SWORD")) {
            return 1.5;
        }
        if (name.equals("SHEARS")) {
            return 15.0; // leaves and cobwebs; wool takes 5, so the limit stays lenient there
        }
        if (name.startsWith("WOODEN_")) {
            return 2.0;
        }
        if (name.startsWith("STONE_")) {
            return 4.0;
        }
        if (name.startsWith("IRON_")) {
            return 6.0;
        }
        if (name.startsWith("DIAMOND_")) {
            return 8.0;
        }
        if (name.startsWith("NETHERITE_")) {
            return 9.0;
        }
        if (name.startsWith("GOLDEN_")) {
            return 12.0;
        }
        // Names matching none of the patterns above fall back to a speed of 1.
        return 1.0;
    }

    private static double blockKey(Block block) {
        // Combines the coordinates as x*961 + y*31 + z in long arithmetic and widens the result to
        // double; it is only compared for equality.
        return block.getX() * 31L * 31L + block.getY() * 31L + block.getZ();
    }
}
