package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Detects attack-cooldown bypass: an attacker landing hits faster than the
 * attack cooldown allows.
 *
 * <p>The cooldown is derived from the player's attack-speed attribute (or a
 * default of 4 attacks per second) and the check flags when inter-hit
 * intervals are significantly shorter.
 */
public final class NoHitDelayCheck extends CombatCheck {

    private static final String LAST_HIT = ".lastHit";
    /**
     * Hits closer together than this are not judged at all and do not add to the buffer.
     */
    private static final double SWEEP_FLOOR_MS = 25;

    public NoHitDelayCheck(AntiCheatPlugin plugin) {
        super(plugin, "nohitdelay", "NoHitDelay");
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        long now = System.currentTimeMillis();
        String key = id() + LAST_HIT;
        double last = data.scratch(key, 0);
        // The timestamp is updated before any early return, so every attack starts the next
        // interval.
        data.setScratch(key, now);
        if (last <= 0) {
            return;
        }
        double interval = now - last;
        if (interval < SWEEP_FLOOR_MS) {
            return;
        }

        double expectedCooldown = cooldownMillis(attack.attacker());
        // Example: attack speed 4.0 gives a cooldown of 250 ms, and 0.75 of that is 187.5 ms. A
        // 150 ms gap adds to the buffer.
        double tolerance = expectedCooldown * option("tolerance-factor", 0.75);
        if (interval >= tolerance) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("interval=%.0fms cooldown=%.0fms", interval, expectedCooldown));
            data.resetBuffer(id());
        }
    }

    private double cooldownMillis(Player player) {
        double speed = 4.0; // default attack-speed attribute
        AttributeInstance attr = player.getAttribute(Attribute.ATTACK_SPEED);
        // A missing attribute or a value of zero or less falls back to 4.0, which avoids dividing
        // by zero.
        if (attr != null && attr.getValue() > 0) {
            speed = attr.getValue();
        }
        return 1000.0 / speed;
    }
}
