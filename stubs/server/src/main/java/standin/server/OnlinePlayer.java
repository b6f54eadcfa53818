// Part of the stand-in Paper server: an online player. What it is sent is printed as
// "[name] text" (chat) and "[name action bar] text".
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class OnlinePlayer implements Player {
    private static int lastEntityId;

    final Profile profile;
    /** False for a client without panel support (joined with "nopanels"). */
    final boolean panels;
    private final int entityId = ++lastEntityId;
    private final View crafting;
    private Location location;
    private Block target;
    private boolean sneaking;
    private boolean online = true;
    private View open;

    OnlinePlayer(Profile profile, boolean panels, Location location) {
        this.profile = profile;
        this.panels = panels;
        this.location = location.clone();
        // The crafting grid's holder (the player, in Bukkit) is left out: players hold no inventory here.
        this.crafting = new View(this, new Chest(null, InventoryType.CRAFTING, 5,
                Component.text("Crafting")), Component.text("Crafting"));
        this.open = crafting;
    }

    void left() {
        online = false;
        profile.lastPlayed = System.currentTimeMillis();
    }

    /** Sets the block the player looks at, or none (null). */
    void look(Block block) { this.target = block; }

    /** The chest inventory the player has open, or null. */
    View openChest() { return open == crafting ? null : open; }

    @Override public UUID getUniqueId() { return profile.id; }

    @Override public String getName() { return profile.name; }

    @Override public int getEntityId() { return entityId; }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    /** Moves the player, firing PlayerMoveEvent as a teleport does in Paper; false if cancelled. */
    @Override
    public boolean teleport(Location to) {
        if (!online) return false;
        // The event is a plain PlayerMoveEvent, so handlers registered for PlayerTeleportEvent,
        // which Paper fires for a teleport, do not run here.
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        location = event.getTo().clone();
        return true;
    }

    @Override public void remove() {}

    @Override public boolean isValid() { return online; }

    /**
     * The distance is ignored: whatever look set comes back at any range, where Paper traces along
     * the player's view and gives null beyond maxDistance.
     */
    @Override public Block getTargetBlockExact(int maxDistance) { return target; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (open != crafting) closeInventory();
        // Inventories of other kinds (the world's double chests) have Minecraft's own titles.
        Component title = inventory instanceof Chest chest ? chest.title
                : Component.text(inventory.getHolder() instanceof DoubleChest ? "Large Chest" : "Chest");
        View view = new View(this, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        open = view;
        if (inventory instanceof Chest chest) chest.viewers.add(this);
        Console.print("[" + getName() + " opens] " + Text.plain(view.title()));
        return view;
    }

    @Override
    public void closeInventory() {
        if (open == crafting) return;
        View closing = open;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (closing.top() instanceof Chest chest) chest.viewers.remove(this);
        if (open == closing) open = crafting;
    }

    @Override public InventoryView getOpenInventory() { return open; }

    @Override public void sendMessage(String message) { Text.show(getName(), Text.plain(message)); }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override public void sendMessage(Component message) { Text.show(getName(), Text.plain(message) + Text.clicks(message)); }

    @Override public void sendActionBar(Component message) { Text.show(getName() + " action bar", Text.plain(message)); }

    @Override public Server getServer() { return Bukkit.getServer(); }

    @Override public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

    @Override public boolean isSneaking() { return sneaking; }

    @Override public void setSneaking(boolean sneak) { this.sneaking = sneak; }

    @Override public boolean isOnline() { return online; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override public boolean hasPlayedBefore() { return true; }

    @Override public long getFirstPlayed() { return profile.firstPlayed; }

    @Override public long getLastPlayed() { return profile.lastPlayed; }

    @Override public boolean isOp() { return server().ops.contains(profile.id); }

    @Override
    public void setOp(boolean value) {
        if (value) server().ops.add(profile.id);
        else server().ops.remove(profile.id);
    }

    private static ServerImpl server() { return (ServerImpl) Bukkit.getServer(); }

    private Map<String, Boolean> permissions() { return server().permissions.getOrDefault(profile.id, Map.of()); }

    @Override public boolean hasPermission(String name) { return server().hasPermission(isOp(), permissions(), name); }

    @Override
    public boolean isPermissionSet(String name) {
        return server().effective(isOp(), permissions()).containsKey(name.toLowerCase());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server().effectivePermissions(this, isOp(), permissions());
    }

    /** As in Paper: the same UUID, and for another online player also the same entity. */
    @Override
    public boolean equals(Object other) {
        return other instanceof org.bukkit.OfflinePlayer player && profile.id.equals(player.getUniqueId())
                && (!(other instanceof OnlinePlayer online) || online.entityId == entityId);
    }

    @Override public int hashCode() { return profile.id.hashCode(); }

    @Override public String toString() { return "Player{name=" + getName() + "}"; }
}
