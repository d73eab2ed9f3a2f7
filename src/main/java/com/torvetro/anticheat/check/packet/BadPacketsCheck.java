/*
 * Screens each rotation update in order: a non-finite yaw or pitch fails at weight 3.0, otherwise
 * a pitch whose magnitude exceeds 90 fails at weight 2.0, and valid rotations get no reward.
 */
package com.torvetro.anticheat.check.packet;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Rejects packets that are impossible or malformed: non-finite rotations
 * or pitches outside the +/-90 range.
 */
public final class BadPacketsCheck extends PacketCheck {

    public BadPacketsCheck(AntiCheatPlugin plugin) {
        super(plugin, "badpackets", "BadPackets");
    }

    @Override
    public void onRotation(PlayerData data, Player player, float yaw, float pitch) {
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            fail(data, 3.0, String.format("non-finite rotation yaw=%s pitch=%s", yaw, pitch));
            // Returning here keeps an infinite pitch from failing a second time in the range test
            // below.
            return;
        }
        if (Math.abs(pitch) > 90.0f) {
            fail(data, 2.0, String.format("pitch=%.2f outside +/-90", pitch));
        }
    }
}
