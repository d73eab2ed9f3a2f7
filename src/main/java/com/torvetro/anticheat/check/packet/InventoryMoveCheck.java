/*
 * Watches survival inventory clicks and offhand swaps for three patterns, keeping all state in
 * per-player scratch keys prefixed with the check id. A totem pop records a timestamp that the
 * next click or swap consumes to time the refill. Clicks while sprinting feed the check's buffer.
 * Every click or swap updates a last-action time and a streak of short intervals, and both streak
 * counters fail once they reach their configured length and then restart from zero.
 */
package com.torvetro.anticheat.check.packet;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Catches inventory clicks while sprinting, totem refills that land
 * implausibly soon after a pop, and implausibly fast repetitive inventory
 * actions (clicks and offhand swaps).
 */
public final class InventoryMoveCheck extends PacketCheck {

    private static final String LAST_ACTION = ".lastAction";
    private static final String FAST_STREAK = ".fastStreak";
    private static final String TOTEM_POP = ".totemPop";
    private static final String TOTEM_STREAK = ".totemStreak";

    public InventoryMoveCheck(AntiCheatPlugin plugin) {
        super(plugin, "inventorymove", "InventoryMove");
    }

    /** Called for inventory clicks. */
    @Override
    public void onInventoryClick(PlayerData data, Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Consumes any pending pop stamp, so only the first click or swap after a pop is timed as
        // a refill.
        checkTotemRefill(data, player, "click");

        if (player.isSprinting()) {
            double vl = data.addBuffer(id(), 1.0, bufferLimit());
            if (vl >= bufferLimit()) {
                fail(data, 1.0, "inventory click while sprinting");
                data.resetBuffer(id());
            }
        }

        recordActionRate(data, "click");
    }

    /** Offhand swap. */
    @Override
    public void onOffhandSwap(PlayerData data, Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        checkTotemRefill(data, player, "swap");
        recordActionRate(data, "offhand swap");
    }

    /** A totem popped; remembers when. */
    @Override
    public void onTotemPop(PlayerData data, Player player) {
        data.setScratch(id() + TOTEM_POP, System.currentTimeMillis());
    }

    /**
     * Flags totem refills that follow a pop faster than the configured
     * minimum, once enough of them happen in a row.
     */
    private void checkTotemRefill(PlayerData data, Player player, String how) {
        double popStamp = data.scratch(id() + TOTEM_POP, 0.0);
        if (popStamp <= 0) {
            return;
        }

        double elapsed = System.currentTimeMillis() - popStamp;
        if (elapsed > option("totem-window-ms", 2000)) {
            data.clearScratch(id() + TOTEM_POP);
            return; // not a refill, just a coincidental move.
        }
        // Cleared before judging so each pop is timed at most once.
        data.clearScratch(id() + TOTEM_POP);

        // Only a refill at or above the minimum resets the streak; a pop left unanswered past the
        // window does not, so fast refills counted together need not follow back-to-back pops.
        if (elapsed >= option("min-totem-refill-ms", 180)) {
            data.setScratch(id() + TOTEM_STREAK, 0.0);
            reward(data, 1.0);
            return;
        }

        double streak = data.addScratch(id() + TOTEM_STREAK, 1.0);
        // With the defaults, three fast refills in a row, each under 180 ms after its pop, fail
        // and then restart the streak.
        if (streak >= option("required-totem-streak", 3)) {
            fail(data, 2.0, String.format("totem refill via %s in %.0fms x%.0f", how, elapsed, streak));
            data.setScratch(id() + TOTEM_STREAK, 0.0);
        }
    }

    private void recordActionRate(PlayerData data, String what) {
        long now = System.currentTimeMillis();
        String key = id() + LAST_ACTION;
        double lastStamp = data.scratch(key, 0.0);
        // The new time is stored before the first-action return, so the next call always has a
        // reference.
        data.setScratch(key, now);
        if (lastStamp <= 0) {
            return;
        }
        double interval = now - lastStamp;
        String streakKey = id() + FAST_STREAK;
        // A gap exactly at the minimum still counts as fast, and only longer gaps reset the
        // streak; with the defaults, six consecutive gaps of 70 ms or less (seven actions) fail.
        if (interval > option("min-interval-ms", 70)) {
            data.setScratch(streakKey, 0.0);
            reward(data, 0.5);
            return;
        }

        double streak = data.addScratch(streakKey, 1.0);
        if (streak >= option("required-streak", 6)) {
            fail(data, 1.0, String.format("%s x%.0f at %.0fms", what, streak, interval));
            data.setScratch(streakKey, 0.0);
        }
    }
}
