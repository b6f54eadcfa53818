/*
 * Builds a map view centred on the player. It gets up to 32 plots from nearest and places one
 * square marker at each plot's centre. The scale comes from the given radius and from how far away
 * the first listed plot is. build returns the view as an Object, and attach casts it back.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.panel.MapMarker;
import Vystorm.vystorm_core.panel.MapView;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Map of the plots around a player, one square marker per plot.
 */
final class HubMap {

    private HubMap() {}

    /** The map around {@code player} with the nearest plots; the scale grows with the
     *  distance to the first listed plot and is clamped between 0.25 and 4. */
    static Object build(Player player, int radius,
                        IntFunction<List<Plot>> nearest, Function<Plot, String> label,
                        Function<Plot, Integer> colour) {
        Location at = player.getLocation();
        List<Plot> near = nearest.apply(32);
        // World-block extent the map must cover to reach the first listed plot.
        double extent = 24.0;
        if (!near.isEmpty()) {
            Plot first = near.getFirst();
            // For example, a distance of 20 and a larger plot side of 15 give 2.5·20 + 15 = 65. An
            // extent below 24 is raised to 24.
            extent = Math.max(extent, 2.5
                    * SetupMenus.distance(first, at.getX(), at.getZ())
                    + Math.max(first.maxX - first.minX, first.maxZ - first.minZ));
        }
        // With radius 128 and extent 65, min(2.0, 1.083) gives about 1.08. The clamp then keeps
        // the result within 0.25 to 4.
        double scale = Math.min(radius / 64.0, extent / 60.0);
        MapView.Builder map = MapView.around(at).scale(Math.clamp(scale, 0.25, 4.0));
        for (Plot plot : near) {
            // Adding 1 accounts for the inclusive maximum, so blocks 0 to 9 centre on 5.0.
            map.marker(MapMarker.of((plot.minX + plot.maxX + 1) / 2.0,
                    (plot.minZ + plot.maxZ + 1) / 2.0, MapMarker.Shape.SQUARE,
                    colour.apply(plot), label.apply(plot)));
        }
        return map.build();
    }

    /** Adds the map widget to {@code body}. */
    static void attach(Ui.Box body, Object map) {
        // The map must come from build, or the cast fails. It is shown as a 2 by 2 tile widget
        // with the id "hub-map".
        body.child(Ui.map("hub-map", (MapView) map).tiles(2, 2));
    }
}
