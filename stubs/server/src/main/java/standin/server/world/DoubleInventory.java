// Part of the stand-in Paper server: a double chest's inventory, the left half's 27 slots then the
// right half's, read and written through to the halves. Its holder is a DoubleChest.
package standin.server.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Maps an index below the left half's size to the left half and any other index, shifted down by
 * that size, to the right, so with two 27-slot halves index 30 is the right half's slot 3; each
 * call reads through to both containers' snapshot inventories.
 */
final class DoubleInventory implements Inventory {
    private final StandinState.ContainerState left, right;

    DoubleInventory(StandinState.ContainerState left, StandinState.ContainerState right) {
        this.left = left;
        this.right = right;
    }

    private Inventory half(int index) { return index < left.getSnapshotInventory().getSize() ? left.getSnapshotInventory() : right.getSnapshotInventory(); }

    private int slot(int index) { return index < left.getSnapshotInventory().getSize() ? index : index - left.getSnapshotInventory().getSize(); }

    @Override public int getSize() { return left.getSnapshotInventory().getSize() + right.getSnapshotInventory().getSize(); }

    @Override public InventoryType getType() { return InventoryType.CHEST; }

    @Override public InventoryHolder getHolder() { return new DoubleChest(left, right); }

    @Override public ItemStack getItem(int index) { return half(index).getItem(slot(index)); }

    @Override public void setItem(int index, ItemStack item) { half(index).setItem(slot(index), item); }

    @Override public ItemStack[] getContents() {
        ItemStack[] a = left.getSnapshotInventory().getContents(), b = right.getSnapshotInventory().getContents();
        ItemStack[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override public void setContents(ItemStack[] items) { for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null); }

    @Override public void clear() { left.getSnapshotInventory().clear(); right.getSnapshotInventory().clear(); }

    @Override public void clear(int index) { half(index).clear(slot(index)); }

    @Override public int firstEmpty() {
        int first = left.getSnapshotInventory().firstEmpty();
        if (first >= 0) return first;
        int second = right.getSnapshotInventory().firstEmpty();
        return second < 0 ? -1 : left.getSnapshotInventory().getSize() + second;
    }

    @Override public boolean isEmpty() { return left.getSnapshotInventory().isEmpty() && right.getSnapshotInventory().isEmpty(); }

    @Override public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>(left.getSnapshotInventory().getViewers());
        for (HumanEntity viewer : right.getSnapshotInventory().getViewers()) if (!viewers.contains(viewer)) viewers.add(viewer);
        return viewers;
    }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    @Override public boolean equals(Object o) {
        return o instanceof DoubleInventory d && d.left.getSnapshotInventory() == left.getSnapshotInventory()
                && d.right.getSnapshotInventory() == right.getSnapshotInventory();
    }

    @Override public int hashCode() { return Objects.hash(left.getSnapshotInventory(), right.getSnapshotInventory()); }
}
