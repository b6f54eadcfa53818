// Stand-in for Bukkit's Container: a block state holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    /** The live inventory (a double chest's whole inventory for one of its halves). */
    @Override
    Inventory getInventory();

    /** The inventory of this block alone. */
    Inventory getSnapshotInventory();
}
