/*
 * Covers what follows a flag: alerts, verbose lines, the log file, stored logs, punishments,
 * setbacks, decay and exemptions. Flags come from three helpers: badPitch adds 2 BadPackets vl per
 * rotation to pitch 120, airPlace adds 2 AirPlace vl, and fly adds 1 Fly vl. Each test builds its
 * own harness through start with config overrides. The results are read from staff messages,
 * console output, stored records or the player's violationLevels map. Each helper waits for queued
 * work, so alerts and storage writes are done before the next assertion.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Flags from BadPackets (pitch 120), AirPlace (placed against air) and Fly, and all that follows them. */
class ViolationsTest {

    @TempDir Path dir;
    Harness h;
    StandInServer s;

    void badPitch(Player p, int times) {
        // Each rotation to pitch 120 is a separate flag, so times flags add 2·times to the level.
        for (int i = 0; i < times; i++) s.rotate(p, 0, 120);
        s.awaitIdle();
    }

    void airPlace(Player p) {
        // Places stone at (3, 64, 1) against the block above it, which the AirPlace flag describes
        // as air.
        s.place(p, s.world().getBlockAt(3, 64, 1), Material.STONE, s.world().getBlockAt(3, 65, 1));
        s.awaitIdle();
    }

    void fly(Player p) {
        // Eleven airborne moves at y 66; because of max(i, 0), the first two moves are both at z
        // 0.5 and the rest step 0.01 along z.
        for (int i = -1; i < 10; i++) s.move(p, 0.5, 66, 0.5 + Math.max(i, 0) * 0.01, 0, 0, false);
        s.awaitIdle();
    }

    /**
     * Levels are keyed by the lowercase check id, e.g. "badpackets".
     */
    Map<String, Double> levels(Player p) { return h.plugin().players().get(p).violationLevels(); }

    /**
     * Sets the h and s fields and returns the harness so that try-with-resources closes it.
     */
    Harness start(Path d, Object... overrides) {
        h = new Harness(d, overrides);
        s = h.server;
        s.awaitIdle();
        return h;
    }

    List<String> console(String line) {
        // Notes how many console lines exist before the command, so only the lines it produced are
        // returned.
        int from = s.consoleMessages().size();
        s.console(line);
        s.awaitIdle();
        return s.consoleMessages().subList(from, s.consoleMessages().size());
    }

    @Test
    void alertsRespectPermissionThresholdCooldownAndToggle() throws Exception {
        try (Harness run = start(dir, "checks.badpackets.alert-at-vl", 3, "general.alert-cooldown-ms", 300)) {
            Player bob = h.join("Bob"), guest = h.join("Guest");
            // One flag reaches only vl 2, below alert-at-vl 3.
            badPitch(bob, 1);
            assertEquals(List.of(), h.alerts("BadPackets"), "vl 2 is below alert-at-vl 3");
            // Three more flags give vl 4, 6 and 8; only vl 4 is alerted, and the 300 ms cooldown
            // holds back the other two. After the wait, vl 10 is alerted and counts the two held
            // back as "+2 more".
            badPitch(bob, 3);
            Thread.sleep(320);
            badPitch(bob, 1);
            assertEquals(List.of("AC » Bob failed BadPackets (vl 4/20, 0ms, 20.0 tps)",
                    "AC » Bob failed BadPackets (vl 10/20, 0ms, 20.0 tps) (+2 more)"), h.alerts("BadPackets"));
            // Guest is not an op, so it never receives alerts.
            assertEquals(List.of(), guest.messages());

            // The first "ac alerts" switches staff alerts off, so the count stays 2; the second
            // switches them back on, and the next flag makes 3.
            s.command(h.staff, "ac alerts");
            Thread.sleep(320);
            badPitch(bob, 1);
            assertEquals(2, h.alerts("BadPackets").size());
            s.command(h.staff, "ac alerts");
            Thread.sleep(320);
            badPitch(bob, 1);
            assertEquals(3, h.alerts("BadPackets").size());
        }
    }

    @Test
    void verboseShowsEveryFlagPastThresholdAndCooldown() {
        // alert-at-vl 50 keeps every alert back, yet verbose shows each flag at vl 2 and 4.
        try (Harness run = start(dir, "checks.badpackets.alert-at-vl", 50)) {
            Player bob = h.join("Bob");
            s.command(h.staff, "ac verbose");
            badPitch(bob, 2);
            assertEquals(List.of("AC » Verbose output is now on.",
                    "AC » [verbose] Bob BadPackets vl 2: pitch=120.00 outside +/-90",
                    "AC » [verbose] Bob BadPackets vl 4: pitch=120.00 outside +/-90"), h.staff.messages());
        }
    }

    @Test
    void logFileGetsALinePerFlagAtDisableUnlessSwitchedOff() throws Exception {
        // Each run uses its own subfolder, and the log is read after close, which is when the
        // lines are written.
        try (Harness run = start(dir.resolve("on"))) {
            badPitch(h.join("Bob"), 2);
        }
        List<String> lines = Files.readAllLines(dir.resolve("on/plugins/LunarAntiCheat/logs/violations-"
                + java.time.LocalDate.now() + ".log"));
        assertEquals(2, lines.size(), lines.toString());
        // Two flags give two lines; the second carries vl=4 along with ping, tps and the flag's
        // details.
        assertTrue(lines.get(1).endsWith("] VIOLATION Bob failed BadPackets vl=4 ping=0ms tps=20.0 pitch=120.00 outside +/-90"));

        try (Harness run = start(dir.resolve("off"), "general.log-to-file", false)) {
            badPitch(h.join("Bob"), 2);
        }
        // With log-to-file off, the logs folder is not even created.
        assertFalse(Files.exists(dir.resolve("off/plugins/LunarAntiCheat/logs")));
    }

    @Test
    void acLogsShowsStoredFlagsAlsoWhenOffline() {
        try (Harness run = start(dir)) {
            Player bob = h.join("Bob");
            badPitch(bob, 1);
            airPlace(bob);
            // Bob quits before the query, so the lines come from storage; AirPlace, the later
            // flag, is listed first.
            s.quit(bob);
            List<String> out = console("ac logs Bob");
            assertEquals("AC » Violations of Bob (page 1/1, 2 in all)", out.get(0));
            assertTrue(out.get(1).startsWith(" - AirPlace vl 2 0ms, ") && out.get(1).endsWith("placed stone against air"));
            assertTrue(out.get(2).startsWith(" - BadPackets vl 2 0ms, "), out.toString());
        }
    }

    @Test
    void eachPunishmentModeFiresOncePerStreakAndIsRecorded() {
        // Two rungs: at vl 2 the server runs "say rung %player%", and at vl 6 it kicks.
        Map<String, Object> tiers = Map.of("vl", 2, "action", "command", "command", "say rung %player%");
        for (String mode : List.of("kick", "ban", "ipban", "command", "tiered")) {
            // max-vl 4 makes the check's punishment fire once BadPackets reaches vl 4, in each of
            // the five modes.
            try (Harness run = start(dir.resolve(mode), "checks.badpackets.max-vl", 4,
                    "checks.badpackets.punishment.mode", mode, "punishment.default-ban-duration", "1d",
                    "checks.badpackets.punishment.command", "warn %player% %uuid% %check% %vl% %ping%",
                    "checks.badpackets.punishment.tiers", List.of(tiers, Map.of("vl", 6, "action", "kick")))) {
                Player bob = h.join("Bob");
                bob.setPing(42);
                // 22 ticks is just over one second at 20 tps, so the ping of 42 is read before the
                // command's %ping% is filled in.
                if (mode.equals("command")) s.tick(22); // the ping pump runs each second
                // The first flag reaches vl 2; only tiered mode has a rung there, so it alone has
                // dispatched a command.
                badPitch(bob, 1);
                assertTrue(bob.isOnline() && s.dispatched().size() == (mode.equals("tiered") ? 1 : 0), mode);
                // Three more flags raise the level to vl 8, past max-vl 4 and the vl 6 rung; each
                // punishment may still fire only once.
                badPitch(bob, 3);
                // One tick and an idle wait let the punishment be carried out before the results
                // are read.
                s.tick(1);
                s.awaitIdle();
                List<String> kinds = new ArrayList<>();
                // Inserting at the front reverses the order the records come back in, which gives
                // COMMAND then KICK in tiered mode.
                h.plugin().storage().activePunishments(bob.getUniqueId()).forEach(r -> kinds.add(0, r.type()));
                String screen = s.kickMessage(bob);
                switch (mode) {
                    case "kick" -> assertTrue(screen.startsWith("Kicked by LunarAntiCheat\n\nUnfair advantage (BadPackets)"));
                    case "command" -> assertEquals(List.of("warn Bob " + bob.getUniqueId() + " BadPackets 4 42"),
                            s.dispatched());
                    case "tiered" -> assertEquals(List.of("say rung Bob"), s.dispatched());
                    default -> {
                        assertTrue(screen.contains("banned from this server\n\nReason: Unfair advantage (BadPackets)\nDuration: 1d"), screen);
                        // Both kinds of ban refuse Bob on rejoin; a new account from Bob's address
                        // joins only under a plain ban, not an IP ban.
                        assertNull(s.join("Bob"));
                        assertTrue(s.lastRefusal().contains("Your ban will be removed on"));
                        Player alt = s.join("Alt", UUID.randomUUID(), bob.getAddress().getAddress().getHostAddress());
                        assertEquals(mode.equals("ban"), alt != null, mode);
                    }
                }
                // Only command mode leaves Bob online; tiered mode kicks him at vl 6.
                assertEquals(mode.equals("command"), bob.isOnline(), mode);
                assertEquals(mode.equals("tiered") ? List.of("COMMAND", "KICK") : List.of(mode.toUpperCase()), kinds);
            }
        }
    }

    @Test
    void globalBanOnTheTotalOfAllChecks() {
        // global-ban-at-vl 6 counts all checks together: two BadPackets flags give 4, and one
        // AirPlace flag brings the total to 6.
        try (Harness run = start(dir, "punishment.global-ban-at-vl", 6, "punishment.default-ban-duration", "1d")) {
            Player bob = h.join("Bob");
            badPitch(bob, 2);
            assertTrue(bob.isOnline());
            airPlace(bob);
            s.tick(1);
            assertFalse(bob.isOnline());
            assertTrue(s.kickMessage(bob).contains("Reason: Cheating (multiple detections)"));
            assertNull(s.join("Bob"));
        }
    }

    @Test
    void testModeAlertsAndLogsButNeverPunishesNorSetsBack() {
        // In test mode, a flag that reaches max-vl 2 with setback on still alerts and is stored,
        // but Bob is neither kicked nor moved back from x 0.7.
        try (Harness run = start(dir, "general.test-mode", true, "checks.badpackets.max-vl", 2,
                "checks.badpackets.setback", true)) {
            Player bob = h.join("Bob");
            s.move(bob, 0.7, 64, 0.5, 0, 120, true);
            s.tick(2);
            assertEquals(1, h.alerts("BadPackets").size());
            assertTrue(bob.isOnline());
            assertEquals(0.7, bob.getLocation().getX(), 1e-9);
            // The header plus one stored flag gives the two console lines.
            assertEquals(2, console("ac logs Bob").size());
        }
    }

    @Test
    void setbackReturnsToTheSafeSpotAtMostOncePerCooldown() throws Exception {
        // A teleport grace of 0 keeps the checks running right after each setback, so the next bad
        // move is seen.
        try (Harness run = start(dir, "checks.badpackets.setback", true, "general.setback-cooldown-ms", 300,
                "exemptions.durations.teleport", 0)) {
            Player bob = h.join("Bob");
            s.move(bob, 0.6, 64, 0.5, true);
            // The first bad move is set back to the safe x 0.6; the second comes within the 300 ms
            // cooldown and stays at 0.8. After the wait, the third is set back to 0.6 again,
            // because flagged moves never became the safe spot.
            double[] to = {0.7, 0.8, 0.9}, expected = {0.6, 0.8, 0.6};
            for (int i = 0; i < 3; i++) {
                if (i == 2) Thread.sleep(320);
                s.move(bob, to[i], 64, 0.5, 0, 120, true);
                s.tick(1);
                s.awaitIdle();
                assertEquals(expected[i], bob.getLocation().getX(), 1e-9, "move " + i);
            }
            // Three flags of 2 each give 6.0.
            assertEquals(6.0, levels(bob).get("badpackets"));
        }
    }

    @Test
    void levelsDecayOnlineAndOfflineAndComeBackOnRejoin() throws Exception {
        // Decay runs every second.
        try (Harness run = start(dir, "checks.badpackets.decay.interval-seconds", 1)) {
            Player bob = h.join("Bob");
            // Six flags give vl 12; after about one second the level shown must be between 9 and
            // 11.
            badPitch(bob, 6);
            Thread.sleep(1100);
            String shown = console("ac vl Bob").get(1);
            double atQuit = levels(bob).get("badpackets");
            assertTrue(shown.matches(" - BadPackets: (9|10|11)") && atQuit < 12, shown);
            s.quit(bob);
            s.awaitIdle();
            // While Bob is offline for about three seconds, the stored level must fall by 3 to 6
            // from its value at quit.
            Thread.sleep(3100);
            bob = h.join("Bob");
            double restored = levels(bob).get("badpackets");
            assertTrue(restored >= atQuit - 6 && restored <= atQuit - 3, atQuit + " -> " + restored);
        }
    }

    @Test
    void exemptionsSilenceAllChecksOrMovementChecksByKind() {
        // The high-ping grace lasts 40 ticks, so the graced player can be checked again after the
        // loop.
        try (Harness run = start(dir, "checks.timer.enabled", false, "exemptions.durations.high-ping", 40)) {
            List<Player> graced = new ArrayList<>();
            // Kinds in all alone must stop every check; kinds in movement must stop only Fly and
            // leave BadPackets at 2.0. The "none" kind must keep both.
            Map<String, Consumer<Player>> all = new LinkedHashMap<>(), movement = new LinkedHashMap<>();
            all.put("teleport", p -> s.teleport(p, p.getLocation()));
            all.put("respawn", s::respawn);
            all.put("world", s::changeWorld);
            all.put("gamemode", p -> s.setGameMode(p, GameMode.ADVENTURE));
            all.put("explosion", s::explode);
            movement.put("vehicle", s::enterVehicle);
            movement.put("elytra", p -> s.glide(p, true));
            movement.put("riptide", s::riptide);
            for (var type : List.of(PotionEffectType.LEVITATION, PotionEffectType.SLOW_FALLING, PotionEffectType.JUMP_BOOST))
                movement.put(type.toString(), p -> s.addEffect(p, new PotionEffect(type, 100, 0)));
            movement.put("infinite levitation", p -> { // outlasts the grace of its start event
                s.addEffect(p, new PotionEffect(PotionEffectType.LEVITATION, PotionEffect.INFINITE_DURATION, 0));
                // 25 ticks outlast the grace started by the effect, so only the effect itself can
                // keep the player exempt.
                s.tick(25);
            });
            movement.put("piston", p -> s.piston(s.world().getBlockAt(1, 64, 0)));
            movement.put("knockback", p -> s.velocity(p, new Vector(0.3, 0.3, 0)));
            movement.put("launch", p -> s.velocity(p, new Vector(0, 2, 0)));
            movement.put("bubble column", p -> s.world().setType(0, 64, 0, Material.BUBBLE_COLUMN));
            movement.put("climbable", p -> s.world().setType(0, 64, 0, Material.LADDER));
            movement.put("slime", p -> s.world().setType(0, 63, 0, Material.SLIME_BLOCK));
            // A ping of 900 and a tps of 10 take effect at the next one-second update, which 22
            // ticks reach.
            movement.put("ping", p -> { p.setPing(900); s.tick(22); });
            movement.put("tps", p -> { s.setTps(10); s.tick(22); });
            // The ping is sampled high once and back to 50 by the next update, yet 21 ticks later
            // the HIGH_PING grace is still active.
            movement.put("ping grace", p -> { // the ping is back under max-ping, the grace still holds
                p.setPing(900);
                s.move(p, 0.5, 64, 0.5, true);
                p.setPing(50);
                s.tick(21);
                assertTrue(console("ac debug " + p.getName()).contains("!! active exemptions: [HIGH_PING]"));
                graced.add(p);
            });
            movement.put("none", p -> { });
            // Because both maps keep insertion order, the all-check kinds run first and then the
            // movement kinds.
            all.putAll(movement);
            int n = 0;
            for (var kind : all.entrySet()) {
                // A new player for each kind keeps the levels of one kind apart from the next.
                Player p = h.join("P" + n++);
                kind.getValue().accept(p);
                s.move(p, 0.5, 64, 0.5, true);
                badPitch(p, 1);
                fly(p);
                Map<String, Double> expected = !movement.containsKey(kind.getKey()) ? Map.of()
                        : kind.getKey().equals("none") ? Map.of("badpackets", 2.0, "fly", 1.0) : Map.of("badpackets", 2.0);
                assertEquals(expected, levels(p), kind.getKey());
                // Resets the tps and the blocks at (0, 64, 0) and (0, 63, 0), so the next kind
                // starts on plain ground at full speed.
                s.setTps(20);
                s.world().setType(0, 64, 0, Material.AIR);
                s.world().setType(0, 63, 0, Material.STONE);
            }
            // 40 more ticks outlast the 40-tick high-ping grace, so a new fly sequence flags the
            // graced player.
            s.tick(40);
            s.move(graced.get(0), 0.5, 64, 0.5, true);
            fly(graced.get(0));
            assertTrue(levels(graced.get(0)).containsKey("fly"), "flagged once the grace ends");
        }
    }

    @Test
    void bypassPermissionsOpAndManualExemptionsShowInDebug() {
        // exempt-op makes ops exempt from all checks.
        try (Harness run = start(dir, "general.exempt-op", true)) {
            Player alice = h.join("Alice"), ben = h.join("Ben"), cid = h.join("Cid");
            s.grant(alice, "anticheat.bypass");
            s.grant(ben, "anticheat.bypass.badpackets");
            // Alice and Ben quit and rejoin after their grants, before any flag is raised.
            s.quit(alice);
            s.quit(ben);
            alice = h.join("Alice");
            ben = h.join("Ben");
            s.console("ac reload"); // the staff op counts from here
            for (Player p : List.of(alice, ben, h.staff)) {
                badPitch(p, 1);
                airPlace(p);
            }
            assertEquals(Map.of(), levels(alice));
            // Ben's bypass covers only BadPackets, so his AirPlace flag still counts.
            assertEquals(Map.of("airplace", 2.0), levels(ben));
            assertEquals(Map.of(), levels(h.staff));
            assertTrue(console("ac debug Alice").contains("!! anticheat.bypass: NOTHING will ever flag this player"));

            // The first exempt silences BadPackets for Cid; the second switches that exemption
            // off, so the next flag counts 2.0. "all" then silences both checks, and the level
            // stays at 2.0.
            s.console("ac exempt Cid badpackets");
            badPitch(cid, 1);
            assertEquals(Map.of(), levels(cid));
            s.console("ac exempt Cid badpackets");
            badPitch(cid, 1);
            s.console("ac exempt Cid all");
            badPitch(cid, 1);
            airPlace(cid);
            assertEquals(Map.of("badpackets", 2.0), levels(cid));
            // The teleport starts a TELEPORT grace, which debug lists next to the manual "all"
            // exemption.
            s.teleport(cid, cid.getLocation());
            List<String> debug = console("ac debug Cid");
            assertTrue(debug.contains("!! active exemptions: [TELEPORT]"), debug.toString());
            assertTrue(debug.contains("!! manual exemptions: [all]"), debug.toString());
            assertEquals("Something above keeps checks from flagging this player.", debug.get(debug.size() - 1));
        }
    }
}
