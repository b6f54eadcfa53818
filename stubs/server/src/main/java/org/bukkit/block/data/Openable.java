// Stand-in for Bukkit's Openable block data: doors, trapdoors, fence gates, barrels.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
