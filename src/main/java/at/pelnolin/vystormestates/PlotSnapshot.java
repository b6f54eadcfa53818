/*
 * Captures the blocks of a cuboid plot into a palette-indexed array, writes it as a gzipped,
 * versioned binary file, reads it back with bounds checks, and puts the blocks back in the world a
 * few at a time. Capture walks the plot's chunks in order: copy takes chunk snapshots and records
 * sign text and container positions, read fills the palette and block array, and data packs the
 * result. Every snapshot copy returns must be passed to read before data is called. save and load
 * share one field order, and Restore applies a Data by moving a cursor through the block array on
 * each step call.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;

/** Binary plot block snapshots with budgeted restoring. */
final class PlotSnapshot {
    private final Path folder;
    private final AtomicFilesInterface files;

    PlotSnapshot(Path folder, AtomicFilesInterface files) {
        this.folder = folder;
        this.files = files;
    }

    /**
     * Only a single relative path element is accepted, so a name such as "a/b" or an absolute path
     * is rejected and the file always sits directly inside folder.
     */
    Path file(String plot) {
        var name = Path.of(plot + ".bin");
        if (name.getNameCount() != 1 || name.getRoot() != null) throw new IllegalArgumentException("Invalid snapshot name");
        return folder.resolve(name);
    }

    boolean exists(String plot) { return Files.exists(file(plot)); }

    /**
     * copy with no chunk limit takes every remaining chunk in one pass, so for any plot the loop
     * body runs once, then each snapshot is read.
     */
    static Data capture(World world, Plot plot, long maxBlocks) {
        var capture = Capture.of(world, plot, maxBlocks);
        while (!capture.copied()) for (var chunk : capture.copy(Integer.MAX_VALUE)) capture.read(chunk);
        return capture.data();
    }

    /** Region-scoped ChunkSnapshot capture for incremental snapshot collection. */
    static final class Capture {
        private final World world;
        /**
         * Origin corner and sizes of the captured box, with Y already clamped to the world's
         * height range by of.
         */
        private final int minX, minY, minZ, sx, sy, sz;
        /**
         * Chunk coordinates covering the box, ordered by Z then X; nextChunk is the cursor that
         * copy advances.
         */
        private final int[] chunkX, chunkZ;
        private int nextChunk;

        /**
         * Maps each block data string to its position in palette so each distinct state is stored
         * once; blocks holds those positions.
         */
        private final Map<String, Integer> index = new HashMap<>();
        private final List<String> palette = new ArrayList<>();
        private final int[] blocks;
        /**
         * Both are keyed by the flat block index that indexOf produces.
         */
        private final Map<Integer, List<String>> signs = new HashMap<>();
        private final Set<Integer> containers = new HashSet<>();
        /**
         * Counts what the snapshot cannot restore: non-empty containers, other tile entities, and
         * hanging entities or armor stands inside the box.
         */
        int omissions;

        private Capture(World world, int minX, int minY, int minZ, int sx, int sy, int sz) {
            this.world = world; this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.sx = sx; this.sy = sy; this.sz = sz;
            // The shift is floor division by 16, so negative coordinates map correctly: minX -1
            // with sx 18 spans x -1..16, giving chunks -1 through 1.
            int c0x = minX >> 4, c1x = (minX + sx - 1) >> 4, c0z = minZ >> 4, c1z = (minZ + sz - 1) >> 4;
            // That X span of 3 chunks with a Z span of 2 chunks gives 6 entries.
            int chunkCount = (c1x - c0x + 1) * (c1z - c0z + 1);
            chunkX = new int[chunkCount]; chunkZ = new int[chunkCount];
            int n = 0; for (int cz = c0z; cz <= c1z; cz++) for (int cx = c0x; cx <= c1x; cx++) { chunkX[n] = cx; chunkZ[n++] = cz; }
            // This product fits an int because of has already checked the volume.
            blocks = new int[sx * sy * sz];
        }

        static Capture of(World world, Plot plot, long maxBlocks) {
            int minY = Math.max(plot.minY, world.getMinHeight());
            // getMaxHeight is exclusive, hence the -1 to get the top usable Y.
            int maxY = Math.min(plot.maxY, world.getMaxHeight() - 1);
            // Long arithmetic keeps extreme plot bounds from overflowing before volume checks
            // them.
            long lx = (long) plot.maxX - plot.minX + 1L;
            long ly = (long) maxY - minY + 1L;
            long lz = (long) plot.maxZ - plot.minZ + 1L;
            int n = volume(lx, ly, lz);
            // A 100 by 50 by 100 plot is 500000 blocks and throws against a maxBlocks of 400000.
            if (n > maxBlocks) throw new IllegalArgumentException(n + " blocks > " + maxBlocks);
            return new Capture(world, plot.minX, minY, plot.minZ, (int) lx, (int) ly, (int) lz);
        }

        World world() { return world; }

        /** Also captures overlapping tile states and counts what a snapshot cannot hold. */
        List<ChunkSnapshot> copy(int chunks) {
            // A plain block snapshot is taken without height map, biome or temperature data; tile
            // entities and entities are read in the same pass so they match that snapshot.
            var out = new ArrayList<ChunkSnapshot>();
            while (nextChunk < chunkX.length && out.size() < chunks) {
                var chunk = world.getChunkAt(chunkX[nextChunk], chunkZ[nextChunk]);
                out.add(chunk.getChunkSnapshot(false, false, false));
                for (var state : chunk.getTileEntities()) {
                    // A chunk can reach past the box, so tile entities outside it give -1 and are
                    // ignored.
                    int i = indexOf(state.getX(), state.getY(), state.getZ());
                    if (i < 0) continue;
                    if (state instanceof org.bukkit.block.Sign sign) {
                        var lines = new ArrayList<String>(8);
                        // Sides are taken in Side.values() order, four lines each, giving the
                        // eight lines that load and Restore expect.
                        for (var side : org.bukkit.block.sign.Side.values()) lines.addAll(List.of(sign.getSide(side).getLines()));
                        signs.put(i, List.copyOf(lines));
                    } else if (state instanceof Container container) {
                        containers.add(i);
                        // Only the container's position is kept, not its contents, so a non-empty
                        // one counts as an omission.
                        if (!container.getSnapshotInventory().isEmpty()) omissions++;
                    } else omissions++;
                }
                for (var entity : chunk.getEntities()) {
                    var loc = entity.getLocation();
                    if ((entity instanceof org.bukkit.entity.Hanging || entity instanceof org.bukkit.entity.ArmorStand)
                            && indexOf(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()) >= 0) omissions++;
                }
                nextChunk++;
            }
            return out;
        }

        boolean copied() { return nextChunk >= chunkX.length; }

        /** Reads the part of the plot inside this chunk into the palette and block array. */
        void read(ChunkSnapshot chunk) {
            // Clips the plot box to this chunk's 16 by 16 column; chunk x 1 covers 16..31, so minX
            // -1 with sx 18 gives x0 = x1 = 16.
            int baseX = chunk.getX() << 4, baseZ = chunk.getZ() << 4;
            int x0 = Math.max(minX, baseX), x1 = Math.min(minX + sx - 1, baseX + 15);
            int z0 = Math.max(minZ, baseZ), z1 = Math.min(minZ + sz - 1, baseZ + 15);
            for (int y = 0; y < sy; y++) {
                for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                    // Snapshot X and Z are chunk-local while Y is the world height.
                    var data = chunk.getBlockData(x - baseX, minY + y, z - baseZ).getAsString();
                    var id = index.get(data);
                    // New states take the next free id, so ids are dense from 0.
                    if (id == null) { id = palette.size(); palette.add(data); index.put(data, id); }
                    // Layout is Y-major, then Z, then X, the same layout indexOf and Restore use.
                    blocks[(y * sz + (z - minZ)) * sx + (x - minX)] = id;
                }
            }
        }

        private int indexOf(int x, int y, int z) {
            if (x < minX || y < minY || z < minZ || x - minX >= sx || y - minY >= sy || z - minZ >= sz) return -1;
            // With sx 10 and sz 10, offsets x 3, y 2, z 5 give (2 * 10 + 5) * 10 + 3 = 253.
            return ((y - minY) * sz + z - minZ) * sx + x - minX;
        }

        /**
         * palette, signs and containers are copied, but blocks is the same array, so later read
         * calls would change this Data.
         */
        Data data() { return new Data(minX, minY, minZ, sx, sy, sz, List.copyOf(palette), blocks,
                Map.copyOf(signs), Set.copyOf(containers)); }
    }

    private static int volume(long sx, long sy, long sz) {
        // Each side must be positive and fit an int; checking sx * sy first keeps the triple
        // product from overflowing long.
        if (sx <= 0 || sy <= 0 || sz <= 0 || sx > Integer.MAX_VALUE || sy > Integer.MAX_VALUE
                || sz > Integer.MAX_VALUE || sx * sy > Integer.MAX_VALUE || sx * sy * sz > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid snapshot dimensions");
        return (int) (sx * sy * sz);
    }

    void save(String plot, Data d) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Format version 2; load also accepts 1, which has no sign or container sections.
            out.writeInt(2);
            out.writeInt(d.minX); out.writeInt(d.minY); out.writeInt(d.minZ);
            out.writeInt(d.sizeX); out.writeInt(d.sizeY); out.writeInt(d.sizeZ);
            out.writeInt(d.palette.size());
            for (var p : d.palette) out.writeUTF(p);
            for (var b : d.blocks) out.writeInt(b);
            out.writeInt(d.signs.size());
            // Each sign writes exactly its eight lines with no count, matching load's fixed loop.
            for (var sign : d.signs.entrySet()) { out.writeInt(sign.getKey()); for (var line : sign.getValue()) out.writeUTF(line); }
            out.writeInt(d.containers.size()); for (var i : d.containers) out.writeInt(i);
        }
        // The whole file is encoded in memory first, so an encoding failure writes nothing to
        // disk.
        Files.createDirectories(folder);
        files.write(file(plot), bytes.toByteArray());
    }

    Data load(String plot) throws IOException {
        // Fields are read in exactly the order save writes them.
        try (var raw = Files.newInputStream(file(plot)); var in = new DataInputStream(new GZIPInputStream(raw))) {
            int version = in.readInt();
            if (version != 1 && version != 2) throw new IOException("Unknown snapshot version");
            int minX = in.readInt(), minY = in.readInt(), minZ = in.readInt();
            int sx = in.readInt(), sy = in.readInt(), sz = in.readInt();
            int n;
            // Turns bad dimensions into an IOException, so callers treat a corrupt file like any
            // other read error.
            try { n = volume(sx, sy, sz); } catch (IllegalArgumentException invalid) { throw new IOException(invalid.getMessage(), invalid); }
            if ((long) minX + sx - 1L > Integer.MAX_VALUE || (long) minY + sy - 1L > Integer.MAX_VALUE
                    || (long) minZ + sz - 1L > Integer.MAX_VALUE) throw new IOException("Snapshot coordinates overflow");
            int paletteSize = in.readInt();
            // At least one entry is required, and more entries than blocks could never all be
            // referenced.
            if (paletteSize <= 0 || paletteSize > n) throw new IOException("Invalid snapshot palette size");
            var palette = new ArrayList<String>();
            for (int i = 0; i < paletteSize; i++) palette.add(in.readUTF());
            var chunks = new ArrayList<int[]>();
            // Reading in parts of 8192 means memory only grows with data actually present, so a
            // huge stated size with a short stream fails before the full array is allocated.
            for (int read = 0; read < n;) {
                var part = new int[Math.min(8192, n - read)];
                for (int i = 0; i < part.length; i++) {
                    int v = in.readInt(); if (v < 0 || v >= paletteSize) throw new IOException("Invalid snapshot palette index");
                    part[i] = v;
                }
                chunks.add(part); read += part.length;
            }
            var blocks = new int[n]; int at = 0;
            for (var part : chunks) { System.arraycopy(part, 0, blocks, at, part.length); at += part.length; }
            // Version 1 ends after the blocks and gets empty sign and container sets.
            if (version == 1) return new Data(minX, minY, minZ, sx, sy, sz, palette, blocks);
            // Counts may not exceed the block count and every index must lie within 0..n-1.
            var signs = new HashMap<Integer, List<String>>(); int count = bounded(in.readInt(), n);
            for (int i = 0; i < count; i++) { int index = bounded(in.readInt(), n - 1); var lines = new ArrayList<String>(8);
            for (int line = 0; line < 8; line++) lines.add(in.readUTF()); signs.put(index, lines); }
            var containers = new HashSet<Integer>(); count = bounded(in.readInt(), n);
            for (int i = 0; i < count; i++) containers.add(bounded(in.readInt(), n - 1));
            return new Data(minX, minY, minZ, sx, sy, sz, palette, blocks, signs, containers);
        }
    }

    private static int bounded(int value, int max) throws IOException {
        if (value < 0 || value > max) throw new IOException("Invalid snapshot block state reference");
        return value;
    }

    record Data(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, List<String> palette, int[] blocks,
                Map<Integer, List<String>> signs, Set<Integer> containers) {
        /**
         * Used for version 1 files, which carry no signs or containers.
         */
        Data(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, List<String> palette, int[] blocks) {
            this(minX, minY, minZ, sizeX, sizeY, sizeZ, palette, blocks, Map.of(), Set.of());
        }
    }

    /** Restores a snapshot in budgeted steps without physics updates. */
    static final class Restore {
        private final World world;
        private final Data data;
        /**
         * Palette parsed once per restore; an entry stays null when Bukkit rejects its string.
         */
        private final BlockData[] parsed;
        private final java.util.function.Predicate<Block> allowed;
        private int next;
        /**
         * Counts blocks left untouched because their palette entry failed to parse.
         */
        int skipped;

        Restore(World world, Data data) { this(world, data, block -> true); }

        Restore(World world, Data data, java.util.function.Predicate<Block> allowed) {
            this.world = world; this.data = data; this.allowed = allowed;
            parsed = new BlockData[data.palette.size()];
            for (int i = 0; i < parsed.length; i++)
                try { parsed[i] = Bukkit.createBlockData(data.palette.get(i)); }
                catch (IllegalArgumentException ignored) {} // null = skip; never apply a default (usually air)
        }

        /**
         * Only true when the world loaded under that name is the same object, so an unloaded or
         * reloaded world returns false.
         */
        boolean worldAvailable() { return Bukkit.getWorld(world.getName()) == world; }

        /**
         * Handles at most budget indices from next and returns true when finished; a missing or
         * replaced world returns true at once, ending the restore early.
         */
        boolean step(int budget) {
            if (Bukkit.getWorld(world.getName()) != world) return true;
            // For 1000 blocks, next 900 and budget 250, end is 1000.
            int end = Math.min(data.blocks.length, next + budget);
            int area = data.sizeX * data.sizeZ;
            while (next < end) {
                var wanted = parsed[data.blocks[next]];
                if (wanted == null) { skipped++; next++; continue; } // unknown block data -> untouched
                // Inverse of the capture layout: with sizeX 10 and sizeZ 10, index 253 gives y 2,
                // rem 53, z 5, x 3.
                int y = next / area, rem = next % area, z = rem / data.sizeX, x = rem % data.sizeX;
                // Layers outside the world's current height range are passed over without counting
                // them as skipped.
                if (data.minY + y < world.getMinHeight() || data.minY + y >= world.getMaxHeight()) { next++; continue; }
                var block = world.getBlockAt(data.minX + x, data.minY + y, data.minZ + z);
                if (allowed.test(block)) {
                    // Physics is off, and equal data is not rewritten.
                    if (!block.getBlockData().equals(wanted)) block.setBlockData(wanted, false);
                    // The snapshot holds no container contents, so a marked container is emptied.
                    if (data.containers.contains(next) && block.getState() instanceof Container container) {
                        container.getSnapshotInventory().clear();
                        container.update(false, false);
                    }
                    var lines = data.signs.get(next);
                    if (lines != null && block.getState() instanceof org.bukkit.block.Sign sign) {
                        int line = 0;
                        // Lines are written back four per side in the same side order capture
                        // used.
                        for (var side : org.bukkit.block.sign.Side.values()) for (int j = 0; j < 4; j++)
                            sign.getSide(side).setLine(j, lines.get(line++));
                        sign.update(false, false);
                    }
                }
                next++;
            }
            return next >= data.blocks.length;
        }
    }
}
