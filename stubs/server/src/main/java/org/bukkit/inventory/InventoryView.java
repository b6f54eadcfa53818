// Stand-in for Paper's InventoryView: what a player has open (a top inventory over their own).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    void close();
}
