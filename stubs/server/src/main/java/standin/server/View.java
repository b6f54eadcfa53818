// Part of the stand-in Paper server: a player's open view over a top inventory.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

record View(HumanEntity player, Inventory top, Component title) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }

    @Override public HumanEntity getPlayer() { return player; }

    @Override public InventoryType getType() { return top.getType(); }

    @Override public void close() { player.closeInventory(); }
}
