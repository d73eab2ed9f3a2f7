package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.combat.CombatCheck;
import com.torvetro.anticheat.check.combat.VelocityCheck;
import com.torvetro.anticheat.check.movement.MoveData;
import com.torvetro.anticheat.check.movement.MovementCheck;
import com.torvetro.anticheat.check.packet.BadPacketsCheck;
import com.torvetro.anticheat.exempt.ExemptType;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Turns each player move into a {@link MoveData} and feeds it to the movement
 * checks, the rotation hooks of the packet and combat checks and a running
 * knockback measurement. Also records the player's {@code MovementHistory},
 * keeps the safe location setbacks return to, and grants the exemptions that
 * follow from the blocks under and around the player.
 */
public final class MovementListener implements Listener {

    /** How far below the feet a block still counts as ground. */
    private static final double GROUND_MARGIN = 0.02;
    /** A position only becomes the setback target once no check flagged for this long. */
    private static final long SAFE_AFTER_FLAG_MS = 1_000L;
    private static final String LAST_ON_GROUND = "move.lastOnGround";

    private final AntiCheatPlugin plugin;

    public MovementListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        final Player player = event.getPlayer();
        final Location from = event.getFrom();
        final Location to = event.getTo();
        final PlayerData data = this.plugin.players().get(player);

        final double dx = to.getX() - from.getX();
        final double dy = to.getY() - from.getY();
        final double dz = to.getZ() - from.getZ();
        final boolean onGround = BlockUtil.isOnGround(to, GROUND_MARGIN);
        final boolean lastOnGround = data.scratch(LAST_ON_GROUND, BlockUtil.isOnGround(from, GROUND_MARGIN) ? 1 : 0) > 0;
        data.setScratch(LAST_ON_GROUND, onGround ? 1 : 0);
        final MoveData move = new MoveData(player, from, to, dx, dy, dz, Math.hypot(dx, dz),
                onGround, lastOnGround, player.isOnGround(), BlockUtil.isInLiquid(to),
                BlockUtil.isOnClimbable(to), BlockUtil.hasSpecialMovementBlockNearby(to), BlockUtil.isChunkLoaded(to));

        grantExemptions(player, data, move);

        final float yawDelta = wrapDegrees(to.getYaw() - from.getYaw());
        final float pitchDelta = to.getPitch() - from.getPitch();
        for (Check check : this.plugin.checks().all()) {
            if (!check.enabled()) {
                continue;
            }
            // A knockback measurement counts every move, standing still included.
            if (check instanceof VelocityCheck velocity && velocity.isMeasuring(data)) {
                velocity.onPostKnockbackMove(data, dy);
            }
            if (this.plugin.exemptions().isExempt(data, check)) {
                continue;
            }
            if (check instanceof MovementCheck movement && (!move.stationary() || movement.wantsRotationOnly())) {
                movement.onMove(data, move);
            } else if (check instanceof BadPacketsCheck badPackets) {
                badPackets.onRotation(data, player, to.getYaw(), to.getPitch());
            } else if (check instanceof CombatCheck combat && (yawDelta != 0 || pitchDelta != 0)) {
                combat.onRotate(data, player, yawDelta, pitchDelta);
            }
        }

        if (!move.stationary()) {
            data.movementHistory().record(to);
        }
        if (onGround && move.chunksLoaded() && !data.flaggedWithin(SAFE_AFTER_FLAG_MS)
                && !BlockUtil.isInsideSolid(player, to)) {
            data.safeLocation(to);
        }
    }

    /** Exemptions owed to the player's surroundings and to states that last as long as they hold. */
    private void grantExemptions(Player player, PlayerData data, MoveData move) {
        if (!move.chunksLoaded()) {
            exempt(data, ExemptType.CHUNK_NOT_LOADED);
            return; // nothing around the player can be read
        }
        if (move.onClimbable()) {
            exempt(data, ExemptType.CLIMBABLE);
        }
        final Location to = move.to();
        final Material feet = to.getBlock().getType();
        final Material under = to.clone().add(0, -0.5, 0).getBlock().getType();
        if (under == Material.SLIME_BLOCK) {
            exempt(data, ExemptType.SLIME);
        }
        if (feet == Material.BUBBLE_COLUMN || under == Material.BUBBLE_COLUMN) {
            exempt(data, ExemptType.BUBBLE_COLUMN);
        }
        if (player.getPing() > this.plugin.configs().maxPing()) {
            exempt(data, ExemptType.HIGH_PING);
        }
        // Gliding, riding, riptide and movement effects (an infinite one too) last longer than the grace their start
        // event grants.
        if (player.isGliding()) {
            exempt(data, ExemptType.ELYTRA);
        }
        if (player.isInsideVehicle()) {
            exempt(data, ExemptType.VEHICLE);
        }
        if (player.isRiptiding()) {
            exempt(data, ExemptType.RIPTIDE);
        }
        ExemptionListener.EFFECTS.forEach((effect, type) -> {
            if (player.hasPotionEffect(effect)) {
                exempt(data, type);
            }
        });
    }

    private void exempt(PlayerData data, ExemptType type) {
        this.plugin.exemptions().exempt(data, type);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }
}
