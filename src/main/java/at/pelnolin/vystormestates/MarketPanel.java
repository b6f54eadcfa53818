/*
 * Builds the offer market panels and handles their actions: an overview page with filters, a paged
 * offer list and a detail pane, plus a separate detail page for one targeted plot. Each player's
 * filter state, selected plot name and targeted plot are kept in maps keyed by UUID. Filter state
 * is loaded lazily from the plugin and handed back through rememberMarket after every filter
 * change. The render methods capture the shown slice, asked price and owner into action callbacks.
 * act then checks access and permission again, and before a purchase it checks that the plot is
 * still on offer with those captured values.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

// Panel rendering and action routing for the offer market.
final class MarketPanel {
    private final EstatesPlugin plugin;
    /**
     * Per-player filter state. It is filled by target or lazily by state(), and the overview
     * callbacks change it in place, so the next render picks up those changes.
     */
    private final Map<UUID, Market.State> states = new HashMap<>();
    /**
     * Holds the chosen plot's name rather than the Plot itself, so each render matches it against
     * the freshly filtered page. It is cleared whenever a filter changes.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * The plot shown by renderDetail and by the detail chest fallback. It is written only when
     * target receives a non-null plot.
     */
    private final Map<UUID, Plot> targets = new HashMap<>();

    MarketPanel(EstatesPlugin plugin) { this.plugin = plugin; }

    /**
     * When plot is null, only the state is replaced, and any earlier target and selection for the
     * player stay in place.
     */
    void target(Player p, Plot plot, Market.State state) {
        states.put(p.getUniqueId(), state);
        plugin.rememberMarket(p, state);
        if (plot != null) { targets.put(p.getUniqueId(), plot); selected.put(p.getUniqueId(), plot.name); }
    }

    private Market.State state(Player p) {
        // The first call loads from plugin.marketState. Later calls return the same stored object,
        // which lets mutations made in callbacks last across renders until forget or clear.
        return states.computeIfAbsent(p.getUniqueId(), id -> plugin.marketState(p));
    }

    // Forget all panel state of one player.
    void forget(UUID id) {
        states.remove(id);
        selected.remove(id);
        targets.remove(id);
    }

    // Drop all remembered panel state.
    void clear() {
        states.clear();
        selected.clear();
        targets.clear();
    }

    // Opens the chest menu version of the detail or overview view.
    void fallback(Player p, boolean detail) {
        Plot plot = targets.get(p.getUniqueId());
        // A detail request with no recorded target opens the overview chest instead.
        if (detail && plot != null) MarketMenu.detailChest(plugin, p, plot, state(p).copy());
        else MarketMenu.overviewChest(plugin, p, state(p).copy());
    }

    private boolean access(Player p) {
        // The player argument is not consulted; the result depends only on the plugin being
        // enabled and the market feature being on.
        return plugin.isEnabled() && EstatesPlugin.enabled(plugin, Feature.MARKET);
    }

    private boolean offered(Plot plot) {
        // The registry lookup is an identity comparison, so a Plot object that is no longer the
        // registered instance for its name fails even if the names match. The plot's world must
        // also be loaded.
        return plot != null && plugin.plotNamed(plot.name) == plot && Bukkit.getWorld(plot.world) != null
                && Market.onOffer(plot, plugin.resaleEnabled());
    }

    private Result denied(Player p) {
        return Result.error(plugin.lang().plain(p, "denied"));
    }

    Panel renderOverview(PanelContext ctx) {
        Player p = ctx.player();
        if (!access(p)) return unavailable(ctx);
        Market.State state = state(p);
        // Drop filters that no longer match the configured worlds and price ranges.
        Market.Settings settings = plugin.marketSettings();
        List<String> worlds = Market.worlds(plugin.plotList(), settings, w -> Bukkit.getWorld(w) != null);
        if (state.world != null && !worlds.contains(state.world)) state.world = null;
        // A stored price index outside 0 to priceRanges-1 falls back to 0; for example, index 4
        // after the ranges shrink to 3 becomes 0.
        if (state.price < 0 || state.price >= settings.priceRanges()) state.price = 0;
        Location at = p.getLocation();
        List<Plot> all = Market.offers(plugin.plotList(), settings, state,
                new Market.Origin(at.getWorld().getName(), at.getX(), at.getZ()), w -> Bukkit.getWorld(w) != null);
        // Nine offers per page. The stored page is clamped into 0 to count-1, so stored page 4
        // with count 2 shows page 1.
        int count = Market.pages(all.size(), 9);
        state.page = Math.clamp(state.page, 0, count - 1);
        List<Plot> slice = Market.page(all, state.page, 9);
        // Keeps the remembered selection if it is on this page, otherwise takes the first row, or
        // null when the page is empty.
        Plot chosen = slice.stream().filter(it -> it.name.equals(selected.get(p.getUniqueId()))).findFirst()
                .orElse(slice.isEmpty() ? null : slice.getFirst());
        // Icon priority: owned plots (resale) get gold, rentals get a sign, and others get an
        // emerald. For the type label, an auction takes priority over resale, rent and buy.
        List<Row> rows = slice.stream().map(it -> new Row(PlotPanel.key(it.name), it.name,
                it.owned() ? Material.GOLD_INGOT : it.mode == Plot.Mode.RENT ? Material.OAK_SIGN : Material.EMERALD,
                plugin.money(plugin.marketPrice(it)), ctx.text(plugin.marketAuction(it) != null ? "qol-bid"
                        : it.owned() ? "market-type-resale" : it.mode == Plot.Mode.RENT
                        ? "market-type-rent" : "market-type-buy"))).toList();
        List<Option> worldOptions = new ArrayList<>();
        worldOptions.add(new Option("all", ctx.text("market-world-all")));
        for (String world : worlds) worldOptions.add(new Option(PlotPanel.key(world), world));
        List<Option> priceOptions = new ArrayList<>();
        // Price option keys are "p" plus the range index. The "price" action maps a key back to
        // its index by position in this list.
        for (int i = 0; i < settings.priceRanges(); i++) priceOptions.add(new Option("p" + i, MarketMenu.priceLabel(plugin, p, settings, i)));
        // Both the my-plots and alerts flags need the use permission in addition to their feature
        // switch.
        Overview data = new Overview(rows, chosen == null ? null : PlotPanel.key(chosen.name),
                chosen == null ? null : offer(p, chosen), all.size(), state.page, count, Market.key(state.kind),
                state.world == null ? "all" : PlotPanel.key(state.world), "p" + state.price,
                Market.key(state.size), Market.key(state.sort), worldOptions, priceOptions,
                plugin.plotMenuEnabled() && p.hasPermission("vystormestates.use"),
                EstatesPlugin.enabled(plugin, Feature.ALERTS) && p.hasPermission("vystormestates.use"));
        // Asked price and owner are taken at render time. For a buy, act compares them with the
        // live plot to catch changes made between render and click.
        double price = chosen == null ? 0 : Market.askedPrice(chosen);
        UUID owner = chosen == null ? null : chosen.owner;
        // The callback closes over this render's state, slice, page count and options, so clicks
        // on a panel act on what that panel showed.
        return overview(ctx, data, (viewer, op, value) -> {
            if (!access(viewer)) return denied(viewer);
            switch (op) {
                case "select" -> {
                    // Only plots in the rendered slice can be selected, and each must still pass
                    // offered.
                    Plot next = slice.stream().filter(it -> PlotPanel.key(it.name).equals(value)).findFirst().orElse(null);
                    if (!offered(next)) return denied(viewer);
                    selected.put(viewer.getUniqueId(), next.name);
                    return Result.ok();
                }
                // A page change returns at once, so filters are not persisted and the selection
                // stays.
                case "page" -> { state.page = Math.clamp((Integer) value, 0, count - 1); return Result.ok(); }
                // Filter cases that do not return fall through to the shared persist-and-reset
                // tail after the switch.
                case "kind" -> {
                    Market.Kind kind = Arrays.stream(Market.Kind.values()).filter(it -> Market.key(it).equals(value)).findFirst().orElse(null);
                    if (kind == null) return denied(viewer);
                    state.kind = kind;
                }
                case "world" -> {
                    if (worldOptions.stream().noneMatch(it -> it.key().equals(value))) return denied(viewer);
                    // "all" is a valid option but matches no world name, so state.world becomes
                    // null, which means every world.
                    state.world = worlds.stream().filter(it -> PlotPanel.key(it).equals(value)).findFirst().orElse(null);
                }
                case "price" -> {
                    int index = -1;
                    // Keys are unique, so at most one index matches. An unknown key leaves -1 and
                    // is denied.
                    for (int i = 0; i < priceOptions.size(); i++) if (priceOptions.get(i).key().equals(value)) index = i;
                    if (index < 0) return denied(viewer);
                    state.price = index;
                }
                case "size" -> {
                    Market.SizeClass size = Arrays.stream(Market.SizeClass.values()).filter(it -> Market.key(it).equals(value)).findFirst().orElse(null);
                    if (size == null) return denied(viewer);
                    state.size = size;
                }
                case "sort" -> {
                    Market.Sort sort = Arrays.stream(Market.Sort.values()).filter(it -> Market.key(it).equals(value)).findFirst().orElse(null);
                    if (sort == null) return denied(viewer);
                    state.sort = sort;
                }
                case "reset" -> {
                    // Restore every market filter to its default.
                    state.sort = plugin.marketDefaultSort();
                    state.kind = Market.Kind.ALL;
                    state.world = null;
                    state.price = 0;
                    state.size = Market.SizeClass.ANY;
                }
                // Any other op acts on the chosen plot, using the price and owner captured with
                // it.
                default -> { return act(viewer, chosen, price, owner, op); }
            }
            // Persist any filter mutation before clearing page and selection.
            plugin.rememberMarket(viewer, state);
            // Every accepted filter change or reset starts again at page 0 with no selection,
            // because the earlier page and choice may not exist in the new result set.
            state.page = 0;
            selected.remove(viewer.getUniqueId());
            return Result.ok();
        });
    }

    Panel renderDetail(PanelContext ctx) {
        Player p = ctx.player();
        Plot plot = targets.get(p.getUniqueId());
        // If the target is gone or no longer offered, the unavailable page appears, which only
        // offers a back button.
        if (!access(p) || !offered(plot)) return unavailable(ctx);
        double price = Market.askedPrice(plot);
        UUID owner = plot.owner;
        // Captures plot, price and owner once, so buy compares against what this page displayed.
        PlotPanel.Actions actions = (viewer, op, value) -> act(viewer, plot, price, owner, op);
        return Panel.page(ctx.text("market-detail-title", "name", plot.name))
                .subtitle(ctx.text("vmenu-market-desc"))
                .icon(Ui.item(Material.MAP)).size(Panel.Size.MEDIUM)
                .child(detail(ctx, offer(p, plot), actions))
                .footer(PlotPanel.button(ctx, "back", "plots-back", Material.ARROW, actions, true));
    }

    private Panel unavailable(PanelContext ctx) {
        // The back button passes a null plot. Navigation ops succeed; any other op returns
        // "market-gone" with an empty name.
        return Panel.page(ctx.text("vmenu-market"))
                .child(Ui.text(ctx.text("market-empty")))
                .footer(PlotPanel.button(ctx, "back", "plots-back", Material.ARROW,
                        (p, op, value) -> act(p, null, 0, null, op), true));
    }

    private Offer offer(Player p, Plot plot) {
        // The route decides whether the buy label is the resale, rent or plain buy text. NONE
        // disables buying.
        Market.Route route = Market.route(plot, p.getUniqueId(), plugin.resaleEnabled());
        // Paid offers need a ready economy.
        boolean economy = Market.askedPrice(plot) <= 0 || plugin.economyReady();
        String buyKey = route == Market.Route.RESALE ? "market-buy-resale"
                : plot.mode == Plot.Mode.RENT ? "market-rent" : "market-buy";
        boolean use = p.hasPermission("vystormestates.use");
        // Plots under auction are bid on instead of bought directly.
        if (plugin.marketAuction(plot) != null) buyKey = "qol-bid";
        // Unavailable key: without the use permission it is "market-no-permission"; with the
        // permission and a ready economy (so route NONE) it is "market-own"; otherwise it is
        // "market-unavailable".
        return new Offer(plot.name, MarketMenu.describe(plugin, p, plot), plugin.money(plugin.marketPrice(plot)),
                Long.toString(Market.area(plot)), plot.ownerName == null ? "-" : plot.ownerName, buyKey,
                use && route != Market.Route.NONE && (economy || buyKey.equals("qol-bid")),
                p.hasPermission("vystormestates.teleport") && EstatesPlugin.enabled(plugin, Feature.TELEPORT),
                !use ? "market-no-permission" : economy ? "market-own" : "market-unavailable",
                EstatesPlugin.enabled(plugin, Feature.BORDER));
    }

    // Route panel actions and verify shared offer eligibility before every mutation.
    Result act(Player p, Plot plot, double price, UUID owner, String op) {
        // Every op, including pure navigation, requires market access and an online player.
        if (!access(p) || !p.isOnline()) return denied(p);
        // Navigation ops are handled before the offer check, so they work with a null plot.
        if (op.equals("hub")) { p.performCommand("vmenu"); return Result.ok(); }
        if (op.equals("alerts")) { PlotMenu.alerts(plugin, p, "", 0); return Result.ok(); }
        if (op.equals("back")) { MarketMenu.overview(plugin, p, state(p).copy()); return Result.ok(); }
        if (op.equals("plots")) {
            if (p.hasPermission("vystormestates.use") && plugin.plotMenuEnabled()) { PlotMenu.overview(plugin, p); return Result.ok(); }
            return denied(p);
        }
        // Buying and bidding need the use permission.
        if ((op.equals("buy") || op.equals("bid")) && !p.hasPermission("vystormestates.use")) return denied(p);
        // A null plot reaches this point for any non-navigation op and gets the gone message with
        // an empty name.
        if (!offered(plot)) return Result.error(plugin.lang().plain(p, "market-gone", "name", plot == null ? "" : plot.name));
        switch (op) {
            case "buy" -> {
                // Purchase executes only when the shared offer snapshot is still live.
                // Plots under auction can only be bid on.
                if (plugin.marketAuction(plot) != null) return denied(p);
                // An exact double comparison with the render-time price, plus an owner and route
                // check. Any change since the panel was drawn rejects the buy as gone.
                if (Market.askedPrice(plot) != price || !Objects.equals(plot.owner, owner)
                        || Market.route(plot, p.getUniqueId(), plugin.resaleEnabled()) == Market.Route.NONE) {
                    return Result.error(plugin.lang().plain(p, "market-gone", "name", plot.name));
                }
                Market.purchase(plugin.purchases(), p, p.getUniqueId(), plot, plugin.resaleEnabled());
            }
            // Bidding skips the price and owner snapshot check. Only the use permission at the
            // earlier step and offered apply.
            case "bid" -> plugin.promptBid(p, plot);
            case "show" -> {
                if (!EstatesPlugin.enabled(plugin, Feature.BORDER)) return denied(p);
                plugin.showBorder(p, plot);
            }
            case "teleport" -> {
                // Teleport permission and feature are checked again.
                if (!p.hasPermission("vystormestates.teleport") || !EstatesPlugin.enabled(plugin, Feature.TELEPORT)) return denied(p);
                MarketMenu.teleport(plugin, p, plot);
            }
            // Unknown ops are denied, not ignored.
            default -> { return denied(p); }
        }
        return Result.ok();
    }

    /**
     * List rows carry preformatted price and type text, so the static builders need no plugin
     * access.
     */
    record Row(String key, String name, Material icon, String price, String type) {}
    record Option(String key, String label) {}

    record Offer(String name, List<Component> lines, String price, String area, String owner,
            String buyKey, boolean canBuy, boolean teleport, String unavailable, boolean border) {
        /**
         * The shorter form defaults border to true.
         */
        Offer(String name, List<Component> lines, String price, String area, String owner,
                String buyKey, boolean canBuy, boolean teleport, String unavailable) {
            this(name, lines, price, area, owner, buyKey, canBuy, teleport, unavailable, true);
        }
    }

    record Overview(List<Row> rows, String selected, Offer offer, int count, int page, int pages,
            String kind, String world, String price, String size, String sort, List<Option> worlds,
            List<Option> prices, boolean myPlots, boolean alerts) {
        /**
         * The shorter form defaults alerts to false, which hides the alerts tab.
         */
        Overview(List<Row> rows, String selected, Offer offer, int count, int page, int pages,
                String kind, String world, String price, String size, String sort, List<Option> worlds,
                List<Option> prices, boolean myPlots) {
            this(rows, selected, offer, count, page, pages, kind, world, price, size, sort, worlds, prices, myPlots, false);
        }
    }

    /**
     * Builds the panel purely from the Overview data. Each widget forwards its changes through
     * PlotPanel.change with the op names that the overview callback handles.
     */
    static Panel overview(PanelContext ctx, Overview d, PlotPanel.Actions actions) {
        Ui.Select worlds = Ui.select("world", ctx.text("panel.world")).value(d.world());
        d.worlds().forEach(it -> worlds.option(it.key(), it.label()));
        worlds.onChange((action, value) -> PlotPanel.change(action, actions, "world", value));
        Ui.Select prices = Ui.select("price", ctx.text("panel.price")).value(d.price());
        d.prices().forEach(it -> prices.option(it.key(), it.label()));
        prices.onChange((action, value) -> PlotPanel.change(action, actions, "price", value));
        Ui.Select sizes = Ui.select("size", ctx.text("panel.size")).value(d.size());
        for (Market.SizeClass size : Market.SizeClass.values()) sizes.option(Market.key(size), ctx.text("market-size-" + Market.key(size)));
        sizes.onChange((action, value) -> PlotPanel.change(action, actions, "size", value));
        Ui.Select sorts = Ui.select("sort", ctx.text("panel.sort")).value(d.sort());
        for (Market.Sort sort : Market.Sort.values()) sorts.option(Market.key(sort), ctx.text("market-sort-" + Market.key(sort)));
        sorts.onChange((action, value) -> PlotPanel.change(action, actions, "sort", value));
        // Picking a row sends the "select" op with the row key made by PlotPanel.key.
        Ui.ListView list = Ui.list("offers").empty(ctx.text("market-empty")).selected(d.selected()).items(d.rows(),
                r -> Ui.listItem(r.key(), r.name()).subtitle(r.type()).right(r.price()).icon(Ui.item(r.icon())))
                .onSelect((action, value) -> PlotPanel.change(action, actions, "select", value));
        list.grow(2);
        // With no offer on the page, a placeholder column takes the detail pane's place.
        Ui.Box detail = d.offer() == null ? Ui.col().child(Ui.text(ctx.text("market-empty"))) : detail(ctx, d.offer(), actions);
        detail.grow(3);
        // Only the active kind's tab holds the list and detail; the other tabs load lazily.
        Ui.Tabs tabs = Ui.tabs("kinds").select(d.kind()).onTab((action, value) ->
                value.equals("hub") || value.equals("alerts")
                        ? PlotPanel.handoff(action, actions, value, null)
                        : PlotPanel.change(action, actions, "kind", value));
        for (Market.Kind kind : Market.Kind.values()) {
            String key = Market.key(kind);
            // Only the active kind's tab is given the list and detail children.
            if (key.equals(d.kind())) tabs.tab(key, ctx.text("market-kind-" + key), Ui.row().gap(8).children(list, detail));
            else tabs.lazyTab(key, ctx.text("market-kind-" + key));
        }
        tabs.lazyTab("hub", ctx.text("qol-hub"));
        if (d.alerts()) tabs.lazyTab("alerts", ctx.text("qol-alerts"));
        // Pages are stored from zero but shown from one, so stored page 0 of 3 reads as page 1 of
        // 3.
        Panel panel = Panel.page(ctx.text("market-title", "count", d.count(), "page", d.page() + 1, "pages", d.pages()))
                .subtitle(ctx.text("vmenu-market-desc")).icon(Ui.item(Material.MAP)).size(Panel.Size.LARGE)
                .children(Ui.row().gap(6).wrap().children(worlds, prices, sizes, sorts), tabs)
                .footer(PlotPanel.page(ctx, "market-prev", d.page() - 1, d.pages(), "page", actions),
                        PlotPanel.button(ctx, "reset", "market-reset", Material.BARRIER, actions, false).ghost(),
                        PlotPanel.page(ctx, "market-next", d.page() + 1, d.pages(), "page", actions));
        // The my-plots button appears only when the data flag allows it.
        if (d.myPlots()) panel.footer(PlotPanel.button(ctx, "plots", "market-my-plots", Material.OAK_DOOR, actions, true));
        return panel;
    }

    static Ui.Box detail(PanelContext ctx, Offer d, PlotPanel.Actions actions) {
        // A scrollable column, so long descriptions do not stretch the panel.
        Ui.Box box = Ui.col().gap(6).scrollY(150)
                .child(Ui.heading(ctx.text("market-detail-title", "name", d.name())).level(2));
        box.child(Ui.kv().id("offer-stats").row(ctx.text("panel.price"), d.price())
                .row(ctx.text("panel.area"), d.area()));
        for (Component line : d.lines()) box.child(Ui.text(line));
        // An auction offer gets a bid button. Other buyable offers get a primary buy button that
        // must be confirmed, and anything else shows the unavailable badge.
        if (d.canBuy() && d.buyKey().equals("qol-bid")) box.child(PlotPanel.button(ctx, "bid", "qol-bid", Material.GOLD_INGOT, actions, true));
        else if (d.canBuy()) box.child(PlotPanel.button(ctx, "buy", d.buyKey(), Material.EMERALD, actions, true)
                .primary().label(ctx.text(d.buyKey(), "price", d.price(), "owner", d.owner()))
                .confirm(ctx.text("market-detail-title", "name", d.name()), ctx.text("panel.buy-confirm", "name", d.name(), "price", d.price())));
        else box.child(Ui.badge(ctx.text(d.unavailable())).id("unavailable"));
        // Border and teleport buttons.
        Ui.Box buttons = Ui.row().gap(6).wrap();
        // The border and teleport buttons depend only on the Offer flags; act checks the feature
        // and permission again when clicked.
        if (d.border()) buttons.child(PlotPanel.button(ctx, "show", "plot-show", Material.GLOWSTONE_DUST, actions, true));
        if (d.teleport()) buttons.child(PlotPanel.button(ctx, "teleport", "plot-teleport", Material.ENDER_PEARL, actions, true));
        return box.child(buttons);
    }
}
