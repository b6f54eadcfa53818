// Stand-in for Bukkit's Block: a view of one position in a world. The one implementation is
// standin.server.world.StandinBlock.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of the block's state; a sign or container gets its own kind of state. */
    BlockState getState();

    /** With useSnapshot false the state reads and writes the live sign or container. */
    BlockState getState(boolean useSnapshot);

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** Air. */
    boolean isEmpty();

    boolean isLiquid();
}
