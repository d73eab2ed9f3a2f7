package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Detects attacks where the measured attack distance exceeds the survival
 * reach allowance plus a configurable tolerance.
 */
public final class ReachCheck extends CombatCheck {

    /** Vanilla survival reach limit. */
    private static final double VANILLA_REACH = 3.0;

    public ReachCheck(AntiCheatPlugin plugin) {
        super(plugin, "reach", "Reach");
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        // With the default tolerance the limit is 3.15. A distance exactly at the limit is clean.
        double limit = VANILLA_REACH + option("tolerance", 0.15);
        if (attack.distance() <= limit) {
            reward(data, 1.0);
            return;
        }

        // Severity scales with how far past the limit the attack was.
        double excess = attack.distance() - limit;
        // Example: 3.40 against 3.15 is 0.25 excess, giving weight 2.0. Any excess of 0.5 or more
        // is capped at 3.0.
        double weight = Math.min(3.0, 1.0 + excess * 4.0);

        double vl = data.addBuffer(id(), weight, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("dist=%.3f limit=%.2f comp=%dms", attack.distance(), limit, attack.compensatedByMs()));
            data.resetBuffer(id());
        }
    }
}
