package com.torvetro.anticheat.check.movement;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.player.PlayerData;

/**
 * Base for checks fed by the movement listener. Each tick it receives a
 * {@link MoveData} snapshot describing the server-side motion of the player.
 */
public abstract class MovementCheck extends Check {

    /**
     * Every subclass is filed under CheckCategory.MOVEMENT.
     */
    protected MovementCheck(AntiCheatPlugin plugin, String id, String displayName) {
        super(plugin, id, CheckCategory.MOVEMENT, displayName);
    }

    /** Analyze one movement tick. */
    public abstract void onMove(PlayerData data, MoveData move);

    /**
     * Whether rotation-only (stationary) ticks should still be delivered. Most
     * movement checks ignore pure rotation and disable this; rotation-timing
     * checks (e.g. timer) override it to opt in.
     */
    public boolean wantsRotationOnly() {
        // Returning true also asks for ticks where rotationOnly() holds. TimerCheck does so
        // because it measures packet timing, not distance.
        return false;
    }
}
