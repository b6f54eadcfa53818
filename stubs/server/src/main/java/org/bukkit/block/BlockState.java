// Stand-in for Bukkit's BlockState: a block's type, data and tile contents, taken at one moment.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    int getX();

    int getY();

    int getZ();

    Material getType();

    BlockData getBlockData();

    /** update(false, true). */
    boolean update();

    boolean update(boolean force);

    /**
     * Writes the state back to its block; without force only while the block still has the
     * state's type. True when written.
     */
    boolean update(boolean force, boolean applyPhysics);
}
