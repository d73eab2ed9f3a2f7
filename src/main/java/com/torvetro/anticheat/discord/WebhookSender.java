package com.torvetro.anticheat.discord;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.violation.Violation;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends Discord webhooks, batched so a burst of violations goes out as one message
 * rather than one message per violation.
 */
public final class WebhookSender {

    /** Discord rejects an embed with more than 25 fields. */
    private static final int MAX_FIELDS = 25;

    /** Cap on queued items so a webhook outage cannot exhaust memory. Oldest dropped first. */
    private static final int MAX_QUEUE = 500;

    private final AntiCheatPlugin plugin;
    /**
     * Connections give up after ten seconds and redirects are not followed.
     */
    private final HttpClient http;

    /**
     * The queues are unbounded structures; the size checks in the two queue methods keep each one
     * near MAX_QUEUE.
     */
    private final ConcurrentLinkedQueue<Violation> alertQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> punishmentQueue = new ConcurrentLinkedQueue<>();

    /** endpoint url -> instant (ms) before which we must not post, set from the Retry-After header. */
    private final Map<String, AtomicLong> rateLimitedUntil = new ConcurrentHashMap<>();

    public WebhookSender(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void queueAlert(Violation violation) {
        // Once 500 items are queued, the oldest is polled before adding, so a long outage keeps
        // only the newest entries.
        if (alertQueue.size() >= MAX_QUEUE) {
            alertQueue.poll();
        }
        alertQueue.add(violation);
    }

    public void queuePunishment(String description) {
        if (punishmentQueue.size() >= MAX_QUEUE) {
            punishmentQueue.poll();
        }
        punishmentQueue.add(description);
    }

    /**
     * Post a ban straight away rather than waiting for the next batch. Field values are
     * escaped as markdown rather than truncated.
     */
    public void sendBan(String playerName, String reason, String duration, String checkName, String staff) {
        // staff-log-url is preferred, with punishments-url as the fallback; if neither is a valid
        // https URL the ban notice is not sent.
        String url = url("staff-log-url");
        if (url == null) {
            url = url("punishments-url");
        }
        if (url == null) {
            return;
        }

        // The JSON is built by concatenation, so every text value passes through Json.escape; the
        // title is JSON-escaped only, while field values are also markdown-escaped by field.
        String payload = "{\"embeds\":[{"
                + "\"title\":\"" + Json.escape("\uD83D\uDD28 " + playerName + " was banned") + "\","
                + "\"color\":" + plugin.configs().main().getInt("discord.webhook.punishment-color", 0x992D22) + ","
                + "\"fields\":["
                + field("Player", playerName, true)
                + "," + field("Detected by", checkName, true)
                + "," + field("Duration", duration, true)
                + "," + field("Reason", reason, false)
                + "," + field("Issued by", staff, true)
                + "],"
                + "\"footer\":{\"text\":\"" + Json.escape(serverName()) + "\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + "}]}";

        post(url, payload);
    }

    /** A field whose value is markdown-escaped, never truncated. */
    private String field(String name, String value, boolean inline) {
        // A null or blank value becomes a dash so no field is empty. Markdown escaping runs before
        // JSON escaping so that any backslashes it adds are themselves escaped for JSON.
        String safe = Json.escapeMarkdown(value == null || value.isBlank() ? "—" : value);
        return "{\"name\":\"" + Json.escape(name) + "\",\"value\":\"" + Json.escape(safe)
                + "\",\"inline\":" + inline + "}";
    }

    /** Send everything currently queued. Called from the flush timer. */
    public void flush() {
        // Each queue gets at most one post per call, so a backlog drains 25 at a time: 60 queued
        // alerts go out as 25, 25 and 10 over three flushes.
        flushAlerts();
        flushPunishments();
    }

    private void flushAlerts() {
        if (alertQueue.isEmpty()) {
            return;
        }
        String url = url("alerts-url");
        if (url == null) {
            // With no valid alerts-url, queued alerts are discarded rather than kept.
            alertQueue.clear();
            return;
        }
        if (rateLimited(url)) {
            // While paused, entries stay queued, but the cap in queueAlert can still drop the
            // oldest.
            return; // keep the batch queued until the pause is over
        }

        List<Violation> batch = new ArrayList<>();
        Violation next;
        // The batch goes into one description table rather than embed fields, so MAX_FIELDS here
        // only sets the batch size.
        while (batch.size() < MAX_FIELDS && (next = alertQueue.poll()) != null) {
            batch.add(next);
        }
        // Covers the queue emptying between the isEmpty check and the polling.
        if (batch.isEmpty()) {
            return;
        }

        // Build one embed holding every violation in the batch, as a table. A code block
        // keeps the columns aligned in the Discord font.
        StringBuilder body = new StringBuilder("```\n");
        // The header widths match the row format below: player 16, check 13, level 5, ping 6
        // including "ms", TPS 5.
        body.append(String.format("%-16s %-13s %5s %6s %5s%n", "PLAYER", "CHECK", "VL", "PING", "TPS"));
        body.append("-".repeat(50)).append('\n');
        for (Violation violation : batch) {
            // The .16 and .13 precisions cut long values, so a 19-character player name prints as
            // its first 16 characters; the level and ping use %d and TPS gets one decimal.
            body.append(String.format(
                    "%-16.16s %-13.13s %5d %5dms %5.1f%n",
                    violation.playerName(),
                    violation.checkName(),
                    violation.roundedVl(),
                    violation.ping(),
                    violation.tps()));
        }
        body.append("```");

        String payload = "{\"embeds\":[{"
                + "\"title\":\"" + Json.escape(batch.size() == 1 ? "Violation" : batch.size() + " violations") + "\","
                + "\"description\":\"" + Json.escape(body.toString()) + "\","
                + "\"color\":" + plugin.configs().main().getInt("discord.webhook.alert-color", 0xE74C3C) + ","
                + "\"footer\":{\"text\":\"" + Json.escape(serverName()) + "\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + "}]}";

        post(url, payload);
    }

    private void flushPunishments() {
        if (punishmentQueue.isEmpty()) {
            return;
        }
        String url = url("punishments-url");
        if (url == null) {
            // With no valid punishments-url, queued lines are discarded.
            punishmentQueue.clear();
            return;
        }
        if (rateLimited(url)) {
            return;
        }

        StringBuilder lines = new StringBuilder();
        int count = 0;
        String next;
        // Up to 25 lines are joined with newlines, each markdown-escaped here and the whole text
        // JSON-escaped in the payload.
        while (count < MAX_FIELDS && (next = punishmentQueue.poll()) != null) {
            if (count > 0) {
                lines.append('\n');
            }
            lines.append(Json.escapeMarkdown(next));
            count++;
        }
        if (count == 0) {
            return;
        }

        String payload = "{\"embeds\":[{"
                + "\"title\":\"Punishments\","
                + "\"description\":\"" + Json.escape(lines.toString()) + "\","
                + "\"color\":" + plugin.configs().main().getInt("discord.webhook.punishment-color", 0x992D22) + ","
                + "\"footer\":{\"text\":\"" + Json.escape(serverName()) + "\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + "}]}";

        post(url, payload);
    }

    /** Whether an earlier answer paused this endpoint and the pause still runs. */
    private boolean rateLimited(String url) {
        // Only reads the map; a URL with no entry has no pause.
        AtomicLong until = rateLimitedUntil.get(url);
        return until != null && System.currentTimeMillis() < until.get();
    }

    private void post(String url, String payload) {
        // computeIfAbsent gives each URL one AtomicLong, so a pause set below is seen by later
        // rateLimited checks and posts.
        AtomicLong until = rateLimitedUntil.computeIfAbsent(url, key -> new AtomicLong());
        if (System.currentTimeMillis() < until.get()) {
            // This also covers sendBan, which skips rateLimited; a payload stopped here is
            // dropped, not requeued.
            return; // Respect an active rate limit rather than hammering the endpoint.
        }

        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "LunarAntiCheat")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();

            // send blocks until the response arrives, so callers run post off the main thread.
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 429) {
                // Retry-After is read as seconds and may be fractional, so "1.5" gives 1500 ms; a
                // missing or non-numeric header gives 5000 ms.
                long retryAfterMs = response.headers().firstValue("Retry-After")
                        .map(value -> {
                            try {
                                return (long) (Double.parseDouble(value) * 1000);
                            } catch (NumberFormatException e) {
                                return 5000L;
                            }
                        })
                        .orElse(5000L);
                // The pause runs from now, and any post to this URL before then returns early.
                until.set(System.currentTimeMillis() + retryAfterMs);
                plugin.getSLF4JLogger().warn("Discord rate-limited the webhook; pausing it for {}ms.", retryAfterMs);
            } else if (response.statusCode() == 401 || response.statusCode() == 404) {
                // A webhook that is gone or wrong is not going to fix itself, so stop
                // trying until a reload.
                until.set(Long.MAX_VALUE);
                plugin.getSLF4JLogger().warn("Discord webhook rejected us ({}). Check the URL in config.yml. "
                        + "This webhook is now disabled until the next reload.", response.statusCode());
            } else if (response.statusCode() >= 400) {
                // Other error statuses are only logged; the payload is not retried.
                plugin.getSLF4JLogger().warn("Discord webhook returned {}.", response.statusCode());
            }
        } catch (IOException e) {
            // Connection failures and timeouts surface here as IOException, are logged, and drop
            // the payload.
            plugin.getSLF4JLogger().warn("Discord webhook failed: {}", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Read the key fresh each time rather than holding the url. Only https urls are accepted.
     */
    private String url(String key) {
        String url = plugin.configs().main().getString("discord.webhook." + key, "");
        if (url == null || url.isBlank() || !url.startsWith("https://")) {
            return null;
        }
        return url;
    }

    private String serverName() {
        return plugin.configs().main().getString("discord.server-name", "LunarAntiCheat");
    }

    /**
     * Drops queued items and every rate-limit pause, including the permanent ones set by 401 or
     * 404.
     */
    public void clear() {
        alertQueue.clear();
        punishmentQueue.clear();
        rateLimitedUntil.clear();
    }
}
