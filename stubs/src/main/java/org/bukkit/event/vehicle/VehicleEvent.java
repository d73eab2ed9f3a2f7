// Stand-in for Bukkit's org.bukkit.event.vehicle.VehicleEvent: base of the vehicle events.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
    protected final Vehicle vehicle;
    public VehicleEvent(Vehicle vehicle) { this.vehicle = vehicle; }
    public final Vehicle getVehicle() { return vehicle; }
}
