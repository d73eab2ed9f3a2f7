package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Catches blocks placed against nothing. The listener records what the
 * placement was attached to via {@link #setAgainst(Block)}; air or liquid
 * support means a fabricated placement.
 */
public final class AirPlaceCheck extends WorldCheck {

    /**
     * Registers under the id "airplace".
     */
    public AirPlaceCheck(AntiCheatPlugin plugin) {
        super(plugin, "airplace", "AirPlace");
    }

    /** Per-thread carrier for the block the current placement was made against. */
    private static final ThreadLocal<Block> AGAINST = new ThreadLocal<>();

    public static void setAgainst(Block against) {
        AGAINST.set(against);
    }

    public static void clearAgainst() {
        AGAINST.remove();
    }

    @Override
    public void onPlace(PlayerData data, Player player, Block block) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Block against = AGAINST.get();
        if (against == null) {
            // No buffer here: a single placement against air or liquid fails immediately.
            return; // no support block recorded; can't judge.
        }

        Material type = against.getType();
        if (!type.isAir() && !against.isLiquid()) {
            reward(data, 1.0);
            return;
        }

        fail(data, 2.0, String.format("placed %s against %s",
                block.getType().name().toLowerCase(Locale.ROOT),
                type.name().toLowerCase(Locale.ROOT)));
    }
}
