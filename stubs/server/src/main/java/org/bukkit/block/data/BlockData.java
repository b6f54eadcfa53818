// Stand-in for Bukkit's BlockData: a block's material and state properties.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** "minecraft:oak_door[open=false]": what Bukkit.createBlockData reads back. */
    String getAsString();

    boolean isFaceSturdy(BlockFace face, BlockSupport support);

    BlockData clone();
}
