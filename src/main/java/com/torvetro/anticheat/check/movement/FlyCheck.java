package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Anti-fly: detects ticks where vertical velocity neither matches free-fall
 * prediction nor any legitimate takeoff (jump/launch).
 */
public final class FlyCheck extends MovementCheck {

    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final double JUMP_VELOCITY = 0.42;

    public FlyCheck(AntiCheatPlugin plugin) {
        super(plugin, "fly", "Fly");
    }

    @Override
    public void onMove(PlayerData data, MoveData move) {
        // Players that are flying or allowed to fly are exempt
        if (move.player().isFlying() || move.player().getAllowFlight()) {
            // Allowed flight makes vertical motion unconstrained. Clearing the stored delta here
            // means the next airborne tick is handled as a takeoff.
            resetState(data);
            return;
        }
        if (move.inLiquid() || move.onClimbable() || move.specialNearby() || !move.chunksLoaded()) {
            resetState(data);
            return;
        }

        String lastYKey = id() + ".lastDeltaY";
        String hoverKey = id() + ".hoverTicks";

        if (move.onGround()) {
            resetState(data);
            return;
        }

        // NaN means there was no airborne tick just before this one, which sends this tick through
        // the takeoff branch below.
        double lastDeltaY = data.scratch(lastYKey, Double.NaN);
        data.setScratch(lastYKey, move.deltaY());

        // Takeoff frames: legitimate upward launches. We only flag upward
        // motion that exceeds the maximum jump velocity.
        if (Double.isNaN(lastDeltaY) || move.lastOnGround()) {
            data.setScratch(hoverKey, 0.0);
            if (move.deltaY() > JUMP_VELOCITY + tolerance()) {
                fail(data, 1.0, String.format("launch dy=%.3f max=%.3f", move.deltaY(), JUMP_VELOCITY + tolerance()));
            }
            return;
        }

        // Airborne, last tick was also airborne: verify gravity was obeyed.
        double predicted = (lastDeltaY - GRAVITY) * DRAG;

        // Hover detection: player held dy ~0 for too many ticks while airborne.
        if (Math.abs(move.deltaY()) < 0.005) {
            // Near-zero ticks skip the gravity comparison and only count toward the hover limit.
            // Any other airborne tick restarts the count.
            double hovering = data.addScratch(hoverKey, 1.0);
            if (hovering > option("max-hover-ticks", 6)) {
                fail(data, 1.0, String.format("hover %.0f ticks", hovering));
            }
            return;
        }
        data.setScratch(hoverKey, 0.0);

        // Upward velocity that free-fall cannot justify.
        double excess = move.deltaY() - predicted;
        // Example: a last dy of 0.42 predicts (0.42 - 0.08) * 0.98 = 0.3332. With the default 0.06
        // tolerance, any dy above about 0.393 counts.
        if (excess > tolerance()) {
            double vl = data.addBuffer(id(), 1.0, bufferLimit());
            if (vl >= bufferLimit()) {
                fail(data, 1.0, String.format("dy=%.3f predicted=%.3f excess=%.3f", move.deltaY(), predicted, excess));
                data.resetBuffer(id());
            }
        } else {
            reward(data, 0.5);
        }
    }

    private void resetState(PlayerData data) {
        data.clearScratch(id() + ".lastDeltaY");
        data.setScratch(id() + ".hoverTicks", 0.0);
        reward(data, 1.0);
    }

    private double tolerance() {
        return option("tolerance", 0.06);
    }
}
