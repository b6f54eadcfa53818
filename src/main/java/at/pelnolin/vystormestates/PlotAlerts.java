package at.pelnolin.vystormestates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player watchlists for finding estates coming onto the market. A player matches when a
 * watched plot is offered, or when any plot is offered at or below their max price.
 *
 * Each player watches at most {@link #MAX_WATCHED} plot names.
 */
final class PlotAlerts {
    /** Watched names per player. */
    static final int MAX_WATCHED = 10;

    static final class Alerts {
        final Set<String> plots = new TreeSet<>();
        double maxPrice; // 0 = no price watch

        boolean empty() {
            return plots.isEmpty() && maxPrice <= 0;
        }
    }

    private final Map<UUID, Alerts> players = new HashMap<>();
    private boolean dirty;

    /**
     * Unknown players get a fresh unstored Alerts; changes to it are not kept.
     */
    Alerts of(UUID player) {
        return players.getOrDefault(player, new Alerts());
    }

    /** Toggles a plot watch; result "on"|"off"|"full". */
    String toggle(UUID player, String plot) {
        // Names are lowercased with the root locale, so watches match regardless of case.
        String key = plot.toLowerCase(java.util.Locale.ROOT);
        Alerts a = players.computeIfAbsent(player, p -> new Alerts());
        String result;
        // Removal is tried first so a full list can still turn a watch off.
        if (a.plots.remove(key)) {
            result = "off";
        } else if (a.plots.size() >= MAX_WATCHED) {
            result = "full";
        } else {
            a.plots.add(key);
            result = "on";
        }
        if (a.empty()) players.remove(player); // never retain an empty entry
        // "full" changes nothing, so it does not mark the data dirty.
        dirty |= !result.equals("full");
        return result;
    }

    /** Sets the max-price watch; 0 disables it. */
    void maxPrice(UUID player, double price) {
        Alerts a = players.computeIfAbsent(player, p -> new Alerts());
        // A negative price clamps to 0, which disables the price watch.
        a.maxPrice = Math.max(0, price);
        if (a.empty()) players.remove(player);
        dirty = true;
    }

    /** Removes a forgotten plot from every watchlist and cleans entries left empty. */
    void forget(String plot) {
        String key = plot.toLowerCase(java.util.Locale.ROOT);
        for (Iterator<Map.Entry<UUID, Alerts>> it = players.entrySet().iterator(); it.hasNext();) {
            Alerts a = it.next().getValue();
            if (a.plots.remove(key)) dirty = true;
            if (a.empty()) it.remove();
        }
    }

    /**
     * Players to notify about a plot just offered at {@code price}, except {@code exclude}.
     */
    List<UUID> matches(String plot, double price, UUID exclude) {
        String key = plot.toLowerCase(java.util.Locale.ROOT);
        List<UUID> out = new ArrayList<>();
        players.forEach((id, a) -> {
            if (id.equals(exclude)) return;
            // Free offers (price 0) match name watches only. With max price 500, an offer of 500
            // matches and 501 does not.
            if (a.plots.contains(key)
                    || (a.maxPrice > 0 && price > 0 && price <= a.maxPrice)) out.add(id);
        });
        return out;
    }

    boolean dirty() {
        return dirty;
    }

    void load(YamlConfiguration yaml) {
        players.clear();
        ConfigurationSection all = yaml.getConfigurationSection("players");
        if (all != null) for (String id : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(id);
            try {
                Alerts a = new Alerts();
                for (String p : s.getStringList("plots"))
                    if (a.plots.size() < MAX_WATCHED) a.plots.add(p.toLowerCase(java.util.Locale.ROOT));
                a.maxPrice = Math.max(0, s.getDouble("max-price", 0));
                // A malformed UUID or a non-section entry throws here, and only that player is
                // skipped.
                if (!a.empty()) players.put(UUID.fromString(id), a);
            } catch (RuntimeException malformed) {
            }
        }
        dirty = false;
    }

    YamlConfiguration save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Plot alerts (/estates alerts). Written by VystormEstates."));
        players.forEach((id, a) -> {
            // Copied from a TreeSet, so names are saved in sorted order.
            yaml.set("players." + id + ".plots", List.copyOf(a.plots));
            if (a.maxPrice > 0) yaml.set("players." + id + ".max-price", a.maxPrice);
        });
        // Cleared on building the YAML; the caller still has to write it out.
        dirty = false;
        return yaml;
    }
}
