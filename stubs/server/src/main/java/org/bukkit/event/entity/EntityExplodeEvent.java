// Stand-in for Bukkit's EntityExplodeEvent: an entity explodes; the blocks left in the list are
// destroyed.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancel;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
