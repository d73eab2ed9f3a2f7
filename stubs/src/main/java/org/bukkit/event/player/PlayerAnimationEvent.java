// Stand-in for Bukkit's org.bukkit.event.player.PlayerAnimationEvent: a player's arm swing.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType type;
    public PlayerAnimationEvent(Player player, PlayerAnimationType type) { super(player); this.type = type; }
    public PlayerAnimationType getAnimationType() { return type; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
