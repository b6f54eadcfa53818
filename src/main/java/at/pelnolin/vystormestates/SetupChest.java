/*
 * Builds a chest inventory whose holder is the SetupChest itself, which lets the Clicks listener
 * recognise it. The listener cancels every click and drag in it and dispatches the clicked slot's
 * action. set() places an item and registers per-slot actions, and open() shows the chest to the
 * single viewer allowed to trigger them. Actions run on a later scheduler tick, and only if that
 * player is still online.
 */
package at.pelnolin.vystormestates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A protected chest GUI for the setup wizard (clicks cancelled). A slot
 * has a left-click effect and an optional right-click effect; slots without
 * an effect are not clickable, slots with only a left effect respond to the
 * right click like a left click.
 */
final class SetupChest implements InventoryHolder {
    /**
     * Keyed by raw slot index. right is consulted only for right and shift-right clicks and
     * otherwise falls back to left.
     */
    private final Map<Integer, Consumer<Player>> left = new HashMap<>();
    private final Map<Integer, Consumer<Player>> right = new HashMap<>();
    private final EstatesPlugin plugin;
    private final Player viewer;
    /**
     * Assigned in of() after construction, because createInventory needs the holder first.
     */
    private Inventory inventory;

    private SetupChest(EstatesPlugin plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /**
     * Rows are clamped to 1..6, so 0 gives 9 slots and 8 gives 54.
     */
    static SetupChest of(EstatesPlugin plugin, Player viewer, int rows, Component title) {
        SetupChest chest = new SetupChest(plugin, viewer);
        chest.inventory = plugin.core().compat().platform().createInventory(chest,
                Math.clamp(rows, 1, 6) * 9, title);
        return chest;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    int size() {
        return inventory.getSize();
    }

    SetupChest set(int slot, Material material, Component name, List<Component> lore,
            Consumer<Player> onLeft) {
        // Left-only slots also respond to the right click.
        return set(slot, material, name, lore, onLeft, null);
    }

    SetupChest set(int slot, Material material, Component name, List<Component> lore,
            Consumer<Player> onLeft, Consumer<Player> onRight) {
        // An out-of-range slot is ignored and the chest is returned for chaining.
        if (slot < 0 || slot >= inventory.getSize()) {
            return this;
        }
        ItemStack item = new ItemStack(material);
        var platform = plugin.core().compat().platform();
        platform.editMeta(item, meta -> {
            // Italic is turned off unless the component sets it explicitly, so names and lore do
            // not take the default item styling.
            platform.displayName(meta, name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            if (!lore.isEmpty()) {
                platform.lore(meta, lore.stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                        .toList());
            }
        });
        inventory.setItem(slot, item);
        // Passing null removes an earlier handler, so setting a slot again replaces both actions.
        // A null onLeft makes the slot inert.
        if (onLeft != null) {
            left.put(slot, onLeft);
        } else {
            left.remove(slot);
        }
        if (onRight != null) {
            right.put(slot, onRight);
        } else {
            right.remove(slot);
        }
        return this;
    }

    void open() {
        viewer.openInventory(inventory);
    }

    static final class Clicks implements Listener {
        private final EstatesPlugin plugin;

        Clicks(EstatesPlugin plugin) {
            this.plugin = plugin;
        }

        @org.bukkit.event.EventHandler
        public void onClick(org.bukkit.event.inventory.InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof SetupChest chest)) {
                return;
            }
            // Cancelled before the viewer check, so no one can move items in or out, including via
            // clicks in the bottom inventory.
            event.setCancelled(true);
            // Actions fire only for clicks inside the chest itself and only for its own viewer,
            // compared by identity.
            if (event.getClickedInventory() != event.getInventory()
                    || !(event.getWhoClicked() instanceof Player player) || player != chest.viewer) {
                return;
            }
            // Run the action on the next tick, after the click handler has returned.
            boolean rightClick = event.getClick() == org.bukkit.event.inventory.ClickType.RIGHT
                    || event.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_RIGHT;
            java.util.function.Consumer<Player> action =
                    rightClick && chest.right.containsKey(event.getSlot())
                            ? chest.right.get(event.getSlot())
                            : chest.left.get(event.getSlot());
            if (action != null) {
                // The online check covers a player who leaves before the task runs.
                org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                    if (player.isOnline()) {
                        action.accept(player);
                    }
                });
            }
        }

        @org.bukkit.event.EventHandler
        public void onDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
            // Drags are cancelled for any viewer because they can span several slots.
            if (event.getInventory().getHolder() instanceof SetupChest) {
                event.setCancelled(true);
            }
        }
    }
}
