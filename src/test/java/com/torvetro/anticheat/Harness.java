package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Boots the stand-in server with the plugin, as Paper would, for one test: the bundled config.yml with some keys
 * set, a staff member (an op, so {@code anticheat.alerts} by default) online, and a one-tick join grace.
 */
final class Harness implements AutoCloseable {

    final StandInServer server;
    final Player staff;

    /** @param overrides alternating config.yml paths and values */
    Harness(Path dir, Object... overrides) {
        // Nothing extra happens before enable.
        this(dir, s -> { }, overrides);
    }

    /** @param beforeEnable runs before the plugin is enabled (e.g. installs other plugins) */
    Harness(Path dir, Consumer<StandInServer> beforeEnable, Object... overrides) {
        // This callback runs before the plugin enables, so it reads the config written here.
        this.server = StandInServer.start(dir, s -> {
            beforeEnable.accept(s);
            writeConfig(s.dataFolder(), overrides);
        });
        // Staff join after enable. As an op they hold anticheat.alerts by default.
        this.staff = server.join("Staff");
        this.staff.setOp(true);
    }

    static void writeConfig(File folder, Object... overrides) {
        try (InputStream in = Harness.class.getResourceAsStream("/config.yml")) {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Set before the overrides, so a test can still change it.
            config.set("exemptions.durations.join", 1);
            // Overrides come in key/value pairs and are applied in order, so a later value for the
            // same key wins. An odd count or a non-String key ends in the IllegalStateException
            // below.
            for (int i = 0; i < overrides.length; i += 2) {
                config.set((String) overrides[i], overrides[i + 1]);
            }
            // This replaces any config.yml written earlier; earlier overrides are not kept.
            config.save(new File(folder, "config.yml"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    AntiCheatPlugin plugin() {
        return (AntiCheatPlugin) server.plugin();
    }

    /** Joins a player and waits out the join grace. */
    Player join(String name) {
        Player player = server.join(name);
        // Three ticks outlast the one-tick join grace set in writeConfig.
        server.tick(3);
        server.awaitIdle();
        return player;
    }

    /** The alerts staff received for a check, by its display name, once queued work is done. */
    List<String> alerts(String check) {
        server.awaitIdle();
        // The spaces around the name keep one check's name from matching another that only starts
        // with it.
        return staff.messages().stream().filter(m -> m.contains(" failed " + check + " ")).toList();
    }

    /** Whether staff were alerted that this player failed the check. */
    boolean flagged(Player player, String check) {
        // The leading space keeps "Bob" from matching a name that ends in Bob.
        return alerts(check).stream().anyMatch(m -> m.contains(" " + player.getName() + " failed"));
    }

    /** The cheat was flagged for the check and none of the fair players was. */
    void verdict(String check, Player cheat, Player... fair) {
        assertTrue(flagged(cheat, check), cheat.getName() + " " + alerts(check));
        for (Player player : fair) {
            assertFalse(flagged(player, check), player.getName() + " " + alerts(check));
        }
    }

    /** The verbose lines ("Name Check vl n: details") staff saw for a check; each came with an alert. */
    List<String> flags(String check) {
        server.awaitIdle();
        List<String> lines = staff.messages().stream().filter(m -> m.contains(" " + check + " vl "))
                .map(m -> m.substring(m.indexOf("] ") + 2)).toList();
        // Verbose lines and alerts must name the same players in the same order. The name is the
        // first word of a line and the third word of an alert.
        assertEquals(lines.stream().map(l -> l.split(" ")[0]).toList(),
                alerts(check).stream().map(a -> a.split(" ")[2]).toList(), "each flag alerts staff");
        return lines;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
