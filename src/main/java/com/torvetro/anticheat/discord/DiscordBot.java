/*
 * Runs a JDA bot that registers one slash command, "ac", with eight subcommands, and answers each
 * one from live server state or from storage. start connects, blocks until the session is ready,
 * then registers the commands. onSlashCommandInteraction checks the caller's roles, defers the
 * reply, then hands each subcommand to the global scheduler or to an async task, and the text it
 * returns is sent through the deferred reply's hook. The storage-only lookups (logs, alts) run
 * asynchronously, while those that touch online players, bans or checks go through the global
 * scheduler. The jda field is the only mutable state; start sets it and shutdown clears it.
 */
package com.torvetro.anticheat.discord;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.storage.StorageRecords;
import com.torvetro.anticheat.util.Scheduling;
import com.torvetro.anticheat.util.TimeFormat;

import io.papermc.paper.ban.BanListType;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A small staff bot driven entirely by slash commands. It is optional and off by
 * default. Everyone is denied unless their member has one of the configured role ids.
 */
public final class DiscordBot extends ListenerAdapter implements BotBridge {

    private final AntiCheatPlugin plugin;
    private final String token;
    /**
     * start runs on the async task that DiscordManager schedules, while isReady and the command
     * handler may run on other threads, so volatile makes the latest assignment or the null from
     * shutdown visible to them.
     */
    private volatile JDA jda;

    /**
     * Only stores the token; nothing connects until start is called.
     */
    public DiscordBot(AntiCheatPlugin plugin, String token) {
        this.plugin = plugin;
        this.token = token;
    }

    /** Connect and register the slash commands. Throws if it cannot. */
    @Override
    public void start() throws Exception {
        // Both addresses default to empty, which leaves JDA on its defaults; a non-blank value
        // replaces the REST base URL or the gateway address respectively.
        String apiUrl = plugin.configs().main().getString("discord.bot.api-url", "");
        String gatewayUrl = plugin.configs().main().getString("discord.bot.gateway-url", "");
        // No gateway intents are requested; registering this object as the listener is what routes
        // slash interactions to onSlashCommandInteraction.
        JDABuilder builder = JDABuilder.createLight(token, EnumSet.noneOf(GatewayIntent.class))
                .addEventListeners(this);
        if (!apiUrl.isBlank()) { // blank: Discord's own addresses
            builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
        }
        if (!gatewayUrl.isBlank()) {
            // getGateway is overridden so the session connects to the configured gateway address
            // instead of the controller's default.
            builder.setSessionController(new ConcurrentSessionController() {
                @Override
                public String getGateway() {
                    return gatewayUrl;
                }
            });
        }
        // build starts the login in the background and awaitReady blocks until it completes, which
        // is why start must not run on the main thread; any failure here propagates out of start
        // to the caller.
        jda = builder.build();
        jda.awaitReady();
        // Registration needs the ready session from awaitReady, so it cannot come before it.
        registerCommands();
        plugin.getSLF4JLogger().info("Discord bot connected as {}.", jda.getSelfUser().getName());
    }

    private void registerCommands() {
        // The option names "player", "reason" and "check" must match the getOption lookups in
        // onSlashCommandInteraction; only reason is optional.
        SlashCommandData root = Commands.slash("ac", "LunarAntiCheat")
                .addSubcommands(
                        new SubcommandData("status", "Server and anti-cheat status"),
                        new SubcommandData("lookup", "Current violation levels for a player")
                                .addOption(OptionType.STRING, "player", "Player name", true),
                        new SubcommandData("logs", "Recent violations for a player")
                                .addOption(OptionType.STRING, "player", "Player name", true),
                        new SubcommandData("alts", "Accounts sharing an IP")
                                .addOption(OptionType.STRING, "player", "Player name", true),
                        new SubcommandData("ban", "Ban a player")
                                .addOption(OptionType.STRING, "player", "Player name", true)
                                .addOption(OptionType.STRING, "reason", "Reason", false),
                        new SubcommandData("ipban", "Ban a player and their IP")
                                .addOption(OptionType.STRING, "player", "Player name", true)
                                .addOption(OptionType.STRING, "reason", "Reason", false),
                        new SubcommandData("unban", "Lift a ban")
                                .addOption(OptionType.STRING, "player", "Player name", true),
                        new SubcommandData("toggle", "Enable or disable a check")
                                .addOption(OptionType.STRING, "check", "Check id", true));

        // Replaces the bot's whole global command set with this single command; queue sends
        // without waiting, so a failure is not reported to start.
        jda.updateCommands().addCommands(root).queue();
    }

    /** Disconnect. Safe to call when already stopped or never started. */
    @Override
    public void shutdown() {
        // Returns at once when start never assigned a session or shutdown already ran.
        if (jda == null) {
            return;
        }
        // shutdownNow drops pending requests; the wait is capped at five seconds, and if it runs
        // longer the method carries on and clears the field anyway.
        jda.shutdownNow();
        try {
            jda.awaitShutdown(Duration.ofSeconds(5));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
        // Clearing the field makes a repeat call return at the first check and makes isReady
        // report false.
        jda = null;
    }

    @Override
    public boolean isReady() {
        // Only the CONNECTED status counts, so a session that is still loading or reconnecting
        // reads as not ready.
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("ac")) {
            return;
        }
        // The role check comes before deferReply, so a denied user gets an immediate private reply
        // and the deferred public reply is never opened.
        if (!isAuthorised(event.getMember())) {
            event.reply("You are not permitted to use this.").setEphemeral(true).queue();
            return;
        }

        // Deferring acknowledges the interaction within Discord's response window, so the real
        // work can finish later on another thread; every branch below then answers through the
        // event's hook rather than event.reply.
        event.deferReply().queue();
        // If no subcommand name is present, the interaction falls back to status.
        String sub = event.getSubcommandName() == null ? "status" : event.getSubcommandName();
        String playerName = event.getOption("player") == null ? null : event.getOption("player").getAsString();
        // A missing reason takes punishment.manual-reason from the main config, or "Cheating" if
        // that key is absent; for example "/ac ban player:Steve" bans with that configured text.
        String reason = event.getOption("reason") == null
                ? plugin.configs().main().getString("punishment.manual-reason", "Cheating")
                : event.getOption("reason").getAsString();
        String checkId = event.getOption("check") == null ? null : event.getOption("check").getAsString();

        // status, lookup, ban, ipban, unban and toggle run on the global scheduler because they
        // read or change server, player or check state; logs and alts run asynchronously because
        // they query storage. The default branch replies directly on the JDA thread.
        switch (sub) {
            case "status" -> onMain(() -> reply(event, status()));
            case "lookup" -> onMain(() -> reply(event, lookup(playerName)));
            case "logs" -> offMain(() -> reply(event, logs(playerName)));
            case "alts" -> offMain(() -> reply(event, alts(playerName)));
            case "ban" -> onMain(() -> reply(event, ban(playerName, reason, false, event)));
            case "ipban" -> onMain(() -> reply(event, ban(playerName, reason, true, event)));
            case "unban" -> onMain(() -> reply(event, unban(playerName)));
            case "toggle" -> onMain(() -> reply(event, toggle(checkId)));
            default -> reply(event, "Unknown subcommand.");
        }
    }

    /**
     * A null member means the command did not come from a guild member, so it is refused.
     */
    private boolean isAuthorised(Member member) {
        if (member == null) {
            return false;
        }
        // The role list is read from the loaded config on every command, so edits to it apply
        // without reconnecting the bot.
        List<String> allowed = plugin.configs().main().getStringList("discord.bot.allowed-role-ids");
        if (allowed.isEmpty()) {
            return false; // Deny by default; an empty list is a misconfiguration.
        }
        // Passes if any one of the member's roles has an id string contained in the list.
        return member.getRoles().stream().anyMatch(role -> allowed.contains(role.getId()));
    }

    // ---------------------------------------------------------- Commands

    private String status() {
        // Index 0 of getTPS is the most recent average; it is shown with one decimal, so 19.97
        // prints as 20.0.
        return "**Status**\n"
                + "Players online: " + Bukkit.getOnlinePlayers().size() + "\n"
                + "TPS: " + String.format("%.1f", Bukkit.getTPS()[0]) + "\n"
                + "Checks active: " + plugin.checks().enabledCount() + "/" + plugin.checks().all().size() + "\n"
                + "Test mode: " + plugin.configs().testMode();
    }

    private String lookup(String name) {
        // Violation levels are taken from the online player's PlayerData, so offline players get
        // the "not online" answer instead.
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            return "`" + name + "` is not online.";
        }
        PlayerData data = plugin.players().get(player);
        Map<String, Double> levels = data.violationLevels();
        if (levels.isEmpty()) {
            return "`" + player.getName() + "` has no violations.";
        }
        StringBuilder out = new StringBuilder("**Violations for " + player.getName() + "**\n");
        // Each entry shows the check's display name when the id is known, otherwise the raw id,
        // with the level floored: 12.8 prints as 12.
        levels.forEach((id, vl) -> {
            Check check = plugin.checks().get(id);
            out.append("• ").append(check == null ? id : check.displayName())
                    .append(" — vl ").append((int) Math.floor(vl)).append('\n');
        });
        out.append("Ping: ").append(data.ping()).append("ms");
        return out.toString();
    }

    private String logs(String name) {
        // Without storage there is nothing to read, so this answers before resolving the name.
        if (!plugin.storage().isAvailable()) {
            return "Storage is unavailable.";
        }
        UUID id = resolve(name);
        if (id == null) {
            return "No record of `" + name + "`.";
        }
        // Rows are listed in the order storage returns them.
        List<StorageRecords.ViolationRow> rows = plugin.storage().recentViolations(id, 10, 0);
        if (rows.isEmpty()) {
            return "No violations recorded for `" + name + "`.";
        }
        StringBuilder out = new StringBuilder("**Recent violations for " + name + "**\n");
        for (StorageRecords.ViolationRow row : rows) {
            // Levels are floored as in lookup, and the time is rendered as relative text by
            // TimeFormat.ago.
            out.append("• `").append(row.checkId()).append("` vl ").append((int) Math.floor(row.vl()))
                    .append(" — ").append(TimeFormat.ago(row.createdAt())).append('\n');
        }
        return out.toString();
    }

    private String alts(String name) {
        if (!plugin.storage().isAvailable()) {
            return "Storage is unavailable.";
        }
        UUID id = resolve(name);
        if (id == null) {
            return "No record of `" + name + "`.";
        }
        // Each matching account is listed with its name and how long ago it was last seen.
        List<StorageRecords.AltRow> found = plugin.storage().findAlts(id);
        if (found.isEmpty()) {
            return "No accounts share an IP with `" + name + "`.";
        }
        StringBuilder out = new StringBuilder("**Accounts sharing an IP with " + name + "**\n");
        for (StorageRecords.AltRow alt : found) {
            out.append("• ").append(alt.playerName())
                    .append(" — ").append(TimeFormat.ago(alt.lastSeen())).append('\n');
        }
        return out.toString();
    }

    private String ban(String name, String reason, boolean includeIp, SlashCommandInteractionEvent event) {
        // manualBan takes a live Player, so banning here works only for online players.
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            return "`" + name + "` is not online, so they cannot be banned from here.";
        }
        // The staff tag is "discord:" followed by the Discord user name, so the punishment record
        // shows where the ban came from.
        String staff = "discord:" + event.getUser().getName();
        plugin.punishments().manualBan(player, reason, includeIp, staff);
        return (includeIp ? "IP-banned " : "Banned ") + "`" + name + "` — " + reason;
    }

    private String unban(String name) {
        // The ban list and the stored record are both keyed by UUID; look it up off the main thread.
        Scheduling.async(plugin, () -> {
            UUID id = resolve(name);
            if (id != null) {
                plugin.storage().pardon(id);
                // The profile ban list change goes back through the global scheduler; the profile
                // is built from the resolved UUID, so the entry keyed by that UUID is removed.
                onMain(() -> Bukkit.getBanList(BanListType.PROFILE)
                        .pardon(Bukkit.createProfile(id, name)));
            }
        });
        return "Unbanned `" + name + "`.";
    }

    private String toggle(String checkId) {
        Check check = plugin.checks().get(checkId);
        if (check == null) {
            // For an unknown id the reply lists every check id from the registry as a hint.
            return "No check called `" + checkId + "`. Try: " + String.join(", ", plugin.checks().ids());
        }
        check.enabled(!check.enabled());
        // Reads enabled again after the flip, so the reply reports the new state.
        return "`" + check.id() + "` is now " + (check.enabled() ? "enabled" : "disabled") + ".";
    }

    private UUID resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        // Online players resolve from the live player object without touching storage; any other
        // name falls back to the stored player id, which can be null and is handled by the
        // callers.
        return online != null ? online.getUniqueId() : plugin.storage().lookupPlayerId(name);
    }

    // ------------------------------------------------------------- Helpers

    private void reply(SlashCommandInteractionEvent event, String message) {
        // Sends a follow-up through the interaction hook, which fills the reply opened by
        // deferReply.
        event.getHook().sendMessage(message).queue();
    }

    private void onMain(Runnable action) {
        // Used for work that touches server, player or check state.
        Scheduling.global(plugin, action);
    }

    private void offMain(Runnable action) {
        // Used for storage queries that block.
        Scheduling.async(plugin, action);
    }
}
