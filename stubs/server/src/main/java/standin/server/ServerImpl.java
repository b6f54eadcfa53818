// Part of the stand-in Paper server: the server behind org.bukkit.Server, with its players,
// plug-ins, scheduler and commands. Everything runs on its one server thread.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import standin.server.world.Worlds;

final class ServerImpl implements Server {
    final Thread thread;
    private final Logger logger = Log.create("Server");
    private final Scheduler scheduler = new Scheduler();
    private final Plugins plugins = new Plugins(this);
    private final Services services = new Services();
    private final Commands commands = new Commands(this);
    private final ConsoleSender console = new ConsoleSender();
    /** Every player the server has seen, by UUID. */
    final Map<UUID, Profile> profiles = new LinkedHashMap<>();
    final Map<UUID, OnlinePlayer> online = new LinkedHashMap<>();
    /** Permissions set on players and the ops, by UUID; kept apart from profiles, as in Paper. */
    final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    final Set<UUID> ops = new HashSet<>();

    ServerImpl(Thread thread) { this.thread = thread; }

    /**
     * The permissions in effect, as Bukkit works them out: the declared ones whose default holds
     * for an op or not, then those set on the holder, each with its children (a child declared
     * true takes the parent's value, one declared false the opposite).
     */
    Map<String, Boolean> effective(boolean op, Map<String, Boolean> set) {
        Map<String, Boolean> effective = new LinkedHashMap<>();
        for (Permission perm : plugins.getPermissions()) {
            if (!perm.getDefault().getValue(op)) continue;
            effective.put(perm.getName().toLowerCase(), true);
            children(perm.getChildren(), false, effective);
        }
        for (Map.Entry<String, Boolean> entry : set.entrySet()) {
            effective.put(entry.getKey(), entry.getValue());
            Permission perm = plugins.getPermission(entry.getKey());
            if (perm != null) children(perm.getChildren(), !entry.getValue(), effective);
        }
        return effective;
    }

    private void children(Map<String, Boolean> children, boolean invert, Map<String, Boolean> effective) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            effective.put(child.getKey().toLowerCase(), value);
            Permission perm = plugins.getPermission(child.getKey());
            if (perm != null) children(perm.getChildren(), !value, effective);
        }
    }

    /** In effect, else the declared default, else an op's only. */
    boolean hasPermission(boolean op, Map<String, Boolean> set, String name) {
        Boolean value = effective(op, set).get(name.toLowerCase());
        if (value != null) return value;
        Permission perm = plugins.getPermission(name);
        return (perm == null ? Permission.DEFAULT_PERMISSION : perm.getDefault()).getValue(op);
    }

    Set<PermissionAttachmentInfo> effectivePermissions(Permissible holder, boolean op, Map<String, Boolean> set) {
        Set<PermissionAttachmentInfo> infos = new LinkedHashSet<>();
        for (Map.Entry<String, Boolean> entry : effective(op, set).entrySet())
            infos.add(new PermissionAttachmentInfo(holder, entry.getKey(), entry.getValue()));
        return infos;
    }

    Plugins plugins() { return plugins; }

    Scheduler scheduler() { return scheduler; }

    Commands commands() { return commands; }

    @Override public String getName() { return "Stand-in Paper"; }

    @Override public String getVersion() { return "1.21.4"; }

    @Override public Logger getLogger() { return logger; }

    @Override public Scheduler getScheduler() { return scheduler; }

    @Override public Plugins getPluginManager() { return plugins; }

    @Override public Services getServicesManager() { return services; }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public CommandMap getCommandMap() { return commands; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commands.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    @Override public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override public synchronized Player getPlayer(UUID id) { return online.get(id); }

    /** The online player of that name, else the one whose name starts with it (the shortest). */
    @Override
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player player : online.values())
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        return found;
    }

    @Override
    public synchronized Player getPlayerExact(String name) {
        for (Player player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The online player, else one the server has seen, else one it knows only by UUID. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new Offline(id, profiles.get(id));
    }

    /** As in an offline-mode Paper server: a name not seen yet gets its name-derived UUID. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new Offline(Profile.idOf(name), null);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Profile profile : profiles.values())
            if (profile.name.equalsIgnoreCase(name)) return new Offline(profile.id, profile);
        return null;
    }

    @Override
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        return profiles.keySet().stream().map(id -> new Offline(id, profiles.get(id))).toArray(OfflinePlayer[]::new);
    }

    @Override public World getWorld(String name) { return Worlds.get(name); }

    @Override
    public World getWorld(UUID id) {
        for (World world : Worlds.all()) if (world.getUID().equals(id)) return world;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(Worlds.all()); }

    /** Chest inventories: a multiple of 9 slots, 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new Chest(owner, InventoryType.CHEST, size, title);
    }
}
