package com.torvetro.anticheat.check.packet;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Base for packet-category checks: malformed rotations, inventory actions
 * and timing-based exploits. The hooks below default to no-ops so
 * subclasses only override what they need.
 */
public abstract class PacketCheck extends Check {

    /**
     * Every subclass is fixed to CheckCategory.PACKET. Its hooks stay no-ops unless overridden, so
     * unrelated events cost nothing.
     */
    protected PacketCheck(AntiCheatPlugin plugin, String id, String displayName) {
        super(plugin, id, CheckCategory.PACKET, displayName);
    }

    /** Called for rotation-only inspection. */
    public void onRotation(PlayerData data, Player player, float yaw, float pitch) {
        // Default: no-op.
    }

    /** Called on an inventory click. */
    public void onInventoryClick(PlayerData data, Player player) {
        // Default: no-op.
    }

    /** Called when the player swaps items between main hand and off-hand. */
    public void onOffhandSwap(PlayerData data, Player player) {
    }

    /** Called when a totem pops. */
    public void onTotemPop(PlayerData data, Player player) {
    }
}
