// Stand-in for Bukkit's InventoryHolder: what owns an inventory (a menu, a container, a player).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
