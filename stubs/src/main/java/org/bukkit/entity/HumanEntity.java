// Stand-in for Bukkit's org.bukkit.entity.HumanEntity (a class here): inventory, gamemode and shield blocking.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean blocking;

    public HumanEntity(UUID uuid, Location location) { super(uuid, location, 0.6, 1.8, 1.62); }

    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    /** Setter without an event (the host's setGameMode fires PlayerGameModeChangeEvent). */
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isBlocking() { return blocking; }
    /** Host setter: blocking with a shield. */
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
}
