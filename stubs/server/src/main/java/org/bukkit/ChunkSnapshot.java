// Stand-in for Bukkit's ChunkSnapshot: a chunk's blocks as they were when taken.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    int getX();

    int getZ();

    /** x and z are 0..15 within the chunk, y is the world height. */
    BlockData getBlockData(int x, int y, int z);
}
