/*
 * Builds every service of the anti-cheat by hand when the server enables it, and stops tasks and
 * listeners before closing storage and clearing player data when it disables. onEnable loads
 * configuration first, then creates the detection managers, storage and protection services, binds
 * checks and exemptions to the loaded config, and hooks GrimAC. It then registers listeners and
 * the ac command, starts the decay, ping and Discord work, and finally adopts players already
 * online. Checks and other classes reach the shared singletons through the accessors at the
 * bottom. A once-a-second global task keeps each player's ping and the server TPS current, and
 * exempts players while TPS is below a configured floor.
 */
package com.torvetro.anticheat;

import com.torvetro.anticheat.check.CheckManager;
import com.torvetro.anticheat.command.AcCommand;
import com.torvetro.anticheat.compat.GrimCompat;
import com.torvetro.anticheat.compat.GrimFlagBridge;
import com.torvetro.anticheat.config.ConfigManager;
import com.torvetro.anticheat.config.Messages;
import com.torvetro.anticheat.discord.DiscordManager;
import com.torvetro.anticheat.exempt.ExemptType;
import com.torvetro.anticheat.exempt.ExemptionManager;
import com.torvetro.anticheat.listener.CombatListener;
import com.torvetro.anticheat.listener.ConnectionListener;
import com.torvetro.anticheat.listener.ExemptionListener;
import com.torvetro.anticheat.listener.InventoryListener;
import com.torvetro.anticheat.listener.MovementListener;
import com.torvetro.anticheat.listener.PreLoginListener;
import com.torvetro.anticheat.listener.WorldListener;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.player.PlayerDataManager;
import com.torvetro.anticheat.protection.account.AccountVerifier;
import com.torvetro.anticheat.protection.antivpn.VpnService;
import com.torvetro.anticheat.protection.client.ClientInfoService;
import com.torvetro.anticheat.storage.SqlStorage;
import com.torvetro.anticheat.storage.Storage;
import com.torvetro.anticheat.util.Scheduling;
import com.torvetro.anticheat.violation.AlertManager;
import com.torvetro.anticheat.violation.PunishmentHandler;
import com.torvetro.anticheat.violation.ViolationManager;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.InetAddress;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Composition root. Every service is created here and wired by hand, so it is
 * plain to read which singletons exist, what they depend on, and in what order
 * they start.
 *
 * <p>Construction order matters: managers first, then listeners, then anything
 * that scans the player set ({@link #adoptOnlinePlayers}).
 */
public final class AntiCheatPlugin extends JavaPlugin {

    /**
     * Every service field is null until onEnable assigns it, which is why onDisable null-checks
     * each one: a failed enable can leave any later field unset.
     */
    private ConfigManager configs;
    private Messages messages;
    private PlayerDataManager players;
    private CheckManager checks;
    private ExemptionManager exemptions;
    private ViolationManager violations;
    private AlertManager alerts;
    private PunishmentHandler punishments;
    private DiscordManager discord;
    private Storage storage;
    private VpnService vpn;
    private AccountVerifier accounts;
    private ClientInfoService clientInfo;
    private GrimCompat grimCompat;
    private GrimFlagBridge grimBridge;

    /**
     * Handle for the ping/TPS timer. onDisable cancels it and then nulls it, so running that block
     * again finds null and skips the cancel.
     */
    private ScheduledTask pingTask;
    /**
     * Written by the global timer and read through currentTps(), possibly from other threads,
     * hence volatile. It holds 20.0, the full tick rate, until the first sample arrives 20 ticks
     * after enable.
     */
    private volatile double currentTps = 20.0;

    @Override
    public void onEnable() {
        // ---- 1. Foundations -------------------------------------------
        this.configs = new ConfigManager(this);
        // Loaded before any other service is built, because later steps such as checks.bindConfig,
        // exemptions.bindConfig and the ping task read configs.main().
        this.configs.load();
        this.messages = new Messages(this);
        this.players = new PlayerDataManager();

        // ---- 2. The detection pipeline --------------------------------
        this.checks = new CheckManager(this);
        this.exemptions = new ExemptionManager(this);
        this.violations = new ViolationManager(this);
        this.alerts = new AlertManager(this);
        this.punishments = new PunishmentHandler(this);
        this.discord = new DiscordManager(this);

        // ---- 3. Storage ----------------------------------------------
        this.storage = new SqlStorage(this);
        this.vpn = new VpnService(this);
        this.accounts = new AccountVerifier(this);
        // Each reload call loads its service's initial settings right after construction;
        // reloadEverything repeats the same two calls.
        this.vpn.reload();
        this.accounts.reload();

        // ---- 4. Player/world protection ------------------------------
        this.clientInfo = new ClientInfoService(this);
        // Paired with clientInfo.unregister() in onDisable.
        this.clientInfo.register();

        // Database setup runs on an async thread, so onEnable carries on and returns without
        // waiting for it to finish.
        Scheduling.async(this, storage::initialise);

        // ---- 5. Checks + their configuration -------------------------
        checks.registerDefaults();
        // Must follow registerDefaults, because bindConfig only binds checks already in the
        // registry; called earlier, it would bind nothing.
        checks.bindConfig();
        exemptions.bindConfig();

        // ---- 6. Cooperation with GrimAC ------------------------------
        this.grimCompat = new GrimCompat(this);
        // apply() runs again in reloadEverything, so it picks up changed settings each time.
        grimCompat.apply();

        // Route GrimAC's own violations through our alerts/logs/database/Discord.
        this.grimBridge = new GrimFlagBridge(this);
        // Whether this hook succeeded is read back through hooked() at the end of onEnable to
        // choose the GrimAC status message.
        grimBridge.hook();

        // ---- 7. Listeners, commands, background work -----------------
        getServer().getPluginManager().registerEvents(new ConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ExemptionListener(this), this);
        getServer().getPluginManager().registerEvents(new MovementListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new PreLoginListener(this), this);

        // The command is registered through Paper's lifecycle COMMANDS event. The handler gives
        // the label "ac", a description and three aliases, all routed to one AcCommand.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register(
                    "ac", "LunarAntiCheat administration",
                    List.of("lunaranticheat", "lunarac", "anticheat"),
                    new AcCommand(this));
        });

        // Background work starts only after managers, checks and listeners exist. The decay task
        // is stopped again in onDisable.
        violations.startDecayTask();
        startPingTask();
        discord.start();

        // ---- 8. Pick up players already online (a /reload) ------------
        adoptOnlinePlayers();

        // Test mode is only announced here; the warning states that violations are logged and
        // alerted but never punished.
        if (configs.testMode()) {
            getSLF4JLogger().warn("TEST MODE is on - violations are logged and alerted, never punished.");
        }
        // For example, "Enabled with 25 of 27 checks active" would mean two checks were switched
        // off by their config sections.
        getSLF4JLogger().info("Enabled with {} of {} checks active.",
                checks.enabledCount(), checks.all().size());

        // There are three outcomes. If the bridge hooked, flags are imported. If GrimAC is present
        // but the hook failed, a warning is logged. If GrimAC is absent, this runs standalone.
        if (grimBridge.hooked()) {
            getSLF4JLogger().info("GrimAC: connected. Importing its flags into our alerts, logs, database and Discord.");
        } else if (grimCompat.grimPresent()) {
            getSLF4JLogger().warn("GrimAC: installed, but its flags could not be imported. "
                    + "Our own checks are unaffected. Run /ac info for status.");
        } else {
            getSLF4JLogger().info("GrimAC: not installed - running standalone with all {} checks. This is fully supported.",
                    checks.all().size());
        }
    }

    @Override
    public void onDisable() {
        // Tasks and listeners first, so nothing mutates state mid-teardown.
        if (pingTask != null) {
            // The ping task is cancelled first, so it cannot touch exemptions or player data while
            // the rest is torn down.
            pingTask.cancel();
            pingTask = null;
        }
        if (violations != null) {
            violations.stopDecayTask();
        }
        if (discord != null) {
            discord.shutdown();
        }
        // Removes every event listener this plugin registered. The two scheduler calls after it
        // cancel any remaining global and async tasks, including ones not held in a field.
        HandlerList.unregisterAll(this);
        Bukkit.getGlobalRegionScheduler().cancelTasks(this);
        Bukkit.getAsyncScheduler().cancelTasks(this);

        if (grimBridge != null) {
            // The GrimAC bridge is unhooked only after listeners and tasks are stopped.
            grimBridge.unhook();
        }
        if (clientInfo != null) {
            clientInfo.unregister();
        }
        if (storage != null) {
            // Storage is closed near the end, after listeners and scheduled tasks have been
            // stopped.
            storage.close();
        }
        if (players != null) {
            // Drops all per-player data last, once nothing should still read it.
            players.clear();
        }

        getSLF4JLogger().info("Disabled cleanly.");
    }

    // ------------------------------------------------------------------
    // Reload
    // ------------------------------------------------------------------

    /**
     * Re-reads every configuration file and rebinds checks and exemptions to
     * the fresh values.
     */
    public void reloadEverything() {
        // Configuration must be re-read before the bindConfig calls below, because they read the
        // fresh values from configs.main().
        configs.reload();
        checks.bindConfig();
        exemptions.bindConfig();
        grimCompat.apply();

        // Bypass flags are captured at join, so re-derive them: either
        // direction may have changed while reloading.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each online player's bypass and operator flags are recomputed, since a permission or
            // op change would otherwise not be seen until they rejoin.
            PlayerData data = players.get(player);
            data.bypass(player.hasPermission("anticheat.bypass"));
            data.operator(player.isOp());
        }

        // The same reload calls made at enable, now run against the new configuration.
        vpn.reload();
        accounts.reload();

        // The Discord integration is fully stopped and started again so it runs with the new
        // settings.
        discord.shutdown();
        discord.start();
    }

    // ------------------------------------------------------------------
    // Ping / TPS pump
    // ------------------------------------------------------------------

    /**
     * Samples {@link Player#getPing() ping} and overall TPS once a second, and
     * exempts every player while the server runs below the configured TPS floor.
     */
    private void startPingTask() {
        // The first run comes 20 ticks after enable, then one every 20 ticks, about once a second
        // at full speed.
        this.pingTask = Scheduling.globalTimer(this, () -> {
            double[] tps = Bukkit.getTPS();
            // The first element of Bukkit.getTPS() is used, clamped to at most 20.0. An empty
            // array counts as 20.0. For example, 20.3 becomes 20.0, while 16.5 stays 16.5.
            currentTps = tps.length == 0 ? 20.0 : Math.min(20.0, tps[0]);

            // With the default floor of 17.0, a reading of 16.5 sets lagging, and every tracked
            // player gets a LOW_TPS exemption on each tick of this task while that lasts.
            double floor = configs.main().getDouble("general.min-tps", 17.0);
            boolean lagging = currentTps < floor;

            for (Player player : Bukkit.getOnlinePlayers()) {
                // getIfPresent does not create data, so players without a PlayerData entry are
                // skipped: they get no ping update and no exemption.
                PlayerData data = players.getIfPresent(player.getUniqueId());
                if (data == null) {
                    continue;
                }
                data.ping(player.getPing());
                if (lagging) {
                    exemptions.exempt(data, ExemptType.LOW_TPS);
                }
            }
        }, 20L, 20L);
    }

    public double currentTps() {
        return currentTps;
    }

    /** Picks up players that joined before we enabled (a hot install via /reload). */
    private void adoptOnlinePlayers() {
        // Fetches or creates data for each player already online and seeds the bypass flag,
        // operator flag, ping and IP address.
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = players.get(player);
            data.bypass(player.hasPermission("anticheat.bypass"));
            data.operator(player.isOp());
            data.ping(player.getPing());

            // getAddress() can be null, and then the stored address is left as it was.
            // getHostAddress() gives the textual IP.
            InetAddress address = player.getAddress() == null ? null : player.getAddress().getAddress();
            if (address != null) {
                data.address(address.getHostAddress());
            }
        }
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public ConfigManager configs() {
        return configs;
    }

    public Messages messages() {
        return messages;
    }

    public PlayerDataManager players() {
        return players;
    }

    public CheckManager checks() {
        return checks;
    }

    public ExemptionManager exemptions() {
        return exemptions;
    }

    public ViolationManager violations() {
        return violations;
    }

    public AlertManager alerts() {
        return alerts;
    }

    public PunishmentHandler punishments() {
        return punishments;
    }

    public DiscordManager discord() {
        return discord;
    }

    public Storage storage() {
        return storage;
    }

    public VpnService vpn() {
        return vpn;
    }

    public AccountVerifier accounts() {
        return accounts;
    }

    public ClientInfoService clientInfo() {
        return clientInfo;
    }

    public GrimCompat grimCompat() {
        return grimCompat;
    }

    public GrimFlagBridge grimBridge() {
        return grimBridge;
    }
}
