/*
 * Decides how plots are drawn for a viewer. state picks the color category, color reads a
 * configured hex color with a fallback, edgePoints samples the outline near a position, and corner
 * picks an anchor corner. Geometry treats a plot as whole blocks, so outlines run along the outer
 * faces from min to max + 1.
 */
package at.pelnolin.vystormestates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Drawing geometry for plot visualization: which state a plot is in for a given
 * viewer, corner choice, and the boundary-line point set.
 */
final class PlotLooks {

    /** The plot states a viewer can see. */
    enum State { FREE, FOR_SALE, RENTED, SOLD, OWNED }

    /** The default colors as 0xRRGGBB. */
    static final Map<State, Integer> DEFAULT_COLORS = Collections.unmodifiableMap(
            new EnumMap<>(Map.of(
                    State.FREE, 0x3FBF5F,
                    State.FOR_SALE, 0xE3B04B,
                    State.RENTED, 0x4A80FF,
                    State.SOLD, 0xE03C3C,
                    State.OWNED, 0xB466F0)));

    private PlotLooks() {
    }

    /**
     * The state of a plot for a viewer: owners and members see it as owned, others see it
     * for sale when reselling is enabled and offered, otherwise as rented or sold.
     */
    static State state(Plot plot, UUID viewer, boolean resaleEnabled) {
        // Unowned plots are FREE for everyone, before any viewer check.
        if (!plot.owned()) {
            return State.FREE;
        }
        // A null viewer matches neither owner nor members, so it sees the public state.
        if (viewer != null && (viewer.equals(plot.owner) || plot.members.contains(viewer))) {
            return State.OWNED;
        }
        if (resaleEnabled && plot.forResale()) {
            return State.FOR_SALE;
        }
        return plot.mode == Plot.Mode.RENT ? State.RENTED : State.SOLD;
    }

    /** Parses a #rrggbb string; anything unparseable yields the given fallback. */
    static int color(String hex, int fallback) {
        if (hex == null) {
            return fallback;
        }
        // The leading # is optional; exactly six hex digits are needed, so "#3fbf5f" gives
        // 0x3FBF5F while three-digit shorthand returns the fallback.
        String value = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
        if (!value.matches("[0-9a-fA-F]{6}")) {
            return fallback;
        }
        return Integer.parseInt(value, 16);
    }

    /** Rectangle outline within the radius, thinned to a point budget. */
    static List<double[]> edgePoints(Plot plot, double originX, double originZ,
                                     double radius, double spacing, int budget) {
        return edgePoints(plot, originX, originZ, radius, 0, spacing, budget);
    }

    /**
     * Rectangle outline restricted to a ring around the origin: only points between
     * {@code innerRadius} and {@code radius} are emitted. When over budget, the nearest
     * points are kept.
     */
    static List<double[]> edgePoints(Plot plot, double originX, double originZ,
                                     double radius, double innerRadius,
                                     double spacing, int budget) {
        // The +1 on the max edges puts the line on the far face of the last block, e.g. a plot
        // from x 0 to 9 draws from 0 to 10.
        double minX = plot.minX;
        double maxX = plot.maxX + 1;
        double minZ = plot.minZ;
        double maxZ = plot.maxZ + 1;
        // skip plots that cannot touch the circle at all
        double nearestX = Math.max(0, Math.max(minX - originX, originX - maxX));
        double nearestZ = Math.max(0, Math.max(minZ - originZ, originZ - maxZ));
        if (nearestX * nearestX + nearestZ * nearestZ > radius * radius || budget <= 0) {
            return List.of();
        }
        List<double[]> points = new ArrayList<>();
        // Spacing is floored at 0.25 to bound the number of samples.
        double step = Math.max(0.25, spacing);
        // Each pass walks one edge forward and the opposite edge backward, so each corner is
        // emitted once; every sample is filtered to the ring by add.
        for (double x = minX; x < maxX; x += step) {
            add(points, x, minZ, originX, originZ, radius, innerRadius);
            add(points, maxX - (x - minX), maxZ, originX, originZ, radius, innerRadius);
        }
        for (double z = minZ; z < maxZ; z += step) {
            add(points, maxX, z, originX, originZ, radius, innerRadius);
            add(points, minX, maxZ - (z - minZ), originX, originZ, radius, innerRadius);
        }
        // Over budget, the points nearest the origin are kept and an unmodifiable copy is
        // returned; otherwise the mutable list comes back in tracing order.
        if (points.size() > budget) {
            points.sort(Comparator.comparingDouble(p -> (p[0] - originX) * (p[0] - originX)
                    + (p[1] - originZ) * (p[1] - originZ)));
            return List.copyOf(points.subList(0, budget));
        }
        return points;
    }

    private static void add(List<double[]> points, double x, double z,
                            double originX, double originZ, double radius, double innerRadius) {
        // Compares squared distances, avoiding square roots; an inner radius of 0 accepts every
        // point within the outer radius.
        double distance = (x - originX) * (x - originX) + (z - originZ) * (z - originZ);
        if (distance <= radius * radius && distance >= innerRadius * innerRadius) {
            points.add(new double[]{x, z});
        }
    }

    /** The corner nearest the first sign (or the minimum corner without one). */
    static int[] corner(Plot plot) {
        List<int[]> corners = List.of(
                new int[]{plot.minX, plot.minZ},
                new int[]{plot.maxX, plot.minZ},
                new int[]{plot.minX, plot.maxZ},
                new int[]{plot.maxX, plot.maxZ});
        if (plot.signs.isEmpty()) {
            return corners.getFirst();
        }
        Plot.SignAt anchor = plot.signs.getFirst();
        int[] best = corners.getFirst();
        long bestDistance = Long.MAX_VALUE;
        for (int[] corner : corners) {
            // Squared distance computed in long to avoid int overflow; on a tie the earlier corner
            // in list order wins, since only a strictly smaller distance replaces it.
            long distance = (long) (corner[0] - anchor.x()) * (corner[0] - anchor.x())
                    + (long) (corner[1] - anchor.z()) * (corner[1] - anchor.z());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corner;
            }
        }
        return best;
    }
}
