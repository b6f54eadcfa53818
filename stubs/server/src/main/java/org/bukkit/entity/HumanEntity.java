// Stand-in for Bukkit's HumanEntity: what a player does with inventories.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends LivingEntity {
    String getName();

    /** Opens the inventory (firing InventoryOpenEvent); null when that was cancelled. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view; with nothing open, the player's own crafting view. */
    InventoryView getOpenInventory();
}
