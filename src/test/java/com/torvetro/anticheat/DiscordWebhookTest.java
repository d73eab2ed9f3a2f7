package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.services.WebhookService;

class DiscordWebhookTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own service, closed
     * afterwards.
     */
    private final WebhookService hook = WebhookService.start();

    @AfterEach
    void closeHook() {
        hook.close();
    }

    @Test
    void reportedViolationsArriveAsOneTableEmbedPerBatch(@TempDir Path dir) throws Exception {
        try (Harness h = harness(dir, "checks.fastbow.discord-alerts", false, "checks.fastbow.buffer", 1.0)) {
            Player p = h.join("Cheater");
            p.setPing(123);
            h.server.setTps(18.5);
            h.server.tick(21); // the ping sampler runs once a second
            badPacket(h, p); // vl 2, below min-vl-to-report
            for (int i = 0; i < 3; i++) h.server.shootBow(p, 1f); // FastBow vl 6, discord-alerts: false
            assertEquals(3, h.alerts("FastBow").size());
            badPacket(h, p); // vl 4
            // Only the VL 4 row is posted. The VL 2 row was below the threshold, and FastBow is
            // kept out of Discord.
            JsonObject embed = embed(hook.next("/alerts"));
            assertEquals("Violation", embed.get("title").getAsString());
            String[] lines = embed.get("description").getAsString().split("\n");
            assertEquals("PLAYER CHECK VL PING TPS", lines[1].replaceAll(" +", " ").trim());
            assertEquals(List.of("Cheater BadPackets 4 123ms 18.5"), rows(lines));
        }
    }

    @Test
    void bansAreAnnouncedAtOnceAndPunishmentsBatched(@TempDir Path dir) throws Exception {
        // Ban mode with a max VL of 2 means the first bad packet, worth 2, triggers the ban.
        try (Harness h = harness(dir, "checks.badpackets.punishment.mode", "ban", "checks.badpackets.max-vl", 2.0,
                "punishment.default-ban-duration", "7d")) {
            badPacket(h, h.join("Cheater"));
            // The staff log gets a fields embed straight away. The title starts with a hammer
            // emoji written as a surrogate pair.
            assertEquals(Map.of("title", "\uD83D\uDD28 Cheater was banned", "Player", "Cheater", "Detected by", "BadPackets", "Duration", "7d",
                    "Reason", "Unfair advantage (BadPackets)", "Issued by", "LunarAntiCheat"), fields(hook.next("/staff-log")));
            assertEquals("**Cheater** — BAN (BadPackets, vl 2)", embed(hook.next("/punishments")).get("description").getAsString());

            Player bob = h.join("Bob_X");
            h.server.command(h.staff, "ac ban Bob_X Flying around");
            // The underscore is escaped in the Player field for Discord markdown, but not in the
            // title.
            assertEquals(Map.of("title", "\uD83D\uDD28 Bob_X was banned", "Player", "Bob\\_X", "Detected by", "Ban", "Duration", "7d",
                    "Reason", "Flying around", "Issued by", "Staff"), fields(hook.next("/staff-log")));
            h.server.awaitIdle();
            // Alt joins from Bob_X's own address, which triggers the shared-IP post.
            h.server.join("Alt", UUID.randomUUID(), bob.getAddress().getAddress().getHostAddress());
            assertEquals("⚠ **Alt** joined and shares an IP with banned account(s): Bob\\_X",
                    embed(hook.next("/punishments")).get("description").getAsString());
        }
    }

    @Test
    void rateLimitPausesNotFoundDisablesUntilReloadAndNothingGoesToHttpOrWhenDisabled(@TempDir Path dir) throws Exception {
        try (Harness h = harness(dir.resolve("on"), "discord.webhook.min-vl-to-report", 1,
                "discord.webhook.staff-log-url", "http" + hook.url("/staff-log").substring(5))) {
            Player p = h.join("Cheater");
            // The next answer on /alerts is a 429 carrying 2.
            hook.answer("/alerts", 429, "2");
            badPacket(h, p);
            assertEquals(List.of("Cheater BadPackets 2 0ms 20.0"), rows(hook.next("/alerts")));
            hook.answer("/alerts", 204, null);
            badPacket(h, p); // flushed within the pause: kept queued
            // Fifty ticks take the clock past the pause, so the kept row and the new one go out
            // together.
            h.server.tick(50);
            badPacket(h, p);
            assertEquals(List.of("Cheater BadPackets 4 0ms 20.0", "Cheater BadPackets 6 0ms 20.0"), rows(hook.next("/alerts")));

            // A 404 on /alerts stops posts to that address until a reload.
            hook.answer("/alerts", 404, null);
            badPacket(h, p);
            assertEquals(List.of("Cheater BadPackets 8 0ms 20.0"), rows(hook.next("/alerts")));
            hook.answer("/alerts", 204, null);
            // This VL 10 row is raised while the address is off and is never posted, as the next
            // assertion shows.
            badPacket(h, p);
            h.server.awaitIdle();
            h.server.command(h.staff, "ac reload"); // its final flush still finds the address disabled
            badPacket(h, p);
            // Only VL 12 arrives after the reload. The VL 10 row from the disabled period is gone.
            assertEquals(List.of("Cheater BadPackets 12 0ms 20.0"), rows(hook.next("/alerts")));

            h.server.command(h.staff, "ac ban Cheater"); // an http:// staff-log-url falls back to punishments-url
            assertEquals("Cheater", fields(hook.next("/punishments")).get("Player"));
        }
        // The count of posts so far, so the disabled run can be shown to add none.
        int posted = hook.posts().size();
        // A separate folder, so the disabled run starts from fresh files.
        try (Harness h = harness(dir.resolve("off"), "discord.webhook.enabled", false)) {
            Player p = h.join("Cheater");
            badPacket(h, p);
            badPacket(h, p);
            h.server.command(h.staff, "ac ban Cheater");
            h.server.awaitIdle();
        }
        assertEquals(posted, hook.posts().size());
    }

    private Harness harness(Path dir, Object... more) {
        // Key/value pairs. Zero decay keeps each VL exactly the sum of the 2s added.
        List<Object> settings = new ArrayList<>(List.of("discord.webhook.enabled", true,
                "discord.webhook.alerts-url", hook.url("/alerts"), "discord.webhook.punishments-url", hook.url("/punishments"),
                "discord.webhook.staff-log-url", hook.url("/staff-log"), "discord.webhook.batch-seconds", 1,
                "discord.webhook.min-vl-to-report", 4, "general.alert-cooldown-ms", 0, "checks.badpackets.decay.amount", 0.0));
        settings.addAll(Arrays.asList(more));
        return new Harness(dir, settings.toArray());
    }

    /** A pitch past 90 degrees: BadPackets adds 2 VL. */
    private static void badPacket(Harness h, Player p) {
        // Pitch 100 is past the 90 degree limit. The yaw is also turned one degree from where the
        // player looks.
        h.server.rotate(p, p.getLocation().getYaw() + 1, 100);
    }

    private static JsonObject embed(String payload) {
        assertNotNull(payload, "nothing was posted");
        // Only the first embed of the payload is read.
        return JsonParser.parseString(payload).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    private static List<String> rows(String payload) {
        return rows(embed(payload).get("description").getAsString().split("\n"));
    }

    /** The table rows between the header and the closing fence, single-spaced. */
    private static List<String> rows(String[] lines) {
        // The layout expected: a fence, the header, a dash rule, the rows, and a closing fence.
        assertTrue(lines[0].equals("```") && lines[2].startsWith("---") && lines[lines.length - 1].equals("```"));
        return Arrays.stream(lines, 3, lines.length - 1).map(l -> l.replaceAll(" +", " ").trim()).toList();
    }

    private static Map<String, String> fields(String payload) {
        JsonObject embed = embed(payload);
        // The title is stored under the key title next to the field names. Map.equals ignores
        // order, so the linked map only keeps printing in order.
        Map<String, String> fields = new LinkedHashMap<>(Map.of("title", embed.get("title").getAsString()));
        for (JsonElement f : embed.getAsJsonArray("fields")) {
            fields.put(f.getAsJsonObject().get("name").getAsString(), f.getAsJsonObject().get("value").getAsString());
        }
        return fields;
    }
}
