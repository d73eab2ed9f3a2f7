/*
 * Sets up and tears down per-player state around join and quit. On join, bypass, operator, ping,
 * per-check bypass flags and address are read on the event thread, storage work (address record,
 * violation restore, ban-evasion lookup) is handed to an async task, and the JOIN exemption is
 * granted. Ban-evasion alerts and the optional auto-ban move back onto the global scheduler. On
 * quit the violation map is read before the PlayerData is removed, and it is saved asynchronously.
 */
package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.exempt.ExemptType;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.storage.Storage;
import com.torvetro.anticheat.storage.StorageRecords;
import com.torvetro.anticheat.util.Scheduling;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Join/quit lifecycle: creates player state, applies the JOIN exemption, loads
 * persisted violation levels, resolves permission bypass, checks for ban
 * evasion, and flushes violation levels back to storage on quit.
 */
public final class ConnectionListener implements Listener {

    private final AntiCheatPlugin plugin;

    public ConnectionListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before join listeners of higher priority, so this player state is filled in
     * first.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final PlayerData data = this.plugin.players().get(player);

        // These flags are read once, at join.
        data.bypass(player.hasPermission("anticheat.bypass"));
        data.operator(player.isOp());
        data.ping(player.getPing());

        // One flag per registered check id, taken from the node anticheat.bypass.<id>.
        for (final String id : this.plugin.checks().ids()) {
            data.setPermissionBypass(id, player.hasPermission("anticheat.bypass." + id));
        }
        // A bypass permission hides this player from every check, so make it
        // visible in the log in case the node was granted by accident.
        if (data.bypass()) {
            this.plugin.getSLF4JLogger().warn(
                    "{} has anticheat.bypass - no check will ever flag them. "
                            + "If that is not deliberate, it is probably a wildcard permission node. "
                            + "Run /ac debug {} to confirm.", player.getName(), player.getName()
            );
        }
        // Skipped when the player has no resolved socket address.
        if (player.getAddress() != null && player.getAddress().getAddress() != null) {
            data.address(player.getAddress().getAddress().getHostAddress());
        }

        // Runs in order: the address is recorded first, then levels are restored, then alts are
        // looked up.
        Scheduling.async(this.plugin, () -> {
            this.plugin.storage().recordAddress(player.getUniqueId(), player.getName(), data.address());
            restoreViolationLevels(data);
            checkBanEvasion(player.getUniqueId(), player.getName());
        });

        data.safeLocation(player.getLocation());
        // Uses the configured JOIN duration; the default 40 ticks becomes 2000 ms, and a
        // configured 0 grants nothing.
        this.plugin.exemptions().exempt(data, ExemptType.JOIN);
    }

    /**
     * Restore-on-rejoin: re-seeds violation levels from storage, decayed by
     * however long the player was offline.
     */
    private void restoreViolationLevels(PlayerData data) {
        final Storage.StoredLevels stored = this.plugin.storage().loadViolationLevels(data.uuid());
        // Nothing saved, or no save time, means there is nothing to restore.
        if (stored.levels().isEmpty() || stored.savedAt() <= 0L) {
            return;
        }
        // Clamped so a save time ahead of the clock cannot produce negative decay.
        final long offlineSeconds = Math.max(0L, (System.currentTimeMillis() - stored.savedAt()) / 1000L);
        stored.levels().forEach((checkId, level) -> {
            Check check = this.plugin.checks().get(checkId);
            double restored = level;
            if (check != null && check.decayIntervalSeconds() > 0 && check.decayAmount() > 0.0) {
                // Level 10, interval 60 s, amount 1.5 and 250 s offline give 4 intervals, so 10 -
                // 6 = 4 is restored; an unknown check id keeps its full level.
                final long intervals = offlineSeconds / check.decayIntervalSeconds();
                restored -= intervals * check.decayAmount();
            }
            // Levels that decayed to zero or below are dropped rather than stored.
            if (restored > 0.0) {
                data.addViolation(checkId, restored);
            }
        });
    }

    private void checkBanEvasion(UUID playerId, String playerName) {
        // Ban-evasion detection is on unless the config turns it off.
        if (!this.plugin.configs().main().getBoolean("ban-evasion.enabled", true)) {
            return;
        }
        final List<StorageRecords.PunishmentRow> banned = this.plugin.storage().bannedAlts(playerId);
        if (banned.isEmpty()) {
            return;
        }
        // Only the first row's reason appears in the alert.
        final StorageRecords.PunishmentRow first = banned.get(0);
        // At most five distinct names are listed, while the count is the number of rows,
        // duplicates included.
        final String names = banned.stream().map(StorageRecords.PunishmentRow::playerName)
                .distinct().limit(5).collect(Collectors.joining(", "));
        this.plugin.getSLF4JLogger().warn("{} shares an IP with {} banned account(s): {}",
                playerName, banned.size(), names);
        this.plugin.discord().queuePunishment(String.format(
                "\u26a0 **%s** joined and shares an IP with banned account(s): %s", playerName, names));
        Scheduling.global(this.plugin, () -> {
            Component alert = this.plugin.messages().prefixed("ban-evasion",
                    "player", playerName, "count", String.valueOf(banned.size()),
                    "alts", names, "reason", first.reason() == null ? "unknown" : first.reason());
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("anticheat.alerts")) {
                    staff.sendMessage(alert);
                }
            }
            if (this.plugin.configs().main().getBoolean("ban-evasion.auto-ban", false)) {
                // The player is looked up again because they may have left while the lookup ran;
                // then no ban is issued.
                final Player target = Bukkit.getPlayer(playerId);
                if (target != null) {
                    this.plugin.punishments().manualBan(target,
                            this.plugin.configs().main().getString("ban-evasion.reason", "Ban evasion"),
                            false, "LunarAntiCheat");
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // getIfPresent avoids creating state for a player who is leaving.
        final PlayerData data = this.plugin.players().getIfPresent(event.getPlayer().getUniqueId());
        if (data != null) {
            // The map is read here, before the removal below discards the PlayerData.
            final Map<String, Double> levels = data.violationLevels();
            Scheduling.async(this.plugin, () -> this.plugin.storage().saveViolationLevels(data.uuid(), levels));
        }
        this.plugin.alerts().forget(event.getPlayer().getUniqueId());
        this.plugin.players().remove(event.getPlayer().getUniqueId());
    }
}
