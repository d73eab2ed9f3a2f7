/*
 * Turns Bukkit combat events into calls on combat-category checks. A hit becomes one AttackData
 * record holding reach, the ping rewind used, a line-of-sight flag, aim angle, the critical flag
 * and a ground flag, while arm swings and velocity changes are passed straight through. Each
 * handler looks up the player's PlayerData and then calls only checks that are enabled and not
 * exempt, except onVelocity, which tests enabled() alone. Reach is the gap from the attacker's eye
 * to the nearest point of the victim's box, and a player victim's box is moved back along its
 * movement history by up to 400 ms of attacker ping. Bow shots go to FastBowCheck, picked out of
 * the packet category.
 */
package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.check.combat.CombatCheck;
import com.torvetro.anticheat.check.packet.FastBowCheck;
import com.torvetro.anticheat.player.MovementHistory;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.BlockUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Dispatches real hits, arm swings, and incoming velocity (knockback) to the
 * combat-category checks. Reach is measured against a player victim's
 * {@link MovementHistory} snapshot, rewound by the attacker's ping, so
 * high-ping attackers aren't flagged for hitting where the victim just was.
 */
public final class CombatListener implements Listener {

    private final AntiCheatPlugin plugin;

    public CombatListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners have decided, and only
     * for hits that actually went through; the checks observe the event and never change it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct player attackers are measured; when the damager is a projectile or a mob the
        // hit is ignored.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        final Entity target = event.getEntity();
        final PlayerData data = this.plugin.players().get(attacker);

        final Location eye = attacker.getEyeLocation();
        // Ping is capped so a lagging attacker cannot rewind the victim arbitrarily far: ping 150
        // rewinds 150 ms, while ping 900 rewinds only 400 ms.
        final long rewind = Math.min(MAX_COMPENSATION_MS, data.ping());
        final BoundingBox targetBox = resolveVictimBox(target, rewind);
        if (targetBox == null) {
            return;
        }

        final Vector eyeVector = eye.toVector();
        // Measured to the box surface, not its centre, so an eye inside the box gives a reach of
        // 0.
        final double reach = distanceToBox(eyeVector, targetBox);
        final Vector toTarget = targetBox.getCenter().subtract(eyeVector);
        // The angle between the look direction and the line to the box centre; a zero-length
        // vector would make the angle undefined, so that case reads as 0 degrees.
        final double angle = toTarget.lengthSquared() == 0.0 ? 0.0
                : Math.toDegrees(eye.getDirection().angle(toTarget));

        // The ground flag allows 0.02 blocks of tolerance below the feet.
        final CombatCheck.AttackData hit = new CombatCheck.AttackData(
                attacker, target, reach, rewind, isThroughBlocks(attacker, eye, targetBox.getCenter()),
                angle, event.isCritical(), BlockUtil.isOnGround(attacker.getLocation(), 0.02)
        );

        for (CombatCheck check : combatChecks()) {
            if (check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                check.onAttack(data, hit);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        // Only a real bow counts; a crossbow or a missing bow item returns early.
        if (!(event.getEntity() instanceof Player player) || event.getBow() == null
                || event.getBow().getType() != Material.BOW) {
            return;
        }
        final PlayerData data = this.plugin.players().get(player);
        // Hand-raised time is how many ticks the bow was drawn before release.
        final int usedTicks = player.getHandRaisedTime();
        // FastBowCheck is registered in the packet category, so that list is scanned and narrowed
        // to that one type.
        for (Check check : this.plugin.checks().byCategory(CheckCategory.PACKET)) {
            if (check instanceof FastBowCheck fastBow
                    && check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                fastBow.onShoot(data, player, event.getForce(), usedTicks);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        // Only arm swings matter; every other animation type is dropped here.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }
        final PlayerData data = this.plugin.players().get(event.getPlayer());
        for (CombatCheck check : combatChecks()) {
            if (check.enabled() && !this.plugin.exemptions().isExempt(data, check)) {
                check.onSwing(data, event.getPlayer());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        final PlayerData data = this.plugin.players().get(event.getPlayer());
        // PlayerVelocityEvent reports the velocity being *set*, not a measured
        // displacement.
        final double delta = event.getVelocity().getY();
        for (CombatCheck check : combatChecks()) {
            // No exemption test here, so knockback is still reported to checks during a grace
            // period such as right after a teleport.
            if (check.enabled()) {
                check.onKnockback(data, event.getPlayer(), delta);
            }
        }
    }

    private static final long MAX_COMPENSATION_MS = 400L;

    /**
     * Non-player entities use their current bounding box. Player victims are
     * rewound through the victim's own {@link MovementHistory}, falling back to
     * the current box when no data or snapshot is available.
     */
    private BoundingBox resolveVictimBox(Entity victim, long rewindMs) {
        // The current box serves both as the answer for non-players and as the source of width and
        // height when rebuilding a past one.
        final BoundingBox current = victim.getBoundingBox();
        if (!(victim instanceof Player victimPlayer)) {
            return current;
        }
        // getIfPresent can yield null, for example for a victim that has no tracked state, and
        // then the current box is used.
        final PlayerData victimData = this.plugin.players().getIfPresent(victimPlayer.getUniqueId());
        if (victimData == null) {
            return current;
        }
        // When the history yields no snapshot for that age, the current box is used instead.
        final MovementHistory.Snapshot snapshot = victimData.movementHistory().atMillisAgo(rewindMs);
        if (snapshot == null) {
            return current;
        }
        // The snapshot doesn't carry the victim's bbox dimensions, so
        // rebuild one around the historical position at the current extents;
        // only the position changes, which is what reach measures against.
        final double halfWidth = current.getWidthX() / 2.0;
        final double halfDepth = current.getWidthZ() / 2.0;
        // Snapshot y is treated as the feet: width 0.6, height 1.8 and a snapshot at (10, 64, 20)
        // give x 9.7 to 10.3, y 64 to 65.8 and z 19.7 to 20.3.
        return new BoundingBox(
                snapshot.x() - halfWidth, snapshot.y(), snapshot.z() - halfDepth,
                snapshot.x() + halfWidth, snapshot.y() + current.getHeight(), snapshot.z() + halfDepth
        );
    }

    /**
     * Each axis is clamped to zero when the point lies inside that axis's span: eye (0, 1.62, 0)
     * against x 2 to 2.6, y 0 to 1.8, z -0.3 to 0.3 gives dx 2, dy 0, dz 0, so reach is 2.0.
     */
    private double distanceToBox(Vector point, BoundingBox box) {
        final double dx = Math.max(0.0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
        final double dy = Math.max(0.0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
        final double dz = Math.max(0.0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * True when a solid block lies on the straight line from the eye to the target point.
     */
    private boolean isThroughBlocks(Player attacker, Location eye, Vector target) {
        if (eye.getWorld() == null) {
            return false;
        }
        final Vector direction = target.clone().subtract(eye.toVector());
        final double distance = direction.length();
        // Points under 0.1 or over 8 blocks away are not traced and are reported as not blocked.
        if (distance < 0.1 || distance > 8.0) {
            return false;
        }
        // Fluids are ignored, and the final true skips passable blocks such as grass, so only
        // collidable blocks count as cover.
        final RayTraceResult trace = eye.getWorld().rayTraceBlocks(
                eye, direction.normalize(), distance, FluidCollisionMode.NEVER, true
        );
        return trace != null && trace.getHitBlock() != null;
    }

    /**
     * A fresh list is built from the registry on every event and holds only the COMBAT entries
     * that implement CombatCheck.
     */
    private Iterable<CombatCheck> combatChecks() {
        final List<CombatCheck> result = new ArrayList<>();
        for (Check check : this.plugin.checks().byCategory(CheckCategory.COMBAT)) {
            if (check instanceof CombatCheck combatCheck) {
                result.add(combatCheck);
            }
        }
        return result;
    }
}
