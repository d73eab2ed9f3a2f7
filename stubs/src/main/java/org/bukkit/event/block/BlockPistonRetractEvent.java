// Stand-in for Bukkit's org.bukkit.event.block.BlockPistonRetractEvent: a piston pulls back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    public BlockPistonRetractEvent(Block piston) { super(piston); }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
