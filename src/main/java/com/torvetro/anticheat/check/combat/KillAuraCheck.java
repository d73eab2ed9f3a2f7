package com.torvetro.anticheat.check.combat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Detects KillAura with a layered signal scheme.
 *
 * <p>Instead of flagging on any single anomaly, the check accumulates a
 * per-window signal count and only flags when {@code required-signals}
 * (default 2) anomalies are observed within a tumbling 400ms window. The
 * individual signals are:
 *
 * <ul>
 *   <li><b>No-swing attack</b> — a streak of attacks with no recent arm
 *       swing before them.</li>
 *   <li><b>Rotation snap</b> — a large camera delta shortly followed by a
 *       well-aimed attack inside the snap window.</li>
 *   <li><b>Multi-target flick</b> — attacks switching between distinct
 *       targets faster than a real player could aim.</li>
 *   <li><b>Extreme angle</b> — crosshair too far off the target.</li>
 *   <li><b>Through-blocks</b> — raycast reports the target is obstructed.</li>
 *   <li><b>Snapback</b> — two large yaw deltas in opposite directions.</li>
 *   <li>A GCD signal is available as an opt-in but disabled by default because
 *       floating-point precision and mouse-driver deltas produce a lot of false
 *       positives.</li>
 * </ul>
 */
public final class KillAuraCheck extends CombatCheck {

    /**
     * Signals from attacks and from rotations share this one window.
     */
    private static final long SIGNAL_WINDOW_MS = 400L;

    private static final String LAST_YAW_DELTA = ".lastYawDelta";
    private static final String SIGNALS = ".signals";
    private static final String SIGNAL_TIME = ".signalTime";
    private static final String LAST_VICTIM = ".lastVictim";
    private static final String LAST_ATTACK_TIME = ".lastAttackTime";
    private static final String LAST_SWING = ".lastSwing";
    private static final String NO_SWING_STREAK = ".noSwingStreak";
    private static final String LAST_ROTATE_TIME = ".lastRotateTime";
    private static final String LAST_ROTATE_SIZE = ".lastRotateSize";

    public KillAuraCheck(AntiCheatPlugin plugin) {
        super(plugin, "killaura", "KillAura");
    }

    @Override
    public void onSwing(PlayerData data, Player player) {
        // Only the latest swing time is kept. onAttack measures the age of that swing.
        data.setScratch(id() + LAST_SWING, System.currentTimeMillis());
    }

    @Override
    public void onAttack(PlayerData data, AttackData attack) {
        int signals = 0;
        StringBuilder reason = new StringBuilder();
        long now = System.currentTimeMillis();

        // 1. No-swing attack streak. Legit clients swing once per attack; an
        //    attack without a swing reported within max-swing-age-ms grows
        //    the streak.
        double lastSwing = data.scratch(id() + LAST_SWING, 0);
        // The scratch store holds doubles, so times and entity ids go through double and back.
        int noSwingLimitMs = option("max-swing-age-ms", 400);
        String noSwingKey = id() + NO_SWING_STREAK;
        // A lastSwing of 0 means no swing has been recorded yet, and counts as a missing swing.
        if (lastSwing <= 0 || (now - lastSwing) > noSwingLimitMs) {
            double streak = data.addScratch(noSwingKey, 1);
            if (streak >= option("required-no-swing-streak", 4)) {
                signals++;
                reason.append(String.format("no-swing x%.0f ", streak));
                // The streak restarts after it fires, so each further signal needs another full
                // streak.
                data.setScratch(noSwingKey, 0);
            }
        } else {
            data.setScratch(noSwingKey, 0);
        }

        // 2. Rotation snap — a large recent rotation followed by an attack
        //    aimed almost exactly at the target.
        double rotTime = data.scratch(id() + LAST_ROTATE_TIME, 0);
        double rotSize = data.scratch(id() + LAST_ROTATE_SIZE, 0);
        int snapWindow = option("snap-window-ms", 120);
        // rotTime and rotSize come from onRotate and only change on turns of at least
        // min-yaw-delta.
        if (rotTime > 0 && (now - rotTime) < snapWindow
                && rotSize > option("snap-threshold", 60.0)
                && attack.angle() < option("snap-max-angle", 8.0)) {
            signals++;
            reason.append(String.format("snap=%.0f->%.1f ", rotSize, attack.angle()));
        }

        // 3. Through-blocks — a raycast found the target behind a solid block.
        if (attack.throughBlocks()) {
            signals++;
            reason.append("through-blocks ");
        }

        // 4. Extreme angle — with the crosshair far enough off the target
        //    that no legit player could be aiming.
        if (attack.angle() > option("max-angle", 75.0)) {
            signals++;
            reason.append(String.format("angle=%.0f ", attack.angle()));
        }

        // 5. Multi-target flick — victim-id ping-pong.
        double lastVictim = data.scratch(id() + LAST_VICTIM, -1);
        double lastAttackTime = data.scratch(id() + LAST_ATTACK_TIME, 0);
        // A default of -1 means there was no earlier victim.
        int thisVictim = attack.victim().getEntityId();
        if (lastVictim >= 0 && (int) lastVictim != thisVictim
                && (now - lastAttackTime) < option("multi-target-window-ms", 150)) {
            signals++;
            reason.append("multi-target ");
        }
        // Victim and time are stored on every attack, so the window is measured from the previous
        // attack, whatever its target.
        data.setScratch(id() + LAST_VICTIM, thisVictim);
        data.setScratch(id() + LAST_ATTACK_TIME, now);

        // All signals from one attack are recorded in a single call, so one attack can reach
        // required-signals by itself.
        recordSignals(data, signals, reason.toString());
    }

    @Override
    public void onRotate(PlayerData data, Player player, float yawDelta, float pitchDelta) {
        float abs = Math.abs(yawDelta);
        if (abs < option("min-yaw-delta", 3.0)) {
            // Storing the small delta means the next large turn finds a small previous delta and
            // returns before the pair test.
            data.setScratch(id() + LAST_YAW_DELTA, yawDelta); // a small turn in between ends a snap-back pair
            return;
        }

        data.setScratch(id() + LAST_ROTATE_TIME, System.currentTimeMillis());
        data.setScratch(id() + LAST_ROTATE_SIZE, abs);

        // Snap-back: big yaw in one tick, big yaw back the other way next tick.
        String key = id() + LAST_YAW_DELTA;
        double previousDelta = data.scratch(key, 0);
        // The current delta is saved before the comparison so that it becomes the previous delta
        // on the next call.
        data.setScratch(key, yawDelta);
        double previous = Math.abs(previousDelta);
        if (previous < option("min-yaw-delta", 3.0)) return;

        double snap = option("snap-threshold", 30.0);
        if (previous > snap && abs > snap && Math.signum(yawDelta) != Math.signum(previousDelta)) {
            recordSignals(data, 1, String.format("snapback %.0f/%.0f ", previous, abs));
            // Returning here keeps the GCD test from adding a second signal for the same rotation.
            return;
        }

        // Rotation-quantised divisor check. Disabled by default.
        if (option("use-gcd-signal", false)) {
            double g = approximateGcd(previous, abs);
            if (g < option("min-gcd", 0.0005)) {
                recordSignals(data, 1, String.format("gcd=%.5f ", g));
            }
        }
    }

    /** Accumulate signals inside the tumbling window and flag on threshold. */
    private void recordSignals(PlayerData data, int newSignals, String reason) {
        if (newSignals <= 0) return;
        long now = System.currentTimeMillis();
        String signalsKey = id() + SIGNALS;
        String timeKey = id() + SIGNAL_TIME;
        long windowStart = (long) data.scratch(timeKey, 0);
        // windowStart defaults to 0, so the first call always opens a new window. The window is
        // tumbling: it restarts only once it is older than 400 ms.
        if (now - windowStart > SIGNAL_WINDOW_MS) {
            data.setScratch(signalsKey, 0);
            data.setScratch(timeKey, now);
        }

        double total = data.addScratch(signalsKey, newSignals);
        int required = option("required-signals", 2);
        if (total >= required) {
            fail(data, 1.0, String.format("%d signals: %s", (int) total, reason.trim()));
            // Only the count is reset after a flag. The window keeps its start time.
            data.setScratch(signalsKey, 0);
        }
    }

    /**
     * Approximates the mouse-sensitivity divisor from two consecutive yaw
     * deltas using Euclid's algorithm, stopping once the remainder becomes
     * negligible or after 64 iterations.
     */
    static double approximateGcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        int iterations = 0;
        // This ends when the remainder drops to 1e-5 or below, or after 64 steps. If b starts at
        // or below 1e-5, a is returned unchanged.
        while (b > 1e-5 && iterations++ < 64) {
            double t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
