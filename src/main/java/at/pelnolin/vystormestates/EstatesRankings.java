/*
 * Publishes two ranking lists under the "estates" placeholder namespace: plots per owner and
 * claimed area per owner. apply either registers both lists or removes both. Each registered
 * ranking reads the supplier on every query, so the lists reflect the plots that exist at that
 * moment. top groups plots by owner, sums a per-plot value, sorts the result and cuts it to n
 * rows.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/** Top lists: number of plots and claimed ground per owner. */
final class EstatesRankings {

    static final String PLOTS = "plots";
    static final String AREA = "area";

    private EstatesRankings() {}

    /** Replaces both lists; {@code on == false} removes them entirely. */
    static void apply(Plugin owner, PlaceholderInterface ph, boolean on,
                      Supplier<Collection<Plot>> plots, UnaryOperator<String> ref) {
        // Turning rankings off removes both lists only if the namespace already exists; nothing is
        // registered in that case.
        if (!on) {
            ph.namespace("estates").ifPresent(ns -> {
                ns.removeRanking(PLOTS);
                ns.removeRanking(AREA);
            });
            return;
        }
        PlaceholderNamespace ns = ph.register(owner, "estates");
        ns.ranking(PLOTS, RankingInfo.of(ref.apply("rankings.plots.label"),
                        ref.apply("rankings.plots.description")),
                n -> top(plots.get(), plot -> 1L, n));
        ns.ranking(AREA, RankingInfo.of(ref.apply("rankings.area.label"),
                        ref.apply("rankings.area.description")),
                n -> top(plots.get(), EstatesRankings::area, n));
    }

    static long area(Plot plot) {
        // Bounds are inclusive, so minX 0 and maxX 9 span 10 blocks. The long cast happens before
        // the multiply, so large plots do not overflow int.
        return (long) (plot.maxX - plot.minX + 1) * (plot.maxZ - plot.minZ + 1);
    }

    /** Top {@code n} owners by the summed value, value-descending, name ties alphabetical. */
    static List<RankingSource.Row> top(Collection<Plot> all, ToLongFunction<Plot> value, int n) {
        if (all == null) return List.of();
        // Insertion order is kept, and because List.sort is stable, rows that tie on value and
        // name keep first-seen order.
        Map<UUID, RankingSum> sums = new LinkedHashMap<>();
        for (Plot plot : all) {
            // Unowned plots are left out of both lists.
            if (plot.owner == null) continue;
            String name = plot.ownerName == null ? "" : plot.ownerName;
            // Values are summed per owner, and the first non-blank name seen wins. For example,
            // areas of 100 and 50 give 150.
            sums.merge(plot.owner, new RankingSum(name, value.applyAsLong(plot)),
                    (a, b) -> new RankingSum(a.name().isBlank() ? b.name() : a.name(),
                            a.value() + b.value()));
        }
        List<RankingSource.Row> rows = new ArrayList<>(sums.size());
        sums.forEach((owner, sum) ->
                rows.add(new RankingSource.Row(owner, sum.name(), sum.value())));
        // Sorting is by value, highest first, and equal values are ordered by lowercased name.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed()
                .thenComparing(r -> r.name().toLowerCase(Locale.ROOT)));
        // When n covers every row, the full list is returned; otherwise it returns an unmodifiable
        // copy of the first n rows.
        return rows.size() > n ? List.copyOf(rows.subList(0, n)) : rows;
    }
}
