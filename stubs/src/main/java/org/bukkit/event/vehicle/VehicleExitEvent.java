// Stand-in for Bukkit's org.bukkit.event.vehicle.VehicleExitEvent: an entity gets out of a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleExitEvent extends VehicleEvent implements Cancellable {
    private final LivingEntity exited;
    public VehicleExitEvent(Vehicle vehicle, LivingEntity exited) { super(vehicle); this.exited = exited; }
    public LivingEntity getExited() { return exited; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
