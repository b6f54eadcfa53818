// Stand-in for Bukkit's Inventory: numbered slots of items.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    InventoryType getType();

    InventoryHolder getHolder();

    /** The item in the slot, or null when empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    void clear(int index);

    /** The first empty slot, or -1. */
    int firstEmpty();

    boolean isEmpty();

    List<HumanEntity> getViewers();
}
