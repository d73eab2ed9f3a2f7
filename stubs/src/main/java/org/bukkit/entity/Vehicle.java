// Stand-in for Bukkit's org.bukkit.entity.Vehicle (a class here): a boat the host puts players in.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Vehicle extends Entity {
    public Vehicle(Location location) { super(UUID.randomUUID(), location, 1.375, 0.5625); }
}
