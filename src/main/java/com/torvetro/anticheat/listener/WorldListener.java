package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.check.world.AirPlaceCheck;
import com.torvetro.anticheat.check.world.FastBreakCheck;
import com.torvetro.anticheat.check.world.WorldCheck;
import com.torvetro.anticheat.player.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Dispatches block placements, breaks and block clicks to the world-category
 * checks. A left click on a block is also the start of digging it, which is
 * what {@link FastBreakCheck} times a break from.
 */
public final class WorldListener implements Listener {

    private final AntiCheatPlugin plugin;

    public WorldListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        final Player player = event.getPlayer();
        final PlayerData data = this.plugin.players().get(player);
        AirPlaceCheck.setAgainst(event.getBlockAgainst());
        try {
            for (WorldCheck check : worldChecks(data)) {
                check.onPlace(data, player, event.getBlockPlaced());
            }
        } finally {
            AirPlaceCheck.clearAgainst();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        final PlayerData data = this.plugin.players().get(event.getPlayer());
        for (WorldCheck check : worldChecks(data)) {
            check.onBreak(data, event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        final Block block = event.getClickedBlock();
        final boolean leftClick = event.getAction() == Action.LEFT_CLICK_BLOCK;
        if (block == null || !leftClick && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        final PlayerData data = this.plugin.players().get(event.getPlayer());
        for (WorldCheck check : worldChecks(data)) {
            // Only a left click starts digging; a right click must not restart the break timer.
            if (leftClick || !(check instanceof FastBreakCheck)) {
                check.onInteract(data, event.getPlayer(), block);
            }
        }
    }

    /** The enabled world checks this player is not exempt from. */
    private List<WorldCheck> worldChecks(PlayerData data) {
        final List<WorldCheck> result = new ArrayList<>();
        for (Check check : this.plugin.checks().byCategory(CheckCategory.WORLD)) {
            if (check instanceof WorldCheck worldCheck && check.enabled()
                    && !this.plugin.exemptions().isExempt(data, check)) {
                result.add(worldCheck);
            }
        }
        return result;
    }
}
