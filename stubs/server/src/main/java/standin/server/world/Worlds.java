// Part of the stand-in Paper server: its worlds and their entities. The server creates its worlds
// here at start and asks here for Bukkit.getWorld/getWorlds; registerVerbs adds the console lines
// of the world (WorldVerbs).
package standin.server.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public final class Worlds {
    // By lower-case name: Bukkit looks worlds up ignoring case.
    private static final Map<String, StandinWorld> WORLDS = new LinkedHashMap<>();
    private static final Map<Integer, Entity> ENTITIES = new LinkedHashMap<>();
    private static int lastEntityId;

    private Worlds() {}

    /** The world of that name, made empty (flat ground) when new. */
    public static synchronized World create(String name) {
        return WORLDS.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandinWorld(name));
    }

    /** Null if none. */
    public static synchronized World get(String name) { return WORLDS.get(name.toLowerCase(Locale.ROOT)); }

    public static synchronized List<World> all() { return List.copyOf(WORLDS.values()); }

    public static void registerVerbs() { WorldVerbs.register(); }

    /** Forgets every world and entity, for a fresh server in the same process. */
    public static synchronized void reset() {
        WORLDS.clear();
        ENTITIES.clear();
        lastEntityId = 0;
    }

    /** Entity IDs count up from 1. */
    static synchronized int nextEntityId() { return ++lastEntityId; }

    static synchronized void add(Entity entity) { ENTITIES.put(entity.getEntityId(), entity); }

    static synchronized void forget(Entity entity) { ENTITIES.remove(entity.getEntityId()); }

    static synchronized List<Entity> entities() { return new ArrayList<>(ENTITIES.values()); }

    static synchronized Entity entity(int id) { return ENTITIES.get(id); }

    /**
     * The first block that is neither air nor liquid along the look of eye, within maxDistance
     * blocks, or null: LivingEntity.getTargetBlockExact.
     */
    static Block target(Location eye, int maxDistance) {
        Vector look = eye.getDirection();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.getWorld().getBlockAt((int) Math.floor(eye.getX() + look.getX() * d),
                    (int) Math.floor(eye.getY() + look.getY() * d), (int) Math.floor(eye.getZ() + look.getZ() * d));
            if (!block.isEmpty() && !block.isLiquid()) return block;
        }
        return null;
    }
}
