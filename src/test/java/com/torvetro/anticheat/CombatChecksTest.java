package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvetro.anticheat.player.ClickHistory;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each combat check through the host's attacks, swings and knockback: the cheat flags, the fair fighter does not. */
class CombatChecksTest {

    /**
     * JUnit injects a fresh directory for each test, and the Harness uses it as the server's data
     * folder.
     */
    @TempDir Path dir;
    Harness h;
    StandInServer s;

    /**
     * Setbacks are off so a flag leaves the player where the test put him, and later hits and
     * moves start from the expected spot.
     */
    void start() {
        h = new Harness(dir, "general.setbacks-enabled", false);
        s = h.server;
    }

    @AfterEach
    void stop() {
        // clickHistoryStatistics never calls start, so h stays null there and there is nothing to
        // close.
        if (h == null) return;
        h.close();
        // Checked after close, so errors raised while shutting down fail the test too.
        assertTrue(s.errors().isEmpty(), s.errors().toString());
    }

    /** Joins at the spawn (0.5, 64, 0.5) looking along the yaw: -90 is +x, 0 is +z. */
    Player fighter(String name, float yaw) {
        Player p = h.join(name);
        p.setLocation(new Location(s.world(), 0.5, 64, 0.5, yaw, 0));
        return p;
    }

    Entity zombie(double x, double z) {
        return s.spawnEntity(new Location(s.world(), x, 64, z));
    }

    /** Hits the victims in turn, n times over, with an arm swing before each hit when asked. */
    void hit(Player p, boolean swing, int n, Entity... victims) {
        // With several victims the hits alternate, A B A B, which is the target switching the
        // flicker case needs.
        for (int i = 0; i < n; i++) for (Entity v : victims) {
            if (swing) s.swing(p);
            s.attack(p, v, false);
        }
    }

    @Test
    void reachRewindsTheVictimByThePing() {
        start();
        Player victim = h.join("Victim"), fair = fighter("Fair", -90), lagger = fighter("Lagger", -90);
        // Ten grounded steps of 0.25 take the victim from x 0.5 to 3.0, which is 2.5 blocks from
        // the fighters at x 0.5.
        for (int i = 1; i <= 10; i++) s.move(victim, 0.5 + i * 0.25, 64, 0.5, true);
        hit(fair, true, 3, victim);
        assertFalse(h.flagged(fair, "Reach"), "2.5 blocks");
        lagger.setPing(300);
        s.tick(21); // the ping is sampled each second; the victim's spot 2.5 blocks off grows old
        // Eight more steps carry the victim to x 5.0, 4.5 blocks from the fighters, so only a hit
        // rewound by 300 ms still lands near the old spot.
        for (int i = 1; i <= 8; i++) s.move(victim, 3 + i * 0.25, 64, 0.5, true);
        hit(lagger, true, 3, victim);
        hit(fair, true, 3, victim);
        // The fair fighter, with no ping, is judged against the victim's current 4.5 blocks and
        // should flag. The lagger's rewind should clear him.
        h.verdict("Reach", fair, lagger);
    }

    @Test
    void killAura() {
        start();
        // Both zombies stand 2.5 blocks out along +x. One is on the aim line at z 0.5 and the
        // other a block to the side at z 1.5.
        Entity ahead = zombie(3, 0.5), beside = zombie(3, 1.5);
        // OffAim has yaw 0 and so faces +z, about 90 degrees off the zombie at +x. The others face
        // it straight on.
        Player noSwing = fighter("NoSwing", -90), offAim = fighter("OffAim", 0), flicker = fighter("Flicker", -90),
                fair = fighter("Fair", -90);
        hit(noSwing, false, 8, ahead);
        hit(offAim, true, 2, ahead);
        hit(flicker, true, 2, ahead, beside);
        hit(fair, true, 8, ahead);
        h.verdict("KillAura", noSwing, fair);
        h.verdict("KillAura", offAim);
        h.verdict("KillAura", flicker);
        // Snapper turns 40 degrees one way and straight back. Looker makes the same 40 degree
        // jumps, but with one-degree steps between them, so his big turns never come in a row.
        Player snapper = h.join("Snapper"), looker = h.join("Looker"); // snap-back: big turns to and fro in a row
        for (float yaw : new float[] {40, 0, 40}) s.rotate(snapper, yaw, 0);
        for (float yaw : new float[] {40, 41, 42, 2, 3, 4, 44}) s.rotate(looker, yaw, 0);
        h.verdict("KillAura", snapper, looker);
    }

    @Test
    void autoClicker() throws InterruptedException {
        start();
        Player bot = h.join("Bot"), human = h.join("Human");
        // The bot's 25 swings are spaced by exactly one server tick each.
        for (int i = 0; i < 25; i++, s.tick(1)) s.swing(bot);
        // The update runs i++ before the sleep, so the pauses are 30 + (i*37 % 60) ms for i from
        // 1: 67, 44, 81 and so on. That gives uneven real gaps between 30 and 89 ms.
        for (int i = 0; i < 25; i++, Thread.sleep(30 + i * 37 % 60)) s.swing(human);
        h.verdict("AutoClicker", bot, human);
    }

    @Test
    void velocity() {
        start();
        Player still = h.join("Still"), mover = h.join("Mover");
        for (int k = 0; k < 5; k++) {
            // Still takes no rise at all after each push, so it answers the 0.4 upward knockback
            // with four flat, grounded moves.
            knock(still, 0, 0, 0, 0);
            // Mover climbs 0.4 then 0.3 and falls back by the same amounts, ending at its starting
            // height.
            knock(mover, 0.4, 0.3, -0.3, -0.4);
        }
        h.verdict("Velocity", still, mover);
    }

    /** A knockback 0.4 up, then moves walking on with these rises. */
    void knock(Player p, double... rises) {
        s.velocity(p, new Vector(0, 0.4, 0));
        // The height is read once and then summed over the rises, so each move lands at the
        // running total.
        double y = p.getLocation().getY();
        // Each move steps 0.1 along +x with z pinned at 0.5. A move counts as on the ground only
        // when its rise is exactly zero.
        for (double dy : rises) s.move(p, p.getLocation().getX() + 0.1, y += dy, 0.5, dy == 0);
    }

    @Test
    void hitBox() {
        start();
        Entity zombie = zombie(2.5, 0.5);
        // Off faces +z while the zombie is 2 blocks along +x, so his hits land outside where he is
        // looking.
        Player off = fighter("Off", 0), aimed = fighter("Aimed", -90);
        hit(off, true, 6, zombie);
        hit(aimed, true, 6, zombie);
        h.verdict("HitBox", off, aimed);
    }

    @Test
    void noHitDelay() {
        start();
        Entity zombie = zombie(2, 0.5);
        Player spammer = fighter("Spammer", -90), patient = fighter("Patient", -90);
        // Runs 61 ticks, i from 0 to 60.
        for (int i = 0; i <= 60; i++, s.tick(1)) {
            // Spammer hits on ticks 0 to 6, seven hits on back-to-back ticks.
            if (i < 7) s.attack(spammer, zombie, false);
            // Patient hits on ticks 0, 12, 24, 36, 48 and 60, six hits twelve ticks apart.
            if (i % 12 == 0) s.attack(patient, zombie, false);
        }
        h.verdict("NoHitDelay", spammer, patient);
    }

    @Test
    void criticals() {
        start();
        Entity zombie = zombie(2, 0.5);
        Player grounded = fighter("Grounded", -90), falling = fighter("Falling", -90);
        // Falling is moved 1.2 blocks above the ground at y 64, while Grounded stays on it. Both
        // then send the same six attacks with the last argument true.
        falling.setLocation(new Location(s.world(), 0.5, 65.2, 0.5, -90, 0));
        for (Player p : new Player[] {grounded, falling}) for (int i = 0; i < 6; i++) s.attack(p, zombie, true);
        h.verdict("Criticals", grounded, falling);
    }

    @Test
    void autoBlock() {
        start();
        Entity zombie = zombie(2, 0.5);
        Player blocker = fighter("Blocker", -90), fair = fighter("Fair", -90);
        // Both carry a shield in the off hand, so only the blocking state set below tells them
        // apart.
        for (Player p : new Player[] {blocker, fair}) p.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        blocker.setBlocking(true);
        blocker.setHandRaised(true, 10);
        hit(blocker, true, 6, zombie);
        hit(fair, true, 6, zombie);
        h.verdict("AutoBlock", blocker, fair);
    }

    @Test
    void clickHistoryStatistics() {
        ClickHistory history = new ClickHistory();
        // These times give the intervals 50, 50, 52 and 60 ms, with a mean of 53.
        for (long t : new long[] {1000, 1050, 1100, 1152, 1212}) history.record(t);
        long[] intervals = history.intervals();
        assertArrayEquals(new long[] {50, 50, 52, 60}, intervals);
        // The deviations from 53 are -3, -3, -1 and 7. Their squares sum to 68, and 68 divided by
        // 4 intervals (not 3) gives 17.
        assertEquals(Math.sqrt(17), ClickHistory.standardDeviation(intervals), 1e-9, "population deviation");
        assertEquals(1000 / 53.0, ClickHistory.clicksPerSecond(intervals), 1e-9, "from the mean interval");
        // Each interval after the first is compared with the one before it: differences 0, 2 and
        // 8. Two of the three are within 2, so the bound is inclusive. Only the 0 is within 1.
        assertEquals(2 / 3.0, ClickHistory.duplicateRatio(intervals, 2), 1e-9, "within 2 ms of the one before");
        assertEquals(1 / 3.0, ClickHistory.duplicateRatio(intervals, 1), 1e-9);
        // A single interval has nothing before it to compare with, so the ratio is 0.
        assertEquals(0, ClickHistory.duplicateRatio(new long[] {50}, 2));
        // With no intervals the rate is 0, not the result of dividing by an empty mean.
        assertEquals(0, ClickHistory.clicksPerSecond(new long[0]));
        // Sixty more swings on top of the first five make 65 in all, and only the latest 50 are
        // kept.
        for (int i = 0; i < 60; i++) history.record(2000 + i);
        assertEquals(50, history.size(), "keeps the last 50 swings");
    }
}
