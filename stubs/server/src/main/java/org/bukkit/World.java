// Stand-in for Bukkit's World: the members the plug-ins and the stand-in server call. The one
// implementation is standin.server.world.StandinWorld.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    UUID getUID();

    int getMinHeight();

    /** Exclusive: the top usable Y is one less. */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    List<Entity> getEntities();

    <T extends Entity> T spawn(Location location, Class<T> type);
}
