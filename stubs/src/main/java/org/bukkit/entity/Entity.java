// Stand-in for Bukkit's org.bukkit.entity.Entity (a class here): position, motion, vehicle and the entity
// scheduler, with host setters for the state the checks read.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import standin.StandInServer;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger(1);
    private final int entityId = IDS.getAndIncrement();
    private final UUID uuid;
    private final double width, height;
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile float fallDistance;
    private volatile boolean onGround = true, valid = true;
    private volatile Boolean inWater;
    private volatile Entity vehicle;
    private EntityScheduler scheduler;

    public Entity(UUID uuid, Location location, double width, double height) {
        this.uuid = uuid; this.location = location.clone(); this.width = width; this.height = height;
    }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return entityId; }
    public String getName() { return getClass().getSimpleName(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public double getHeight() { return height; }
    /** Width by height, centred on the feet. */
    public BoundingBox getBoundingBox() {
        Location l = location;
        return new BoundingBox(l.getX() - width / 2, l.getY(), l.getZ() - width / 2, l.getX() + width / 2, l.getY() + getHeight(), l.getZ() + width / 2);
    }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public boolean isOnGround() { return onGround; }
    /** Host setter: on ground (for a player, what its client claims). */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /** In water: forced by setInWater, else the block at the feet is water or a bubble column. */
    public boolean isInWater() {
        Boolean set = inWater;
        if (set != null) return set;
        Material feet = location.getBlock().getType();
        return feet == Material.WATER || feet == Material.BUBBLE_COLUMN;
    }
    /** Host setter: force in-water on or off; null reads the block again. */
    public void setInWater(Boolean inWater) { this.inWater = inWater; }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    /** Host setter: ride (null: leave) a vehicle without events. */
    public void setVehicle(Entity vehicle) { this.vehicle = vehicle; }
    /**
     * Always moves and returns true, while Bukkit's teleport can refuse and then returns false.
     */
    public boolean teleport(Location to) { setLocation(to); return true; }
    /** Paper's region-safe teleport; the host teleports at once and completes the future. */
    public java.util.concurrent.CompletableFuture<Boolean> teleportAsync(Location to) { return java.util.concurrent.CompletableFuture.completedFuture(teleport(to)); }
    /** Host setter: move without events. */
    public void setLocation(Location to) { this.location = to.clone(); }
    public boolean isValid() { return valid; }
    public void remove() { valid = false; }
    public synchronized EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = StandInServer.host().entityScheduler(this);
        return scheduler;
    }

    @Override public String toString() { return getName() + "{id=" + entityId + ", " + location + "}"; }
}
