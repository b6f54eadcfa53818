// Part of the stand-in Paper server: an inventory of numbered slots with its holder and title
// (chest inventories from createInventory, a player's crafting grid).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class Chest implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    final Component title;
    private final ItemStack[] slots;
    final List<HumanEntity> viewers = new ArrayList<>();

    Chest(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    @Override public int getSize() { return slots.length; }

    @Override public InventoryType getType() { return type; }

    @Override public InventoryHolder getHolder() { return holder; }

    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length)
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public void clear() { Arrays.fill(slots, null); }

    @Override public void clear(int index) { slots[index] = null; }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    @Override public boolean isEmpty() { return Arrays.stream(slots).allMatch(slot -> slot == null); }

    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
