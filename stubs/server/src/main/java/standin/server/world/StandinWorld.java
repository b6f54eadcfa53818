// Part of the stand-in Paper server: World. Blocks are kept per chunk, only where they differ from
// the flat ground (bedrock at -64, two layers of dirt, grass at -61, air above); signs and
// containers keep their block entity (a Tile) beside the block. Every chunk counts as loaded.
package standin.server.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class StandinWorld implements World {
    static final int MIN = -64, MAX = 320;
    private static final BlockData AIR = StandinData.of(Material.AIR);

    private final String name;
    // The same name gives the same UID on every start, as Paper's saved uid.dat does.
    private final UUID uid;
    private final Map<Long, Column> columns = new HashMap<>();

    /** One chunk's blocks and block entities, keyed by index(). */
    private record Column(Map<Integer, BlockData> blocks, Map<Integer, StandinState.Tile> tiles) {}

    StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static BlockData ground(int y) {
        return y < MIN || y >= MAX ? AIR : y == MIN ? StandinData.of(Material.BEDROCK) : y < MIN + 3 ? StandinData.of(Material.DIRT)
                : y == MIN + 3 ? StandinData.of(Material.GRASS_BLOCK) : AIR;
    }

    private static long key(int chunkX, int chunkZ) { return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL; }

    private static int index(int x, int y, int z) { return (y - MIN) << 8 | (z & 15) << 4 | x & 15; }

    private Column column(int x, int z, boolean create) {
        long key = key(x >> 4, z >> 4);
        return create ? columns.computeIfAbsent(key, k -> new Column(new HashMap<>(), new HashMap<>())) : columns.get(key);
    }

    /** The stored data, never handed out: callers clone it. */
    BlockData data(int x, int y, int z) {
        if (y < MIN || y >= MAX) return AIR;
        Column column = column(x, z, false);
        BlockData data = column == null ? null : column.blocks.get(index(x, y, z));
        return data != null ? data : ground(y);
    }

    /** Sets a block; a block entity stays only while the material does. */
    void set(int x, int y, int z, BlockData data) {
        if (y < MIN || y >= MAX) return;
        Column column = column(x, z, true);
        int index = index(x, y, z);
        if (data(x, y, z).getMaterial() != data.getMaterial()) column.tiles.remove(index);
        if (data.equals(ground(y))) column.blocks.remove(index);
        else column.blocks.put(index, data.clone());
    }

    StandinState.Tile tile(int x, int y, int z) {
        Column column = column(x, z, false);
        return column == null ? null : column.tiles.get(index(x, y, z));
    }

    void setTile(int x, int y, int z, StandinState.Tile tile) { column(x, z, true).tiles.put(index(x, y, z), tile); }

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    @Override public int getMinHeight() { return MIN; }

    @Override public int getMaxHeight() { return MAX; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    @Override public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The highest non-air block of the column; one below the world when there is none. */
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX - 1; y >= MIN; y--) if (!data(x, y, z).getMaterial().isAir()) return y;
        return MIN - 1;
    }

    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override public Chunk getChunkAt(int x, int z) { return new StandinChunk(this, x, z); }

    /** The stand-in's entities in this world, then the online players in it. */
    @Override public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : Worlds.entities()) if (entity.getWorld() == this) list.add(entity);
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getWorld() == this) list.add(player);
        return list;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type) {
        return Creatures.spawn(location.clone(), type);
    }

    @Override public String toString() { return "World{" + name + "}"; }

    record StandinChunk(StandinWorld world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }

        @Override public int getZ() { return z; }

        @Override public World getWorld() { return world; }

        @Override public boolean isLoaded() { return true; }

        @Override public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
            Column column = world.columns.get(key(x, z));
            // Stored data is never changed in place, so a copy of the map is a true snapshot.
            return new Snapshot(world.name, x, z, column == null ? Map.of() : Map.copyOf(column.blocks));
        }

        @Override public BlockState[] getTileEntities() {
            Column column = world.columns.get(key(x, z));
            if (column == null) return new BlockState[0];
            List<BlockState> states = new ArrayList<>();
            for (int index : column.tiles.keySet())
                states.add(world.getBlockAt(x << 4 | index & 15, (index >> 8) + MIN, z << 4 | index >> 4 & 15).getState());
            return states.toArray(new BlockState[0]);
        }

        @Override public Entity[] getEntities() {
            return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                    && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
        }
    }

    record Snapshot(String world, int getX, int getZ, Map<Integer, BlockData> blocks) implements ChunkSnapshot {
        @Override public BlockData getBlockData(int x, int y, int z) {
            BlockData data = blocks.get(index(x, y, z));
            return (data != null ? data : ground(y)).clone();
        }
    }
}
