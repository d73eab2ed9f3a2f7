package com.torvetro.anticheat.violation;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.storage.StorageRecords;
import com.torvetro.anticheat.util.Durations;
import com.torvetro.anticheat.util.Scheduling;

import io.papermc.paper.ban.BanListType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Player;

/**
 * Resolves the configured punishment tier for a violation and carries it out.
 *
 * <p>Custom commands run from the console, and may target the player with the {@code %player%}
 * placeholder.</p>
 */
public final class PunishmentHandler {

    private final AntiCheatPlugin plugin;

    public PunishmentHandler(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Evaluate whether {@code violation} crosses a punishment threshold.
     *
     * @param data the detected player's data record
     */
    public void execute(Check check, PlayerData data, Violation violation) {
        PunishmentSettings punishment = check.punishment();
        PunishmentSettings.Tier tier = punishment.resolve(violation.violationLevel());
        // A null tier means a tiered ladder whose lowest threshold has not been reached.
        if (tier == null || tier.action() == PunishmentAction.NONE) {
            return;
        }
        // markTierPunished returns false when this tier already fired, so a crossing is punished once.
        if (!data.markTierPunished(check.id(), tier.vl())) {
            return;
        }

        Player player = Bukkit.getPlayer(data.uuid());
        if (player == null) {
            return; // Player is not online.
        }

        // The reason is built once and shared by the ban, the history row and the Discord
        // announcement.
        String reason = plugin.configs().main().getString("punishment.reason", "Unfair advantage (%check%)")
                .replace("%check%", check.displayName())
                .replace("%vl%", String.valueOf(violation.roundedVl()));

        switch (tier.action()) {
            case KICK -> kick(player, check);
            case BAN -> ban(player, check, reason, false);
            case IPBAN -> ban(player, check, reason, true);
            // The tier's own command wins. A blank tier command falls back to the check-level
            // command.
            case COMMAND -> runCommand(tier.command().isEmpty() ? punishment.command() : tier.command(),
                    player, check, violation);
            default -> {
                // ALERT is handled by AlertManager.
            }
        }

        // Logging, history and the Discord queue run for every action that reached here, ALERT
        // tiers included.
        plugin.getSLF4JLogger().info("Punished {} with {} for {} at vl {}",
                data.name(), tier.action(), check.displayName(), violation.roundedVl());
        log(player, tier.action().name(), reason, check.id(),
                violation.violationLevel(), "LunarAntiCheat", accountExpiry());
        plugin.discord().queuePunishment(String.format("**%s** — %s (%s, vl %d)",
                data.name(), tier.action().name(), check.displayName(), violation.roundedVl()));
    }

    /** Record one enforcement in the punishment history, off the calling thread. */
    private void log(Player player, String type, String reason, String checkId,
                     double vl, String staff, long expiresAt) {
        // The address, UUID and name are read here, on the calling thread, and only the copied
        // values go to the async task.
        String address = addressOf(player);
        UUID id = player.getUniqueId();
        String name = player.getName();
        Scheduling.async(plugin, () ->
                plugin.storage().recordPunishment(new StorageRecords
                        .PunishmentRow(id, name, address, type, reason, checkId, vl, staff,
                        System.currentTimeMillis(), expiresAt, true)));
    }

    /**
     * Absolute expiry of the account ban per the default-ban-duration config, or 0 when the
     * duration does not parse to a fixed span (permanent).
     */
    private long accountExpiry() {
        String setting = plugin.configs().main()
                .getString("punishment.default-ban-duration", "permanent");
        Duration span = Durations.parse(setting, null);
        // 0 stands for permanent in the history row.
        return span == null ? 0L : System.currentTimeMillis() + span.toMillis();
    }

    private void kick(Player player, Check check) {
        player.kick(plugin.messages().getScreen("punishment.kick",
                "check", check.displayName(),
                "reason", plugin.configs().main().getString("punishment.reason", "Unfair advantage (%check%)")
                        .replace("%check%", check.displayName()),
                "appeal", appealLink()));
    }

    /** The appeal destination shown on punishment screens. */
    private String appealLink() {
        return plugin.configs().main().getString("general.appeal-link", "discord.gg/yourserver");
    }

    private void ban(Player player, Check check, String reason, boolean ipBan) {
        String source = "LunarAntiCheat";
        Duration accountSpan = Durations.parse(
                plugin.configs().main().getString("punishment.default-ban-duration", "permanent"), null);

        // Account ban - follows the player with no fixed address.
        ProfileBanList profileBans = Bukkit.getBanList(BanListType.PROFILE);
        // A null expiry is a permanent ban in the Bukkit ban list.
        profileBans.addBan(player.getPlayerProfile(), reason, expiryOf(accountSpan), source);

        if (ipBan) {
            Duration ipSpan = Durations.parse(
                    plugin.configs().main().getString("punishment.ipban.default-duration", "30d"),
                    Duration.ofDays(30));
            String address = addressOf(player);
            if (address != null) {
                // Resolve the numeric address into the form the IP ban list takes.
                try {
                    // The address is a numeric literal from getHostAddress, so getByName only
                    // parses it and does no host lookup.
                    InetAddress resolved = InetAddress.getByName(address);
                    Bukkit.getBanList(BanListType.IP)
                            .addBan(resolved, reason, expiryOf(ipSpan), source);
                } catch (UnknownHostException e) {
                    plugin.getSLF4JLogger().warn("Could not IP-ban {} - unresolvable address {}", player.getName(), address);
                }
            }
        }

        plugin.discord().announceBan(player.getName(), reason,
                Durations.format(accountSpan), check.displayName(), source);

        // Violations are cleared before the kick.
        clearViolations(player);
        player.kick(plugin.messages().getScreen(ipBan ? "punishment.ipban" : "punishment.ban",
                "check", check.displayName(), "reason", reason,
                "time", Durations.format(accountSpan),
                "appeal", appealLink()));
    }

    private void runCommand(String template, Player player, Check check, Violation violation) {
        if (template == null || template.isBlank()) {
            plugin.getSLF4JLogger().warn("Check '{}' is set to COMMAND but no command string is configured.", check.id());
            return;
        }
        String command = template
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%check%", check.displayName())
                .replace("%vl%", String.valueOf(violation.roundedVl()))
                .replace("%ping%", String.valueOf(violation.ping()));
        // The command runs with console permissions, after the placeholders are replaced.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Ban a player immediately, irrespective of which check triggered. Used by staff bans and the
     * total-VL auto-ban.
     */
    public void manualBan(Player player, String reason, boolean ipBan, String source) {
        Duration span = Durations.parse(
                plugin.configs().main().getString("punishment.default-ban-duration", "permanent"), null);
        ProfileBanList profileBans = Bukkit.getBanList(BanListType.PROFILE);
        profileBans.addBan(player.getPlayerProfile(), reason, expiryOf(span), source);
        if (ipBan) {
            Duration ipSpan = Durations.parse(
                    plugin.configs().main().getString("punishment.ipban.default-duration", "30d"), null);
            String address = addressOf(player);
            if (address != null) {
                try {
                    InetAddress resolved = InetAddress.getByName(address);
                    Bukkit.getBanList(BanListType.IP)
                            .addBan(resolved, reason, expiryOf(ipSpan), source);
                } catch (UnknownHostException e) {
                    plugin.getSLF4JLogger().warn("Could not IP-ban {}", player.getName());
                }
            }
        }
        // Manual bans are logged under check id "manual" with VL 0.
        log(player, ipBan ? "IPBAN" : "BAN", reason, "manual", 0.0, source,
                span == null ? 0L : System.currentTimeMillis() + span.toMillis());
        plugin.discord().announceBan(player.getName(), reason,
                Durations.format(span), ipBan ? "IP ban" : "Ban", source);
        clearViolations(player); // a banned player should not still carry the streak that earned it
        player.kick(plugin.messages().getScreen(ipBan ? "punishment.ipban" : "punishment.ban",
                "check", "Manual", "reason", reason,
                "time", Durations.format(span), "appeal", appealLink()));
    }

    /**
     * The total-VL auto-ban. Disabled when {@code punishment.global-ban-at-vl} is 0 or less. Uses the
     * "__global__" key in the tier-dedup ledger so it fires once per violation streak; the ban's
     * clearViolations resets that key.
     */
    public boolean checkGlobalThreshold(PlayerData data) {
        double cap = plugin.configs().main().getDouble("punishment.global-ban-at-vl", 0);
        // A cap of 0 or less disables the global ban.
        if (cap <= 0) {
            return false;
        }
        double total = plugin.violations().totalViolationLevel(data);
        // The cap is compared before markTierPunished, so the ledger entry is written only once
        // the total actually reaches the cap.
        if (total < cap || !data.markTierPunished("__global__", cap)) {
            return false;
        }
        Player player = Bukkit.getPlayer(data.uuid());
        if (player == null) {
            return false;
        }
        String reason = plugin.configs().main()
                .getString("punishment.global-reason", "Cheating (multiple detections)");
        boolean ipBan = plugin.configs().main().getBoolean("punishment.global-ban-uses-ipban", false);
        manualBan(player, reason, ipBan, "LunarAntiCheat");
        plugin.getSLF4JLogger().info("Banned {} on total violation level {} (threshold {})",
                data.name(), (int) total, (int) cap);
        return true;
    }

    /**
     * Reset every violation streak for a player who is being banned, and clear the global-ban
     * ledger entry.
     */
    private void clearViolations(Player player) {
        PlayerData data = plugin.players().getIfPresent(player.getUniqueId());
        if (data != null) {
            data.resetAllViolations();
            // Clearing "__global__" lets the global ban fire again on a fresh streak.
            data.clearPunishedTiers("__global__");
        }
        UUID id = player.getUniqueId();
        // Wipe the persisted streaks too.
        Scheduling.async(plugin, () -> plugin.storage().saveViolationLevels(id, Map.of()));
    }

    /** Null expiry means a permanent ban; otherwise an absolute date offset by the duration. */
    private Date expiryOf(Duration span) {
        // For example, a 7-day span gives now + 604800000 ms.
        return span == null ? null : new Date(System.currentTimeMillis() + span.toMillis());
    }

    private String addressOf(Player player) {
        InetSocketAddress socket = player.getAddress();
        // Null when the player has no socket address or it is unresolved. Callers then skip the IP
        // ban.
        return socket == null || socket.getAddress() == null ? null : socket.getAddress().getHostAddress();
    }
}
