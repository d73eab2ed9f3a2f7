package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Test if the angle between the player's look direction and the victim is
 * inconsistent with hitting them. Picks up extreme aim correction.
 */
public final class HitBoxCheck extends CombatCheck {

    public HitBoxCheck(AntiCheatPlugin plugin) {
        super(plugin, "hitbox", "HitBox");
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        // At very close range the angle is unreliable, so such hits are not judged.
        if (attack.distance() < 1.0) {
            reward(data, 1.0);
            return;
        }

        double maxAngle = option("max-angle", 60.0);
        // The limit is inclusive: an angle exactly at max-angle is clean.
        if (attack.angle() <= maxAngle) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        // Example: with max-angle 60, a hit at 72 degrees from 2.5 blocks adds 1.0 to the buffer.
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("angle=%.1f limit=%.1f dist=%.2f", attack.angle(), maxAngle, attack.distance()));
            data.resetBuffer(id());
        }
    }
}
