/*
 * Routes inventory clicks, totem resurrections, item consumption and offhand swaps to
 * packet-category checks, building the PacketCheck list from the registry on each event. Clicks
 * and swaps go to every PacketCheck that is enabled and not exempt, while consumption goes only to
 * FastUseCheck instances along with the item and how long it was held in use. Totem pops reach
 * every enabled check with no exemption test.
 */
package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.check.packet.FastUseCheck;
import com.torvetro.anticheat.check.packet.PacketCheck;
import com.torvetro.anticheat.player.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Dispatches inventory-related signals - clicks, totem pops, consumption, and
 * offhand swaps - to the packet-category checks.
 */
public final class InventoryListener implements Listener {

    private final AntiCheatPlugin plugin;

    public InventoryListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled, so only clicks that went through are observed and the event
     * itself is left untouched.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        final PlayerData data = this.plugin.players().get(player);
        for (PacketCheck check : packetChecks()) {
            if (check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                check.onInventoryClick(data, player);
            }
        }
    }

    // Fired when a totem saves the player from death.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResurrect(EntityResurrectEvent event) {
        // With ignoreCancelled, only resurrections that went through reach here, and only player
        // ones are passed on.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        final PlayerData data = this.plugin.players().get(player);
        for (PacketCheck check : packetChecks()) {
            // No exemption test, so a totem pop during a grace period still reaches the checks.
            if (check.enabled()) {
                check.onTotemPop(data, player);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        final Player player = event.getPlayer();
        final PlayerData data = this.plugin.players().get(player);
        // Ticks the item was held in use before consumption completed.
        final int usedTicks = player.getHandRaisedTime();
        for (PacketCheck check : packetChecks()) {
            // Only FastUseCheck receives consumption; other packet checks are skipped.
            if (check instanceof FastUseCheck fastUse
                    && check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                fastUse.onConsume(data, player, event.getItem(), usedTicks);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        final PlayerData data = this.plugin.players().get(event.getPlayer());
        for (PacketCheck check : packetChecks()) {
            if (check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                check.onOffhandSwap(data, event.getPlayer());
            }
        }
    }

    /**
     * A new list is built per call, keeping the PACKET entries that implement PacketCheck in the
     * order byCategory returns them.
     */
    private List<PacketCheck> packetChecks() {
        final List<PacketCheck> result = new ArrayList<>();
        for (Check check : this.plugin.checks().byCategory(CheckCategory.PACKET)) {
            if (check instanceof PacketCheck packetCheck) {
                result.add(packetCheck);
            }
        }
        return result;
    }
}
