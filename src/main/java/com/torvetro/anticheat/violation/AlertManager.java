package com.torvetro.anticheat.violation;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.player.PlayerData;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends violation alerts to staff, with a per-player-per-check cooldown so a single rapid-firing
 * check cannot spam the alert channel.
 */
public final class AlertManager {

    private final AntiCheatPlugin plugin;
    /** Last alert time, keyed by "playerId:checkId". */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();
    /** Violations that landed while a player was on cooldown - folded into the next alert. */
    private final Map<String, Integer> suppressed = new ConcurrentHashMap<>();

    public AlertManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    public void forget(UUID playerId) {
        String prefix = playerId + ":";
        // The trailing colon keeps the match to this exact UUID. Keys are "playerId:checkId".
        lastAlert.keySet().removeIf(key -> key.startsWith(prefix));
        suppressed.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public void broadcast(Check check, Violation violation) {
        int alertAt = plugin.configs().main().getInt("checks." + check.id() + ".alert-at-vl", 1);
        // The threshold test comes first because shouldAlert has side effects. It records the send
        // time or counts a suppression, so violations below alert-at-vl never start or extend a
        // cooldown.
        if (violation.violationLevel() >= alertAt && shouldAlert(violation)) {
            Component alert = plugin.messages().prefixed("alert",
                    "player", violation.playerName(),
                    "check", violation.checkName(),
                    "vl", String.valueOf(violation.roundedVl()),
                    "max", String.valueOf((int) check.maxVl()),
                    "ping", String.valueOf(violation.ping()),
                    "tps", String.format(Locale.ROOT, "%.1f", violation.tps()),
                    // How many violations landed during the cooldown since the last alert -- a
                    // producing check stays visible instead of going black.
                    "held", suffixFor(drainSuppressed(violation)));

            for (Player staff : Bukkit.getOnlinePlayers()) {
                PlayerData staffData = plugin.players().getIfPresent(staff.getUniqueId());
                // A staff member needs a loaded data record, alerts toggled on and the permission.
                // Missing any one of them skips that player.
                if (staffData != null && staffData.alertsEnabled() && staff.hasPermission("anticheat.alerts")) {
                    staff.sendMessage(alert);
                }
            }

            // Discord is queued once per alert that passed the cooldown, whether or not any staff
            // are online.
            plugin.discord().queueAlert(check, violation);
        }

        // Verbose output bypasses the alert threshold and the cooldown - it is a development aid
        // and should show every violation a check produces.
        broadcastVerbose(violation);
    }

    /**
     * Broadcast an alert for another plugin's detection. Uses the compatibility minimum VL instead
     * of the per-check threshold and respects the cooldown, keyed by player and check id.
     */
    public void broadcastExternal(Violation violation) {
        int minVl = plugin.configs().main().getInt("compatibility.grim.min-vl-to-alert", 5);
        // Same order as broadcast: below the minimum VL, the cooldown is neither consulted nor
        // updated.
        if (violation.violationLevel() < minVl || !shouldAlert(violation)) {
            return;
        }
        Component alert = plugin.messages().prefixed("alert",
                "player", violation.playerName(),
                "check", violation.checkName(),
                "vl", String.valueOf(violation.roundedVl()),
                "max", "-",
                "ping", String.valueOf(violation.ping()),
                "tps", String.format(Locale.ROOT, "%.1f", violation.tps()),
                "held", suffixFor(drainSuppressed(violation)));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            PlayerData staffData = plugin.players().getIfPresent(staff.getUniqueId());
            if (staffData != null && staffData.alertsEnabled() && staff.hasPermission("anticheat.alerts")) {
                staff.sendMessage(alert);
            }
        }
        // External detections carry no usable Check, so use the dedicated Discord queue.
        plugin.discord().queueExternalAlert(violation);
    }

    /** Apply the cooldown. Returns true when an alert should actually be sent. */
    private boolean shouldAlert(Violation violation) {
        long cooldown = plugin.configs().main().getLong("general.alert-cooldown-ms", 2000L);
        // A zero or negative cooldown turns the cooldown off entirely. Nothing is recorded or
        // counted as suppressed.
        if (cooldown <= 0) {
            return true;
        }
        String cooldownKey = violation.playerId() + ":" + violation.checkId();
        long now = System.currentTimeMillis();
        Long last = lastAlert.get(cooldownKey);
        // With a 2000 ms cooldown and the last alert at 10000, a violation at 11500 is held back
        // and one at 12000 is sent.
        if (last != null && now - last < cooldown) {
            // Count the drop so the next alert after the cooldown carries it.
            suppressed.merge(cooldownKey, 1, Integer::sum);
            return false;
        }
        // The timer restarts only when an alert is sent, so a steady stream yields one alert per
        // cooldown window.
        lastAlert.put(cooldownKey, now);
        return true;
    }

    /** " (+N more)" appended to an alert when violations were held back -- empty when none were. */
    private String suffixFor(int held) {
        return held <= 0 ? "" : " (+" + held + " more)";
    }

    /** Take and clear the suppressed count for one player + check. */
    private int drainSuppressed(Violation violation) {
        // remove reads and clears in one step, so each held count is reported once.
        Integer held = suppressed.remove(violation.playerId() + ":" + violation.checkId());
        return held == null ? 0 : held;
    }

    private void broadcastVerbose(Violation violation) {
        if (violation.details().isEmpty()) {
            return; // Nothing to show - a blank verbose line is noise.
        }
        Component verbose = plugin.messages().prefixed("verbose",
                "player", violation.playerName(),
                "check", violation.checkName(),
                "vl", String.valueOf(violation.roundedVl()),
                "details", violation.details());
        for (Player staff : Bukkit.getOnlinePlayers()) {
            PlayerData staffData = plugin.players().getIfPresent(staff.getUniqueId());
            if (staffData != null && staffData.verboseEnabled() && staff.hasPermission("anticheat.verbose")) {
                staff.sendMessage(verbose);
            }
        }
    }
}
