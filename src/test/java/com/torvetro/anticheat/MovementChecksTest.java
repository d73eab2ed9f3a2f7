/*
 * Drives each movement check through the server's move, rotate and tick calls. Each test pairs a
 * player whose moves should trip the check with players whose moves are legitimate, and
 * Harness.verdict then checks which names appear in the staff alerts. Walls, stairs and water are
 * made by setting blocks in the world before the moves. Every test except the last runs with
 * setbacks off; the last turns them on and checks where the flagged player ends up.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each movement check through the host's moves: the cheating sequence flags, the legitimate one does not. */
class MovementChecksTest {

    /**
     * JUnit injects a new temporary directory for each test; start hands it to the harness as the
     * server folder.
     */
    @TempDir Path dir;
    Harness h;
    StandInServer s;
    World w;

    /** Setbacks off: a setback's teleport grace would hide later moves from the check under test. */
    void start(boolean setbacks) {
        h = new Harness(dir, "general.setbacks-enabled", setbacks);
        s = h.server;
        w = s.world();
    }

    @AfterEach
    void stop() {
        h.close();
        // The error list is read after the server stops, so errors raised during shutdown also
        // fail the test.
        assertTrue(s.errors().isEmpty(), s.errors().toString());
    }

    /** n moves on the ground by (dx, dz) each. */
    void walk(Player p, double dx, double dz, int n) {
        // Offsets count from the starting location, so move i goes to start + i·(dx, dz) at the
        // same height, each reported on the ground.
        Location at = p.getLocation();
        for (int i = 1; i <= n; i++) s.move(p, at.getX() + i * dx, at.getY(), at.getZ() + i * dz, true);
    }

    void put(Player p, double x, double y, double z) {
        // Places the player at the given point, which becomes the start of the moves that follow.
        p.setLocation(new Location(w, x, y, z));
    }

    @Test
    void fly() {
        start(false);
        Player launch = h.join("Launch"), hover = h.join("Hover"), jumper = h.join("Jumper");
        // Rises 1.5 blocks in one airborne move, far more than the 0.42 a jump gives on its first
        // tick.
        s.move(launch, 0.5, 65.5, 0.5, false);
        // Hover stays at 64.42 for nine airborne moves, drifting along z without falling; it is
        // expected to be flagged.
        s.move(hover, 0.5, 64.42, 0.5, false);
        for (int i = 1; i <= 8; i++) s.move(hover, 0.5, 64.42, 0.5 + i * 0.05, false);
        // Each tick adds v to y and then sets v = (v - 0.08) * 0.98: y = 64.42, v = 0.3332, then y
        // = 64.7532. The loop ends before y would drop to 64 or lower, and the next line lands the
        // player on the ground.
        double y = 64, v = 0.42;
        for (int i = 1; y + v > 64; i++, v = (v - 0.08) * 0.98) s.move(jumper, 0.5, y += v, 0.5 + i * 0.1, false);
        s.move(jumper, 0.5, 64, 2, true);
        h.verdict("Fly", launch, jumper);
        h.verdict("Fly", hover);
    }

    @Test
    void speed() {
        start(false);
        Player brisk = h.join("Brisk"), potion = h.join("Potion"), slow = h.join("Slow"), strider = h.join("Strider");
        // Speed at amplifier 2 (level III) for 600 ticks, so Potion's 0.4 per move is allowed;
        // Brisk makes the same moves with no effect and is flagged.
        s.addEffect(potion, new PotionEffect(PotionEffectType.SPEED, 600, 2));
        ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS);
        // Strider wears depth strider III boots and walks on land at 0.38 a move.
        boots.addEnchantment(Enchantment.DEPTH_STRIDER, 3);
        strider.getInventory().setBoots(boots);
        walk(brisk, 0.4, 0, 15);
        walk(potion, 0.4, 0, 15);
        walk(slow, 0.2, 0, 15);
        walk(strider, 0.38, 0, 20);
        h.verdict("Speed", brisk, potion, slow);
        h.verdict("Speed", strider); // depth strider speeds water, not land
    }

    @Test
    void noFall() {
        start(false);
        Player liar = h.join("Liar"), honest = h.join("Honest");
        for (Player p : new Player[] {liar, honest}) {
            // Both players start at y 80 and fall eight ticks with the same gravity; Liar reports
            // every airborne move as being on the ground, and Honest reports none.
            put(p, 0.5, 80, 0.5);
            double y = 80, v = 0;
            for (int i = 0; i < 8; i++) s.move(p, 0.5, y += v = (v - 0.08) * 0.98, 0.5, p == liar);
        }
        h.verdict("NoFall", liar, honest);
    }

    @Test
    void step() {
        start(false);
        Player stepper = h.join("Stepper"), climber = h.join("Climber");
        // Stepper rises a full block per stair; Climber rises half a block per stair on slabs and
        // must not be flagged.
        climb(stepper, 0, 1.0);
        climb(climber, 4, 0.5);
        h.verdict("Step", stepper, climber);
    }

    /** Stairs rising by {@code rise} a block along x, walked up one stair a tick. */
    void climb(Player p, int z, double rise) {
        put(p, 0.5, 64, z + 0.5);
        for (int i = 1; i <= 6; i++) {
            // Stone fills every whole block below the top, and a slab covers a remaining half:
            // with rise 0.5 and i = 3, top is 65.5, stone is set at y 64 and a slab at y 65.
            double top = 64 + i * rise;
            int y = 64;
            for (; y + 1 <= top; y++) w.setType(i, y, z, Material.STONE);
            if (top > y) w.setType(i, y, z, Material.STONE_SLAB);
            s.move(p, i + 0.5, top, z + 0.5, true);
        }
    }

    @Test
    void phase() {
        start(false);
        Player ghost = h.join("Ghost"), walker = h.join("Walker");
        // Builds a stone wall two blocks high from x 1 to 3 along z 0; Ghost walks along +x from x
        // 0.5 to 2.1 into it, and Walker walks along z beside it.
        for (int x = 1; x < 4; x++) for (int y = 64; y < 66; y++) w.setType(x, y, 0, Material.STONE);
        walk(ghost, 0.2, 0, 8);
        walk(walker, 0, 0.2, 8);
        h.verdict("Phase", ghost, walker);
    }

    @Test
    void timer() {
        start(false);
        Player timer = h.join("Timer"), steady = h.join("Steady");
        // Timer sends twelve rotations without a tick between them; Steady sends one move per
        // tick.
        for (int i = 0; i < 12; i++) s.rotate(timer, i * 10f, 0);
        for (int i = 0; i < 12; i++, s.tick(1)) s.move(steady, 0.5, 64, 0.5 + i * 0.1, true);
        h.verdict("Timer", timer, steady);
    }

    @Test
    void noSlowdown() {
        start(false);
        Player eater = h.join("Eater"), careful = h.join("Careful");
        for (Player p : new Player[] {eater, careful}) {
            // Both players hold raised cooked beef, so both count as eating; only Eater walks at
            // 0.2 a move, while Careful walks at 0.05.
            p.setActiveItem(new ItemStack(Material.COOKED_BEEF));
            p.setHandRaised(true, 10);
        }
        walk(eater, 0.2, 0, 6);
        walk(careful, 0.05, 0, 6);
        h.verdict("NoSlowdown", eater, careful);
    }

    @Test
    void jesus() {
        start(false);
        Player jesus = h.join("Jesus"), frosty = h.join("Frosty");
        // Water at y 63 under x -1 to 2 and z -1 to 1; both players walk over it at y 64, reported
        // as on the ground, and only Frosty wears frost walker boots.
        for (int x = -1; x < 3; x++) for (int z = -1; z < 2; z++) w.setType(x, 63, z, Material.WATER);
        ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS);
        boots.addEnchantment(Enchantment.FROST_WALKER, 2);
        frosty.getInventory().setBoots(boots);
        walk(jesus, 0.05, 0, 8);
        walk(frosty, 0.05, 0, 8);
        h.verdict("Jesus", jesus, frosty);
    }

    @Test
    void rotationsReachBadPacketsAndKillAura() {
        start(false);
        Player twisted = h.join("Twisted"), snapper = h.join("Snapper"), turner = h.join("Turner");
        // Pitch 120 is out of the valid ±90 range; Snapper swings its yaw 90 degrees on each
        // rotation, while Turner turns in steady 20-degree steps and must not trip either check.
        s.rotate(twisted, 0, 120);
        for (float yaw : new float[] {90, 0, 90}) s.rotate(snapper, yaw, 0);
        for (int i = 1; i <= 6; i++) s.rotate(turner, i * 20f, 10);
        h.verdict("BadPackets", twisted, turner);
        h.verdict("KillAura", snapper, turner);
    }

    @Test
    void setbackReturnsToLastSafeLocation() {
        start(true);
        Player bob = h.join("Bob");
        // Ten ground moves 0.2 apart, one per tick, end at x 2.5, y 64, which is the last safe
        // spot before the flagged move.
        for (int i = 1; i <= 10; i++, s.tick(1)) s.move(bob, 0.5 + i * 0.2, 64, 0.5, true);
        // Jumps two blocks up in one airborne move at the same x; the setback must put Bob back at
        // x 2.5, y 64.
        s.move(bob, 2.5, 66, 0.5, false);
        h.verdict("Fly", bob);
        Location at = bob.getLocation();
        assertEquals(2.5, at.getX(), 1e-9);
        assertEquals(64, at.getY(), 1e-9);
    }
}
