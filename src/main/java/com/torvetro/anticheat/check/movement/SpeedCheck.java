package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Anti-Speed: detects horizontal movement that exceeds the server's expected
 * movement-speed formula for the player's current state.
 */
public final class SpeedCheck extends MovementCheck {

    // Base sprinting speed per tick.
    private static final double BASE_SPRINT = 0.29;
    private static final double SPRINT_JUMP_BURST = 0.35;
    private static final int BURST_TICKS = 4;

    public SpeedCheck(AntiCheatPlugin plugin) {
        super(plugin, "speed", "Speed");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        if (move.inLiquid() || move.onClimbable() || move.specialNearby() || !move.chunksLoaded()
                || move.player().isFlying() || move.player().getAllowFlight()) {
            reward(data, 1.0);
            return;
        }

        Player player = move.player();
        String airKey = id() + ".airTicks";
        // Counts consecutive airborne ticks. The first tick after leaving the ground is 1, and
        // grounded ticks use 0.
        double airTicks = move.onGround() ? 0 : data.addScratch(airKey, 1);
        if (move.onGround()) {
            data.setScratch(airKey, 0);
        }

        double limit = speedLimit(player, move, airTicks);
        double excess = move.deltaXZ() - limit;

        if (excess > 0) {
            // Graded severity: the further over the cap, the larger the violation weight.
            double weight = Math.min(3.0, excess / Math.max(0.01, limit));
            double vl = data.addBuffer(id(), weight, bufferLimit());
            if (vl >= bufferLimit()) {
                fail(data, 1.0, String.format("dxz=%.3f limit=%.3f over=%.3f", move.deltaXZ(), limit, excess));
                data.resetBuffer(id());
            }
        } else {
            reward(data, 0.25);
        }
    }

    private double speedLimit(Player player, MoveData move, double airTicks) {
        // Sprint jumping grants a brief extra horizontal impulse in vanilla.
        double limit = player.isSprinting() ? BASE_SPRINT : BASE_SPRINT * 0.8;
        // Sprinting airborne ticks 1 to 4 may reach 0.35 instead of 0.29.
        if (!move.onGround() && airTicks <= BURST_TICKS && player.isSprinting()) {
            limit = Math.max(limit, SPRINT_JUMP_BURST);
        }

        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) {
            limit *= 1 + 0.2 * (speed.getAmplifier() + 1);
        }
        PotionEffect slow = player.getPotionEffect(PotionEffectType.SLOWNESS);
        if (slow != null) {
            limit *= Math.max(0.2, 1 - 0.15 * (slow.getAmplifier() + 1));
        }
        // Water-only boosts carry onto land only on the move out of the water.
        boolean fromWater = BlockUtil.isInLiquid(move.from());
        if (fromWater && player.getPotionEffect(PotionEffectType.DOLPHINS_GRACE) != null) {
            limit *= 2.0;
        }

        // Slippery blocks (ice) accelerate movement.
        double friction = BlockUtil.frictionUnder(move.to());
        if (friction > 0.6) {
            // Example: friction 0.98 gives 1 + 0.38 * 2.5 = 1.95 times the limit.
            limit *= 1.0 + (friction - 0.6) * 2.5;
        }

        // Depth strider partially counteracts water slowdown.
        ItemStack boots = player.getInventory().getBoots();
        if (fromWater && boots != null) {
            int depthStrider = boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
            if (depthStrider > 0) {
                limit *= 1.0 + 0.15 * depthStrider;
            }
        }

        // Sneaking players get a little extra leeway.
        if (player.isSneaking()) {
            limit *= 1.10;
        }

        // Tolerance is added after all multipliers, so effects never scale it.
        return limit + option("tolerance", 0.05);
    }
}
