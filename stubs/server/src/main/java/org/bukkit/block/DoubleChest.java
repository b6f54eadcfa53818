// Stand-in for Bukkit's DoubleChest: the holder of a double chest's inventory, with its halves.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Container left, right;

    public DoubleChest(Container left, Container right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() { return left; }

    public InventoryHolder getRightSide() { return right; }

    @Override public Inventory getInventory() { return left.getInventory(); }
}
