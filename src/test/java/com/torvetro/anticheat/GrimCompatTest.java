package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GrimAC;
import standin.StandInServer;

class GrimCompatTest {

    /**
     * flag returns a count that is 1 while the plugin listens and 0 once it has unsubscribed, and
     * the tests assert on it.
     */
    private final GrimAC grim = new GrimAC();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void teeStdout() {
        stdout = System.out;
        // Every byte goes to both the real output and the buffer, with autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { stdout.write(b); log.write(b); }
        }, true));
    }

    @AfterEach
    void restoreStdout() {
        System.setOut(stdout);
    }

    private Harness withGrim(Path dir, Object... config) {
        // Grim is installed with a name and version through the start callback, before the harness
        // starts.
        return new Harness(dir, s -> s.installPlugin(grim, "GrimAC", "2.3.72"), config);
    }

    private static List<String> console(StandInServer server, String line) {
        int from = server.consoleMessages().size();
        server.console(line);
        server.awaitIdle();
        List<String> all = server.consoleMessages();
        return all.subList(from, all.size());
    }

    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void yieldsMovementAndCombatToGrimAndKeepsTheRest(@TempDir Path dir) {
        try (Harness h = withGrim(dir)) {
            // 16 of the 27 checks are turned off when both categories are yielded.
            assertTrue(log.toString().contains("yielding [MOVEMENT, COMBAT] to it and disabling 16 of our checks: fly, "), log.toString());
            List<String> checks = console(h.server, "ac checks");
            assertTrue(checks.contains(" - Fly (fly, Movement) disabled"), checks.toString());
            assertTrue(checks.contains(" - Reach (reach, Combat) disabled"), checks.toString());
            assertTrue(checks.contains(" - FastPlace (fastplace, World) enabled"), checks.toString());

            Player bob = h.join("Bob");
            h.server.rotate(bob, 0, 120);
            assertEquals(1, h.alerts("BadPackets").size(), "a packet check still flags");

            List<String> info = console(h.server, "ac info");
            // Either order of the two categories is accepted.
            assertTrue(info.stream().anyMatch(l -> l.matches("GrimAC: hooked, yielding \\[(MOVEMENT, COMBAT|COMBAT, MOVEMENT)]")), info.toString());
        }
    }

    @Test
    void importsGrimFlagsWithoutRaisingLevelsAndUnsubscribesAtDisable(@TempDir Path dir) throws Exception {
        // Declared outside the try so its server and files can still be read after it closes.
        Harness h = withGrim(dir);
        try (h) {
            h.join("Bob");
            assertEquals(1, grim.flag("Bob", "Simulation", 7, "offset=0.31"));
            grim.flag("Bob", "Timer", 4, "balance=120");
            // Nobody is not online; that flag appears neither in alerts nor in logs.
            grim.flag("Nobody", "Reach", 9, "offline");

            List<String> alerts = h.alerts("Grim/Simulation");
            assertEquals(1, alerts.size(), h.staff.messages().toString());
            // The dash stands where the maximum level would be.
            assertTrue(alerts.get(0).contains("Bob failed Grim/Simulation (vl 7/-"), alerts.get(0));
            // The Timer flag at VL 4 stays under the alert threshold but is still logged, as shown
            // below.
            assertEquals(List.of(), h.alerts("Grim/Timer"), "below min-vl-to-alert: not alerted");
            // Imported flags leave the plugin's own levels untouched.
            assertEquals(List.of("AC » Bob has no violations."), console(h.server, "ac vl Bob"));

            List<String> logs = console(h.server, "ac logs Bob");
            // Two entries: Simulation and Timer.
            assertTrue(logs.get(0).contains("2 in all"), logs.toString());
            assertTrue(has(logs, " - grim_simulation vl 7 ") && has(logs, "offset=0.31"), logs.toString());
            assertTrue(has(logs, " - grim_timer vl 4 "), logs.toString());
            assertTrue(has(console(h.server, "ac logs Nobody"), "No player called Nobody"));
        }
        // The violation file is named by today's date and read once the harness has closed.
        String file = Files.readString(h.server.dataFolder().toPath().resolve("logs/violations-" + LocalDate.now() + ".log"));
        assertTrue(file.contains("VIOLATION Bob failed Grim/Simulation vl=7 ") && file.contains("Bob failed Grim/Timer vl=4 "), file);
        assertEquals(0, grim.flag("Bob", "Simulation", 7, "after stop"), "the bridge unsubscribed at disable");
        assertTrue(h.server.errors().isEmpty(), h.server.errors().toString());
    }

    @Test
    void modeOffKeepsEveryCheckAndImportOffImportsNothing(@TempDir Path dir) { // a plain mode: off reads as false
        try (Harness h = withGrim(dir, "compatibility.grim.mode", false, "compatibility.grim.import-flags", false)) {
            assertTrue(log.toString().contains("compatibility.grim.mode is 'off'"), log.toString());
            assertTrue(console(h.server, "ac checks").contains(" - Fly (fly, Movement) enabled"));
            assertTrue(has(console(h.server, "ac info"), "GrimAC: installed, but its flags are not imported"));
            // Bob never joined in this test, and the count is 0 because nothing listens for Grim
            // flags.
            assertEquals(0, grim.flag("Bob", "Simulation", 50, ""), "nothing subscribed");
        }
    }

    @Test
    void standaloneWithoutGrimAndModeOnYieldsAfterReload(@TempDir Path dir) {
        try (Harness h = new Harness(dir)) {
            assertTrue(log.toString().contains("GrimAC: not installed - running standalone with all 27 checks"), log.toString());
            assertTrue(has(console(h.server, "ac info"), "GrimAC: not installed, running standalone"));

            // The file is changed on disk and then reloaded. flying is not a category, so a
            // warning is logged and only world is yielded.
            Harness.writeConfig(h.server.dataFolder(), "compatibility.grim.mode", "on",
                    "compatibility.grim.yield-categories", List.of("world", "flying"));
            console(h.server, "ac reload");
            assertTrue(log.toString().contains("Unknown check category 'flying'"), log.toString());
            List<String> checks = console(h.server, "ac checks");
            assertTrue(checks.contains(" - FastPlace (fastplace, World) disabled"), checks.toString());
            // Movement was not in the list, so Fly stays on.
            assertTrue(checks.contains(" - Fly (fly, Movement) enabled"), checks.toString());
        }
    }
}
