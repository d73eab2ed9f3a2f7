/*
 * Implements the /ac admin command: execute lowercases the first argument, checks it with allowed,
 * then hands off to one handler per subcommand, and no arguments or an unlisted name that passes
 * the permission check shows help. Handlers read and change state through the plugin's check
 * registry, per-player data, configs and storage, and reply with message keys whose placeholders
 * are filled from alternating name/value pairs. The storage-backed handlers (logs, alts, stats,
 * unban) do their queries on an async task and use back to send results from the global thread.
 * Logs, alts and stats first confirm storage is available. suggest follows the same subcommand
 * layout for tab completion, offering only subcommands the sender may run, then check ids, online
 * player names or the all keyword.
 */
package com.torvetro.anticheat.command;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.compat.GrimFlagBridge;
import com.torvetro.anticheat.exempt.ExemptType;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.storage.Storage;
import com.torvetro.anticheat.storage.StorageRecords;
import com.torvetro.anticheat.util.Scheduling;
import com.torvetro.anticheat.util.TimeFormat;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /ac} command. Built on Paper's {@link BasicCommand}.
 *
 * <p>Messages come from {@code messages.yml}, so the replies are themable.
 */
public final class AcCommand implements BasicCommand {

    /**
     * Used only for tab completion, filtered by permission; execute has its own switch, so a new
     * subcommand must be added in both places to be both runnable and suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "reload", "info", "checks", "enable", "disable", "toggle", "alerts", "verbose",
            "vl", "logs", "alts", "ban", "ipban", "unban", "exempt", "testmode", "debug", "mods", "stats");

    /**
     * Source of every service the handlers use: messages, checks, players, configs, storage, the
     * Grim hooks and punishments.
     */
    private final AntiCheatPlugin plugin;

    public AcCommand(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean canUse(CommandSender sender) {
        // Gates the whole command: a sender needs at least one of these three nodes to run /ac at
        // all; the per-subcommand node is checked later in allowed.
        return sender.hasPermission("anticheat.admin")
                || sender.hasPermission("anticheat.alerts")
                || sender.hasPermission("anticheat.verbose");
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // With no arguments the help list is sent, with no check beyond canUse.
        if (args.length == 0) {
            sendHelp(sender);
            return;
        }

        // Lowercased with the root locale so "LOGS" and "logs" are handled the same whatever the
        // server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The permission check comes before the switch, so an unlisted word such as "foo" needs
        // anticheat.command.foo or admin to reach the help fallback; without it the sender gets
        // no-permission.
        if (!allowed(sender, sub)) {
            sender.sendMessage(plugin.messages().prefixed("no-permission"));
            return;
        }

        switch (sub) {
            case "help" -> sendHelp(sender);
            case "reload" -> reload(sender);
            case "info" -> info(sender);
            case "checks" -> listChecks(sender);
            case "enable" -> setCheckEnabled(sender, args, true);
            case "disable" -> setCheckEnabled(sender, args, false);
            case "toggle" -> setCheckEnabled(sender, args, null);
            case "alerts" -> toggleAlerts(sender);
            case "verbose" -> toggleVerbose(sender);
            case "vl" -> showViolations(sender, args);
            case "exempt" -> exempt(sender, args);
            case "debug" -> debug(sender, args);
            case "mods" -> mods(sender, args);
            case "stats" -> stats(sender, args);
            case "testmode" -> testMode(sender);
            case "ban" -> ban(sender, args, false);
            case "ipban" -> ban(sender, args, true);
            case "unban" -> unban(sender, args);
            case "logs" -> showLogs(sender, args);
            case "alts" -> showAlts(sender, args);
            default -> sendHelp(sender);
        }
    }

    private void sendHelp(CommandSender sender) {
        // Each configured help line is sent as its own message, in the order the list returns
        // them.
        for (Component line : plugin.messages().getList("help")) {
            sender.sendMessage(line);
        }
    }

    private void reload(CommandSender sender) {
        plugin.reloadEverything();
        sender.sendMessage(plugin.messages().prefixed("reloaded"));
    }

    private void info(CommandSender sender) {
        // Placeholders are passed as alternating name/value pairs, with every value turned into a
        // String first.
        sender.sendMessage(plugin.messages().prefixed("info",
                "version", plugin.getPluginMeta().getVersion(),
                "checks", String.valueOf(plugin.checks().all().size()),
                "enabled", String.valueOf(plugin.checks().enabledCount()),
                "players", String.valueOf(plugin.players().size()),
                "testmode", String.valueOf(plugin.configs().testMode())));
        // Grim and storage status follow the info line as two separate messages.
        sender.sendMessage(grimStatus());
        sender.sendMessage(storageStatus());
    }

    /** Whether the storage backend is up, as its own status line. */
    private Component storageStatus() {
        // A null storage counts the same as an unavailable one.
        boolean ready = plugin.storage() != null && plugin.storage().isAvailable();
        return plugin.messages().get(ready ? "status-storage-ok" : "status-storage-down");
    }

    /**
     * Grim compatibility status. {@code GrimFlagBridge.hooked()} means the bridge is hooked into Grim,
     * whereas {@code grimPresent()} only means Grim is installed; "present but not hooked" is reported
     * separately.
     */
    private Component grimStatus() {
        GrimFlagBridge bridge = plugin.grimBridge();
        boolean present = plugin.grimCompat() != null && plugin.grimCompat().grimPresent();
        boolean hooked = bridge != null && bridge.hooked();

        // Hooked takes precedence over present: a hooked bridge shows the yielded value from the
        // compat object, present-but-not-hooked gets its own key, and only when neither holds is
        // absent reported.
        if (hooked) {
            return plugin.messages().get("status-grim-hooked",
                    "yielded", plugin.grimCompat().yielded().toString());
        }
        if (present) {
            return plugin.messages().get("status-grim-present-not-hooked");
        }
        return plugin.messages().get("status-grim-absent");
    }

    private void listChecks(CommandSender sender) {
        Collection<Check> checks = plugin.checks().all();
        // An empty registry gets a single none message instead of a header with a count of 0.
        if (checks.isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed("checks-none"));
            return;
        }
        sender.sendMessage(plugin.messages().prefixed("checks-header",
                "count", String.valueOf(checks.size())));
        // One entry per check, in the iteration order of the collection returned by all().
        for (Check check : checks) {
            sender.sendMessage(plugin.messages().get("checks-entry",
                    "check", check.displayName(),
                    "id", check.id(),
                    "category", check.category().displayName(),
                    "state", check.enabled() ? "enabled" : "disabled"));
        }
    }

    /**
     * @param force {@code true}/{@code false} to set, {@code null} to toggle.
     */
    private void setCheckEnabled(CommandSender sender, String[] args, Boolean force) {
        if (args.length < 2) {
            // args[0] is the subcommand as typed, so the usage line echoes enable, disable or
            // toggle exactly as the sender wrote it.
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac " + args[0] + " <check>"));
            return;
        }
        // Looked up with the raw argument; any case handling is left to the registry's get.
        Check check = plugin.checks().get(args[1]);
        if (check == null) {
            sender.sendMessage(plugin.messages().prefixed("unknown-check", "check", args[1]));
            return;
        }

        // A null force flips the current state; otherwise the given value is set even when it
        // already matches, and the reply still reports it.
        boolean next = force == null ? !check.enabled() : force;
        check.enabled(next);
        sender.sendMessage(plugin.messages().prefixed("check-toggled",
                "check", check.displayName(), "state", next ? "enabled" : "disabled"));
    }

    private void toggleAlerts(CommandSender sender) {
        // Alerts are stored per player, so the console and command blocks get players-only.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().prefixed("players-only"));
            return;
        }
        PlayerData data = plugin.players().get(player);
        // Flips the per-player flag; the reply reads the flag back after it is set.
        data.alertsEnabled(!data.alertsEnabled());
        sender.sendMessage(plugin.messages().prefixed("alerts-toggled",
                "state", data.alertsEnabled() ? "on" : "off"));
    }

    private void toggleVerbose(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().prefixed("players-only"));
            return;
        }
        PlayerData data = plugin.players().get(player);
        // Same flip-and-read-back as alerts, on the verbose flag.
        data.verboseEnabled(!data.verboseEnabled());
        sender.sendMessage(plugin.messages().prefixed("verbose-toggled",
                "state", data.verboseEnabled() ? "on" : "off"));
    }

    private void showViolations(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac vl <player>"));
            return;
        }
        // Only exact online names resolve here; offline players are reported as not found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", args[1]));
            return;
        }

        PlayerData data = plugin.players().get(target);
        Map<String, Double> levels = data.violationLevels();
        if (levels.isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed("vl-none", "player", target.getName()));
            return;
        }

        sender.sendMessage(plugin.messages().prefixed("vl-header", "player", target.getName()));
        // Ids with no registered check are shown raw, and levels are floored to whole numbers, so
        // 2.9 shows as 2.
        levels.forEach((checkId, vl) -> {
            Check check = plugin.checks().get(checkId);
            sender.sendMessage(plugin.messages().get("vl-entry",
                    "check", check == null ? checkId : check.displayName(),
                    "vl", String.valueOf((int) Math.floor(vl))));
        });
    }

    // --- logs / alts ------------------------------------------------------------------------------------
    //
    // Both queries hit storage, so both run on an async thread and only bounce back to the global thread
    // to send the result.

    /** {@code /ac logs <player> [page]} - stored violations, 8 per page. */
    private void showLogs(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac logs <player> [page]"));
            return;
        }
        // Checked on the caller's thread before scheduling, so an unavailable backend is reported
        // at once and no task is queued.
        if (!storageReady(sender)) return;

        // A missing or non-numeric page falls back to 1, and zero or negative numbers are raised
        // to 1, so "/ac logs Steve -3" shows page 1.
        int page = Math.max(1, parseInt(args.length > 2 ? args[2] : "1", 1));
        final String name = args[1];
        final int pageSize = 8;

        Scheduling.async(plugin, () -> {
            // Resolution runs inside the async task because it may query storage when the player
            // is offline.
            UUID id = resolve(name);
            if (id == null) {
                back(() -> sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", name)));
                return;
            }
            // The offset is (page - 1) * pageSize: page 3 skips 16 rows and fetches up to 8.
            List<StorageRecords.ViolationRow> rows =
                    plugin.storage().recentViolations(id, pageSize, (page - 1) * pageSize);
            int total = plugin.storage().countViolations(id);
            // The page count rounds up and is at least 1: 17 rows give ceil(17 / 8.0) = 3 pages,
            // and 0 rows give 1.
            int pages = Math.max(1, (int) Math.ceil(total / (double) pageSize));

            back(() -> {
                // A page past the end also returns no rows, so it shows the same none message as a
                // player with no logs.
                if (rows.isEmpty()) {
                    sender.sendMessage(plugin.messages().prefixed("logs-none", "player", name));
                    return;
                }
                sender.sendMessage(plugin.messages().prefixed("logs-header",
                        "player", name, "page", String.valueOf(page), "pages", String.valueOf(pages),
                        "total", String.valueOf(total)));
                for (StorageRecords.ViolationRow row : rows) {
                    Check check = plugin.checks().get(row.checkId());
                    // A null details field becomes an empty string so the placeholder is always
                    // filled.
                    sender.sendMessage(plugin.messages().get("logs-entry",
                            "check", check == null ? row.checkId() : check.displayName(),
                            "vl", String.valueOf((int) Math.floor(row.vl())),
                            "ping", String.valueOf(row.ping()),
                            "details", row.details() == null ? "" : row.details(),
                            "when", TimeFormat.ago(row.createdAt())));
                }
            });
        });
    }

    /** {@code /ac alts <player>} - other accounts found by storage, with their address and last seen time. */
    private void showAlts(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac alts <player>"));
            return;
        }
        if (!storageReady(sender)) return;

        final String name = args[1];
        Scheduling.async(plugin, () -> {
            UUID id = resolve(name);
            if (id == null) {
                back(() -> sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", name)));
                return;
            }
            // The alt list for the resolved id comes straight from storage; the reply again goes
            // out through back.
            List<StorageRecords.AltRow> alts = plugin.storage().findAlts(id);

            back(() -> {
                if (alts.isEmpty()) {
                    sender.sendMessage(plugin.messages().prefixed("alts-none", "player", name));
                    return;
                }
                sender.sendMessage(plugin.messages().prefixed("alts-header",
                        "player", name, "count", String.valueOf(alts.size())));
                for (StorageRecords.AltRow alt : alts) {
                    sender.sendMessage(plugin.messages().get("alts-entry",
                            "player", alt.playerName(),
                            "ip", alt.address(),
                            "when", TimeFormat.ago(alt.lastSeen())));
                }
            });
        });
    }

    /**
     * Sends storage-unavailable itself before returning false, so callers only need to return.
     */
    private boolean storageReady(CommandSender sender) {
        if (plugin.storage() == null || !plugin.storage().isAvailable()) {
            sender.sendMessage(plugin.messages().prefixed("storage-unavailable"));
            return false;
        }
        return true;
    }

    /**
     * Resolves a name to a UUID: the online player first, then the names known to storage.
     * Returns {@code null} if neither knows the name.
     */
    private UUID resolve(String name) {
        // An exact online match wins without touching storage; otherwise storage's name lookup
        // decides, and its null means the name is unknown.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        return plugin.storage().lookupPlayerId(name);
    }

    private void back(Runnable action) {
        // Every reply built inside an async task in this class is sent through here, so it reaches
        // the sender from the global thread.
        Scheduling.global(plugin, action);
    }

    /**
     * Returns the fallback on NumberFormatException: "abc" gives the fallback, "12" gives 12;
     * negative values pass through for the caller to clamp.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    // --- operations -------------------------------------------------------------------------------------

    /**
     * {@code /ac debug <player>} - explains, point by point, exactly why a player is or isnt being checked.
     * The first stop whenever someone says "im clearly flying and theres no alert".
     */
    private void debug(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac debug <player>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", args[1]));
            return;
        }

        // Each factor is computed once up front, then reported line by line and combined into the
        // final verdict.
        PlayerData data = plugin.players().get(target);
        boolean bypass = target.hasPermission("anticheat.bypass");
        boolean opExempt = target.isOp() && plugin.configs().exemptOp();
        // Strictly greater: a ping exactly equal to max-ping is not flagged.
        boolean highPing = data.ping() > plugin.configs().maxPing();
        double tps = plugin.currentTps();
        // min-tps defaults to 17.0 when unset, and TPS exactly at the minimum does not count as
        // low.
        boolean lowTps = tps < plugin.configs().main().getDouble("general.min-tps", 17.0);
        List<ExemptType> exemptions = data.activeExemptions();
        Set<String> manual = data.manualExemptions();

        sender.sendMessage(plugin.messages().prefixed("debug-header", "player", target.getName()));
        line(sender, "anticheat.bypass", bypass,
                bypass ? "NOTHING will ever flag this player" : "not bypassed");
        line(sender, "op-exempt", opExempt,
                opExempt ? "op + exempt-op:true, so nothing flags" : "off");
        line(sender, "test-mode", plugin.configs().testMode(),
                plugin.configs().testMode() ? "detects and alerts, but never punishes" : "punishments live");
        line(sender, "high ping", highPing,
                data.ping() + "ms vs max-ping " + plugin.configs().maxPing());
        line(sender, "low TPS", lowTps,
                String.format(Locale.ROOT, "%.1f tps vs min-tps %.1f",
                        tps, plugin.configs().main().getDouble("general.min-tps", 17.0)));
        line(sender, "active exemptions", !exemptions.isEmpty(),
                exemptions.isEmpty() ? "none" : exemptions.toString());
        line(sender, "manual exemptions", !manual.isEmpty(),
                manual.isEmpty() ? "none" : manual.toString());
        // Here the problem flag is true only when no checks are enabled at all; the detail shows
        // enabled over total, for example 12/15.
        line(sender, "checks enabled", plugin.checks().enabledCount() == 0,
                plugin.checks().enabledCount() + "/" + plugin.checks().all().size());

        // The verdict combines every line above except test mode, which is shown but left out, so
        // a player can count as checked while test mode is on.
        boolean checked = !bypass && !opExempt && !highPing && !lowTps
                && exemptions.isEmpty() && manual.isEmpty() && plugin.checks().enabledCount() > 0;
        sender.sendMessage(plugin.messages().get(checked ? "debug-checked" : "debug-not-checked"));
    }

    private void line(CommandSender sender, String label, boolean problem, String detail) {
        // problem selects the debug-bad key, otherwise debug-ok; label and detail fill its
        // placeholders.
        sender.sendMessage(plugin.messages().get(problem ? "debug-bad" : "debug-ok",
                "label", label, "detail", detail));
    }

    /**
     * {@code /ac mods <player>} - the player's client brand plus whatever mods the client info service
     * reports for them.
     */
    private void mods(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac mods <player>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", args[1]));
            return;
        }

        PlayerData data = plugin.players().get(target);
        // The header shows the client brand as PlayerData holds it.
        sender.sendMessage(plugin.messages().prefixed("mods-header",
                "player", target.getName(), "brand", data.clientBrand()));

        // describe supplies the list; an empty one gets a single none line, and the disclaimer is
        // sent in both cases.
        List<String> found = plugin.clientInfo().describe(data);
        if (found.isEmpty()) {
            sender.sendMessage(plugin.messages().get("mods-none"));
        } else {
            for (String mod : found) {
                sender.sendMessage(plugin.messages().get("mods-entry", "mod", mod));
            }
        }
        sender.sendMessage(plugin.messages().get("mods-disclaimer"));
    }

    /** {@code /ac stats [days]} - how often each check fires, for telling signal from noise. Async on the storage side. */
    private void stats(CommandSender sender, String[] args) {
        if (!storageReady(sender)) return;

        // Same clamping as logs: a missing or bad value means 7 days, and anything below 1 becomes
        // 1.
        final int days = Math.max(1, parseInt(args.length > 1 ? args[1] : "7", 7));
        // days is multiplied by a long literal, so the product is computed as a long: 7 days
        // reaches back 604,800,000 ms from now.
        final long since = System.currentTimeMillis() - (days * 86_400_000L);

        Scheduling.async(plugin, () -> {
            List<Storage.CheckStat> stats = plugin.storage().statsSince(since);
            back(() -> {
                if (stats.isEmpty()) {
                    sender.sendMessage(plugin.messages().prefixed("stats-none",
                            "days", String.valueOf(days)));
                    return;
                }
                sender.sendMessage(plugin.messages().prefixed("stats-header",
                        "days", String.valueOf(days)));
                for (Storage.CheckStat stat : stats) {
                    Check check = plugin.checks().get(stat.checkId());
                    // Average violations per distinct player; zero players gives 0 rather than a
                    // division by zero, and 30 violations over 4 players shows as 7.5.
                    double perPlayer = stat.distinctPlayers() == 0 ? 0
                            : (double) stat.violations() / stat.distinctPlayers();
                    sender.sendMessage(plugin.messages().get("stats-entry",
                            "check", check == null ? stat.checkId() : check.displayName(),
                            "total", String.valueOf(stat.violations()),
                            "players", String.valueOf(stat.distinctPlayers()),
                            "ratio", String.format(Locale.ROOT, "%.1f", perPlayer)));
                }
                // The hint is sent only when there is at least one stat row.
                sender.sendMessage(plugin.messages().get("stats-hint"));
            });
        });
    }

    /**
     * {@code /ac exempt <player> <check|all>} - toggles a manual exemption.
     */
    private void exempt(CommandSender sender, String[] args) {
        // Needs both a player and a check, so three arguments counting the subcommand.
        if (args.length < 3) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac exempt <player> <check|all>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", args[1]));
            return;
        }

        // Lowercased before the lookup and before the exemption is stored, so "Speed" and "speed"
        // toggle the same entry; "all" skips the registry check.
        String checkId = args[2].toLowerCase(Locale.ROOT);
        if (!checkId.equals("all") && plugin.checks().get(checkId) == null) {
            sender.sendMessage(plugin.messages().prefixed("unknown-check", "check", args[2]));
            return;
        }

        PlayerData data = plugin.players().get(target);
        // Toggle: an existing manual exemption for this id is removed, and a missing one is added.
        boolean now = !data.isManuallyExempt(checkId);
        data.setManuallyExempt(checkId, now);
        sender.sendMessage(plugin.messages().prefixed("exempt-toggled",
                "player", target.getName(), "check", checkId,
                "state", now ? "exempt" : "not exempt"));
    }

    /** Toggles test-mode at runtime and saves it to config.yml. */
    private void testMode(CommandSender sender) {
        // The next state is the inverse of what configs reports now, written into the in-memory
        // main config before saving.
        boolean next = !plugin.configs().testMode();
        plugin.configs().main().set("general.test-mode", next);
        // The reply tells whether saveMain succeeded, so a failed write shows as NOT saved while
        // the in-memory value stays set.
        boolean saved = plugin.configs().saveMain();
        sender.sendMessage(plugin.messages().prefixed("testmode-toggled",
                "state", next ? "on" : "off",
                "saved", saved ? "saved to config.yml" : "NOT saved - check console"));
    }

    private void ban(CommandSender sender, String[] args, boolean includeIp) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage",
                    "usage", "/ac " + (includeIp ? "ipban" : "ban") + " <player> [reason]"));
            return;
        }
        // Manual bans accept only online players, matched by exact name.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().prefixed("player-not-found", "player", args[1]));
            return;
        }

        // Everything after the name is joined with single spaces, so "/ac ban Steve fly hack"
        // gives "fly hack"; without it the configured manual-reason is used, defaulting to
        // Cheating.
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : plugin.configs().main().getString("punishment.manual-reason", "Cheating");

        // The sender's name is passed along with the target, reason and IP flag.
        plugin.punishments().manualBan(target, reason, includeIp, sender.getName());
        sender.sendMessage(plugin.messages().prefixed("banned", "player", target.getName(), "reason", reason));
    }

    private void unban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().prefixed("usage", "usage", "/ac unban <player>"));
            return;
        }
        final String name = args[1];
        // Resolution and the storage pardon run async, and the profile ban list is pardoned back
        // on the global thread; an unresolved name leads to neither.
        Scheduling.async(plugin, () -> {
            UUID id = resolve(name);
            if (id != null) {
                plugin.storage().pardon(id);
                // Profile bans are keyed by UUID, so the ban list is pardoned once the name is resolved.
                back(() -> Bukkit.getBanList(BanListType.PROFILE).pardon(Bukkit.createProfile(id, name)));
            }
        });
        // Sent right after scheduling, without waiting for the async task, so this reply appears
        // whether or not the name resolves.
        sender.sendMessage(plugin.messages().prefixed("unbanned", "player", args[1]));
    }

    private boolean allowed(CommandSender sender, String sub) {
        // Admin grants every subcommand; alerts and verbose use the same nodes canUse accepts, and
        // every other name needs anticheat.command.<sub>, for example anticheat.command.logs.
        if (sender.hasPermission("anticheat.admin")) return true;
        return switch (sub) {
            case "alerts" -> sender.hasPermission("anticheat.alerts");
            case "verbose" -> sender.hasPermission("anticheat.verbose");
            default -> sender.hasPermission("anticheat.command." + sub);
        };
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // With zero or one argument the sender is still typing the subcommand; an empty partial
        // matches every allowed name.
        if (args.length <= 1) {
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(partial) && allowed(sender, sub)) result.add(sub);
            }
            return result;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // The last argument is the word being typed, so it is the prefix to match.
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);

        // For the second word, check ids go to the toggling commands and online names to the
        // player-taking ones; the remaining subcommands offer nothing.
        if (args.length == 2) {
            return switch (sub) {
                case "enable", "disable", "toggle" -> matching(plugin.checks().ids(), partial);
                // These all take a player name as their first argument.
                case "vl", "logs", "alts", "ban", "ipban", "unban", "exempt", "debug", "mods" -> matching(onlinePlayerNames(), partial);
                default -> List.of();
            };
        }
        // A third word is completed only for exempt: check ids plus the all keyword.
        if (args.length == 3 && sub.equals("exempt")) {
            // Copied into a new list so adding all leaves the registry's collection unchanged.
            List<String> options = new ArrayList<>(plugin.checks().ids());
            options.add("all");
            return matching(options, partial);
        }
        return List.of();
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }

    /**
     * Case-insensitive prefix match: options are lowercased only for the test and returned as
     * given, while partial arrives already lowercased from suggest.
     */
    private List<String> matching(Collection<String> options, String partial) {
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(partial)) result.add(option);
        }
        return result;
    }
}
