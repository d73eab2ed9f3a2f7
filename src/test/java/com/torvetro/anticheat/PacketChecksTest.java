/*
 * Tests the packet checks (BadPackets, InventoryMove, FastUse, FastBow) by comparing the exact
 * verbose lines staff receive. boot turns verbose output on for staff and sets the alert cooldown
 * to zero, so h.flags can require one alert for every verbose line. It also cuts the gamemode
 * grace to one tick, so the creative test needs to wait only briefly after switching mode. The
 * helpers repeat an action with a chosen hand-raise length or force, or a real delay in
 * milliseconds, and the tests step just past each check's limit.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PacketChecksTest {

    @TempDir Path dir;
    Harness h;
    StandInServer s;

    @BeforeEach void boot() {
        // A zero cooldown lets every flag produce an alert, which h.flags asserts line by line.
        h = new Harness(dir, "exemptions.durations.gamemode", 1, "general.alert-cooldown-ms", 0);
        s = h.server;
        // h.flags reads only the verbose lines, so staff must have verbose switched on before any
        // flag.
        s.command(h.staff, "ac verbose");
    }

    @AfterEach void stop() { h.close(); }

    void sprintClicks(Player p, int n) {
        p.setSprinting(true);
        for (int i = 0; i < n; i++) s.inventoryClick(p);
    }

    /**
     * Seven actions with no tick between them: clicks at the even steps (four) and hand swaps at
     * the odd steps (three).
     */
    void rapidActions(Player p) { for (int i = 0; i < 7; i++) { if (i % 2 == 0) s.inventoryClick(p); else s.swapHands(p); } }

    /** A totem pops, and {@code ms} later a click (or a hand swap) puts the next one in. */
    void refill(Player p, long ms, boolean swap) {
        // The pause is real wall time, so the refill delay the check sees is at least ms and may
        // be a little more.
        s.totemPop(p);
        Harness.sleep(ms);
        if (swap) s.swapHands(p); else s.inventoryClick(p);
    }

    void use(Player p, Material item, int ticks, int times) {
        // Marks the hand as raised for the given number of ticks before each use, so ticks is the
        // use time the check compares with the item's own.
        for (int i = 0; i < times; i++) { p.setHandRaised(true, ticks); s.consume(p, new ItemStack(item)); }
    }

    void shoot(Player p, float force, int ticks, int times) {
        for (int i = 0; i < times; i++) { p.setHandRaised(true, ticks); s.shootBow(p, force); }
    }

    @Test void badPacketsFlagsAnImpossiblePitchOrRotationAtOnce() {
        Player p = h.join("Spinner");
        // Pitch 90 is at the limit and passes; the move with pitch 120 adds the first flag at vl
        // 2, and the NaN yaw then raises the level to vl 5.
        s.rotate(p, 30, 90);
        s.move(p, 0.6, 64, 0.5, 30, 120, true);
        assertEquals(List.of("Spinner BadPackets vl 2: pitch=120.00 outside +/-90"), h.flags("BadPackets"));
        s.rotate(p, Float.NaN, 0);
        assertEquals("Spinner BadPackets vl 5: non-finite rotation yaw=NaN pitch=0.0", h.flags("BadPackets").get(1));
    }

    @Test void inventoryMoveFlagsSprintClicksRapidActionsAndInstantTotemRefills() {
        Player walker = h.join("Walker"), sprinter = h.join("Sprinter"), rapid = h.join("Rapid"), totem = h.join("Totem");
        // Clicks made while not sprinting are not flagged.
        for (int i = 0; i < 5; i++) s.inventoryClick(walker);
        sprintClicks(sprinter, 5);
        assertEquals(List.of("Sprinter InventoryMove vl 1: inventory click while sprinting"), h.flags("InventoryMove"));
        rapidActions(rapid);
        // After these five refills, only Sprinter's and Rapid's flags exist; the sixth, a click
        // about 80 ms after the pop, adds Totem's flag with count x3 at vl 2, and the pattern
        // accepts 80 to 89 ms.
        refill(totem, 80, false);
        refill(totem, 80, true);
        refill(totem, 200, false);
        refill(totem, 80, true);
        refill(totem, 80, false);
        assertEquals(2, h.flags("InventoryMove").size(), h.flags("InventoryMove").toString());
        refill(totem, 80, false);
        List<String> said = h.flags("InventoryMove");
        // The millisecond value depends on timing, so it is replaced before the line is compared.
        assertEquals("Rapid InventoryMove vl 1: click x6 at 0ms", said.get(1).replaceAll("at \\d+ms", "at 0ms"));
        assertTrue(said.get(2).matches("Totem InventoryMove vl 2: totem refill via click in 8\\dms x3"), said.get(2));
    }

    @Test void fastUseFlagsEatingBeforeTheItemsUseTime() {
        Player eater = h.join("Eater"), drinker = h.join("Drinker");
        // A 25-tick apple does not flag, and four 5-tick apples in a row do not flag either; the
        // fifth short eat flags, and the pattern accepts 5 or 6 ticks against the expected 32.
        use(eater, Material.APPLE, 32, 5);
        use(drinker, Material.APPLE, 25, 5);
        use(eater, Material.APPLE, 5, 4);
        assertEquals(List.of(), h.flags("FastUse"));
        use(eater, Material.APPLE, 5, 1);
        // Honey bottles expect 40 ticks, so five drinks taking 25 ticks produce the second flag.
        use(drinker, Material.HONEY_BOTTLE, 25, 5);
        List<String> said = h.flags("FastUse");
        assertEquals(2, said.size(), said.toString());
        assertTrue(said.get(0).matches("Eater FastUse vl 2: apple eaten in [56] ticks, expected 32"), said.get(0));
        assertTrue(said.get(1).matches("Drinker FastUse vl 2: honey_bottle eaten in 2\\d ticks, expected 40"), said.get(1));
    }

    @Test void fastBowFlagsFullForceShotsAfterAShortDraw() {
        Player archer = h.join("Archer");
        // Shots at full force drawn for 20 ticks, weak shots after 3 ticks, and four full-force
        // shots after 3 ticks do not flag; the fifth full-force short draw does.
        shoot(archer, 1.0f, 20, 5);
        shoot(archer, 0.3f, 3, 5);
        shoot(archer, 1.0f, 3, 4);
        assertEquals(List.of(), h.flags("FastBow"));
        shoot(archer, 1.0f, 3, 1);
        assertEquals(1, h.flags("FastBow").size());
        assertTrue(h.flags("FastBow").get(0).matches("Archer FastBow vl 2: force 1.00 after only [34] ticks"), h.flags("FastBow").toString());
    }

    @Test void creativePlayersAreNotFlagged() {
        Player c = h.join("Creator");
        s.setGameMode(c, GameMode.CREATIVE);
        // Three ticks let the one-tick gamemode grace end, so any silence that follows comes from
        // creative mode and not from the grace.
        s.tick(3);
        sprintClicks(c, 5);
        rapidActions(c);
        for (int i = 0; i < 3; i++) refill(c, 80, false);
        use(c, Material.APPLE, 5, 5);
        shoot(c, 1.0f, 3, 5);
        s.awaitIdle();
        // No staff message mentions the creative player, so no alert and no verbose line was sent.
        assertEquals(List.of(), h.staff.messages().stream().filter(m -> m.contains("Creator")).toList());
    }
}
