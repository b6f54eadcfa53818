/*
 * Registers the estate placeholders under the "estates" namespace and returns that namespace. Each
 * placeholder's text comes from describe applied to "placeholder." plus its key. Values are
 * computed inside lambdas at each evaluation through Source, so they follow live state. Every
 * lambda first checks Feature.PLOTS and yields an empty string when it is off. Placeholders about
 * the plot a player stands in go through here, which looks up that plot and yields "" when there
 * is none.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Publishes estate values into vystormcore's placeholder bridge. */
final class EstatesPlaceholders {
    static final String NAMESPACE = "estates";

    private EstatesPlaceholders() {
    }

    /** Narrow live-state reads used without exposing the plugin to external placeholder consumers. */
    interface Source {
        /**
         * Every lambda registered below calls these methods again at each evaluation; nothing is
         * cached at registration.
         */
        boolean on(Feature feature);
        Collection<Plot> plots();
        Plot at(Player player);
        long owned(UUID player);
        int limit(Player player);
        String money(double amount);
        String date(long time);
    }

    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
                                         UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        ns.value("plots_owned", describe.apply("placeholder.plots_owned"), viewer ->
            on(source) ? source.owned(viewer.getUniqueId()) : "");
        // plots_limit also needs Feature.LIMIT, and either switch being off yields "".
        ns.player("plots_limit", describe.apply("placeholder.plots_limit"), player ->
            on(source) && source.on(Feature.LIMIT) ? source.limit(player) : "");

        here(ns, source, describe, "plot", plot -> plot.name);
        // Unowned plots show "-" rather than an owner name.
        here(ns, source, describe, "plot_owner", plot -> plot.owned() ? plot.ownerName : "-");
        here(ns, source, describe, "plot_mode", plot -> plot.mode == Plot.Mode.RENT ? "rent" : "buy");
        here(ns, source, describe, "plot_price", plot -> source.money(plot.price));
        here(ns, source, describe, "plot_until", plot -> plot.until > 0 ? source.date(plot.until) : "-");
        // An expired rent clamps to 0, which format renders as "0m". A plot whose until is 0
        // yields "".
        here(ns, source, describe, "plot_remaining", plot -> plot.until > 0
            ? Durations.format(Math.max(0, plot.until - System.currentTimeMillis())) : "");
        ns.player("plot_members", describe.apply("placeholder.plot_members"), player -> {
            if (!on(source) || !source.on(Feature.MEMBERS)) return "";
            Plot plot = source.at(player);
            return plot == null ? "" : plot.members.size();
        });
        ns.player("plot_is_owner", describe.apply("placeholder.plot_is_owner"), player -> {
            if (!on(source)) return "";
            Plot plot = source.at(player);
            // Unlike the others, this yields false rather than "" when the player is not on a
            // plot.
            return plot != null && player.getUniqueId().equals(plot.owner);
        });

        ns.global("plots_total", describe.apply("placeholder.plots_total"),
            () -> on(source) ? source.plots().size() : "");
        ns.global("plots_free", describe.apply("placeholder.plots_free"),
            () -> on(source) ? source.plots().stream().filter(plot -> !plot.owned()).count() : "");
        return ns;
    }

    /**
     * Feature.PLOTS acts as the master switch that every placeholder in this class checks.
     */
    private static boolean on(Source source) {
        return source.on(Feature.PLOTS);
    }

    private static void here(PlaceholderNamespace ns, Source source, UnaryOperator<String> describe,
                             String key, Function<Plot, Object> value) {
        ns.player(key, describe.apply("placeholder." + key), player -> {
            if (!on(source)) return "";
            Plot plot = source.at(player);
            // The value function only ever receives a non-null plot.
            return plot == null ? "" : value.apply(plot);
        });
    }
}
