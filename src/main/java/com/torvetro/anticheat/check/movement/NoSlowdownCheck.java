/*
 * Flags grounded players who move horizontally faster than a reduced cap while they hold an item
 * in use. Ticks with no item in use, or in an exempt state, get a full reward, and ticks within
 * the cap get half. Over-cap ticks fill a buffer, and the check fails and clears the buffer once
 * it reaches bufferLimit.
 */
package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Anti-NoSlowdown: detects players moving at full speed while actively using
 * an item (eating, drawing a bow, blocking) which normally slows them.
 */
public final class NoSlowdownCheck extends MovementCheck {

    private static final double USE_MULTIPLIER = 0.20; // items slow to 20%
    private static final double BASE_SPRINT = 0.29;

    public NoSlowdownCheck(AntiCheatPlugin plugin) {
        super(plugin, "noslowdown", "NoSlowdown");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        Player player = move.player();
        if (!player.isHandRaised() || !player.hasActiveItem()) {
            reward(data, 1.0);
            return;
        }
        if (!move.onGround() || move.inLiquid() || move.onClimbable() || move.specialNearby()
                || !move.chunksLoaded() || player.isInsideVehicle() || player.isGliding()
                || player.isRiptiding() || player.getAllowFlight()) {
            reward(data, 1.0);
            return;
        }
        // If the hand was just raised, there can be a light grace window.
        if (player.getHandRaisedTime() < option("grace-ticks", 4)) {
            // Returns without a reward or a buffer change, so grace ticks leave the score
            // untouched.
            return;
        }

        // Base cap is 0.29 * 0.20 = 0.058 per tick.
        double limit = BASE_SPRINT * USE_MULTIPLIER;

        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) {
            // Amplifier 0 (Speed I) scales by 1.2 and amplifier 1 by 1.4; e.g. 0.058 * 1.4 =
            // 0.0812, which becomes 0.1212 with the default tolerance added below.
            limit *= 1 + 0.2 * (speed.getAmplifier() + 1);
        }
        limit += option("tolerance", 0.04);

        if (move.deltaXZ() <= limit) {
            reward(data, 0.5);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("dxz=%.3f limit=%.3f using=%s",
                    move.deltaXZ(), limit, player.getActiveItem().getType().name().toLowerCase(Locale.ROOT)));
            data.resetBuffer(id());
        }
    }
}
