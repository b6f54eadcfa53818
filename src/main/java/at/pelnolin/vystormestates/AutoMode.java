/*
 * Keeps per-player, in-memory state for two admin workflows: laying a road grid over a selected
 * area, and scanning terrain for plot proposals. In the grid flow, command parses arguments into a
 * Preview that is shown as particle outlines. apply then writes road and border blocks in batches
 * spread over ticks, records each prior block, and registers the plots at the end; undo removes
 * unowned created plots and restores the blocks. In the detection flow, detect samples the top
 * block of every column over several ticks and hands the heights and surfaces to PlotDetector. The
 * proposals that overlap no plot are kept for accept, skip or acceptAll. All block and scan work
 * shares one job field, so only one such task runs at a time, across every player.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.visual.Point3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/// Lays out road grids over a selection and detects buildable plots out of the terrain.
/// Grids are previewed before they are applied; detected plots are accepted or skipped explicitly.
final class AutoMode {

    /// One block change recorded so `undo` can put it back.
    record Change(int x, int y, int z, BlockData before) {}

    /**
     * A rectangle of columns in a named world; the corners may come in either order, because the
     * methods that use it take absolute differences or minimums.
     */
    record Area(String world, int x1, int z1, int x2, int z2) {

        /**
         * Counts both ends, so reversed corners give the same result: x1=10, x2=0 and z1=0, z2=4
         * give 11 * 5 = 55 columns. The long arithmetic keeps a huge selection from overflowing
         * int before it is compared with the configured maximum.
         */
        long columns() {
            return (Math.abs(x2 - x1) + 1L) * (Math.abs(z2 - z1) + 1L);
        }
    }

    /// The plot terms a preview is computed against, frozen so `apply` keeps them.
    record Terms(Plot.Mode mode, double price, long period, long maxAhead, boolean fullHeight) {}

    /// A computed district awaiting confirmation.
    record Preview(Area area, AutoGrid grid, List<AutoGrid.Rect> plots, Material road, Material border, Terms terms) {}

    /// The last applied district, kept for `undo`.
    record Applied(String world, List<Change> changes, List<Plot> created) {}

    /// Proposals from a scan, kept while the menu works through them.
    record Detection(String world, List<PlotDetector.Proposal> proposals, Terms terms) {}

    /**
     * Supplies config, language messages, plot registration, overlap checks and the scheduler
     * owner for every step here.
     */
    private final EstatesPlugin plugin;
    /**
     * At most one pending grid per player; a new preview replaces the old one, and apply, cancel
     * or forget removes it.
     */
    private final Map<UUID, Preview> previews = new HashMap<>();
    /**
     * Only the most recent apply per player can be undone, because a later apply overwrites this
     * entry.
     */
    private final Map<UUID, Applied> applied = new HashMap<>();
    /**
     * The proposal lists stored here are mutable ArrayLists, which accept, skip and acceptAll
     * shrink in place.
     */
    private final Map<UUID, Detection> detections = new HashMap<>();
    /// The running block or scan task, if any.
    private BukkitTask job;
    /**
     * One particle outline task per player; outline cancels the previous one before it starts
     * another.
     */
    private final Map<UUID, BukkitTask> outlines = new HashMap<>();

    AutoMode(EstatesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Shared across all players: while any apply, undo or scan is running, the others are refused
     * with the busy message.
     */
    boolean busy() {
        return job != null;
    }

    /**
     * Cancels the shared job and every outline, but leaves previews, applied records and
     * detections in the maps.
     */
    void stop() {
        if (job != null) {
            job.cancel();
        }

        job = null;
        outlines.values().forEach(BukkitTask::cancel);
        outlines.clear();
    }

    /**
     * Drops a player's outline, pending grid and detection; the undo record in applied is left so
     * a later undo still works.
     */
    void forget(UUID player) {
        BukkitTask outline = outlines.remove(player);

        if (outline != null) {
            outline.cancel();
        }

        previews.remove(player);
        detections.remove(player);
    }

    /// The plot terms a district gets. The setup bar's draft overrides the
    /// config defaults per player; with no draft the config stands.
    private Terms terms(Player player, String prefix) {
        // A per-player draft from the setup bar wins over config; when there is no setup bar, the
        // config path is used.
        PlotDraft draft = plugin.setupBar() == null ? null : plugin.setupBar().draft(player);

        if (draft != null) {
            return new Terms(draft.mode(), draft.price(), draft.period(), draft.maxAhead(), draft.fullHeight());
        }

        // The period and max-ahead values come from the shared defaults section, while price and
        // mode come from the section named by prefix ("auto-grid" or "auto-detect").
        FileConfiguration config = plugin.getConfig();
        long period;

        try {
            period = Durations.parse(config.getString("defaults.period", "7d"));
        } catch (IllegalArgumentException bad) {
            // A fixed fallback, used when the configured period string fails to parse.
            period = 604_800_000L;
        }

        long ahead;

        try {
            ahead = Durations.parse(config.getString("defaults.max-ahead", "30d"));
        } catch (IllegalArgumentException bad) {
            ahead = 2_592_000_000L;
        }

        // A negative price becomes 0, and a NaN or infinite one also becomes 0, in the return
        // below.
        double price = config.getDouble(prefix + ".price", 0.0);

        // Any mode other than "rent" (case-insensitive) means BUY, and max-ahead is raised to at
        // least the period, so a config with max-ahead below period yields maxAhead == period.
        return new Terms("rent".equalsIgnoreCase(config.getString(prefix + ".mode", "buy")) ? Plot.Mode.RENT : Plot.Mode.BUY,
                Double.isFinite(price) ? Math.max(0.0, price) : 0.0,
                period,
                Math.max(period, ahead),
                config.getBoolean("defaults.full-height", true));
    }

    /**
     * Dispatches on args[1]; args[0] is not read. Any word other than apply, undo or cancel is
     * taken as the grid size and goes to preview.
     */
    void command(Player player, String[] args) {
        if (!player.hasPermission("vystormestates.admin")) {
            plugin.lang().send(player, "denied");
            return;
        }

        if (!EstatesPlugin.enabled(plugin, Feature.AUTO_GRID)) {
            plugin.lang().send(player, "feature-off");
            return;
        }

        // With no subcommand this is the empty string, which selects the help message.
        String first = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        switch (first) {
        case "apply" -> apply(player);
        case "undo" -> undo(player);
        // Clears only the grid preview and its outline; a detection in progress or kept for review
        // is untouched.
        case "cancel" -> {
            boolean had = previews.remove(player.getUniqueId()) != null;
            BukkitTask outline = outlines.remove(player.getUniqueId());

            if (outline != null) {
                outline.cancel();
            }

            plugin.lang().send(player, had ? "setup.auto-cancelled" : "setup.auto-none");
        }
        case "" -> plugin.lang().send(player, "setup.auto-help");
        default -> preview(player, args);
        }
    }

    /// `auto <size> [road-width] [road-block] [border-block]`, over the selection.
    private void preview(Player player, String[] args) {
        // A selection is required here, unlike detect, which falls back to a square around the
        // player.
        Area area = plugin.selectedArea(player);

        if (area == null) {
            plugin.lang().send(player, "setup.auto-need-area");
            return;
        }

        // The size check runs before any argument parsing, so an oversized selection is refused
        // even when the arguments are bad.
        long max = plugin.getConfig().getLong("auto-grid.max-columns", 262_144);

        if (area.columns() > max) {
            plugin.lang().send(player, "setup.auto-too-large", "area", area.columns(), "max", max);
            return;
        }

        // args[1] is parsed as the plot size; the road width comes from args[2] or, when it is
        // absent, from the config default of 5.
        final int size;
        final int road;

        try {
            size = Integer.parseInt(args[1]);
            road = args.length > 2 ? Integer.parseInt(args[2]) : plugin.getConfig().getInt("auto-grid.road-width", 5);
        } catch (NumberFormatException wrong) {
            plugin.lang().send(player, "setup.auto-bad");
            return;
        }

        // The road block must be a real solid block, while the border may be "none" or "air"
        // (optional = true), which later skips border placement.
        Material roadBlock = block(args.length > 3 ? args[3] : plugin.getConfig().getString("auto-grid.road-block", "STONE_BRICKS"), false);
        Material border = block(args.length > 4 ? args[4] : plugin.getConfig().getString("auto-grid.border-block", "SMOOTH_STONE_SLAB"), true);

        if (roadBlock == null) {
            plugin.lang().send(player, "setup.auto-bad-block", "block", args.length > 3 ? args[3] : "road-block");
            return;
        }

        if (border == null) {
            plugin.lang().send(player, "setup.auto-bad-block", "block", args.length > 4 ? args[4] : "border-block");
            return;
        }

        AutoGrid grid;

        try {
            // AutoGrid.layout signals bad size or width values by throwing
            // IllegalArgumentException, which is reported the same way as a parse failure.
            grid = AutoGrid.layout(area.x1(), area.z1(), area.x2(), area.z2(), size, road);
        } catch (IllegalArgumentException wrong) {
            plugin.lang().send(player, "setup.auto-bad");
            return;
        }

        if (grid.empty()) {
            plugin.lang().send(player, "setup.auto-nothing");
            return;
        }

        // An unloaded or missing world is reported as a missing selection.
        World world = Bukkit.getWorld(area.world());

        if (world == null) {
            plugin.lang().send(player, "setup.auto-need-area");
            return;
        }

        // The terms are frozen into the Preview here, so later setup-bar edits do not change what
        // apply creates.
        Terms terms = terms(player, "auto-grid");

        // Each grid cell is probed as a temporary Plot; cells that would overlap an existing plot
        // are dropped and counted, but the road layout itself keeps its full extent.
        List<AutoGrid.Rect> free = new ArrayList<>();
        int skipped = 0;

        for (AutoGrid.Rect rect : grid.plots()) {
            if (plugin.overlapping(plot("probe", world, rect, terms)) != null) {
                skipped++;
                continue;
            }

            free.add(rect);
        }

        if (free.isEmpty()) {
            plugin.lang().send(player, "setup.auto-nothing");
            return;
        }

        // Stores the filtered plots, not grid.plots(), so apply creates only cells that were free
        // when the preview was made.
        previews.put(player.getUniqueId(), new Preview(area, grid, free, roadBlock, border, terms));
        plugin.lang().send(player, "setup.auto-preview", "count", free.size(), "size", size, "roads", grid.roadColumns());

        if (skipped > 0) {
            plugin.lang().send(player, "setup.auto-skipped", "count", skipped);
        }

        // Show what confirming would lay down before anyone commits to it.
        outline(player, area.world(), free, 0x3FBF5F, 60);
    }

    /**
     * Resolves a block name for the road or border: null in gives null out; "none" or "air" give
     * AIR only when optional; otherwise Material.matchMaterial must find a block type that is not
     * air.
     */
    static Material block(String name, boolean optional) {
        if (name == null) {
            return null;
        }

        if (optional && (name.equalsIgnoreCase("none") || name.equalsIgnoreCase("air"))) {
            return Material.AIR;
        }

        // The name is trimmed only for matching, so " air " does not hit the optional shortcut
        // above and is rejected as an air block.
        Material material = Material.matchMaterial(name.trim());

        // Non-block items and air variants give null, which the callers report as a bad block.
        return material == null || !material.isBlock() || material.isAir() ? null : material;
    }

    /**
     * Builds a Plot over the rectangle's x and z bounds with a y range chosen by the terms; it is
     * used both as an overlap probe and as the real plot.
     */
    private Plot plot(String name, World world, AutoGrid.Rect rect, Terms terms) {
        // Full height spans the whole world, min height to max height - 1; otherwise these zeros
        // are replaced just below.
        int y1 = terms.fullHeight() ? world.getMinHeight() : 0;
        int y2 = terms.fullHeight() ? world.getMaxHeight() - 1 : 0;

        if (!terms.fullHeight()) {
            // Span a margin below and above the ground level at the plot's corner.
            int ground = world.isChunkLoaded(rect.minX() >> 4, rect.minZ() >> 4)
                    ? world.getHighestBlockYAt(rect.minX(), rect.minZ()) : 64;

            // Example: ground at 70 gives y 54 to 118, each clamped to the world limits. A corner
            // in an unloaded chunk uses 64, so probing does not load chunks.
            y1 = Math.max(world.getMinHeight(), ground - 16);
            y2 = Math.min(world.getMaxHeight() - 1, ground + 48);
        }

        return new Plot(name, world.getName(), rect.minX(), y1, rect.minZ(), rect.maxX(), y2, rect.maxZ(),
                terms.mode(), terms.price(), terms.period(), terms.maxAhead());
    }

    /**
     * Applying consumes the preview even if it later yields no plots, so it cannot run twice.
     */
    private void apply(Player player) {
        Preview preview = previews.get(player.getUniqueId());

        if (preview == null) {
            plugin.lang().send(player, "setup.auto-none");
            return;
        }

        if (busy()) {
            plugin.lang().send(player, "setup.auto-busy");
            return;
        }

        World world = Bukkit.getWorld(preview.area().world());

        if (world == null) {
            plugin.lang().send(player, "setup.auto-none");
            return;
        }

        // Removed before the task starts; if the job is cancelled by stop, the preview is gone and
        // no applied record is written.
        previews.remove(player.getUniqueId());

        // Flatten the road and border columns into one list of block writes.
        AutoGrid.Rect span = preview.grid().span();
        // Each entry is {x, z, 1 for border or 0 for road}, walked over the grid's whole span so
        // the job only has to index a list.
        List<long[]> columns = new ArrayList<>();

        for (int x = span.minX(); x <= span.maxX(); x++) {
            for (int z = span.minZ(); z <= span.maxZ(); z++) {
                AutoGrid.Kind kind = preview.grid().kind(x, z);

                if (kind == AutoGrid.Kind.ROAD || kind == AutoGrid.Kind.BORDER) {
                    columns.add(new long[] {x, z, kind == AutoGrid.Kind.BORDER ? 1 : 0});
                }
            }
        }

        List<Change> changes = new ArrayList<>();
        // Config values are clamped to 16..16384 columns per tick, so 5 becomes 16 and 100000
        // becomes 16384.
        int perTick = Math.clamp(plugin.getConfig().getInt("auto-grid.columns-per-tick", 1024), 16, 16384);
        BlockData road = preview.road().createBlockData();
        // A null border data means the border was given as air, and border columns then get only
        // the road block.
        BlockData border = preview.border().isAir() ? null : preview.border().createBlockData();
        // A one-element array so the repeating lambda can advance the cursor between ticks.
        int[] next = {0};

        plugin.lang().send(player, "setup.auto-running", "total", columns.size());

        // Runs every tick from the next tick on. Each run handles up to perTick columns and
        // returns early until the list is exhausted, then creates the plots on the final run.
        job = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            int end = Math.min(columns.size(), next[0] + perTick);

            while (next[0] < end) {
                long[] column = columns.get(next[0]);
                // The top is taken from the MOTION_BLOCKING_NO_LEAVES heightmap, so the road
                // replaces the surface under trees rather than the leaves.
                Block top = world.getHighestBlockAt((int) column[0], (int) column[1], HeightMap.MOTION_BLOCKING_NO_LEAVES);

                // The surface block itself is replaced by road; an air top, as in an empty column,
                // is left alone.
                if (!top.getType().isAir()) {
                    set(changes, top, road);
                }

                // The border is laid one block above the road, and only where that spot is air or
                // passable, so no solid block is overwritten.
                if (column[2] == 1 && border != null) {
                    Block above = top.getRelative(0, 1, 0);

                    if (above.getType().isAir() || above.isPassable()) {
                        set(changes, above, border);
                    }
                }

                next[0]++;
            }

            // Not done yet: the task keeps running and resumes from next[0] on the following tick.
            if (next[0] < columns.size()) {
                return;
            }

            // Clearing job lets busy() go false before the plots are registered, on the same tick.
            job.cancel();
            job = null;

            // Create the plots once all roads are laid.
            List<Plot> created = new ArrayList<>();
            // Names are drawn one at a time, with nameInUse consulted, so each new plot gets a
            // distinct prefixed name.
            String prefix = plugin.getConfig().getString("auto-grid.name-prefix", "lot");

            for (AutoGrid.Rect rect : preview.plots()) {
                Plot plot = plot(PlotDraft.nextName(prefix, plugin::nameInUse), world, rect, preview.terms());

                // Overlap is checked again because plots may have been added since the preview; an
                // overlapping cell is skipped silently.
                if (plugin.overlapping(plot) != null) {
                    continue;
                }

                // Passing false to addPlot, and saving once below, keeps to a single save for the
                // whole district; a null result means the plot was added.
                if (plugin.addPlot(plot, false) == null) {
                    created.add(plot);
                }
            }

            plugin.save();
            // Stored even when the player is offline, so an undo is still possible later.
            applied.put(player.getUniqueId(), new Applied(world.getName(), changes, created));

            if (player.isOnline()) {
                plugin.lang().send(player, "setup.auto-done", "count", created.size(), "blocks", changes.size());
            }
        }, 1L, 1L);
    }

    /**
     * Records the block's current data before writing, and writes with physics off (false), so
     * neighbours do not react mid-batch.
     */
    private static void set(List<Change> changes, Block block, BlockData data) {
        changes.add(new Change(block.getX(), block.getY(), block.getZ(), block.getBlockData()));
        block.setBlockData(data, false);
    }

    /**
     * Removes the last applied district's unowned plots right away, then restores the recorded
     * blocks over several ticks through the shared job.
     */
    private void undo(Player player) {
        Applied last = applied.get(player.getUniqueId());

        if (last == null) {
            plugin.lang().send(player, "setup.auto-none");
            return;
        }

        if (busy()) {
            plugin.lang().send(player, "setup.auto-busy");
            return;
        }

        World world = Bukkit.getWorld(last.world());

        if (world == null) {
            plugin.lang().send(player, "setup.auto-none");
            return;
        }

        // The record is taken before restoring starts, so a second undo reports that nothing is
        // left.
        applied.remove(player.getUniqueId());

        // Remove the created plots first; owned ones are kept.
        int[] counts = {0, 0};

        // counts[0] counts plots removed; counts[1] counts plots kept, for example because
        // removeUnowned refused an owned one. Either way their blocks are still restored.
        for (Plot plot : last.created()) {
            if (plugin.removeUnowned(null, plot)) {
                counts[0]++;
            } else {
                counts[1]++;
            }
        }

        plugin.save();

        // The same 16..16384 clamp as apply, read from the same config key.
        int perTick = Math.clamp(plugin.getConfig().getInt("auto-grid.columns-per-tick", 1024), 16, 16384);
        List<Change> changes = last.changes();
        // Restore newest first, reversing the order the changes were made.
        int[] next = {changes.size() - 1};

        job = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            // Example: 2000 changes and perTick 1024 restore entries 1999..976 on the first tick
            // (stop 975), then 975..0 on the next (stop -1).
            int stop = Math.max(-1, next[0] - perTick);

            while (next[0] > stop) {
                Change change = changes.get(next[0]);

                // Restoring with physics off matches how the blocks were written; newest first
                // means that if a block was recorded twice, its earliest state is written last.
                world.getBlockAt(change.x(), change.y(), change.z()).setBlockData(change.before(), false);
                next[0]--;
            }

            if (next[0] >= 0) {
                return;
            }

            job.cancel();
            job = null;

            if (player.isOnline()) {
                plugin.lang().send(player, "setup.auto-undone", "blocks", changes.size(), "count", counts[0], "kept", counts[1]);
            }
        }, 1L, 1L);
    }

    /**
     * Dispatches detection subcommands from args[1]; args[2] is a 1-based proposal number.
     */
    void detectCommand(Player player, String[] args) {
        if (!player.hasPermission("vystormestates.admin")) {
            plugin.lang().send(player, "denied");
            return;
        }

        if (!EstatesPlugin.enabled(plugin, Feature.DETECTION)) {
            plugin.lang().send(player, "feature-off");
            return;
        }

        // An empty or unknown subcommand starts a new scan.
        String first = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        int number = -1;

        if (args.length > 2) {
            try {
                // "3" becomes index 2; a non-number or a missing argument stays at -1, which
                // accept and skip reject as no proposal.
                number = Integer.parseInt(args[2]) - 1;
            } catch (NumberFormatException ignored) {
                number = -1;
            }
        }

        switch (first) {
        case "list" -> plugin.setupMenus().openProposals(player);
        case "accept" -> accept(player, number);
        case "skip" -> skip(player, number);
        case "all" -> acceptAll(player);
        case "cancel" -> {
            // Cancel also drops any pending grid preview and outline, since forget clears both
            // maps.
            forget(player.getUniqueId());
            plugin.lang().send(player, "setup.auto-cancelled");
        }
        default -> detect(player);
        }
    }

    /// Scans the selection (or a square around the player) and proposes plots.
    void detect(Player player) {
        // Permission and feature are checked again because this method can also be called
        // directly, not only through detectCommand.
        if (!player.hasPermission("vystormestates.admin")) {
            plugin.lang().send(player, "denied");
            return;
        }

        if (!EstatesPlugin.enabled(plugin, Feature.DETECTION)) {
            plugin.lang().send(player, "feature-off");
            return;
        }

        // Only the shared job is checked; a previous detection for this player is replaced when
        // this scan finishes.
        if (busy()) {
            plugin.lang().send(player, "setup.auto-busy");
            return;
        }

        FileConfiguration config = plugin.getConfig();
        Area area = plugin.selectedArea(player);

        // A selection in another world is ignored in favour of the square around the player.
        if (area == null || !area.world().equals(player.getWorld().getName())) {
            // The radius is clamped to 8..256; the default 64 gives a 129 by 129 square, which is
            // 16641 columns.
            int radius = Math.clamp(config.getInt("auto-detect.radius", 64), 8, 256);
            int x = player.getLocation().getBlockX();
            int z = player.getLocation().getBlockZ();

            area = new Area(player.getWorld().getName(), x - radius, z - radius, x + radius, z + radius);
        }

        long max = config.getLong("auto-detect.max-columns", 65_536);

        if (area.columns() > max) {
            plugin.lang().send(player, "setup.auto-too-large", "area", area.columns(), "max", max);
            return;
        }

        World world = Bukkit.getWorld(area.world());

        if (world == null) {
            return;
        }

        // Names are upper-cased to compare with Material names, which the scan passes in as
        // top.getType().name().
        Set<String> roads = new LinkedHashSet<>();

        for (String name : config.getStringList("auto-detect.road-blocks")) {
            roads.add(name.trim().toUpperCase(Locale.ROOT));
        }

        // An empty or missing list falls back to these built-in road materials.
        if (roads.isEmpty()) {
            roads.addAll(List.of("DIRT_PATH", "GRAVEL", "COBBLESTONE", "STONE_BRICKS", "SMOOTH_STONE",
                    "ANDESITE", "POLISHED_ANDESITE"));
        }

        int minX = Math.min(area.x1(), area.x2());
        int minZ = Math.min(area.z1(), area.z2());
        // Row-major layout: index i maps to x = minX + i % width and z = minZ + i / width.
        int width = Math.abs(area.x2() - area.x1()) + 1;
        int length = Math.abs(area.z2() - area.z1()) + 1;
        // Heights of unloaded columns stay at the array default of 0; their surface is marked
        // UNKNOWN.
        int[] heights = new int[width * length];
        PlotDetector.Surface[] surfaces = new PlotDetector.Surface[width * length];
        // Clamped to 64..32768 columns per tick.
        int perTick = Math.clamp(config.getInt("auto-detect.columns-per-tick", 4096), 64, 32768);
        // Each detector setting is clamped to a fixed range, so an out-of-range config value is
        // pulled to the nearest bound rather than rejected.
        PlotDetector.Settings settings = new PlotDetector.Settings(
                Math.clamp(config.getInt("auto-detect.plot-size", 16), 4, 128),
                Math.clamp(config.getInt("auto-detect.max-slope", 3), 0, 64),
                Math.clamp(config.getInt("auto-detect.margin", 3), 0, 16),
                Math.clamp(config.getInt("auto-detect.building-min", 3), 1, 64),
                Math.clamp(config.getInt("auto-detect.building-max", 48), 4, 256),
                Math.clamp(config.getInt("auto-detect.limit", 40), 1, 200));
        // The terms are frozen now and kept with the proposals, so an accept later uses these
        // values.
        Terms terms = terms(player, "auto-detect");
        int[] next = {0};
        int[] unloaded = {0};
        String worldName = area.world();

        plugin.lang().send(player, "setup.detect-scanning", "width", width, "length", length);

        // Same batching as apply: each tick reads up to perTick columns, and the last run builds
        // the terrain and runs the detector.
        job = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            int end = Math.min(heights.length, next[0] + perTick);

            while (next[0] < end) {
                // Example: with width 3, index 5 gives x = minX + 2 and z = minZ + 1.
                int x = minX + next[0] % width;
                int z = minZ + next[0] / width;

                // Columns in unloaded chunks are not read, so the scan does not load
                // chunks; they are marked as unknown ground.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    surfaces[next[0]] = PlotDetector.Surface.UNKNOWN;
                    unloaded[0]++;
                } else {
                    // This scan uses MOTION_BLOCKING, so leaves count as the surface here, unlike
                    // the road placement in apply.
                    Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);

                    heights[next[0]] = top.getY();
                    surfaces[next[0]] = PlotDetector.surface(top.getType().name(), roads);
                }

                next[0]++;
            }

            if (next[0] < heights.length) {
                return;
            }

            // The job is freed before the offline check, so a player leaving mid-scan does not
            // block later scans.
            job.cancel();
            job = null;

            if (!player.isOnline()) {
                return;
            }

            PlotDetector.Terrain terrain = new PlotDetector.Terrain(minX, minZ, width, length, heights, surfaces);

            // Called on the terrain before detection runs, so the detector sees the terrain after
            // this step.
            PlotDetector.liftRaisedRoads(terrain);

            List<PlotDetector.Proposal> found = new ArrayList<>();

            // Proposals overlapping an existing plot are dropped; the rest keep the detector's
            // order, which is the order the menu numbers.
            for (PlotDetector.Proposal proposal : PlotDetector.detect(terrain, settings)) {
                if (plugin.overlapping(plot("probe", world, proposal.rect(), terms)) == null) {
                    found.add(proposal);
                }
            }

            if (unloaded[0] > 0) {
                plugin.lang().send(player, "setup.detect-unloaded", "count", unloaded[0]);
            }

            if (found.isEmpty()) {
                detections.remove(player.getUniqueId());
                plugin.lang().send(player, "setup.detect-none");
                return;
            }

            // Replaces any earlier detection; the ArrayList stays mutable for accept and skip.
            detections.put(player.getUniqueId(), new Detection(worldName, found, terms));

            long buildings = found.stream().filter(p -> p.kind() == PlotDetector.Kind.BUILDING).count();

            plugin.lang().send(player, "setup.detect-found", "count", found.size(), "buildings", buildings);
            showAll(player);
            plugin.setupMenus().openProposals(player);
        }, 1L, 1L);
    }

    /// The proposals still open for a player, for the review menu.
    List<PlotDetector.Proposal> proposals(Player player) {
        // Returns an immutable copy, so the menu cannot change the stored list, and indices match
        // only until the next accept or skip.
        Detection d = detections.get(player.getUniqueId());

        return d == null ? List.of() : List.copyOf(d.proposals());
    }

    /**
     * index is 0-based. On success the proposal is removed, which shifts every later proposal down
     * by one.
     */
    void accept(Player player, int index) {
        Detection d = detections.get(player.getUniqueId());

        // A negative index from an unparsable number lands here too.
        if (d == null || index < 0 || index >= d.proposals().size()) {
            plugin.lang().send(player, "setup.detect-none");
            return;
        }

        World world = Bukkit.getWorld(d.world());

        if (world == null) {
            return;
        }

        PlotDetector.Proposal proposal = d.proposals().get(index);
        // The name is drawn before the overlap check, so a rejected proposal does not register a
        // plot.
        Plot plot = plot(PlotDraft.nextName(plugin.getConfig().getString("auto-detect.name-prefix", "lot"),
                plugin::nameInUse), world, proposal.rect(), d.terms());
        Plot overlap = plugin.overlapping(plot);

        if (overlap != null) {
            plugin.lang().send(player, "overlap", "name", overlap.name);
            return;
        }

        // Passing true to addPlot, as opposed to apply's false; a non-null result is a language
        // key that is sent as the error.
        String error = plugin.addPlot(plot, true);

        if (error != null) {
            plugin.lang().send(player, error, "name", plot.name);
            return;
        }

        // Only removed on success, so a failed proposal stays in place for another try or a skip.
        d.proposals().remove(index);
        plugin.lang().send(player, "setup.detect-accepted", "name", plot.name, "number", index + 1);
    }

    /**
     * Drops one proposal without creating anything; later numbers shift down by one.
     */
    void skip(Player player, int index) {
        Detection d = detections.get(player.getUniqueId());

        if (d == null || index < 0 || index >= d.proposals().size()) {
            plugin.lang().send(player, "setup.detect-none");
            return;
        }

        d.proposals().remove(index);
        plugin.lang().send(player, "setup.detect-skipped", "number", index + 1);
    }

    /// Accepts everything still proposed and clears the review.
    void acceptAll(Player player) {
        Detection d = detections.get(player.getUniqueId());

        if (d == null || d.proposals().isEmpty()) {
            plugin.lang().send(player, "setup.detect-none");
            return;
        }

        // Always accepts index 0, because each successful accept removes that entry and the next
        // one moves up.
        while (!d.proposals().isEmpty()) {
            int before = d.proposals().size();

            accept(player, 0);

            // A proposal that refused to land has to come off the list, or the loop
            // would spin on it forever.
            if (d.proposals().size() == before) {
                d.proposals().remove(0);
            }
        }
    }

    /// Highlights one proposal in particles.
    void show(Player player, int index) {
        // Bad indices and a missing detection do nothing, with no message, as this is driven from
        // the menu.
        Detection d = detections.get(player.getUniqueId());

        if (d == null || index < 0 || index >= d.proposals().size()) {
            return;
        }

        PlotDetector.Proposal proposal = d.proposals().get(index);

        // A single rectangle shown for 20 seconds; it replaces whatever outline the player had.
        outline(player, d.world(), List.of(proposal.rect()), 0xFFFFFF, 20);
    }

    /**
     * Outlines every remaining proposal for 30 seconds, right after a scan finishes.
     */
    private void showAll(Player player) {
        Detection d = detections.get(player.getUniqueId());

        if (d == null) {
            return;
        }

        outline(player, d.world(), d.proposals().stream().map(PlotDetector.Proposal::rect).toList(), 0xE3B04B, 30);
    }

    /// Outlines a set of rectangles in particles, twice a second, for `seconds`.
    void outline(Player player, String worldName, List<AutoGrid.Rect> rects, int rgb, int seconds) {
        // Any earlier outline for this player is stopped first, so only one runs at a time.
        BukkitTask previous = outlines.remove(player.getUniqueId());

        if (previous != null) {
            previous.cancel();
        }

        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(rgb), 1.2f);
        int[] runs = {0};
        // The holder lets the lambda cancel its own task, whose handle is only known after
        // runTaskTimer returns.
        BukkitTask[] handle = new BukkitTask[1];

        handle[0] = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            // Runs every 10 ticks, twice a second at the normal 20 ticks per second; seconds = 60
            // allows 120 draws. It stops early if the player goes offline or changes world.
            if (!player.isOnline() || runs[0]++ >= seconds * 2 || !player.getWorld().getName().equals(worldName)) {
                handle[0].cancel();
                // Two-argument remove: it removes the entry only if it still maps to this task, so
                // a newer outline is not dropped.
                outlines.remove(player.getUniqueId(), handle[0]);
                return;
            }

            // Only edges near the player are drawn, up to a fixed point budget.
            double px = player.getLocation().getX();
            double pz = player.getLocation().getZ();
            // All points are drawn at one height just above the player's feet, not at the ground
            // level of each rectangle.
            double y = player.getLocation().getY() + 0.3;
            List<Point3> points = new ArrayList<>();
            // The budget is shared across all rectangles; each call gets only what remains, and
            // the loop stops once 600 points are collected.
            int budget = 600;

            for (AutoGrid.Rect r : rects) {
                if (points.size() >= budget) {
                    break;
                }

                // Wraps the rectangle in a Plot at y 0, because that is the type
                // PlotLooks.edgePoints takes.
                Plot box = new Plot("outline", worldName, r.minX(), 0, r.minZ(), r.maxX(), 0, r.maxZ(),
                        Plot.Mode.BUY, 0, 1, 1);

                // Passes the player's x and z, 64.0, 1.0 and the remaining budget; each returned
                // pair is an x,z point.
                for (double[] p : PlotLooks.edgePoints(box, px, pz, 64.0, 1.0, budget - points.size())) {
                    points.add(new Point3(p[0], y, p[1]));
                }
            }

            // Nothing to draw this tick; the task keeps running until its time runs out.
            if (points.isEmpty()) {
                return;
            }

            // If the particle call throws, this outline task is cancelled instead of failing on
            // every run.
            try {
                plugin.core().particle().visuals().particles(player, Particle.DUST, points, dust);
            } catch (RuntimeException | LinkageError unsupported) {
                handle[0].cancel();
            }
        }, 0L, 10L);

        // Registered after scheduling; the first run happens no earlier than the next tick, by
        // which time the entry is in place.
        outlines.put(player.getUniqueId(), handle[0]);
    }
}
