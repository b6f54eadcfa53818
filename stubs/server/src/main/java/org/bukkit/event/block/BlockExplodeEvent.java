// Stand-in for Bukkit's BlockExplodeEvent: a block explodes; the blocks left in the list are
// destroyed.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancel;

    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
