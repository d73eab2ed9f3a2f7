package com.torvetro.anticheat.check.packet;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Catches bow shots released implausibly fast: a high force reached in far
 * fewer ticks than a full draw (20 ticks) allows.
 */
public final class FastBowCheck extends PacketCheck {

    /**
     * A full bow draw takes 20 ticks; the minimum allowed draw is this times the tolerance factor.
     */
    private static final int FULL_DRAW_TICKS = 20;

    public FastBowCheck(AntiCheatPlugin plugin) {
        super(plugin, "fastbow", "FastBow");
    }

    /** Called with the shot's force and the ticks the bow was drawn. */
    public void onShoot(PlayerData data, Player player, float force, int usedTicks) {
        // Creative players are never judged and get no reward.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // Weak shots count as legitimate whatever the draw time, so only high-force shots are
        // timed.
        if (force < option("min-force", 0.85)) {
            reward(data, 1.0);
            return;
        }

        // With the defaults this is (int)(20 * 0.6) = 12 ticks. The cast truncates, which rounds
        // the floor down.
        int floor = (int) (FULL_DRAW_TICKS * option("tolerance-factor", 0.6));
        if (usedTicks >= floor) {
            reward(data, 1.0);
            return;
        }

        // A single fast shot only adds to the buffer. It fails once the buffer reaches its limit,
        // and the buffer is then reset.
        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 2.0, String.format("force %.2f after only %d ticks", force, usedTicks));
            data.resetBuffer(id());
        }
    }
}
