package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.services.DiscordApi;
import standin.services.DiscordApi.Reply;

class DiscordBotTest {

    private static final List<String> STAFF = List.of(DiscordApi.ROLE_ID);
    private DiscordApi api;
    private StandInServer server;

    /** Boots the server with the bot on, pointed at a fresh stand-in, and waits until /ac is registered. */
    private JsonArray boot(Path dir) throws Exception {
        api = new DiscordApi("bot-token", "LunarBot");
        // The config and token are written through the start callback, on the server's data
        // folder.
        server = StandInServer.start(dir, s -> {
            Harness.writeConfig(s.dataFolder(), "discord.bot.enabled", true,
                    "discord.bot.allowed-role-ids", STAFF,
                    "discord.bot.api-url", api.apiUrl(), "discord.bot.gateway-url", api.gatewayUrl());
            try {
                // The token lives in its own discord.yml, not in the main config.
                Files.writeString(s.dataFolder().toPath().resolve("discord.yml"), "token: bot-token\n");
            } catch (Exception e) {
                // The callback cannot throw checked exceptions, so an IO failure is wrapped.
                throw new IllegalStateException(e);
            }
        });
        // Waits up to 20 seconds, and the result is null if the commands never arrive, which the
        // first test asserts against.
        return api.awaitCommands(20_000);
    }

    private Reply run(String member, List<String> roles, String sub, String... options) throws Exception {
        // interact returns the interaction id, and the reply to that id is awaited for up to 10
        // seconds.
        String id = api.interact(member, roles, "ac", sub, options);
        Reply reply = api.awaitReply(id, 10_000);
        assertNotNull(reply, "no reply to /ac " + sub);
        return reply;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (api != null) api.close();
    }

    @Test
    void staffRoleRunsStatusAndBanThroughSlashCommands(@TempDir Path dir) throws Exception {
        JsonArray commands = boot(dir);
        assertNotNull(commands, "the bot never registered its commands");
        assertEquals("ac", commands.get(0).getAsJsonObject().get("name").getAsString());
        // The single /ac command carries 8 options.
        assertEquals(8, commands.get(0).getAsJsonObject().getAsJsonArray("options").size());
        Player cheater = server.join("Cheater");
        server.awaitIdle();
        // The cast reaches the plugin's own discord() accessor.
        assertTrue(((AntiCheatPlugin) server.plugin()).discord().botEnabled());

        Reply status = run("Mod", STAFF, "status");
        assertTrue(status.content().contains("Players online: 1"), status.content());
        // Status goes to the channel, not just to the member who asked.
        assertFalse(status.ephemeral());

        Reply ban = run("Mod", STAFF, "ban", "player", "Cheater", "reason", "Flying");
        assertEquals("Banned `Cheater` — Flying", ban.content());
        server.awaitIdle();
        // The ban from Discord kicks the online player.
        assertFalse(cheater.isOnline(), "the banned player is kicked");
        assertNull(server.join("Cheater"), "the ban holds at the next login");
        assertEquals("Unbanned `Cheater`.", run("Mod", STAFF, "unban", "player", "Cheater").content());
        server.awaitIdle();
        assertNotNull(server.join("Cheater"), "the unban lifts it");
    }

    @Test
    void memberWithoutAllowedRoleIsRefused(@TempDir Path dir) throws Exception {
        assertNotNull(boot(dir));
        Player target = server.join("Target");
        server.awaitIdle();

        // A member with no roles is refused, and only he sees the refusal.
        Reply refused = run("Guest", List.of(), "ban", "player", "Target");
        assertEquals("You are not permitted to use this.", refused.content());
        assertTrue(refused.ephemeral());

        ((AntiCheatPlugin) server.plugin()).configs().main().set("discord.bot.allowed-role-ids", List.of());
        Reply emptyList = run("Mod", STAFF, "ban", "player", "Target");
        assertEquals("You are not permitted to use this.", emptyList.content(), "an empty role list lets nobody in");
        server.awaitIdle();
        // The refused ban never ran, so Target is still online.
        assertTrue(target.isOnline());
    }
}
