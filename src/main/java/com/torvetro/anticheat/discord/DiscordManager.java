/*
 * Starts and stops the optional Discord webhook and bot from config, and filters alerts before
 * they reach the webhook. start brings up the webhook, which needs a valid alerts-url and gets a
 * repeating async flush timer, then the bot, which needs a token from the Discord config file and
 * connects on an async task. The queue and announce methods do nothing unless the webhook started.
 * shutdown cancels the timer, makes one last flush, clears the sender and disconnects the bot. A
 * missing setting, a failed connect or shutdown sets the enabled flags back to false.
 */
package com.torvetro.anticheat.discord;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.util.Scheduling;
import com.torvetro.anticheat.violation.Violation;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

/**
 * Owns the webhook and the bot. This class holds no JDA types, and the bot is only
 * constructed when it is enabled and has a token.
 */
public final class DiscordManager {

    private final AntiCheatPlugin plugin;
    /**
     * Stays null until startWebhook finds a valid alerts-url, and is nulled again by shutdown.
     */
    private WebhookSender webhook;
    /**
     * Assigned only after the async connect succeeds, so it stays null while connecting and after
     * a failure.
     */
    private BotBridge bot;

    private ScheduledTask flushTask;
    /**
     * Both flags start from config and are set back to false when a required setting is missing,
     * the connect fails, or shutdown runs.
     */
    private boolean webhookEnabled;
    private boolean botEnabled;

    public DiscordManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        startWebhook();
        // Returns before the bot is connected, because the connect runs on an async task.
        startBot();
    }

    private void startWebhook() {
        webhookEnabled = plugin.configs().main().getBoolean("discord.webhook.enabled", false);
        if (!webhookEnabled) {
            return;
        }

        String alerts = plugin.configs().main().getString("discord.webhook.alerts-url", "");
        // Without an alerts-url the whole webhook stays off, even if punishments-url or
        // staff-log-url is set.
        if (alerts == null || alerts.isBlank()) {
            webhookEnabled = false;
            plugin.getSLF4JLogger().info("Discord webhook is enabled but no alerts-url is set; leaving it off.");
            return;
        }

        webhook = new WebhookSender(plugin);
        // The interval is clamped to at least one second, so a configured 0 or -5 becomes 1; the
        // first flush comes one interval after start.
        int batchSeconds = Math.max(1, plugin.configs().main().getInt("discord.webhook.batch-seconds", 3));
        // Flushes run on a timer thread while alerts are queued from others, which the sender's
        // concurrent queues allow.
        flushTask = Scheduling.asyncTimer(plugin, () -> webhook.flush(),
                batchSeconds, batchSeconds, TimeUnit.SECONDS);

        plugin.getSLF4JLogger().info("Discord webhook enabled, batching every {}s.", batchSeconds);
    }

    private void startBot() {
        botEnabled = plugin.configs().main().getBoolean("discord.bot.enabled", false);
        if (!botEnabled) {
            return;
        }

        // The token comes from the separate Discord config file, not the main config.
        String token = plugin.configs().discord().getString("token", "");
        if (token == null || token.isBlank()) {
            botEnabled = false;
            plugin.getSLF4JLogger().info("Discord bot is enabled but discord.yml has no token; leaving it off.");
            return;
        }

        // Warn up front: with an empty role list nobody can use the commands.
        if (plugin.configs().main().getStringList("discord.bot.allowed-role-ids").isEmpty()) {
            plugin.getSLF4JLogger().warn("Discord bot has no allowed-role-ids configured. "
                    + "Nobody will be able to use its commands until you add at least one role id.");
        }

        // Connecting blocks until the bot is ready, so do it off the main thread.
        Scheduling.async(plugin, () -> {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; the
            // generic catch below would not see a missing library.
            try {
                BotBridge started = new DiscordBot(plugin, token);
                started.start();
                // Assigning only after start returns means botEnabled() cannot report a bot that
                // is still connecting.
                bot = started;
            } catch (NoClassDefFoundError e) {
                // The JDA library is not on the classpath. Say so in plain terms rather than a stack trace.
                botEnabled = false;
                plugin.getSLF4JLogger().warn("Discord bot could not start: the JDA library is missing. "
                        + "It is downloaded on the first startup after you set discord.bot.enabled to true, "
                        + "so restart the server once more.");
            } catch (Exception e) {
                botEnabled = false;
                // Only the exception message is logged, not the stack trace.
                plugin.getSLF4JLogger().warn("Discord bot failed to connect: {}. Check the token in discord.yml.",
                        e.getMessage());
            }
        });
    }

    public void queueAlert(Check check, Violation violation) {
        if (!webhookEnabled || webhook == null) {
            return;
        }
        // The per-check switch defaults to true, so a check with no key posts alerts; with the
        // default threshold of 10, a level of 9 is skipped and 10 is queued.
        if (!plugin.configs().main().getBoolean("checks." + check.id() + ".discord-alerts", true)) {
            return;
        }
        int minVl = plugin.configs().main().getInt("discord.webhook.min-vl-to-report", 10);
        if (violation.violationLevel() < minVl) {
            return;
        }
        webhook.queueAlert(violation);
    }

    /**
     * An alert from outside the built-in checks. The per-check switch does not apply;
     * only the report threshold does.
     */
    public void queueExternalAlert(Violation violation) {
        if (!webhookEnabled || webhook == null) {
            return;
        }
        int minVl = plugin.configs().main().getInt("discord.webhook.min-vl-to-report", 10);
        if (violation.violationLevel() >= minVl) {
            webhook.queueAlert(violation);
        }
    }

    public void queuePunishment(String description) {
        if (webhookEnabled && webhook != null) {
            // Punishment lines pass no threshold or per-check filter.
            webhook.queuePunishment(description);
        }
    }

    /**
     * Post the ban itself to the staff log webhook, off the main thread.
     */
    public void announceBan(String playerName, String reason, String duration, String checkName, String staff) {
        if (!webhookEnabled || webhook == null) {
            return;
        }
        // sendBan makes a blocking HTTP request and skips the batch queue, so it runs on an async
        // task.
        Scheduling.async(plugin, () -> webhook.sendBan(playerName, reason, duration, checkName, staff));
    }

    public void shutdown() {
        // Cancelling first stops the timer from scheduling any further flush after the final one
        // below.
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (webhook != null) {
            try {
                // The final flush runs on the calling thread and blocks on HTTP; a failure is
                // logged and teardown continues.
                webhook.flush();
            } catch (Exception e) {
                plugin.getSLF4JLogger().warn("Final webhook flush failed: {}", e.getMessage());
            }
            // clear drops anything the flush left behind, together with any rate-limit pauses.
            webhook.clear();
            webhook = null;
        }
        if (bot != null) {
            // Blocks for up to five seconds while JDA shuts down.
            bot.shutdown();
            bot = null;
        }
        webhookEnabled = false;
        botEnabled = false;
    }

    public boolean webhookEnabled() {
        return webhookEnabled;
    }

    public boolean botEnabled() {
        // True only when config enabled the bot, the connect succeeded and the session is
        // connected right now.
        return botEnabled && bot != null && bot.isReady();
    }
}
