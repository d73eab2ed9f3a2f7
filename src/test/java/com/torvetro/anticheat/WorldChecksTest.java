/*
 * Drives the anti-cheat's world checks through a test server: FastPlace, Nuker, FastBreak,
 * Scaffold, InteractRange, AirPlace and GhostHand. Each test asserts on the messages that h.flags
 * returns for one check name. Every test gets a new Harness in a temporary directory, closed
 * afterwards. Tests mostly pair a player acting normally with one acting fast or out of reach, so
 * both outcomes are checked. The helpers turn scripted placements, breaks, clicks and moves into
 * server calls, and the last test replays all of them in creative mode.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class WorldChecksTest {

    @TempDir Path dir;
    Harness h;
    StandInServer s;

    @BeforeEach void boot() {
        // Overrides go in as alternating keys and values; the gamemode duration of 1 is what the
        // creative test ticks past.
        h = new Harness(dir, "exemptions.durations.gamemode", 1, "general.alert-cooldown-ms", 0);
        s = h.server;
        s.command(h.staff, "ac verbose");
    }

    @AfterEach void stop() { h.close(); }

    Block at(int x, int y, int z) { return s.world().getBlockAt(x, y, z); }

    /**
     * Puts cobblestone at the block, placed against the block directly below it.
     */
    void place(Player p, int x, int y, int z) { s.place(p, at(x, y, z), Material.COBBLESTONE, at(x, y - 1, z)); }

    /** Left-clicks (starts digging), right-clicks {@code ms} later (which must not restart the timer), breaks. */
    void dig(Player p, Block b, Material type, long ms) {
        b.setType(type);
        s.interact(p, b, Action.LEFT_CLICK_BLOCK);
        Harness.sleep(ms);
        s.interact(p, b, Action.RIGHT_CLICK_BLOCK);
        s.breakBlock(p, b);
    }

    /**
     * Twenty placements at x=-1 with no pause: even i puts y=64 and odd i puts y=65 on top of it,
     * while z steps from -5 to 4 every two placements (i=0 and 1 at z=-5).
     */
    void burstPlace(Player p) { for (int i = 0; i < 20; i++) place(p, -1, 64 + i % 2, i / 2 - 5); }

    /**
     * Alternates x=-5 and x=5, so each break is 10 blocks from the last, the spread reported as
     * 10.0.
     */
    void spreadBreaks(Player p) { for (int i = 0; i < 6; i++) s.breakBlock(p, at(i % 2 == 0 ? -5 : 5, 62, 0)); }

    /**
     * A 3-by-4 patch at y=62: x=i%3-1 runs -1..1 and z=i/3-2 runs -2..1.
     */
    void nuke(Player p) { for (int i = 0; i < 12; i++) s.breakBlock(p, at(i % 3 - 1, 62, i / 3 - 2)); }

    /**
     * Each dig breaks fresh stone along z at x=2 about 20ms after the left-click, far under the
     * 4500ms expected by hand.
     */
    void handDig(Player p, int times) { for (int i = 0; i < times; i++) dig(p, at(2, 63, i), Material.STONE, 20); }

    /** Walks along x placing a block under the feet at each step, facing {@code pitch} along +z. */
    void bridge(Player p, float yaw, float pitch, int steps) {
        for (int i = 1; i <= steps; i++) {
            // 0.2 blocks per step: steps 1 to 3 give x=0.7, 0.9, 1.1, so blocks go at x=0, 0, 1;
            // every call starts again at 0.7.
            double x = 0.5 + i * 0.2;
            s.move(p, x, 64, 0.5, yaw, pitch, true);
            place(p, (int) Math.floor(x), 63, 0);
            s.tick(1);
        }
    }

    /**
     * Five actions on the column at x: place, break, right-click the block beneath, then place and
     * break again; only x differs between Near and Far.
     */
    void reachAt(Player p, int x) {
        place(p, x, 64, 0);
        s.breakBlock(p, at(x, 64, 0));
        s.interact(p, at(x, 63, 0), Action.RIGHT_CLICK_BLOCK);
        place(p, x, 64, 0);
        s.breakBlock(p, at(x, 64, 0));
    }

    void airPlace(Player p) { s.place(p, at(1, 66, 1), Material.STONE, at(1, 67, 1)); }

    /**
     * Two stone blocks at x=2 stand between the player and the target at (3,64,0), which is
     * refilled before each of five breaks.
     */
    void throughWall(Player p) {
        s.world().setType(2, 64, 0, Material.STONE);
        s.world().setType(2, 65, 0, Material.STONE);
        for (int i = 0; i < 5; i++) { at(3, 64, 0).setType(Material.STONE); s.breakBlock(p, at(3, 64, 0)); }
    }

    @Test void fastPlaceFlagsABurstButNotSteadyBuilding() {
        Player calm = h.join("Calm"), fast = h.join("Fast");
        for (int i = 0; i < 7; i++) { place(calm, 1, 64, i - 3); Harness.sleep(50); }
        assertEquals(List.of(), h.flags("FastPlace"));
        burstPlace(fast);
        String said = h.flags("FastPlace").toString();
        assertTrue(said.contains("Fast FastPlace vl 1: interval=") && said.contains("13 placements/sec"), said);
    }

    @Test void nukerFlagsManyBreaksASecondAndBreaksFarApart() {
        Player miner = h.join("Miner"), wide = h.join("Wide"), nuke = h.join("Nuke");
        for (int i = 0; i < 8; i++) s.breakBlock(miner, at(2, 63, i - 4));
        spreadBreaks(wide);
        nuke(nuke);
        // List order follows the order the players acted in.
        assertEquals(List.of("Wide Nuker vl 1: spread=10.0 blocks", "Nuke Nuker vl 1: 9 breaks/sec"), h.flags("Nuker"));
    }

    @Test void fastBreakFlagsHandDiggingStoneButNotAFastToolOrInstantBlocks() {
        Player hand = h.join("Hand"), pro = h.join("Pro"), gardener = h.join("Gardener");
        handDig(hand, 4);
        assertEquals(List.of(), h.flags("FastBreak"));
        // Four quick digs pass; the fifth gives exactly one flag.
        handDig(hand, 1);
        assertEquals(1, h.flags("FastBreak").size());
        assertTrue(h.flags("FastBreak").get(0).contains("stone in") && h.flags("FastBreak").get(0).endsWith("expected 4500ms"));
        ItemStack pick = new ItemStack(Material.NETHERITE_PICKAXE);
        pick.addEnchantment(Enchantment.EFFICIENCY, 5);
        pro.getInventory().setItemInMainHand(pick);
        // Efficiency V netherite digs stone in 70ms without adding a flag.
        for (int i = 0; i < 5; i++) dig(pro, at(-2, 63, i), Material.STONE, 70);
        gardener.getInventory().setItemInMainHand(new ItemStack(Material.SHEARS));
        for (int i = 0; i < 5; i++) dig(gardener, at(-3, 63, i), Material.OAK_LEAVES, 0); // shears take leaves at once
        for (int i = 0; i < 5; i++) dig(hand, at(0, 64, i + 2), Material.TORCH, 0);
        // Still one flag: Pro, Gardener and the hand-broken torches added none.
        assertEquals(1, h.flags("FastBreak").size());
    }

    @Test void scaffoldFlagsBridgingWhileLookingAway() {
        Player looker = h.join("Looker"), blind = h.join("Blind");
        // Looker faces down (pitch 85) while bridging; Blind looks level, and three placements
        // stay quiet.
        bridge(looker, 90, 85, 6);
        bridge(blind, 0, 0, 3);
        assertEquals(List.of(), h.flags("Scaffold"));
        // The fourth Blind placement, again at x=0.7, is the first to flag.
        bridge(blind, 0, 0, 1);
        assertEquals(1, h.flags("Scaffold").size());
        assertTrue(h.flags("Scaffold").get(0).startsWith("Blind Scaffold vl 1: angle="), h.flags("Scaffold").toString());
    }

    @Test void interactRangeFlagsPlacingBreakingAndClickingOutOfReach() {
        Player near = h.join("Near"), far = h.join("Far");
        reachAt(near, 3);
        reachAt(far, 7);
        assertEquals(1, h.flags("InteractRange").size());
        assertTrue(h.flags("InteractRange").get(0).startsWith("Far InteractRange vl 1: dist=6.53"), h.flags("InteractRange").toString());
    }

    @Test void airPlaceFlagsAPlacementAgainstAir() {
        Player p = h.join("Placer");
        place(p, 1, 64, 2);
        airPlace(p);
        assertEquals(List.of("Placer AirPlace vl 2: placed stone against air"), h.flags("AirPlace"));
    }

    @Test void ghostHandFlagsBreakingThroughAWall() {
        Player seer = h.join("Seer"), ghost = h.join("Ghost");
        for (int i = 0; i < 5; i++) { at(3, 64, 0).setType(Material.STONE); s.breakBlock(seer, at(3, 64, 0)); }
        throughWall(ghost);
        assertEquals(List.of("Ghost GhostHand vl 1: interacted through stone at 3.2 blocks"), h.flags("GhostHand"));
    }

    @Test void creativePlayersAreNeverFlagged() {
        Player c = h.join("Creator");
        s.setGameMode(c, GameMode.CREATIVE);
        // Ticks past the one-tick gamemode duration set in boot, so the silence below cannot come
        // from that window.
        s.tick(3);
        burstPlace(c);
        spreadBreaks(c);
        nuke(c);
        handDig(c, 5);
        bridge(c, 0, 0, 5);
        reachAt(c, 7);
        airPlace(c);
        throughWall(c);
        // Waits for pending work so late alerts are counted before asserting.
        s.awaitIdle();
        // Any staff message naming Creator fails, not only flags of one check.
        assertEquals(List.of(), h.staff.messages().stream().filter(m -> m.contains("Creator")).toList());
    }
}
