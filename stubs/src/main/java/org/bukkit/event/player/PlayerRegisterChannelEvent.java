// Stand-in for Bukkit's org.bukkit.event.player.PlayerRegisterChannelEvent: a client registered a plugin-message channel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Has Event's cancel flag here, which Bukkit's PlayerRegisterChannelEvent lacks.
 */
public class PlayerRegisterChannelEvent extends PlayerEvent {
    private final String channel;
    public PlayerRegisterChannelEvent(Player player, String channel) { super(player); this.channel = channel; }
    public String getChannel() { return channel; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
