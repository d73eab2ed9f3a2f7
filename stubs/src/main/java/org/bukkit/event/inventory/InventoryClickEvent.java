// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancelling sets a plain flag here, unlike Bukkit, where it sets the click's Result to DENY.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    public InventoryClickEvent(HumanEntity whoClicked) { this.whoClicked = whoClicked; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
