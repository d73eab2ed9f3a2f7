// Stand-in for Bukkit's org.bukkit.event.vehicle.VehicleEnterEvent: an entity gets into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends VehicleEvent implements Cancellable {
    private final Entity entered;
    public VehicleEnterEvent(Vehicle vehicle, Entity entered) { super(vehicle); this.entered = entered; }
    public Entity getEntered() { return entered; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
