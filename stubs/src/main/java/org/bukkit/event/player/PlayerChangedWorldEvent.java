// Stand-in for Bukkit's org.bukkit.event.player.PlayerChangedWorldEvent: a player arrived in another world.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Has Event's cancel flag here, which Bukkit's PlayerChangedWorldEvent lacks.
 */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;
    public PlayerChangedWorldEvent(Player player, World from) { super(player); this.from = from; }
    public World getFrom() { return from; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
