// Stand-in for Bukkit's org.bukkit.event.player.PlayerSwapHandItemsEvent: a player swaps main-hand and off-hand items.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    /**
     * Fixed at construction: Bukkit's event also has setMainHandItem and setOffHandItem.
     */
    private final ItemStack mainHandItem, offHandItem;
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem, ItemStack offHandItem) { super(player); this.mainHandItem = mainHandItem; this.offHandItem = offHandItem; }
    public ItemStack getMainHandItem() { return mainHandItem; }
    public ItemStack getOffHandItem() { return offHandItem; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
