// Stand-in for vystorm_core's platform layer: one place for the server calls that differ between
// server versions (component text, item meta, inventories, block states, teleports). On the
// stand-in server every call has its Paper form.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlatformCompatInterface {
    public void sendMessage(CommandSender to, Component message) { PlatformCompat.sendMessage(to, message); }

    public void sendActionBar(Player player, Component message) { player.sendActionBar(message); }

    /** The block's state; useSnapshot as Paper's getState(boolean) takes it. */
    public BlockState getState(Block block, boolean useSnapshot) { return block.getState(useSnapshot); }

    public boolean editMeta(ItemStack stack, Consumer<? super ItemMeta> edit) { return stack.editMeta(edit); }

    public <M extends ItemMeta> boolean editMeta(ItemStack stack, Class<M> type, Consumer<? super M> edit) {
        return stack.editMeta(type, edit);
    }

    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }

    public List<Component> lore(ItemMeta meta) { return meta.lore(); }

    public void lore(ItemMeta meta, List<Component> lines) { meta.lore(lines); }

    /** The section-sign text form, for the server calls that take only strings. */
    public String legacy(Component text) { return LegacyComponentSerializer.legacySection().serialize(text); }

    /** A player the server has seen, by name; null for a name it never saw. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) { return Bukkit.getOfflinePlayerIfCached(name); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    public CompletableFuture<Boolean> teleportAsync(Player player, Location to) { return player.teleportAsync(to); }
}
