package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Base class for combat checks. */
public abstract class CombatCheck extends Check {

    protected CombatCheck(AntiCheatPlugin plugin, String id, String displayName) {
        super(plugin, id, CheckCategory.COMBAT, displayName);
    }

    /** Hook invoked when an attack is considered for analysis. */
    public void onAttack(PlayerData data, AttackData attack) {}

    /** Hook invoked when an arm swing occurs (used by click analysis). */
    public void onSwing(PlayerData data, Player player) {}

    /** Hook invoked when the player rotates. */
    public void onRotate(PlayerData data, Player player, float yawDelta, float pitchDelta) {}

    /** Hook invoked on knockback start to measure received velocity. */
    public void onKnockback(PlayerData data, Player player, double expectedY) {}

    /** Per-attack snapshot passed to combat checks. */
    public record AttackData(Player attacker, Entity victim, double distance,
                             long compensatedByMs, boolean throughBlocks, double angle,
                             boolean critical, boolean attackerOnGround) {}
}
