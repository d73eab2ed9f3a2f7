// Stand-in for Bukkit's org.bukkit.event.block.BlockPlaceEvent: a player placed a block (already set in the world; undone if cancelled).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    public BlockPlaceEvent(Block placed, Block placedAgainst, ItemStack itemInHand, Player player) {
        super(placed); this.placedAgainst = placedAgainst; this.itemInHand = itemInHand; this.player = player;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public Block getBlockAgainst() { return placedAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
