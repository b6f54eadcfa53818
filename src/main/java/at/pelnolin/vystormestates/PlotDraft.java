/*
 * Holds the settings of a plot being set up and turns them into a Plot. Each with method copies
 * every component and changes one part, validating price, rent period and name on the way. problem
 * reports what still blocks saving, and toPlot builds the result. The corner selection is tied to
 * one world: setting a corner in a different world drops the other corner.
 */
package at.pelnolin.vystormestates;

import java.util.Locale;
import java.util.function.Predicate;

/**
 * The per-player setup draft: what part of a plot is selected so far. Immutable —
 * every step returns a new draft. Completeness is judged by {@link #selected()}.
 * Both corners are required; the selection is their bounding box.
 */
record PlotDraft(
        String world,
        Pos first,
        Pos second,
        String name,
        Plot.Mode mode,
        double price,
        long period,
        long renewal,
        boolean fullHeight,
        String infoWorld,
        Pos info) {

    record Pos(int x, int y, int z) {
    }

    static PlotDraft start(Plot.Mode defaultMode, long defaultPeriod, long defaultRenewal, boolean fullHeight) {
        // A non-positive default period falls back to seven days in milliseconds (7 × 86,400,000),
        // and renewal is raised to at least the period, matching the withRent rule.
        long period = defaultPeriod > 0 ? defaultPeriod : 7L * 86_400_000L;
        return new PlotDraft(null, null, null, null, defaultMode, 0,
                period, Math.max(period, defaultRenewal), fullHeight, null, null);
    }

    PlotDraft withFirst(String world, int x, int y, int z) {
        // The other corner survives only if it was set in the same world; picking a first corner
        // in a new world clears the second, so selected stays false until both are set again.
        Pos second = world.equals(this.world) ? this.second : null;
        return new PlotDraft(world, new Pos(x, y, z), second, name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    PlotDraft withSecond(String world, int x, int y, int z) {
        Pos first = world.equals(this.world) ? this.first : null;
        return new PlotDraft(world, first, new Pos(x, y, z), name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    PlotDraft withPrice(double price) {
        // Rejects NaN, infinities and negatives, the same rule parsePrice applies.
        if (!Double.isFinite(price) || price < 0) {
            throw new IllegalArgumentException("price");
        }
        return new PlotDraft(world, first, second, name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    PlotDraft withMode(Plot.Mode mode) {
        return new PlotDraft(world, first, second, name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    /** Flips between rent and buy. */
    PlotDraft nextMode() {
        // Anything other than RENT, including null, becomes RENT.
        Plot.Mode next = mode == Plot.Mode.RENT ? Plot.Mode.BUY : Plot.Mode.RENT;
        return withMode(next);
    }

    PlotDraft withRent(long period, long renewal) {
        if (period <= 0) {
            throw new IllegalArgumentException("period");
        }
        // A renewal equal to the period is accepted, but renewable() then reports false.
        if (renewal < period) {
            throw new IllegalArgumentException("renewal");
        }
        return new PlotDraft(world, first, second, name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    /** Null or blank clears the name; otherwise it must pass {@link #cleanName(String)}. */
    PlotDraft withName(String name) {
        return new PlotDraft(world, first, second, cleanName(name), mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    PlotDraft withFullHeight(boolean fullHeight) {
        return new PlotDraft(world, first, second, name, mode, price, period, renewal,
                fullHeight, infoWorld, info);
    }

    /** The spot the plot's info display is placed at. */
    PlotDraft withInfo(String world, int x, int y, int z) {
        // Keeps this.world for the selection and stores the info spot's world separately, so the
        // two may differ.
        return new PlotDraft(this.world, first, second, name, mode, price, period, renewal,
                fullHeight, world, new Pos(x, y, z));
    }

    PlotDraft withoutInfo() {
        return new PlotDraft(world, first, second, name, mode, price, period, renewal,
                fullHeight, null, null);
    }

    /** Keeps mode, price, rent and height settings for the next plot, dropping the area-specific fields. */
    PlotDraft nextPlot() {
        return new PlotDraft(null, null, null, null, mode, price, period, renewal,
                fullHeight, null, null);
    }

    boolean selected() {
        return world != null && first != null && second != null;
    }

    int width() {
        // Size of the bounding box regardless of corner order, e.g. x 10 and 4 give 7; zero until
        // both corners are set.
        return selected() ? Math.abs(first.x() - second.x()) + 1 : 0;
    }

    int length() {
        return selected() ? Math.abs(first.z() - second.z()) + 1 : 0;
    }

    long area() {
        // Widened to long before multiplying, so large selections cannot overflow int.
        return (long) width() * length();
    }

    boolean renewable() {
        return mode == Plot.Mode.RENT && renewal > period;
    }

    /** The window to pass to {@link Plot}: renewal only applies to rentable plots. */
    long maxAhead() {
        // For non-rent plots the renewal value is ignored and only the period is passed.
        return mode == Plot.Mode.RENT ? Math.max(period, renewal) : period;
    }

    /** Lang key of what still blocks saving, or null when the draft is complete. */
    String problem(long areaLimit) {
        if (!selected()) {
            return "setup.need-corners";
        }
        // An area limit of zero or less turns the size check off.
        if (areaLimit > 0 && area() > areaLimit) {
            return "setup.too-large";
        }
        return null;
    }

    /** Realizes a complete draft with the given id, spanning full bounds when asked. */
    Plot toPlot(String id, int worldMinY, int worldMaxY) {
        if (!selected()) {
            throw new IllegalStateException("no selection");
        }
        // Without fullHeight, the first corner's y becomes the lower bound and the second's the
        // upper, as given; x and z are passed in corner order.
        int minY = fullHeight ? worldMinY : first.y();
        int maxY = fullHeight ? worldMaxY : second.y();
        return new Plot(id, world,
                first.x(), minY, first.z(), second.x(), maxY, second.z(),
                mode, price, period, maxAhead());
    }

    /** Parses a non-negative price, accepting comma decimals. */
    static double parsePrice(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("price");
        }
        double price;
        try {
            // The comma swap lets "2,5" parse as 2.5; grouped input such as "1,000.5" becomes
            // "1.000.5" and is rejected.
            price = Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("price", e);
        }
        if (!Double.isFinite(price) || price < 0) {
            throw new IllegalArgumentException("price");
        }
        return price;
    }

    /** Validates a custom name; null or blank yields null. */
    static String cleanName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String id = name.trim().toLowerCase(Locale.ROOT);
        // Checked after trimming and lowercasing, so " Market_1 " becomes "market_1"; other
        // characters, or more than 32 of them, are rejected.
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("name");
        }
        return id;
    }

    /** Next free auto id: prefix-1, prefix-2, … skipping the ones already taken. */
    static String nextName(String prefix, Predicate<String> taken) {
        // Disallowed characters are dropped, an empty result falls back to "plot", and the base is
        // cut to 24 characters so base, hyphen and a counter of up to seven digits fit cleanName's
        // 32-character rule.
        String base = prefix.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (base.isEmpty()) {
            base = "plot";
        }
        if (base.length() > 24) {
            base = base.substring(0, 24);
        }
        // The counter has no upper bound; the first id the predicate reports as free is returned,
        // e.g. "plot-3" when 1 and 2 are taken.
        for (int n = 1; ; n++) {
            String id = base + "-" + n;
            if (!taken.test(id)) {
                return id;
            }
        }
    }
}
