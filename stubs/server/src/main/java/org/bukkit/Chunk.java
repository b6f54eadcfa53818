// Stand-in for Bukkit's Chunk: a 16 by 16 column of a world. The stand-in keeps every chunk
// loaded.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);

    /** Snapshots of the block states with a block entity (signs, containers). */
    BlockState[] getTileEntities();

    Entity[] getEntities();
}
