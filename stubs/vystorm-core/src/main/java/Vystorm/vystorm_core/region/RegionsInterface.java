// Stand-in for vystorm_core's region register: each plug-in's regions by kind, and the enter
// event for players moving into one.
package Vystorm.vystorm_core.region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class RegionsInterface {
    /** A region's identity across syncs: the same plot keeps its key when its price changes. */
    private record Key(String plugin, String kind, String id) {}

    private final Map<String, Map<String, List<Region>>> byPlugin = new HashMap<>();
    /** The regions each online player stands in, so an enter fires once per entry. */
    private final Map<UUID, Set<Key>> inside = new HashMap<>();

    /** Replaces every region of that kind the plug-in registered; an empty list removes them. */
    public synchronized void sync(Plugin plugin, String kind, List<Region> regions) {
        byPlugin.computeIfAbsent(plugin.getName(), k -> new HashMap<>()).put(kind, List.copyOf(regions));
    }

    /** A player who joins inside a region has not entered it. */
    public void joined(Player player) {
        Map<Key, Region> here = at(player.getLocation());
        synchronized (this) {
            inside.put(player.getUniqueId(), new HashSet<>(here.keySet()));
        }
    }

    public synchronized void left(Player player) { inside.remove(player.getUniqueId()); }

    public void moved(Player player, Location to) {
        if (to == null || to.getWorld() == null) return;
        Map<Key, Region> here = at(to);
        List<Region> entered = new ArrayList<>();
        synchronized (this) {
            Set<Key> before = inside.getOrDefault(player.getUniqueId(), Set.of());
            here.forEach((key, region) -> { if (!before.contains(key)) entered.add(region); });
            inside.put(player.getUniqueId(), new HashSet<>(here.keySet()));
        }
        for (Region region : entered) Bukkit.getPluginManager().callEvent(new RegionEnterEvent(player, region));
    }

    private synchronized Map<Key, Region> at(Location where) {
        Map<Key, Region> found = new HashMap<>();
        if (where == null || where.getWorld() == null) return found;
        UUID world = where.getWorld().getUID();
        byPlugin.forEach((plugin, kinds) -> kinds.forEach((kind, regions) -> {
            for (Region r : regions)
                if (r.shape().contains(world, where.getBlockX(), where.getBlockY(), where.getBlockZ()))
                    found.put(new Key(plugin, kind, r.id()), r);
        }));
        return found;
    }
}
