/*
 * Divides a rectangular selection into square plots separated by roads, repeating a cell of plot
 * plus road anchored at the selection's minimum corner. layout counts how many whole cells fit
 * along each axis; plots, kind, roadColumns and span then derive everything from that origin, cell
 * size and cell counts. The covered span can be smaller than the selection, leaving unused blocks
 * along the maximum edges.
 */
package at.pelnolin.vystormestates;

import java.util.ArrayList;
import java.util.List;

final class AutoGrid {
    static final int MAX_PLOT = 256;
    static final int MAX_ROAD = 32;
    enum Kind { NONE, PLOT, ROAD, BORDER }
    /**
     * Bounds are inclusive on both ends.
     */
    record Rect(int minX, int minZ, int maxX, int maxZ) {
        boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
        int width() { return maxX - minX + 1; }
        int length() { return maxZ - minZ + 1; }
    }

    private final int originX, originZ, plot, road, cellsX, cellsZ;

    private AutoGrid(int originX, int originZ, int plot, int road, int cellsX, int cellsZ) {
        this.originX = originX; this.originZ = originZ; this.plot = plot; this.road = road; this.cellsX = cellsX; this.cellsZ = cellsZ;
    }

    static AutoGrid layout(int x1, int z1, int x2, int z2, int plotSize, int roadWidth) {
        if (plotSize < 1 || plotSize > MAX_PLOT) throw new IllegalArgumentException("plot size 1..256");
        if (roadWidth < 0 || roadWidth > MAX_ROAD) throw new IllegalArgumentException("road width 0..32");
        int minX = Math.min(x1, x2), minZ = Math.min(z1, z2);
        // Computed as long so widely separated coordinates cannot overflow.
        long width = (long) Math.max(x1, x2) - minX + 1, length = (long) Math.max(z1, z2) - minZ + 1;
        int cell = plotSize + roadWidth;
        // Adding one road width lets the last plot fit without a trailing road inside the selection.
        int cellsX = (int) Math.max(0, (width + roadWidth) / cell);
        // Example: width 50, plot 10, road 5 gives 55 / 15 = 3 cells with plots at offsets 0-9,
        // 15-24 and 30-39, covering 40 blocks.
        int cellsZ = (int) Math.max(0, (length + roadWidth) / cell);
        return new AutoGrid(minX, minZ, plotSize, roadWidth, cellsX, cellsZ);
    }

    List<Rect> plots() {
        List<Rect> out = new ArrayList<>(); int cell = plot + road;
        for (int cz = 0; cz < cellsZ; cz++) for (int cx = 0; cx < cellsX; cx++) {
            int x = originX + cx * cell, z = originZ + cz * cell;
            out.add(new Rect(x, z, x + plot - 1, z + plot - 1));
        }
        return out;
    }

    Kind kind(int x, int z) {
        int cell = plot + road; long dx = (long) x - originX, dz = (long) z - originZ;
        // The span stops after the last plot, excluding a trailing road.
        long spanX = (long) cellsX * cell - road, spanZ = (long) cellsZ * cell - road;
        if (dx < 0 || dz < 0 || dx >= spanX || dz >= spanZ) return Kind.NONE;
        int ix = (int) (dx % cell), iz = (int) (dz % cell);
        if (ix < plot && iz < plot) return Kind.PLOT;
        // With road 0 every covered block is a plot, so only road width 1 returns here.
        if (road < 2) return Kind.ROAD;
        // On roads at least two wide, the ring of road blocks touching a plot is the border.
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++)
            if ((ox != 0 || oz != 0) && plot(x + ox, z + oz)) return Kind.BORDER;
        return Kind.ROAD;
    }

    /**
     * Applies the same bounds and cell test as kind, so neighbours outside the span never count as
     * plots.
     */
    private boolean plot(int x, int z) {
        int cell = plot + road; long dx = (long) x - originX, dz = (long) z - originZ;
        if (dx < 0 || dz < 0 || dx >= (long) cellsX * cell - road || dz >= (long) cellsZ * cell - road) return false;
        return dx % cell < plot && dz % cell < plot;
    }

    long roadColumns() {
        if (cellsX == 0 || cellsZ == 0) return 0;
        int cell = plot + road; long spanX = (long) cellsX * cell - road, spanZ = (long) cellsZ * cell - road;
        // Example: 3 by 3 cells, plot 10, road 5 gives a 40 by 40 span of 1600 columns minus 900
        // plot columns, leaving 700.
        return spanX * spanZ - (long) cellsX * cellsZ * plot * plot;
    }

    /**
     * With zero cells the max corner falls below the min corner, so callers check empty first.
     */
    Rect span() { int cell = plot + road; return new Rect(originX, originZ, originX + cellsX * cell - road - 1, originZ + cellsZ * cell - road - 1); }
    boolean empty() { return cellsX == 0 || cellsZ == 0; }
}
