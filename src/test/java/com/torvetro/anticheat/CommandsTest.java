package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir Path dir;
    Harness h;

    @AfterEach
    void stop() {
        // If building the Harness throws, h is never set and there is nothing to close.
        if (h == null) return;
        h.close();
        assertTrue(h.server.errors().isEmpty(), h.server.errors().toString());
    }

    /**
     * Overrides are alternating config keys and values. Waiting for idle before the join keeps
     * startup work from mixing with the test's own replies.
     */
    Player boot(Object... overrides) {
        h = new Harness(dir, overrides);
        h.server.awaitIdle();
        return h.join("Bob");
    }

    /** The console's replies to a line, once its queued work is done. */
    List<String> console(String line) {
        // The size before the command marks where its replies start, since the console keeps every
        // message it ever got.
        int from = h.server.consoleMessages().size();
        h.server.console(line);
        h.server.awaitIdle();
        List<String> all = h.server.consoleMessages();
        return all.subList(from, all.size());
    }

    List<String> as(Player p, String line) {
        // Clearing first leaves only this command's replies in the player's list.
        p.clearMessages();
        h.server.command(p, line);
        h.server.awaitIdle();
        return p.messages();
    }

    /** Bob jumps two blocks in one tick and lands again; returns the Fly alerts staff got for it. */
    int launch(Player p) {
        // The alert list only grows, so the Fly alerts from this one jump are the difference
        // between before and after.
        int before = h.alerts("Fly").size();
        // A two-block rise in a single airborne move, then a grounded drop back to y 64.
        h.server.move(p, 0.5, 66, 0.5, false);
        h.server.move(p, 0.5, 64, 0.5, true);
        return h.alerts("Fly").size() - before;
    }

    static void has(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), "no '" + text + "' in " + lines);
    }

    static void has(String line, String text) {
        assertTrue(line != null && line.contains(text), "no '" + text + "' in " + line);
    }

    @Test
    void lookupsReportPlayersAndServer() {
        Player bob = boot();
        launch(bob);
        // A bare "ac" prints a 17-line help listing.
        assertEquals(17, console("ac").size());
        List<String> info = console("ac info");
        // Two players are tracked: Bob and the harness's staff player.
        has(info, "LunarAntiCheat 1.0.0: 27/27 checks enabled, 2 players tracked, test mode false");
        assertEquals(List.of("GrimAC: not installed, running standalone", "Storage: ready"), info.subList(1, 3));
        // The one Fly level comes from the launch above.
        assertEquals(List.of("AC » Violation levels of Bob:", " - Fly: 1"), console("ac vl Bob"));
        h.server.brand(bob, "fabric");
        // A known channel is shown by its client name, Lunar Client, while an unknown one such as
        // odd:thing is listed as it is.
        h.server.registerChannel(bob, "lunarclient:pm");
        h.server.registerChannel(bob, "odd:thing");
        assertEquals(List.of("AC » Client of Bob: fabric", " - Lunar Client", " - odd:thing"), console("ac mods Bob").subList(0, 3));
        console("ac exempt Bob speed");
        List<String> debug = console("ac debug Bob");
        has(debug, "!! manual exemptions: [speed]");
        has(debug, "Something above keeps checks from flagging this player.");
    }

    @Test
    void togglesChangeWhatIsChecked() throws Exception {
        // A cooldown of 0 lets every launch alert, not just the first. Setbacks are off so Bob is
        // not pulled back between launches.
        Player bob = boot("general.setbacks-enabled", false, "general.alert-cooldown-ms", 0);
        has(console("ac disable fly"), "Fly is now disabled.");
        assertEquals(0, launch(bob));
        // Toggle flips the disabled Fly back on, so the next launch alerts once.
        console("ac toggle fly");
        assertEquals(1, launch(bob));
        console("ac exempt Bob all");
        assertEquals(0, launch(bob));
        // A second "exempt all" lifts the first.
        console("ac exempt Bob all");
        // This toggles the staff player's own alerts, so the count drops to zero even with Fly on
        // and Bob not exempt.
        has(as(h.staff, "ac alerts"), "Alerts are now off.");
        assertEquals(0, launch(bob));
        as(h.staff, "ac alerts");
        has(as(h.staff, "ac verbose"), "Verbose output is now on.");
        launch(bob);
        has(h.staff.messages(), "[verbose] Bob Fly vl");
        // Test mode is written into config.yml, so the file on disk is checked as well as the
        // reply.
        has(console("ac testmode"), "Test mode is now on (saved to config.yml)");
        assertTrue(Files.readString(h.server.dataFolder().toPath().resolve("config.yml")).contains("test-mode: true"));
        has(console("ac info"), "test mode true");
    }

    @Test
    void historyCommandsReadStorage() {
        Player bob = boot("general.setbacks-enabled", false);
        // Sixteen ticks of airborne moves at y 66, creeping 0.01 along z each time. They are
        // stored as Fly entries along with the opening launch.
        for (int i = 0; i < 16; i++) {
            h.server.move(bob, 0.5, 66, 0.5 + i * 0.01, false);
            h.server.tick(1);
        }
        Player carl = h.server.join("Carl", UUID.randomUUID(), "10.0.0.2");
        // Bob quits first, so the lookups below run against an offline player.
        h.server.quit(bob);
        h.server.awaitIdle();
        List<String> page1 = console("ac logs Bob");
        // Ten entries split into pages of eight. Page one is a header plus 8 rows, and page two a
        // header plus 2.
        assertEquals(9, page1.size(), page1.toString());
        has(page1.subList(0, 1), "(page 1/2, 10 in all)");
        // The newest entry, the hover, comes first, so the launch that began it all ends up last
        // on page two.
        has(page1.subList(1, 2), "hover 15 ticks");
        // Lower-case "bob" still finds Bob.
        List<String> page2 = console("ac logs bob 2");
        assertEquals(3, page2.size(), page2.toString());
        has(page2.subList(2, 3), "launch dy=2.000");
        has(console("ac stats 1"), " - Fly: 10 flags from 1 players (10.0 each)");
        List<String> alts = console("ac alts Carl");
        has(alts, "Carl shares an IP with 1 account(s):");
        has(alts, " - Bob (10.0.0.2, ");
        has(console("ac alts Alex"), "No player called Alex was found.");
        assertNotNull(carl);
    }

    @Test
    void banRefusesTheLoginAndUnbanLetsItIn() {
        Player bob = boot();
        UUID id = bob.getUniqueId();
        has(console("ac ban Bob spinning around"), "Banned Bob: spinning around");
        has(h.server.kickMessage(bob), "Reason: spinning around");
        assertNull(h.server.join("Bob"));
        has(h.server.lastRefusal(), "You are banned");
        assertEquals("BAN", h.plugin().storage().activePunishments(id).get(0).type());
        has(console("ac unban Bob"), "Unbanned Bob.");
        assertTrue(h.plugin().storage().activePunishments(id).isEmpty());
        assertNotNull(h.server.join("Bob"));

        Player carl = h.server.join("Carl", UUID.randomUUID(), "10.0.0.9");
        console("ac ipban Carl");
        assertNull(h.server.join("Dan", UUID.randomUUID(), "10.0.0.9"));
        has(h.server.lastRefusal(), "Your IP address is banned");
        assertTrue(h.server.lastRefusal().contains("removed on"), "the IP ban lapses after ipban.default-duration");
        // From a new address Carl is still refused. This refusal has no end date, because the IP
        // ban also banned his account, with the permanent default ban duration.
        assertNull(h.server.join("Carl", carl.getUniqueId(), "10.0.0.10"));
        assertFalse(h.server.lastRefusal().contains("removed on"), "the account ban keeps default-ban-duration: permanent");
        assertEquals("IPBAN", h.plugin().storage().activePunishments(carl.getUniqueId()).get(0).type());
    }

    @Test
    void reloadRereadsTheFilesAndBypass() throws Exception {
        Player bob = boot("general.setbacks-enabled", false, "general.alert-cooldown-ms", 0);
        Path folder = h.server.dataFolder().toPath();
        Path messages = folder.resolve("messages.yml");
        // messages.yml is edited on disk, so the reload reply itself proves the file was read
        // again.
        Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "Fresh files."));
        // The bypass is granted before the reload, and the launch after it raises no alert.
        h.server.grant(bob, "anticheat.bypass");
        assertEquals(List.of("AC » Fresh files."), console("ac reload"));
        assertEquals(0, launch(bob));
        h.server.revoke(bob, "anticheat.bypass");
        console("ac reload");
        assertEquals(1, launch(bob));
        Path config = folder.resolve("config.yml");
        // The regex relies on config.yml's two- and four-space indentation under a fly: key. $1
        // keeps that prefix and changes only the first true to false.
        Files.writeString(config, Files.readString(config).replaceFirst("(  fly:\\n    enabled: )true", "$1false"));
        console("ac reload");
        has(console("ac checks"), " - Fly (fly, Movement) disabled");
        assertEquals(0, launch(bob));
    }

    @Test
    void errorsAndPermissions() {
        boot();
        assertEquals(List.of("AC » Usage: /ac vl <player>"), console("ac vl"));
        assertEquals(List.of("AC » Usage: /ac exempt <player> <check|all>"), console("ac exempt Bob"));
        assertEquals(List.of("AC » No player called Zed was found."), console("ac ban Zed"));
        assertEquals(List.of("AC » There is no check called warp. See /ac checks."), console("ac toggle warp"));
        assertEquals(List.of("AC » Only players can do that."), console("ac alerts"));
        // Closing storage mid-run makes every command that reads it report unavailable instead of
        // failing.
        h.plugin().storage().close();
        for (String line : List.of("ac logs Bob", "ac alts Bob", "ac stats")) {
            assertEquals(List.of("AC » Storage is unavailable right now."), console(line));
        }
        has(console("ac info"), "Storage: unavailable");

        Player mod = h.join("Mod");
        // This permission alone lets Mod toggle alerts but not read levels, until
        // anticheat.command.vl is granted.
        h.server.grant(mod, "anticheat.alerts");
        has(as(mod, "ac alerts"), "Alerts are now off.");
        assertEquals(List.of("AC » You don't have permission to do that."), as(mod, "ac vl Bob"));
        h.server.grant(mod, "anticheat.command.vl");
        assertEquals(List.of("AC » Bob has no violations."), as(mod, "ac vl Bob"));
        assertEquals(List.of("AC » You don't have permission to do that."), as(mod, "ac reload"));
        // anticheat.admin is what lets reload through.
        h.server.grant(mod, "anticheat.admin");
        has(as(mod, "ac reload"), "Configuration reloaded.");
    }

    @Test
    void tabCompletionFollowsPermissions() {
        boot();
        var console = h.server.getConsoleSender();
        // The console, which has every permission, gets 20 subcommands.
        assertEquals(20, h.server.complete(console, "ac ").size());
        assertEquals(List.of("toggle"), h.server.complete(console, "ac to"));
        // The exact order of the check names is asserted, not just which ones appear.
        assertEquals(List.of("fly", "fastplace", "fastbreak", "fastuse", "fastbow"), h.server.complete(console, "ac disable f"));
        assertEquals(List.of("Bob"), h.server.complete(console, "ac logs b"));
        // The checks starting with a come first and "all" comes last.
        assertEquals(List.of("autoclicker", "autoblock", "airplace", "all"), h.server.complete(console, "ac exempt Bob a"));
        Player mod = h.join("Mod");
        // A player with no anticheat permissions is offered nothing.
        assertEquals(List.of(), h.server.complete(mod, "ac "));
        h.server.grant(mod, "anticheat.verbose");
        h.server.grant(mod, "anticheat.command.mods");
        assertEquals(List.of("verbose", "mods"), h.server.complete(mod, "ac "));
    }

    @Test
    void banEvasionAlertsStaffAndAutoBans() {
        // Auto-ban makes the ban-evasion alert also kick and ban the new account.
        Player bob = boot("ban-evasion.auto-ban", true);
        console("ac ban Bob");
        // Cleared so the only staff message left is the evasion alert.
        h.staff.clearMessages();
        // Cal is let in and raises no alert, so the alert below comes only from Eve joining on
        // Bob's 10.0.0.2.
        assertNotNull(h.join("Cal"));
        Player eve = h.server.join("Eve", UUID.randomUUID(), "10.0.0.2");
        // Ticks and then idle, giving the evasion handling its scheduled and queued work before
        // the check.
        h.server.tick(3);
        h.server.awaitIdle();
        // Bob was banned without a reason, so his ban shows the default reason, Cheating.
        assertEquals(List.of("AC » Eve shares an IP with 1 banned account(s): Bob (Cheating)"), h.staff.messages());
        has(h.server.kickMessage(eve), "Reason: Ban evasion");
        // Eve's account is banned too, so she is refused even from another address.
        assertNull(h.server.join("Eve", eve.getUniqueId(), "10.0.0.7"));
        assertNotNull(bob);
    }
}
