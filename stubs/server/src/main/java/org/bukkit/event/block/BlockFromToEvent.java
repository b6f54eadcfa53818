// Stand-in for Bukkit's BlockFromToEvent: a liquid flows from a block into another.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    protected final Block to;
    protected boolean cancel;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.to = toBlock;
    }

    public Block getToBlock() { return to; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
