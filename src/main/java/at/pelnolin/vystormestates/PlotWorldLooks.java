/*
 * Draws colored dust particles along nearby plot edges for each player and keeps one floating text
 * display per nearby plot, both driven by repeated tick calls. tickEdges and show share a
 * ground-height cache keyed by world and block column. displays and shownText hold the spawned
 * TextDisplay and the last plain text sent, per lowercased plot name. reload restores default
 * colors, clamps every setting and clears both caches. Each display carries a marker key, so sweep
 * can find marked displays this instance is not tracking.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.visual.Point3;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.TextDisplay;

final class PlotWorldLooks {
    private final EstatesPlugin plugin;
    private final NamespacedKey marker;
    private final java.util.Map<PlotLooks.State, Integer> colors = new java.util.EnumMap<>(PlotLooks.DEFAULT_COLORS);
    private int edgeRadius = 24;
    private int edgeBudget = 450;
    private int hologramRadius = 32;
    private double edgeMinDistance = 2.0;
    private float edgeSize = 0.7f;
    private double edgeHeight = 3.0;
    private final java.util.Map<String, TextDisplay> displays = new java.util.HashMap<>();

    /**
     * Last plain text pushed per key, so unchanged text is not sent again.
     */
    private final java.util.Map<String, String> shownText = new java.util.HashMap<>();

    /**
     * Maps "world;x;z" to the highest block Y and the time it was cached in milliseconds.
     */
    private final java.util.Map<String, long[]> ground = new java.util.HashMap<>();

    PlotWorldLooks(EstatesPlugin plugin) { this.plugin = plugin; this.marker = new NamespacedKey(plugin.owner(), "plot_hologram"); }

    void reload(org.bukkit.configuration.ConfigurationSection c) {
        colors.clear(); colors.putAll(PlotLooks.DEFAULT_COLORS);
        // The key comes from the state name in lowercase with '_' turned into '-', so a state A_B
        // reads edges.colors.a-b.
        for (var state : PlotLooks.State.values())
            colors.put(state, PlotLooks.color(c.getString("edges.colors." + state.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-')), PlotLooks.DEFAULT_COLORS.get(state)));
        // Out-of-range values are pulled to the nearest bound, so a radius of 200 becomes 96.
        edgeRadius = Math.clamp(c.getInt("edges.radius", 24), 4, 96);
        edgeMinDistance = Math.clamp(c.getDouble("edges.min-distance", 2.0), 0.0, 24.0);
        edgeSize = (float) Math.clamp(c.getDouble("edges.particle-size", 0.7), 0.3, 3.0);
        edgeBudget = Math.clamp(c.getInt("edges.max-particles", 450), 30, 4000);
        edgeHeight = Math.clamp(c.getDouble("edges.height", 3.0), 1.0, 8.0);
        hologramRadius = Math.clamp(c.getInt("holograms.radius", 32), 8, 128);
        // Clearing shownText forces the hologram text to be pushed again on the next tick.
        ground.clear(); shownText.clear();
    }

    int color(PlotLooks.State state) { return colors.getOrDefault(state, 0xFFFFFF); }

    void tickEdges() {
        if (!EstatesPlugin.enabled(plugin, at.pelnolin.vystormestates.Feature.EDGES)) return;
        // Bounds cache growth by dropping every entry once it passes 50000.
        if (ground.size() > 50_000) ground.clear();
        long now = System.currentTimeMillis();
        for (var player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() == org.bukkit.GameMode.SPECTATOR) continue;
            var eye = player.getLocation();
            var world = eye.getWorld();
            // One particle budget per player, shared across all of that player's nearby plots.
            int left = edgeBudget;
            for (var plot : plugin.setupMenus().nearby(player, edgeRadius, 12)) {
                if (left <= 0) break;
                var points = PlotLooks.edgePoints(plot, eye.getX(), eye.getZ(), edgeRadius, edgeMinDistance, 1,
                        Math.max(1, left / (int) java.lang.Math.ceil(edgeHeight)));
                if (points.isEmpty()) continue;
                var drawn = new java.util.ArrayList<Point3>();
                for (var point : points) {
                    // points on the far edge take their ground from the last block inside the plot
                    int px = (int) java.lang.Math.floor(point[0]) - (point[0] == plot.maxX + 1 ? 1 : 0);
                    int pz = (int) java.lang.Math.floor(point[1]) - (point[1] == plot.maxZ + 1 ? 1 : 0);
                    int top = groundY(world, px, pz, now);
                    // Columns in unloaded chunks give no ground, so their points are skipped.
                    if (top == Integer.MIN_VALUE) continue;
                    // Particles start one block above ground, clamped into the plot's own Y range.
                    double base = java.lang.Math.clamp(top + 1, plot.minY, plot.maxY + 1);
                    for (double y = 0.3; y < edgeHeight; y++)
                        drawn.add(new Point3(point[0], base + y, point[1]));
                }
                if (drawn.isEmpty()) continue;
                // Only particles actually drawn are taken from the budget.
                left -= drawn.size();
                var state = PlotLooks.state(plot, player.getUniqueId(), plugin.resaleEnabled());
                var dust = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(color(state)), edgeSize);
                // A failure here returns, which stops edge drawing for all remaining players this
                // tick, not just this plot.
                try { plugin.core().particle().visuals().particles(player, org.bukkit.Particle.DUST, drawn, dust); }
                catch (RuntimeException | LinkageError unsupported) {
                    plugin.getLogger().fine("Edge particles not drawn: " + unsupported);
                    return;
                }
            }
        }
    }

    /**
     * A cached height stays valid for 60 seconds; an unloaded chunk returns Integer.MIN_VALUE
     * without caching, so it is retried on the next call.
     */
    private int groundY(org.bukkit.World world, int x, int z, long now) {
        var key = world.getName() + ";" + x + ";" + z;
        long[] cached = ground.get(key);
        if (cached != null && now - cached[1] < 60_000) return (int) cached[0];
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        int y = world.getHighestBlockYAt(x, z, org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES);
        ground.put(key, new long[]{y, now});
        return y;
    }

    void tickHolograms() {
        // Turning the feature off removes every tracked display.
        if (!EstatesPlugin.enabled(plugin, at.pelnolin.vystormestates.Feature.HOLOGRAMS)) { removeAll(); return; }
        var wanted = new java.util.HashSet<String>();
        long now = System.currentTimeMillis();
        for (var player : Bukkit.getOnlinePlayers()) for (var plot : plugin.setupMenus().nearby(player, hologramRadius, 24)) {
            var key = plot.name.toLowerCase(java.util.Locale.ROOT);
            // Each plot is shown once per tick even when several players are near it.
            if (!wanted.add(key)) continue;
            try { show(plot, key, now); }
            catch (RuntimeException | LinkageError unsupported) {
                plugin.getLogger().fine("Hologram not shown: " + unsupported);
                // Dropping the key lets the loop below remove any existing display for this plot.
                wanted.remove(key);
            }
        }
        // The keys are copied because remove changes displays while iterating.
        for (var key : java.util.List.copyOf(displays.keySet())) if (!wanted.contains(key)) remove(key);
    }

    private void show(Plot plot, String key, long now) {
        var world = Bukkit.getWorld(plot.world);
        if (world == null) return;
        int[] pivot = PlotLooks.corner(plot);
        // An unloaded pivot chunk removes the display rather than leaving it in place.
        if (!world.isChunkLoaded(pivot[0] >> 4, pivot[1] >> 4)) { remove(key); return; }
        int ground = groundY(world, pivot[0], pivot[1], now);
        if (ground == Integer.MIN_VALUE) return;

        // The anchor is centered on the pivot block, 2.4 above ground, and clamped to the plot's Y
        // range.
        var anchor = new org.bukkit.Location(world, pivot[0] + 0.5,
                java.lang.Math.clamp(ground + 2.4, plot.minY + 1.0, plot.maxY + 1.4), pivot[1] + 0.5);
        var display = displays.get(key);
        // A display is respawned when it is invalid, in another world, or more than 0.5 blocks
        // from the anchor (0.25 squared).
        if (display != null && (!display.isValid() || !display.getWorld().equals(world)
                || display.getLocation().distanceSquared(anchor) > 0.25)) {
            display.remove(); display = null; shownText.remove(key);
        }
        if (display == null) {
            display = world.spawn(anchor, TextDisplay.class);
            // Not persistent, so it is not saved with the chunk; the marker lets sweep recognize
            // it.
            display.setPersistent(false);
            display.setBillboard(org.bukkit.entity.Display.Billboard.CENTER);
            display.setShadowed(true);
            display.getPersistentDataContainer().set(marker, org.bukkit.persistence.PersistentDataType.STRING, plot.name);
            displays.put(key, display);
        }
        var text = text(plot);
        var plain = PlainTextComponentSerializer.plainText().serialize(text);
        // only push the text when its visible content changed
        if (!plain.equals(shownText.get(key))) {
            plugin.core().compat().platform().text(display, text);
            shownText.put(key, plain);
        }
    }

    /**
     * Owned plots show an owner line plus a resale line when resale is enabled and the plot is for
     * resale; free plots show the name and a rent or buy offer.
     */
    net.kyori.adventure.text.Component text(Plot plot) {
        var lang = plugin.lang();
        var console = Bukkit.getConsoleSender();
        if (plot.owned()) {
            var owner = lang.component(console, "setup.hologram-owner",
                    "owner", plot.ownerName == null ? "?" : plot.ownerName, "name", plot.name);
            if (plugin.resaleEnabled() && plot.forResale())
                return owner.append(net.kyori.adventure.text.Component.newline())
                        .append(lang.component(console, "setup.hologram-resale", "price", plugin.money(plot.resalePrice)));
            return owner;
        }
        String offer = plot.mode == Plot.Mode.RENT
                ? lang.plain(console, "setup.hologram-rent",
                        "price", plugin.money(plot.price), "period", Durations.format(plot.period))
                : lang.plain(console, "setup.hologram-buy", "price", plugin.money(plot.price));
        return lang.component(console, "setup.hologram-free", "name", plot.name)
                .append(net.kyori.adventure.text.Component.newline())
                .append(net.kyori.adventure.text.Component.text(offer));
    }

    /**
     * Tracking is dropped even when the entity is already invalid.
     */
    private void remove(String key) {
        var display = displays.remove(key);
        shownText.remove(key);
        if (display != null && display.isValid()) display.remove();
    }

    void removeAll() { for (var key : java.util.List.copyOf(displays.keySet())) remove(key); }

    /**
     * Removes marked text displays in this world that displays does not hold.
     */
    void sweep(org.bukkit.World world) {
        for (var entity : world.getEntitiesByClass(TextDisplay.class)) {
            if (entity.getPersistentDataContainer().has(marker, org.bukkit.persistence.PersistentDataType.STRING)
                    && !displays.containsValue(entity))
                entity.remove();
        }
    }
}
