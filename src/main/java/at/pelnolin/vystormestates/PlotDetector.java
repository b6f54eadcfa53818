/*
 * Proposes plot rectangles over a grid of terrain columns, given in world block coordinates.
 * Callers classify each column with surface() and may run liftRaisedRoads to turn elevated road
 * cells into built ones before calling detect. detect first takes built clusters, found by a flood
 * fill in buildings and padded by withMargin. It then fills the remaining room with empty squares
 * rated by score. A proposal is kept only if it neither overlaps nor directly touches one already
 * chosen, up to the limit.
 */
package at.pelnolin.vystormestates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Suggests candidate plots from a 2D summary of a land patch.
 * <p>
 * The input grid uses block coordinates (x/z) and the terrain height at each column.
 * Surface classes come from the caller. Two proposal kinds: built clusters grown by a
 * margin, and empty land squares with a score above zero.
 */
final class PlotDetector {

    /**
     * Per-column class; UNKNOWN also covers every position outside the grid (see at), so it blocks
     * both empty squares and building margins.
     */
    enum Surface { GROUND, WATER, ROAD, BUILT, TREE, UNKNOWN }

    /** How a proposal was derived: a built cluster, or an empty square. */
    enum Kind { BUILDING, EMPTY }

    /**
     * heights and surfaces are row-major arrays indexed lz * width + lx, where lx and lz are
     * offsets from the origin; the record keeps the caller's array references, so liftRaisedRoads
     * writes into the caller's surfaces array.
     */
    record Terrain(int originX, int originZ, int width, int length,
                   int[] heights, Surface[] surfaces) {

        /**
         * Rejects empty grids and arrays whose length differs from width times length, so the
         * index arithmetic below stays inside the arrays for in-grid cells.
         */
        Terrain {
            if (width <= 0 || length <= 0 || heights.length != width * length
                    || surfaces.length != width * length) {
                throw new IllegalArgumentException("terrain size");
            }
        }

        /**
         * Out-of-grid lookups return UNKNOWN instead of throwing, which lets score and blocked
         * probe one cell past a rectangle's edge.
         */
        Surface at(int x, int z) {
            int lx = x - originX, lz = z - originZ;
            return lx < 0 || lz < 0 || lx >= width || lz >= length
                    ? Surface.UNKNOWN : surfaces[lz * width + lx];
        }

        /**
         * Unlike at, this does no bounds check; score only calls it after at returned a known
         * surface for the same cell, which implies the cell is inside the grid.
         */
        int height(int x, int z) {
            return heights[(z - originZ) * width + (x - originX)];
        }

        boolean inside(int x, int z) {
            return x >= originX && z >= originZ && x < originX + width && z < originZ + length;
        }
    }

    /**
     * size is the side of empty squares, maxSlope the largest height difference allowed inside
     * one, margin the padding around buildings, minBuilding and maxBuilding the allowed sides of a
     * cluster's box, limit the most proposals returned.
     */
    record Settings(int size, int maxSlope, int margin, int minBuilding, int maxBuilding, int limit) {}

    record Proposal(AutoGrid.Rect rect, Kind kind, double score) {}

    private PlotDetector() {
    }

    /** Classifies a material name against the caller's road/path set. */
    static Surface surface(String material, Set<String> roads) {
        if (material == null) {
            return Surface.UNKNOWN;
        }
        // The road set is checked first, so a caller can list a material that would otherwise
        // match the water, tree or built rules.
        if (roads.contains(material)) {
            return Surface.ROAD;
        }
        if (material.equals("WATER") || material.equals("LAVA") || material.equals("BUBBLE_COLUMN")) {
            return Surface.WATER;
        }
        if (material.endsWith("_LEAVES") || material.endsWith("_LOG") || material.endsWith("_STEM")
                || material.equals("MANGROVE_ROOTS")) {
            return Surface.TREE;
        }
        // Substring match in list order; anything unmatched counts as GROUND, e.g. "OAK_PLANKS" is
        // BUILT through "PLANKS" while "GRASS_BLOCK" falls through to GROUND.
        for (String built : List.of("PLANKS", "BRICK", "GLASS", "WOOL", "CONCRETE", "TERRACOTTA",
                "DOOR", "STAIRS", "FENCE", "_WALL", "SLAB", "TORCH", "LANTERN", "_BED", "CHEST",
                "BARREL", "FURNACE", "CRAFTING_TABLE", "_WOOD", "QUARTZ", "BOOKSHELF", "CARPET",
                "BANNER", "SIGN", "POLISHED_", "SMOOTH_", "CUT_", "CHISELED_", "TILES", "BARS",
                "CAMPFIRE", "ANVIL")) {
            if (material.contains(built)) {
                return Surface.BUILT;
            }
        }
        return Surface.GROUND;
    }

    /** Search window for the lowest ground under a raised road. */
    static final int RAISED_WINDOW = 5;

    /** Minimum gap between road and ground that counts as raised artificial ground. */
    static final int RAISED_HEIGHT = 4;

    /**
     * Reclassifies road cells as built when they sit at least {@link #RAISED_HEIGHT} above
     * the lowest known cell within {@link #RAISED_WINDOW} blocks.
     */
    static void liftRaisedRoads(Terrain t) {
        // Neighbour classes are read from this snapshot, so cells turned BUILT earlier in the
        // sweep still count as roads for later cells and the sweep order does not change the
        // result.
        Surface[] src = t.surfaces().clone();
        for (int lz = 0; lz < t.length(); lz++) {
            for (int lx = 0; lx < t.width(); lx++) {
                if (src[lz * t.width() + lx] != Surface.ROAD) {
                    continue;
                }
                int roadY = t.heights()[lz * t.width() + lx];
                int lowest = roadY;
                // The window is clamped to the grid, and rows stop being scanned once a low enough
                // cell is found; UNKNOWN cells are ignored. Example: a road at y 70 with known
                // ground at y 66 in range gives 70 - 66 = 4, which reaches RAISED_HEIGHT, so the
                // road becomes BUILT.
                for (int nz = Math.max(0, lz - RAISED_WINDOW);
                     nz <= Math.min(t.length() - 1, lz + RAISED_WINDOW) && lowest > roadY - RAISED_HEIGHT; nz++) {
                    for (int nx = Math.max(0, lx - RAISED_WINDOW); nx <= Math.min(t.width() - 1, lx + RAISED_WINDOW); nx++) {
                        if (src[nz * t.width() + nx] != Surface.UNKNOWN) {
                            lowest = Math.min(lowest, t.heights()[nz * t.width() + nx]);
                        }
                    }
                }
                if (roadY - lowest >= RAISED_HEIGHT) {
                    t.surfaces()[lz * t.width() + lx] = Surface.BUILT;
                }
            }
        }
    }

    /**
     * Scores a rectangle of free land; -1 for anything containing water, built, road or
     * unknown cells, or steeper than the allowed slope.
     */
    static double score(Terrain t, AutoGrid.Rect r, Settings settings) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int trees = 0;
        for (int x = r.minX(); x <= r.maxX(); x++) {
            for (int z = r.minZ(); z <= r.maxZ(); z++) {
                Surface s = t.at(x, z);
                // Any blocking surface, including positions outside the grid, rejects the
                // rectangle outright.
                if (s == Surface.UNKNOWN || s == Surface.WATER || s == Surface.BUILT || s == Surface.ROAD) {
                    return -1;
                }
                if (s == Surface.TREE) {
                    trees++;
                }
                int h = t.height(x, z);
                lowest = Math.min(lowest, h);
                highest = Math.max(highest, h);
            }
        }
        int relief = highest - lowest;
        if (relief > settings.maxSlope()) {
            return -1;
        }
        // Always positive once the slope test passed; e.g. maxSlope 3 and relief 1 give 1 - 1/4 =
        // 0.75, and relief 3 still gives 0.25.
        double evenness = 1.0 - (double) relief / (settings.maxSlope() + 1);

        // Counts road cells in the one-cell ring around the rectangle; the four diagonal corner
        // cells of the ring count too.
        int roadEdges = 0;
        for (int x = r.minX() - 1; x <= r.maxX() + 1; x++) {
            for (int z = r.minZ() - 1; z <= r.maxZ() + 1; z++) {
                if ((x < r.minX() || x > r.maxX() || z < r.minZ() || z > r.maxZ())
                        && t.at(x, z) == Surface.ROAD) {
                    roadEdges++;
                }
            }
        }
        // Road contact divided by the larger of r.width() and r.length(), capped at 1; e.g. an 8
        // by 8 square with 4 road cells in its ring gets 0.5.
        double access = Math.min(1.0, (double) roadEdges / Math.max(r.width(), r.length()));
        double greenery = 1.0 - (double) trees / (r.width() * r.length());
        // Weighted sum; e.g. evenness 0.75, access 0.5 and greenery 0.9 give 0.4125 + 0.175 + 0.09
        // = 0.6775.
        return 0.55 * evenness + 0.35 * access + 0.10 * greenery;
    }

    /** True when the rectangles overlap or sit within the given gap of each other. */
    static boolean near(AutoGrid.Rect a, AutoGrid.Rect b, int gap) {
        // Inclusive bounds: with gap 1, a.maxX 5 and b.minX 6 are near, while b.minX 7 leaves one
        // free column between them and they are apart.
        return a.minX() - gap <= b.maxX() && a.maxX() + gap >= b.minX()
                && a.minZ() - gap <= b.maxZ() && a.maxZ() + gap >= b.minZ();
    }

    /**
     * Building proposals go in first, in scan order, and empty squares never displace them; the
     * limit is checked before each addition, so a limit of zero or less yields an empty list.
     */
    static List<Proposal> detect(Terrain t, Settings settings) {
        List<Proposal> chosen = new ArrayList<>();
        for (Proposal building : buildings(t, settings)) {
            if (chosen.size() >= settings.limit()) {
                return chosen;
            }
            if (chosen.stream().noneMatch(p -> near(p.rect(), building.rect(), 1))) {
                chosen.add(building);
            }
        }
        int size = settings.size();
        // A square must fit inside the grid; otherwise only building proposals are returned.
        if (size < 1 || size > t.width() || size > t.length()) {
            return chosen;
        }
        // Squares are sampled with overlap, e.g. size 16 advances by 4 and size 3 advances by 1.
        int step = Math.max(1, size / 4);
        List<Proposal> candidates = new ArrayList<>();
        for (int oz = 0; oz + size <= t.length(); oz += step) {
            for (int ox = 0; ox + size <= t.width(); ox += step) {
                AutoGrid.Rect square = new AutoGrid.Rect(
                        t.originX() + ox, t.originZ() + oz,
                        t.originX() + ox + size - 1, t.originZ() + oz + size - 1);
                double score = score(t, square, settings);
                if (score > 0) {
                    // Scores are rounded to three decimals, so nearly equal squares tie and fall
                    // back to the position order below.
                    candidates.add(new Proposal(square, Kind.EMPTY, Math.round(score * 1000) / 1000.0));
                }
            }
        }
        // Highest score first, ties broken by smaller z then smaller x, which makes the greedy
        // pick below deterministic.
        candidates.sort(Comparator.comparingDouble(Proposal::score).reversed()
                .thenComparingInt(p -> p.rect().minZ())
                .thenComparingInt(p -> p.rect().minX()));
        for (Proposal candidate : candidates) {
            if (chosen.size() >= settings.limit()) {
                break;
            }
            if (chosen.stream().noneMatch(p -> near(p.rect(), candidate.rect(), 1))) {
                chosen.add(candidate);
            }
        }
        return chosen;
    }

    /** Built clusters within the size limits, grown outward by the margin where possible. */
    private static List<Proposal> buildings(Terrain t, Settings settings) {
        // Flood fill over grid indices with eight neighbours, so diagonally touching built cells
        // form one cluster; visited keeps each cell in exactly one cluster.
        boolean[] visited = new boolean[t.width() * t.length()];
        List<Proposal> out = new ArrayList<>();
        for (int start = 0; start < visited.length; start++) {
            if (visited[start] || t.surfaces()[start] != Surface.BUILT) {
                continue;
            }
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            visited[start] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int lx = i % t.width(), lz = i / t.width();
                minX = Math.min(minX, lx);
                maxX = Math.max(maxX, lx);
                minZ = Math.min(minZ, lz);
                maxZ = Math.max(maxZ, lz);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int nx = lx + dx, nz = lz + dz;
                        if (nx < 0 || nz < 0 || nx >= t.width() || nz >= t.length()) {
                            continue;
                        }
                        int n = nz * t.width() + nx;
                        if (!visited[n] && t.surfaces()[n] == Surface.BUILT) {
                            visited[n] = true;
                            queue.add(n);
                        }
                    }
                }
            }
            // Box sides in grid cells; e.g. cells spanning lx 2 to 6 and lz 3 to 4 give 5 by 2,
            // which is dropped when minBuilding is 3.
            int widthBox = maxX - minX + 1, lengthBox = maxZ - minZ + 1;
            if (Math.min(widthBox, lengthBox) < settings.minBuilding()
                    || Math.max(widthBox, lengthBox) > settings.maxBuilding()) {
                continue;
            }
            AutoGrid.Rect core = new AutoGrid.Rect(t.originX() + minX, t.originZ() + minZ,
                    t.originX() + maxX, t.originZ() + maxZ);
            AutoGrid.Rect plot = withMargin(t, core, settings.margin());
            if (plot != null) {
                // Building proposals carry a fixed score of 1.0.
                out.add(new Proposal(plot, Kind.BUILDING, 1.0));
            }
        }
        return out;
    }

    /** Grows the core outward by the margin, shrinking a side while road or unknown cells block it. */
    private static AutoGrid.Rect withMargin(Terrain t, AutoGrid.Rect core, int margin) {
        // The margin is clamped to the grid first, so a cluster at the grid border gets no padding
        // on that side.
        int minX = Math.max(t.originX(), core.minX() - margin);
        int maxX = Math.min(t.originX() + t.width() - 1, core.maxX() + margin);
        int minZ = Math.max(t.originZ(), core.minZ() - margin);
        int maxZ = Math.min(t.originZ() + t.length() - 1, core.maxZ() + margin);
        // grid bounds first, then road clearance
        while (true) {
            // Each round pulls one side in by a cell until the whole rectangle holds no road or
            // out-of-grid cells.
            int blockedCells = blocked(t, minX, minZ, maxX, maxZ);
            if (blockedCells == 0) {
                break;
            }
            // Only sides still reaching past the core may shrink; each count covers the blocked
            // cells on that side's edge line.
            int west = minX < core.minX() ? blocked(t, minX, minZ, minX, maxZ) : 0;
            int east = maxX > core.maxX() ? blocked(t, maxX, minZ, maxX, maxZ) : 0;
            int north = minZ < core.minZ() ? blocked(t, minX, minZ, maxX, minZ) : 0;
            int south = maxZ > core.maxZ() ? blocked(t, minX, maxZ, maxX, maxZ) : 0;
            // The side with the most blocked cells shrinks; ties go to south, then north, then
            // east, then west.
            int worst = Math.max(Math.max(west, east), Math.max(north, south));
            // Also reached when road or unknown cells lie inside the core box itself, so such a
            // cluster yields no proposal.
            if (worst == 0) {
                return null; // cannot shrink without eating into the core
            }
            if (worst == south) {
                maxZ--;
            } else if (worst == north) {
                minZ++;
            } else if (worst == east) {
                maxX--;
            } else {
                minX++;
            }
        }
        return new AutoGrid.Rect(minX, minZ, maxX, maxZ);
    }

    /**
     * Counts road and out-of-grid cells in an inclusive box; a one-column or one-row box checks a
     * single edge line.
     */
    private static int blocked(Terrain t, int minX, int minZ, int maxX, int maxZ) {
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (t.at(x, z) == Surface.ROAD || t.at(x, z) == Surface.UNKNOWN) {
                    count++;
                }
            }
        }
        return count;
    }
}
