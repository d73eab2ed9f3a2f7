// Stand-in for Bukkit's org.bukkit.event.player.PlayerRiptideEvent: a riptide trident launched the player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerRiptideEvent extends PlayerEvent {
    private final ItemStack item;
    public PlayerRiptideEvent(Player player, ItemStack item) { super(player); this.item = item; }
    public ItemStack getItem() { return item; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
