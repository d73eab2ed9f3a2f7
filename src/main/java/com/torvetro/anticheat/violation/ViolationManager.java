package com.torvetro.anticheat.violation;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.exempt.ExemptType;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.storage.StorageRecords;
import com.torvetro.anticheat.util.Scheduling;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The entry point for flagging a player: raises VL and dispatches alert, log,
 * storage, setback and punishment on the global scheduler.
 */
public final class ViolationManager {

    private final AntiCheatPlugin plugin;
    private final ViolationLogger logger;
    private ScheduledTask decayTask;
    private ScheduledTask logFlushTask;
    private long decaySeconds;

    public ViolationManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.logger = new ViolationLogger(plugin);
    }

    public ViolationLogger logger() {
        return logger;
    }

    /**
     * Flags a player for an internal check unless the check is disabled, the amount is not
     * positive, or the player is exempt.
     */
    public void flag(Check check, PlayerData data, double amount, String details) {
        // Zero or negative amounts never raise VL.
        if (!check.enabled() || amount <= 0) {
            return;
        }
        if (plugin.exemptions().isExempt(data, check)) {
            return;
        }

        // VL is raised on the calling thread, and the Violation captures the level as it is at
        // this moment.
        double violationLevel = data.addViolation(check.id(), amount);
        data.markFlagged();

        Violation violation = new Violation(data.uuid(), data.name(), check.id(), check.displayName(),
                violationLevel, details == null ? "" : details, data.ping(), currentTps(),
                System.currentTimeMillis());

        // Alerts, logging, setback and punishment run later on the global scheduler, not on the
        // caller's thread.
        Scheduling.global(plugin, () -> dispatch(check, data, violation));
    }

    private void dispatch(Check check, PlayerData data, Violation violation) {
        plugin.alerts().broadcast(check, violation);
        logger.logViolation(violation);
        // The storage write is handed off again so it does not run on the global scheduler thread.
        Scheduling.async(plugin, () -> plugin.storage().recordViolation(new StorageRecords.ViolationRow(
                violation.playerId(), violation.playerName(), violation.checkId(),
                violation.violationLevel(), violation.details(), violation.ping(), violation.timestamp())));

        if (plugin.configs().testMode()) {
            return; // alerts and logging still run, but nobody is punished or set back
        }

        // Setbacks do not wait for the punishment threshold; any flag of a setback check can
        // trigger one.
        if (plugin.configs().main().getBoolean("general.setbacks-enabled", true) && check.setback()) {
            applySetback(check, data);
        }
        // When the global threshold reports true, the per-check punishment below is skipped.
        if (plugin.punishments().checkGlobalThreshold(data)) {
            return;
        }
        // TIERED checks compare against their first tier; every other mode compares against maxVl.
        if (violation.violationLevel() < (check.punishment().mode() == PunishmentAction.TIERED
                ? check.punishment().firstThreshold() : check.maxVl())) {
            return; // below the per-check threshold — dispatched, but not punished yet
        }
        plugin.punishments().execute(check, data, violation);
    }

    /**
     * Reports a violation from an external source. It is not subject to exemptions and does not
     * raise the player's VL, set back or punish; it only fires alerts, writes the log line and
     * stores the record.
     */
    public void flagExternal(String sourceName, String checkId, PlayerData data, double violationLevel, String details) {
        // sourceName takes the place of the check's display name.
        Violation violation = new Violation(data.uuid(), data.name(), checkId, sourceName,
                violationLevel, details == null ? "" : details, data.ping(), currentTps(),
                System.currentTimeMillis());
        Scheduling.global(plugin, () -> {
            plugin.alerts().broadcastExternal(violation);
            logger.logViolation(violation);
            Scheduling.async(plugin, () -> plugin.storage().recordViolation(
                    new StorageRecords.ViolationRow(violation.playerId(), violation.playerName(),
                            violation.checkId(), violation.violationLevel(), violation.details(),
                            violation.ping(), violation.timestamp())));
        });
    }

    private void applySetback(Check check, PlayerData data) {
        Location safe = data.safeLocation();
        if (safe == null) {
            return;
        }
        long cooldown = plugin.configs().main().getLong("general.setback-cooldown-ms", 1_000L);
        // The default cooldown is 1,000 ms.
        if (!data.tryConsumeSetback(cooldown)) {
            return; // near-simultaneous setbacks are cancelled inside the cooldown
        }
        Player player = Bukkit.getPlayer(data.uuid());
        if (player == null) {
            return;
        }
        Scheduling.forEntity(plugin, player, () -> {
            plugin.exemptions().exempt(data, ExemptType.TELEPORT); // swallow our own teleport's move
            player.teleportAsync(safe); // a region-threaded server refuses the synchronous teleport
            data.movementHistory().clear();
        }, null);
    }

    /**
     * Starts the async scheduler tasks: VL decay every second and log flushing every five seconds.
     */
    public void startDecayTask() {
        // Stopping first means a second call replaces the timers instead of stacking duplicates.
        stopDecayTask();
        decayTask = Scheduling.asyncTimer(plugin, this::runDecay, 1L, 1L, TimeUnit.SECONDS);
        logFlushTask = Scheduling.asyncTimer(plugin, logger::flush, 5L, 5L, TimeUnit.SECONDS);
    }

    private void runDecay() {
        long nowSeconds = ++decaySeconds; // counts runs, so a late or early run never skips or repeats a second
        for (Check check : plugin.checks().all()) {
            int interval = check.decayIntervalSeconds();
            // A non-positive interval disables decay for the check and also avoids a modulo by
            // zero. With interval 5, decay runs on runs 5, 10, 15 and so on.
            if (interval <= 0 || nowSeconds % interval != 0) {
                continue;
            }
            double amount = check.decayAmount();
            if (amount <= 0) {
                continue;
            }
            for (PlayerData data : plugin.players().all()) {
                data.decayViolation(check.id(), amount);
            }
        }
    }

    public void stopDecayTask() {
        if (decayTask != null) {
            decayTask.cancel();
            decayTask = null;
        }
        if (logFlushTask != null) {
            logFlushTask.cancel();
            logFlushTask = null;
        }
        // Writes whatever is still buffered, on the caller's thread, so stopping does not lose
        // pending lines.
        logger.flush();
    }

    public void resetAll(String checkId) {
        for (PlayerData data : plugin.players().all()) {
            // A null checkId clears every check; otherwise the id is lowercased before lookup.
            if (checkId == null) {
                data.resetAllViolations();
            } else {
                data.resetViolation(checkId.toLowerCase(Locale.ROOT));
            }
        }
    }

    public double totalViolationLevel(PlayerData data) {
        return data.violationLevels().values().stream().mapToDouble(Double::doubleValue).sum();
    }

    private double currentTps() {
        double[] tps = Bukkit.getTPS();
        // Uses the first entry (the shortest averaging window) and caps it at 20. An empty array
        // is reported as 20.
        return tps.length == 0 ? 20.0 : Math.min(20.0, tps[0]);
    }

    public Player online(PlayerData data) {
        return Bukkit.getPlayer(data.uuid());
    }

    public Component kickMessage(Check check) {
        return plugin.messages().get("punishment.kick", "check", check.displayName());
    }
}
