// Stand-in for Bukkit's org.bukkit.entity.Zombie: the non-player victim the host spawns.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Zombie extends LivingEntity {
    public Zombie(Location location) { super(UUID.randomUUID(), location, 0.6, 1.95, 1.74); }
}
