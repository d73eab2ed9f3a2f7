// Stand-in for Bukkit's org.bukkit.event.block.BlockEvent: base of the block events.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected final Block block;
    public BlockEvent(Block block) { this.block = block; }
    public final Block getBlock() { return block; }
}
