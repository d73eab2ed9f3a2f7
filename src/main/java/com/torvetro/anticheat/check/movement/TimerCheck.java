package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Anti-Timer: detects clients processing movement ticks faster than the
 * server's 50 ms tick rate, which is how "timer" hacks gain speed/advantage.
 *
 * This looks at real time between packets rather than at positions.
 */
public final class TimerCheck extends MovementCheck {

    private static final double TICK_MILLIS = 50.0;
    private static final String BALANCE = ".balance";
    private static final String LAST_TIME = ".lastTime";

    public TimerCheck(AntiCheatPlugin plugin) {
        super(plugin, "timer", "Timer");
    }

    @Override
    public boolean wantsRotationOnly() {
        return true; // timing is independent of position changes
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        long now = System.currentTimeMillis();
        String balanceKey = id() + BALANCE;
        String timeKey = id() + LAST_TIME;

        // 0 means no sample yet. The millisecond clock value is stored as a double.
        double lastTime = data.scratch(timeKey, 0);
        data.setScratch(timeKey, now);
        if (lastTime <= 0) {
            return; // first sample
        }

        double elapsed = now - lastTime;
        // Long gaps (lag spikes) reset the balance instead of being counted.
        if (elapsed > option("reset-gap-millis", 1000)) {
            // Gaps over the default 1000 ms clear the balance, discarding any surplus or debt.
            data.setScratch(balanceKey, 0);
            return;
        }

        // Accumulate the difference between expected and observed time.
        double balance = data.scratch(balanceKey, 0) + TICK_MILLIS - elapsed;
        // Each packet adds 50 minus its gap. Packets 40 ms apart raise the balance by 10, so 40 of
        // them reach the default 400 cap. Slow packets pay the balance down, but never below -400.
        balance = clamp(balance, -maxBalance(), maxBalance());
        data.setScratch(balanceKey, balance);

        if (balance >= maxBalance()) {
            fail(data, 1.0, String.format("balance=%.0fms", balance));
            // Restarting at half the cap means another 200 ms of surplus is needed to flag again,
            // instead of flagging on every packet while at the cap.
            data.setScratch(balanceKey, maxBalance() / 2);
        }
    }

    private double maxBalance() {
        return option("max-balance-millis", 400);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
