// Stand-in for Bukkit's Powerable block data: levers, buttons, pressure plates.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    boolean isPowered();

    void setPowered(boolean powered);
}
