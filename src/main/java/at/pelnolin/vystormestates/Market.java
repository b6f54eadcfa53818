package at.pelnolin.vystormestates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Regel- und Anzeige-Logik des Marktplatzes, ohne Bukkit: Angebote sortieren und
 * filtern, Seiten schneiden, Filter durchschalten, Preis-Range bilden und den Kauf
 * einer Parzelle entscheiden. Sie arbeitet nur mit Parzellen und Zahlen.
 */
final class Market {
    private Market() {}

    /** Filter auf den Angebots-Arten. */
    enum Kind { ALL, RENT, BUY, RESALE }

    enum Sort { PRICE, SIZE, DISTANCE, NEWEST, PERIOD }

    enum SizeClass { ANY, SMALL, MEDIUM, LARGE }

    /** Was Kaufen für eine Parzelle bedeutet: übernehmen (frei), Weiterverkauf anbieten oder gar nichts (eigene). */
    enum Route { TAKE, RESALE, NONE }

    /** Herkunftspunkt für die Entfernungsanzeige und -sortierung (Welt + X/Z). */
    record Origin(String world, double x, double z) {}

    /** Marktweite Einstellungen der Oberfläche. */
    record Settings(boolean resale, List<Double> priceSteps, long smallArea, long largeArea, int pageSize) {
        Settings {
            // Drops NaN, infinite, zero and negative steps, removes duplicates and sorts
            // ascending, because the price bands assume strictly rising bounds.
            priceSteps = priceSteps.stream()
                    .filter(step -> Double.isFinite(step) && step > 0)
                    .distinct()
                    .sorted()
                    .toList();
            smallArea = Math.max(1, smallArea);
            // Keeps the large threshold above the small one, so no area can count as both;
            // sizeClass tests SMALL first. Example: small 100 and large 50 become small 100 and
            // large 101.
            largeArea = Math.max(smallArea + 1, largeArea);
            pageSize = Math.clamp(pageSize, 9, 45);
        }

        /** Anzahl der Preis-Range-Optionen; ohne Schritte nur „alle“. */
        int priceRanges() {
            // With n steps there are n+1 bands plus "all". Example: [100, 500] gives 4 options.
            return priceSteps.isEmpty() ? 1 : priceSteps.size() + 2;
        }
    }

    /** Veränderlicher Zustand der offenen Marktansicht. */
    static final class State {
        Kind kind = Kind.ALL;
        /** Welt-Filter (null = alle). */
        String world;
        /** Preis-Range: 0 = alle, 1 = bis zum niedrigsten Geldwert-Schritt, dann aufsteigende Bänder, zuletzt über dem obersten. */
        int price;
        SizeClass size = SizeClass.ANY;
        Sort sort = Sort.PRICE;
        int page;

        /** Ein Zustand mit der übergebenen Standard-Sortierung statt {@link Sort#PRICE}. */
        State(Sort sort) {
            this.sort = sort;
        }

        State copy() {
            State copy = new State(sort);
            copy.kind = kind;
            copy.world = world;
            copy.price = price;
            copy.size = size;
            copy.page = page;
            return copy;
        }
    }

    /** Aktionen, mit denen der Aufrufer einen Kauf ausführt. */
    interface Purchases<P> {
        void take(P player, Plot plot);

        void offerResale(P player, Plot plot);

        /** Fragt die Bestätigung ab und führt danach {@code then} aus. */
        void confirmTake(P player, Plot plot, Runnable then);

        /** Ob Parzelle, Angebotsweg und Preis beim Bestätigen noch zum Angebot passen. */
        boolean stillOffered(Plot plot, Plot.Mode offeredMode, double offeredPrice);

        void gone(P player, Plot plot);
    }

    /**
     * Ob eine Parzelle überhaupt im Marktplatz angeboten wird: freie stehen immer,
     * eigene nur mit aktivem Weiterverkauf. Weiterverkäufe
     * zählen als eigener Filter in {@link #matchesKind}.
     */
    static boolean onOffer(Plot plot, boolean resale) {
        // && binds tighter than ||, so the resale flag only matters for owned plots.
        return !plot.owned()
                || resale && plot.forResale();
    }

    /** Angezeigter Preis: beim Weiterverkauf der Wiederverkaufspreis, sonst regulärer Preis/Miete. */
    static double askedPrice(Plot plot) {
        return plot.forResale() ? plot.resalePrice : plot.price;
    }

    /** Angebotsfläche: XZ-Footprint der Parzelle als Blockanzahl; Grundlage der Größenklasse. */
    static long area(Plot plot) {
        // Bounds are inclusive, so one block has area 1. The cast to long comes before the
        // multiply so large plots do not overflow int.
        return (long) (plot.maxX - plot.minX + 1) * (plot.maxZ - plot.minZ + 1);
    }

    static SizeClass sizeClass(Plot plot, Settings settings) {
        long area = area(plot);
        return area <= settings.smallArea() ? SizeClass.SMALL
                : area >= settings.largeArea() ? SizeClass.LARGE : SizeClass.MEDIUM;
    }

    /**
     * Ob ein Preis in der Range liegt. 0 und ungültige Werte nehmen alles, 1 reicht bis
     * zum niedrigsten Geldwert-Schritt, jede weitere Stufe bis zum nächsten Schritt,
     * die letzte liegt über dem obersten Schritt.
     * Grenzen sind (unten, oben].
     */
    static boolean inPriceRange(double price, int range, List<Double> steps) {
        // Range indexes outside 1..steps+1 show everything, so an index kept from a longer step
        // list never hides all offers.
        if (range <= 0 || range >= steps.size() + 2) {
            return true;
        }
        // Example with steps [100, 500]: range 1 is (-inf, 100], range 2 is (100, 500], range 3 is
        // (500, +inf).
        double low = range == 1 ? Double.NEGATIVE_INFINITY : steps.get(range - 2);
        double high = range == steps.size() + 1 ? Double.POSITIVE_INFINITY : steps.get(range - 1);
        return price > low && price <= high;
    }

    static boolean matchesKind(Plot plot, Kind kind) {
        return switch (kind) {
            case ALL -> true;
            case RENT -> !plot.owned() && plot.mode == Plot.Mode.RENT;
            case BUY -> !plot.owned() && plot.mode == Plot.Mode.BUY;
            case RESALE -> plot.owned();
        };
    }

    /** Alle Welten, in denen gerade Angebote gelten – die Grenzen des Welt-Filters. */
    static List<String> worlds(Collection<Plot> plots, Settings settings, Predicate<String> worldUsable) {
        TreeSet<String> worlds = new TreeSet<>();
        for (Plot plot : plots) {
            if (onOffer(plot, settings.resale()) && worldUsable.test(plot.world)) {
                worlds.add(plot.world);
            }
        }
        return List.copyOf(worlds);
    }

    /**
     * Angebote nach Filter und gewählter Sortierung; bei Gleichstand entscheidet
     * meist der Preis, zuletzt der Name.
     */
    static List<Plot> offers(Collection<Plot> plots, Settings settings, State state, Origin origin,
                             Predicate<String> worldUsable) {
        // Reihenfolge der Eingabe, für die Sortierung "zuletzt hinzugefügt zuerst"
        Map<Plot, Integer> order = new IdentityHashMap<>();
        List<Plot> offers = new ArrayList<>();
        for (Plot plot : plots) {
            // Every input plot gets an index, not just the matching ones. A later plot gets a
            // higher index, so the negated index under NEWEST puts it first.
            order.put(plot, order.size());
            if (onOffer(plot, settings.resale())
                    && worldUsable.test(plot.world)
                    && matchesKind(plot, state.kind)
                    && (state.world == null || state.world.equals(plot.world))
                    && inPriceRange(askedPrice(plot), state.price, settings.priceSteps())
                    && (state.size == SizeClass.ANY || sizeClass(plot, settings) == state.size)) {
                offers.add(plot);
            }
        }
        Comparator<Plot> byPrice = Comparator.comparingDouble(Market::askedPrice);
        Comparator<Plot> sort = switch (state.sort) {
            case PRICE -> byPrice;
            case SIZE -> Comparator.comparingLong(Market::area).reversed().thenComparing(byPrice);
            case DISTANCE -> Comparator.comparingDouble((Plot plot) -> distance(plot, origin))
                    .thenComparing(byPrice);
            case NEWEST -> Comparator.comparingInt(plot -> -order.get(plot));
            // Parzellen ohne Zeitraum (nicht zur Miete) kommen ans Ende
            case PERIOD -> Comparator.comparingLong((Plot plot) -> plot.mode == Plot.Mode.RENT
                            ? plot.period : Long.MAX_VALUE)
                    .thenComparing(byPrice);
        };
        // The name is the last tie-breaker, so equal keys keep a fixed order from one refresh to
        // the next.
        offers.sort(sort.thenComparing(plot -> plot.name));
        return offers;
    }

    /** Seitenzahl für die Slots einer Seite; mindestens 1, damit eine leere Liste trotzdem eine Seite hat. */
    static int pages(int count, int pageSize) {
        return Math.max(1, (count + pageSize - 1) / pageSize);
    }

    /** Die Einträge einer Seite; Seiten außerhalb des Bereichs werden auf die erste bzw. letzte begrenzt. */
    static <T> List<T> page(List<T> all, int page, int pageSize) {
        // Since pages is at least 1, the upper bound is never below 0, and Math.clamp needs min <=
        // max.
        int clamped = Math.clamp(page, 0, pages(all.size(), pageSize) - 1);
        int from = clamped * pageSize;
        // Returns a view backed by all. An empty list gives an empty page 0.
        return all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size()));
    }

    /** Geht vorwärts (den Zyklus entlang) oder rückwärts, um ein Enum zu wechseln. */
    static <E> E cycle(E[] values, E current, boolean back) {
        // If current is not in values, indexOf gives -1. Forward then picks the first value and
        // back picks the second to last.
        int index = Arrays.asList(values).indexOf(current);
        return values[Math.floorMod(index + (back ? -1 : 1), values.length)];
    }

    /** Der Welt-Filter rollt von {@code null} (= alle) weiter durch die Markt-Welten und geht zyklisch über. */
    static String cycleWorld(List<String> worlds, String current, boolean back) {
        List<String> options = new ArrayList<>();
        options.add(null);
        options.addAll(worlds);
        // A world that is no longer listed counts as the "all" position, so the next step starts
        // at the first world.
        int index = Math.max(0, options.indexOf(current));
        return options.get(Math.floorMod(index + (back ? -1 : 1), options.size()));
    }

    /** Mittelpunktsabstand in der XZ-Ebene; maximal fern ohne Herkunftspunkt oder in anderen Welten. */
    static double distance(Plot plot, Origin origin) {
        // Double.MAX_VALUE puts these plots last under DISTANCE, and among them the price decides.
        if (origin == null || !plot.world.equals(origin.world())) {
            return Double.MAX_VALUE;
        }
        // Max coordinates are inclusive blocks, so +1 finds the true middle. Example: minX 0 and
        // maxX 9 give 5.0.
        double dx = (plot.minX + plot.maxX + 1) / 2.0 - origin.x();
        double dz = (plot.minZ + plot.maxZ + 1) / 2.0 - origin.z();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Kompassrichtung (acht Himmelsrichtungen) vom Herkunftspunkt zur Parzellenmitte; Norden ist -Z. */
    static String direction(Plot plot, Origin origin) {
        double dx = (plot.minX + plot.maxX + 1) / 2.0 - origin.x();
        double dz = (plot.minZ + plot.maxZ + 1) / 2.0 - origin.z();
        // atan2(dx, -dz) is 0° toward -Z (north) and 90° toward +X (east). Rounding to 45° steps
        // picks one of eight sectors. Unlike distance, origin must not be null here.
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        String[] names = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        return names[Math.floorMod((int) Math.round(degrees / 45), 8)];
    }

    /** Translation-Key-Segment eines Enums in Kleinschreibung. */
    static String key(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /** Gespeicherte Sortierordnung zurücklesen; fremde Einträge fallen auf Preis zurück. */
    static Sort parseSort(String text) {
        try {
            return Sort.valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return Sort.PRICE;
        }
    }

    /** Freie Parzellen werden übernommen, fremde Weiterverkäufe angeboten, sonst nichts. */
    static Route route(Plot plot, UUID viewer, boolean resale) {
        if (!plot.owned()) {
            return Route.TAKE;
        }
        // Viewers never get the RESALE route for their own plot. Owned plots without an active
        // resale give NONE.
        return resale && plot.forResale() && !viewer.equals(plot.owner)
                ? Route.RESALE : Route.NONE;
    }

    /** Entscheidet den Kauf-Weg und startet ihn. */
    static <P> Route purchase(Purchases<P> purchases, P player, UUID viewer, Plot plot, boolean resale) {
        Route route = route(plot, viewer, resale);
        switch (route) {
            case TAKE -> {
                // Angebotsweg und Preis zum Zeitpunkt des Angebots, beim Bestätigen erneut geprüft
                Plot.Mode mode = plot.mode;
                double price = plot.price;
                purchases.confirmTake(player, plot, () -> {
                    if (purchases.stillOffered(plot, mode, price)) {
                        purchases.take(player, plot);
                    } else {
                        purchases.gone(player, plot);
                    }
                });
            }
            case RESALE -> purchases.offerResale(player, plot);
            case NONE -> {
            }
        }
        return route;
    }
}
