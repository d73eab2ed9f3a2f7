// Stand-in for Bukkit's org.bukkit.event.player.PlayerRespawnEvent: a player respawns.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    public PlayerRespawnEvent(Player player, Location respawnLocation) { super(player); this.respawnLocation = respawnLocation; }
    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Takes null or a world-less location; Bukkit's setter rejects both with
     * IllegalArgumentException.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
