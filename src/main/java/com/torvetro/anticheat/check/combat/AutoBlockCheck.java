package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Flags attacks performed while the player is actively blocking with a shield
 * (raised-hand use). Attacking while blocking with a shield is impossible on a
 * normal vanilla client.
 */
public final class AutoBlockCheck extends CombatCheck {

    public AutoBlockCheck(AntiCheatPlugin plugin) {
        super(plugin, "autoblock", "AutoBlock");
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        Player player = attack.attacker();

        // Creative attackers are skipped without a reward, so their buffer neither grows nor
        // decays here.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Every clean attack rewards, so occasional blocked hits decay away and only repeated ones
        // reach the buffer limit.
        if (!player.isBlocking()) {
            reward(data, 1.0);
            return;
        }

        // A shield in either hand counts. Blocking without a shield is treated as clean.
        boolean shield = player.getInventory().getItemInOffHand().getType() == Material.SHIELD
                || player.getInventory().getItemInMainHand().getType() == Material.SHIELD;

        if (!shield) {
            reward(data, 1.0);
            return;
        }

        // Grace for very recent block start to allow latency slack.
        if (player.getHandRaisedTime() < option("grace-ticks", 3)) {
            // Inside the grace period the attack is neither rewarded nor buffered.
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("attacked while blocking (%d ticks up)", player.getHandRaisedTime()));
            // The buffer is cleared after each flag, so the next flag needs a full buffer again.
            data.resetBuffer(id());
        }
    }
}
