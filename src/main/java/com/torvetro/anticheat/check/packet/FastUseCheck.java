/*
 * Compares the ticks a player spent consuming an item with that item's minimum use time, skipping
 * creative mode and items with no timed use. Uses at or above a tolerance fraction of the minimum
 * are rewarded. Faster ones add to the check's buffer, and a failure is reported only when the
 * buffer reaches its limit, after which it is reset, so one fast use alone does not fail.
 */
package com.torvetro.anticheat.check.packet;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Catches consumables eaten faster than their item's minimum use duration
 * (honey bottle 40 ticks, dried kelp 16, most foods and drinks 32).
 */
public final class FastUseCheck extends PacketCheck {

    private static final int STANDARD_CONSUME_TICKS = 32;

    public FastUseCheck(AntiCheatPlugin plugin) {
        super(plugin, "fastuse", "FastUse");
    }

    /** Called with the consumed item and the ticks spent using it. */
    public void onConsume(PlayerData data, Player player, ItemStack item, int usedTicks) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        int expected = expectedTicks(item.getType());
        if (expected <= 0) {
            return; // not a timed consumable
        }

        // The int cast truncates: with the default 0.7, honey (40) needs 28 ticks, dried kelp (16)
        // needs 11 and standard items (32) need 22.
        int floor = (int) (expected * option("tolerance-factor", 0.7));
        if (usedTicks >= floor) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 2.0, String.format("%s eaten in %d ticks, expected %d",
                    item.getType().name().toLowerCase(Locale.ROOT), usedTicks, expected));
            data.resetBuffer(id());
        }
    }

    private int expectedTicks(Material type) {
        switch (type) {
            case HONEY_BOTTLE:
                return 40;
            case DRIED_KELP:
                return 16;
            case POTION:
            case MILK_BUCKET:
            case SPLASH_POTION:
            case LINGERING_POTION:
                return STANDARD_CONSUME_TICKS;
            default:
                // Any other edible material falls back to 32 ticks, and non-edible ones get 0,
                // which onConsume treats as not checked.
                return type.isEdible() ? STANDARD_CONSUME_TICKS : 0;
        }
    }
}
