/*
 * Starts the server with the plugin's bundled defaults, without the harness, and checks the whole
 * life cycle. The data folder holds the config, message, discord and database files, and storage
 * is available. The console gets answers to "ac checks" and "ac info". A player without permission
 * is refused, and stopping the server disables the plugin with no errors.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PluginLifecycleTest {

    @Test
    void loadsEnablesAnswersAcAndDisablesCleanly(@TempDir Path dir) {
        StandInServer server = StandInServer.start(dir);
        try {
            File folder = server.dataFolder();
            // Lets queued work finish before the files in the data folder are checked.
            server.awaitIdle();
            for (String file : List.of("config.yml", "messages.yml", "discord.yml", "data.db")) {
                assertTrue(new File(folder, file).isFile(), file);
            }
            assertTrue(((AntiCheatPlugin) server.plugin()).storage().isAvailable());

            server.console("ac checks");
            List<String> lines = server.consoleMessages();
            // The first line of the listing gives the number of registered checks, 27.
            assertTrue(lines.get(0).contains("27 checks"), lines.get(0));
            assertTrue(lines.contains(" - Fly (fly, Movement) enabled"), lines.toString());
            assertTrue(lines.contains(" - FastBow (fastbow, Packet) enabled"), lines.toString());

            server.console("ac info");
            assertTrue(server.consoleMessages().stream().anyMatch(l -> l.contains("LunarAntiCheat 1.0.0")));

            Player guest = server.join("Guest");
            // Guest joins without op or any grant, so the command is answered as unknown.
            server.command(guest, "ac checks");
            assertEquals(List.of("Unknown or incomplete command, see below for error"), guest.messages(),
                    "a player without permission is refused");
        } finally {
            server.stop();
        }
        // Checked after the finally block, so the server has stopped even when an assertion above
        // failed.
        assertFalse(server.plugin().isEnabled());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
