/*
 * Checks each attack that is reported as a critical hit while the attacker stands on the ground.
 * Non-critical hits, and attacks made while riding, gliding, swimming, blinded, in liquid or on a
 * climbable, are rewarded. Each suspect hit adds one to this check's buffer.
 */
package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Flags critical hits landed while the attacker is on the ground. Attacks
 * while riding, gliding, swimming, blinded, in liquid or on a climbable are
 * ignored.
 */
public final class CriticalsCheck extends CombatCheck {

    public CriticalsCheck(AntiCheatPlugin plugin) {
        super(plugin, "criticals", "Criticals");
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        if (!attack.critical()) {
            reward(data, 1.0);
            return;
        }

        Player player = attack.attacker();
        // These states are treated the same as a non-critical hit, so the attacker's condition at
        // attack time can never build the buffer.
        if (player.isInsideVehicle() || player.isGliding() || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.BLINDNESS)
                || BlockUtil.isInLiquid(player.getLocation())
                || BlockUtil.isOnClimbable(player.getLocation())) {
            reward(data, 1.0);
            return;
        }

        if (attack.attackerOnGround()) {
            double vl = data.addBuffer(id(), 1.0, bufferLimit());
            // The check fails once the buffer reaches bufferLimit(). Resetting the buffer
            // afterwards means the next fail needs a full run of suspect hits again.
            if (vl >= bufferLimit()) {
                fail(data, 1.0, "critical hit while on ground");
                data.resetBuffer(id());
            }
        } else {
            reward(data, 1.0);
        }
    }
}
