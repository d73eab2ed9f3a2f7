// Stand-in for Bukkit's org.bukkit.event.player.PlayerItemConsumeEvent: a player finished eating or drinking an item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    public PlayerItemConsumeEvent(Player player, ItemStack item) { super(player); this.item = item; }
    public ItemStack getItem() { return item.clone(); }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
