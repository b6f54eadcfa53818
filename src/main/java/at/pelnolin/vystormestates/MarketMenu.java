/*
 * Builds the chest menus of the plot market: a paged list of offers that can be filtered, and a
 * detail view for one plot. Each menu keeps a map from slot to click action. The nested Clicks
 * listener cancels every click and drag in these inventories and runs the matching action on the
 * next tick. The overview buttons change one shared Market.State and then reopen the overview with
 * it, so the filters and page carry over. overview and detail first try the plugin's dialogue
 * panel and fall back to the chest builders, and teleport lands the player beside an intact sale
 * sign or near the plot's centre.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Chest menus for browsing plot offers and viewing a single offer.
 */
final class MarketMenu implements InventoryHolder {

	/**
	 * Keys are slot indices of this menu's own inventory, matched against event.getSlot() in
	 * Clicks. Only slots given a non-null action get an entry, so clicks on display-only items
	 * find nothing.
	 */
	private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();
	/**
	 * Assigned by each builder right after construction, through createInventory with this menu as
	 * holder. That holder link is how Clicks recognises a market inventory.
	 */
	private Inventory inventory;

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * Turns italics off on the name and on every lore line unless a component already sets italic
	 * itself. Null or empty lore leaves the item without lore.
	 */
	private static ItemStack item(PlatformCompatInterface platform, Material material, Component name,
			List<Component> lore) {
		ItemStack item = new ItemStack(material);
		platform.editMeta(item, meta -> {
			platform.displayName(meta,
					name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
			if (lore != null && !lore.isEmpty()) {
				platform.lore(meta, lore.stream()
						.map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
						.toList());
			}
		});
		return item;
	}

	/**
	 * The item is always placed. A null action makes the slot display-only.
	 */
	private void put(int slot, ItemStack item, BiConsumer<Player, ClickType> action) {
		inventory.setItem(slot, item);
		if (action != null) {
			actions.put(slot, action);
		}
	}

	/**
	 * Passed as a predicate to the Market queries, so worlds that are not loaded are left out of
	 * the offers and the world filter.
	 */
	private static boolean worldLoaded(String world) {
		return Bukkit.getWorld(world) != null;
	}

	/**
	 * Only the world name and X/Z are kept, and Y is ignored. The result is used for distance,
	 * direction and sorting.
	 */
	private static Market.Origin origin(Player player) {
		Location spot = player.getLocation();
		return new Market.Origin(spot.getWorld().getName(), spot.getX(), spot.getZ());
	}

	/** Opens the market with the player's remembered filters. */
	static void open(EstatesPlugin plugin, Player player) {
		overview(plugin, player, plugin.marketState(player));
	}

	/** Tries the simple dialogue before the chest fallback. */
	static void overview(EstatesPlugin plugin, Player player, Market.State state) {
		if (!EstatesPlugin.enabled(plugin, Feature.MARKET)) {
			plugin.lang().send(player, "feature-off");
			return;
		}
		// The state is stored on every open, including page and filter changes, before either view
		// is chosen.
		plugin.rememberMarket(player, state);
		// A true result means the dialogue panel was shown, and a null plot asks for the list
		// rather than one offer.
		if (plugin.openMarketPanel(player, null, state)) {
			return;
		}
		overviewChest(plugin, player, state);
	}

	/** A paged list of the offers. Every item shows a label with the facts. */
	static void overviewChest(EstatesPlugin plugin, Player player, Market.State state) {
		if (!EstatesPlugin.enabled(plugin, Feature.MARKET)) {
			plugin.lang().send(player, "feature-off");
			return;
		}
		PlatformCompatInterface platform = plugin.core().compat().platform();
		Lang lang = plugin.lang();
		Market.Settings settings = plugin.marketSettings();
		List<String> worlds = Market.worlds(plugin.plotList(), settings, MarketMenu::worldLoaded);
		// Filters can go stale while the state is remembered. A world that is no longer listed is
		// cleared, and a price index past the configured ranges falls back to 0 (any price).
		if (state.world != null && !worlds.contains(state.world)) {
			state.world = null;
		}
		if (state.price >= settings.priceRanges()) {
			state.price = 0;
		}
		List<Plot> offers = Market.offers(
				plugin.plotList(), settings, state, origin(player), MarketMenu::worldLoaded);
		int capacity = settings.pageSize();
		// Above 36 offers per page, the control area shrinks to one row and the world, price, size
		// and sort filters move to a separate chest.
		boolean fullChest = capacity > 36;
		int pages = Market.pages(offers.size(), capacity);
		// Keeps the page in range after the offers shrink, so page index 5 with 3 pages becomes 2.
		state.page = Math.clamp(state.page, 0, pages - 1);

		// Offers fill whole rows; below them one control row for a full chest, two otherwise.
		int rows = (capacity + 8) / 9;
		// Example: a page size of 28 gives rows = 36 / 9 = 4, bar = 36 and size = 36 + 18 = 54. A
		// page size of 45 gives 5 rows, a full chest, bar = 45 and size = 54. A page size of
		// exactly 36 is not a full chest, so it also gets 54 slots with two control rows.
		int size = rows * 9 + (fullChest ? 9 : 18);
		int bar = rows * 9;
		MarketMenu menu = new MarketMenu();
		menu.inventory = platform.createInventory(menu, size, lang.component(player, "market-title",
				"count", Integer.toString(offers.size()), "page", Integer.toString(state.page + 1),
				"pages", Integer.toString(pages)));

		int slot = 0;
		// Offers fill slots from 0. Each detail view gets a copy of the state, so its back button
		// returns to the filters as they were when it opened.
		for (Plot plot : Market.page(offers, state.page, capacity)) {
			List<Component> lore = describe(plugin, player, plot);
			lore.addAll(lang.lines(player, "market-line-click"));
			menu.put(slot++, item(platform, icon(plot), name(lang, player, plot), lore),
					(viewer, click) -> detail(plugin, viewer, plot, state.copy()));
		}
		if (offers.isEmpty()) {
			// The placeholder goes in slot 4 when the page is that large, otherwise in the last
			// offer slot. For example, a page size of 3 puts it in slot 2.
			menu.put(Math.min(4, settings.pageSize() - 1), item(platform, Material.PAPER,
					lang.component(player, "market-empty"), lang.lines(player, "market-empty-lore")), null);
		}

		List<Component> cycleLore = lang.lines(player, "market-filter-lore");
		// Shown only after the first page. The label passes state.page, which is the previous
		// page's 1-based number.
		if (state.page > 0) {
			menu.put(bar, item(platform, Material.ARROW, lang.component(player, "market-prev",
					"page", Integer.toString(state.page), "pages", Integer.toString(pages)), null),
					(viewer, click) -> {
						state.page--;
						overview(plugin, viewer, state);
					});
		}
		// Every filter button cycles forward on a left click and backward on a right click. It
		// also resets the page to 0 because the number of offers changes.
		menu.put(bar + 1, item(platform, kindIcon(state.kind), lang.component(
				player, "market-filter-kind", "value",
				lang.plain(player, "market-kind-" + Market.key(state.kind))), cycleLore),
				(viewer, click) -> {
					state.kind = Market.cycle(Market.Kind.values(), state.kind, click.isRightClick());
					state.page = 0;
					overview(plugin, viewer, state);
				});
		// filters is the chest that receives the world, price, size and sort buttons: the main
		// control row from bar + 2, or the 18-slot filter chest from slot 2.
		MarketMenu filters = menu;
		int filterStart = bar + 2;
		if (fullChest) {
			// The filter chest is built once per overview. Its buttons change the same state and
			// rebuild the overview, and its back button at 13 reopens the overview unchanged.
			MarketMenu filterPage = new MarketMenu();
			filterPage.inventory = platform.createInventory(
					filterPage, 18, lang.component(player, "qol-filters"));
			filterPage.put(13, item(platform, Material.ARROW,
					lang.component(player, "plots-back"), null),
					(viewer, click) -> overview(plugin, viewer, state));
			// Opens the prebuilt filter chest directly, without rebuilding the overview.
			menu.put(bar + 2, item(platform, Material.HOPPER,
					lang.component(player, "qol-filters"), null),
					(viewer, click) -> viewer.openInventory(filterPage.inventory));
			filters = filterPage;
			filterStart = 2;
		}
		filters.put(filterStart, item(platform, Material.COMPASS, lang.component(
				player, "market-filter-world", "value",
				state.world == null ? lang.plain(player, "market-world-all") : state.world), cycleLore),
				(viewer, click) -> {
					state.world = Market.cycleWorld(worlds, state.world, click.isRightClick());
					state.page = 0;
					overview(plugin, viewer, state);
				});
		filters.put(filterStart + 1, item(platform, Material.GOLD_NUGGET, lang.component(
				player, "market-filter-price", "value", priceLabel(plugin, player, settings, state.price)), cycleLore),
				(viewer, click) -> {
					// floorMod wraps in both directions. With 4 ranges, a right click on 0 gives
					// -1, which becomes 3, and a left click on 3 gives 4, which becomes 0.
					state.price = Math.floorMod(state.price + (click.isRightClick() ? -1 : 1),
							settings.priceRanges());
					state.page = 0;
					overview(plugin, viewer, state);
				});
		// Built as a separate list so the cycle hint can be appended after the size thresholds.
		List<Component> sizeLore = new ArrayList<>(lang.lines(player, "market-filter-size-lore",
				"small", Long.toString(settings.smallArea()), "large", Long.toString(settings.largeArea())));
		sizeLore.addAll(cycleLore);
		filters.put(filterStart + 2, item(platform, Material.OAK_FENCE, lang.component(
				player, "market-filter-size", "value",
				lang.plain(player, "market-size-" + Market.key(state.size))), sizeLore),
				(viewer, click) -> {
					state.size = Market.cycle(Market.SizeClass.values(), state.size, click.isRightClick());
					state.page = 0;
					overview(plugin, viewer, state);
				});
		filters.put(filterStart + 3, item(platform, Material.HOPPER, lang.component(
				player, "market-filter-sort", "value",
				lang.plain(player, "market-sort-" + Market.key(state.sort))), cycleLore),
				(viewer, click) -> {
					state.sort = Market.cycle(Market.Sort.values(), state.sort, click.isRightClick());
					state.page = 0;
					overview(plugin, viewer, state);
				});
		// The reset button appears only when some filter differs from its default.
		boolean filtered = state.sort != plugin.marketDefaultSort()
				|| state.kind != Market.Kind.ALL || state.world != null
				|| state.price != 0 || state.size != Market.SizeClass.ANY;
		if (filtered) {
			// Reset opens a brand-new state with the default sort, so the page also returns to the
			// start.
			menu.put(bar + 6, item(platform, Material.BARRIER,
					lang.component(player, "market-reset"), null),
					(viewer, click) -> overview(plugin, viewer, new Market.State(
							plugin.marketDefaultSort())));
		}
		if (plugin.plotMenuEnabled() && player.hasPermission("vystormestates.use")) {
			menu.put(bar + 7, item(platform, Material.OAK_DOOR,
					lang.component(player, "market-my-plots"), null),
					(viewer, click) -> PlotMenu.overview(plugin, viewer));
		}
		// With a single control row the hub sits at bar + 3. Otherwise it takes the first slot of
		// the second row (bar + 9), and alerts follow the same pattern at bar + 4 or bar + 13.
		menu.put(bar + (fullChest ? 3 : 9), item(platform, Material.COMPASS,
				lang.component(player, "qol-hub"), null),
				(viewer, click) -> viewer.performCommand("vmenu"));
		if (EstatesPlugin.enabled(plugin, Feature.ALERTS)
				&& player.hasPermission("vystormestates.use")) {
			menu.put(bar + (fullChest ? 4 : 13), item(platform, Material.BELL,
					lang.component(player, "qol-alerts"), null),
					(viewer, click) -> PlotMenu.alerts(plugin, viewer, "", 0));
		}
		// page + 2 is the 1-based number of the next page.
		if (state.page < pages - 1) {
			menu.put(bar + 8, item(platform, Material.ARROW, lang.component(
					player, "market-next", "page", Integer.toString(state.page + 2),
					"pages", Integer.toString(pages)), null),
					(viewer, click) -> {
						state.page++;
						overview(plugin, viewer, state);
					});
		}
		player.openInventory(menu.inventory);
	}

	private static Material kindIcon(Market.Kind kind) {
		// The switch covers every Kind constant with no default, so adding a constant requires a
		// new icon here.
		return switch (kind) {
			case ALL -> Material.CHEST;
			case RENT -> Material.OAK_SIGN;
			case BUY -> Material.EMERALD;
			case RESALE -> Material.GOLD_INGOT;
		};
	}

	private static Material icon(Plot plot) {
		// An owned plot counts as a resale whatever its mode. Otherwise the mode picks the rent or
		// buy icon, and typeKey follows the same order.
		return plot.owned() ? Material.GOLD_INGOT
				: plot.mode == Plot.Mode.RENT ? Material.OAK_SIGN : Material.EMERALD;
	}

	private static String typeKey(Plot plot) {
		return plot.owned() ? "market-type-resale"
				: plot.mode == Plot.Mode.RENT ? "market-type-rent" : "market-type-buy";
	}

	private static Component name(Lang lang, Player player, Plot plot) {
		return lang.component(player, "market-name",
				"name", plot.name, "type", lang.plain(player, typeKey(plot)));
	}

	/**
	 * The filter's label for one price range; 0 and out-of-range values mean any price.
	 */
	static String priceLabel(EstatesPlugin plugin, Player player,
			Market.Settings settings, int range) {
		// Range indices run from 1 to steps.size() + 1. With steps [100, 500]: 1 means up to 100,
		// 2 means 100 to 500 (steps 0 and 1), 3 means above 500, and 0 or 4 and higher mean any
		// price.
		List<Double> steps = settings.priceSteps();
		Lang lang = plugin.lang();
		if (range <= 0 || range > steps.size() + 1) {
			return lang.plain(player, "market-price-any");
		}
		if (range == 1) {
			return lang.plain(player, "market-price-up",
					"max", plugin.money(steps.getFirst()));
		}
		if (range == steps.size() + 1) {
			return lang.plain(player, "market-price-above",
					"min", plugin.money(steps.getLast()));
		}
		return lang.plain(player, "market-price-between",
				"min", plugin.money(steps.get(range - 2)),
				"max", plugin.money(steps.get(range - 1)));
	}

	/** The lore lines describing one plot offer. */
	static List<Component> describe(EstatesPlugin plugin, Player player, Plot plot) {
		Lang lang = plugin.lang();
		List<Component> lore = new ArrayList<>();
		String price = plugin.money(Market.askedPrice(plot));
		String period = Durations.format(plot.period);
		Auctions.Auction auction = plugin.marketAuction(plot);
		// An auction takes precedence over every other price line. It shows the current bid, or
		// the minimum when there is none, and the time from now until the end.
		if (auction != null) {
			lore.add(lang.component(player, "qol-auction",
					"bid", plugin.money(auction.hasBid() ? auction.bid() : auction.minimum()),
					"time", plugin.left(player, auction.end() - System.currentTimeMillis())));
		} else if (plot.owned()) {
			// "?" stands in when the owner's name is unknown.
			String owner = plot.ownerName == null ? "?" : plot.ownerName;
			if (plot.mode == Plot.Mode.RENT) {
				lore.addAll(lang.lines(player, "market-line-resale-rent",
						"owner", owner, "price", price));
				lore.addAll(lang.lines(player, "market-line-resale-until",
						"until", plot.until > 0 ? plugin.deadline(player, plot.until) : "-",
						"rent", plugin.money(plot.price), "period", period,
						"ahead", Durations.format(plot.maxAhead)));
			} else {
				lore.addAll(lang.lines(player, "market-line-resale-buy",
						"owner", owner, "price", price));
			}
			double tax = plugin.resaleTax();
			if (tax > 0) {
				lore.addAll(lang.lines(player, "market-line-tax",
						"share", plugin.money(Plot.sellerShare(plot.resalePrice, tax)),
						"tax", Money.plain(tax * 100.0).replaceAll("\\.?0+$", "")));
			}
		} else if (plot.mode == Plot.Mode.RENT) {
			lore.addAll(lang.lines(player, "market-line-rent", "price", price, "period", period));
			lore.addAll(lang.lines(player, "market-line-ahead",
					"ahead", Durations.format(plot.maxAhead)));
		} else {
			lore.addAll(lang.lines(player, "market-line-buy", "price", price));
		}
		// Bounds are inclusive, so minX 10 and maxX 19 give a width of 10.
		String width = Integer.toString(plot.maxX - plot.minX + 1);
		String length = Integer.toString(plot.maxZ - plot.minZ + 1);
		String area = Long.toString(Market.area(plot));
		if (plugin.fullHeight(plot)) {
			lore.addAll(lang.lines(player, "market-line-size-full",
					"width", width, "length", length, "area", area));
		} else {
			lore.addAll(lang.lines(player, "market-line-size",
					"width", width, "length", length, "area", area,
					"height", Integer.toString(plot.maxY - plot.minY + 1),
					"low", Integer.toString(plot.minY), "high", Integer.toString(plot.maxY)));
		}
		lore.addAll(lang.lines(player, "market-line-where",
				"world", plot.world,
				"x", Integer.toString((plot.minX + plot.maxX) / 2),
				"z", Integer.toString((plot.minZ + plot.maxZ) / 2)));

		if (plugin.marketShowDistance()) {
			Market.Origin origin = origin(player);
			// Distance and direction are given only in the player's own world. Any other world
			// gets a single note.
			if (plot.world.equals(origin.world())) {
				lore.addAll(lang.lines(player, "market-line-distance",
						"distance", Long.toString(Math.round(Market.distance(plot, origin))),
						"direction", lang.plain(player, "direction-" + Market.direction(plot, origin))));
			} else {
				lore.addAll(lang.lines(player, "market-line-other-world"));
			}
		}

		if (plot.owned()) {
			lore.addAll(lang.lines(player, "market-line-members-resale",
					"members", Integer.toString(plot.members.size())));
		} else {
			lore.addAll(lang.lines(player, "market-line-members-free"));
		}
		if (plugin.snapshotRestored(plot)) {
			lore.addAll(lang.lines(player, "market-line-snapshot"));
		}
		// The missing-economy note is checked first. Otherwise a route of NONE means the viewer
		// cannot acquire the plot, and it is labelled as their own.
		if (Market.askedPrice(plot) > 0 && !plugin.economyReady()) {
			lore.addAll(lang.lines(player, "market-line-no-economy"));
		} else if (Market.route(plot, player.getUniqueId(), plugin.resaleEnabled()) == Market.Route.NONE) {
			lore.addAll(lang.lines(player, "market-line-own"));
		}
		return lore;
	}

	/** Tries the simple purchase/bid dialogue before the chest. */
	static void detail(EstatesPlugin plugin, Player player, Plot plot, Market.State back) {
		if (!EstatesPlugin.enabled(plugin, Feature.MARKET)) {
			plugin.lang().send(player, "feature-off");
			return;
		}
		// The panel gets the plot, so it can show the purchase or bid dialogue instead of the
		// list.
		if (plugin.openMarketPanel(player, plot, back)) {
			return;
		}
		detailChest(plugin, player, plot, back);
	}

	/** The facts of one plot, plus buy/bid, show and teleport. */
	static void detailChest(EstatesPlugin plugin, Player player, Plot plot, Market.State back) {
		if (!EstatesPlugin.enabled(plugin, Feature.MARKET)) {
			plugin.lang().send(player, "feature-off");
			return;
		}
		PlatformCompatInterface platform = plugin.core().compat().platform();
		// The plot may have been bought while the list was open; don't offer a stale one.
		if (plugin.plotNamed(plot.name) != plot
				|| !Market.onOffer(plot, plugin.resaleEnabled()) || !worldLoaded(plot.world)) {
			plugin.lang().send(player, "market-gone", "name", plot.name);
			overview(plugin, player, back);
			return;
		}
		Lang lang = plugin.lang();
		MarketMenu menu = new MarketMenu();
		menu.inventory = platform.createInventory(
				menu, 36, lang.component(player, "market-detail-title", "name", plot.name));
		// The summary item at slot 4 reuses the list lore and has no action.
		menu.put(4, item(platform, icon(plot), name(lang, player, plot), describe(plugin, player, plot)), null);

		String price = plugin.money(Market.askedPrice(plot));
		String period = Durations.format(plot.period);
		String ahead = Durations.format(plot.maxAhead);
		Market.Route route = Market.route(plot, player.getUniqueId(), plugin.resaleEnabled());
		// Slot 20 holds the first case that applies, in this order: no permission, a running
		// auction, no economy for a priced plot, the viewer's own plot, then buy, rent or resale.
		if (!player.hasPermission("vystormestates.use")) {
			menu.put(20, item(platform, Material.BARRIER,
					lang.component(player, "market-no-permission"), null), null);
		} else if (plugin.marketAuction(plot) != null) {
			menu.put(20, item(platform, Material.GOLD_INGOT,
					lang.component(player, "qol-bid"), null),
					(viewer, click) -> plugin.promptBid(viewer, plot));
		} else if (Market.askedPrice(plot) > 0 && !plugin.economyReady()) {
			menu.put(20, item(platform, Material.BARRIER, lang.component(player, "market-unavailable"), lang.lines(player, "market-unavailable-lore")), null);
		} else if (route == Market.Route.NONE) {
			menu.put(20, item(platform, Material.BOOK, lang.component(player, "market-own"), lang.lines(player, "market-own-lore")),
					plugin.plotMenuEnabled() ? (viewer, click) -> PlotMenu.overview(plugin, viewer) : null);
		} else {
			String key = route == Market.Route.RESALE ? "market-buy-resale"
					: plot.mode == Plot.Mode.RENT ? "market-rent" : "market-buy";
			// Alternating placeholder names and values, shared by the button name and its lore. An
			// unknown owner becomes an empty string.
			Object[] values = {"name", plot.name, "price", price, "period", period,
					"ahead", ahead, "owner", plot.ownerName == null ? "" : plot.ownerName};
			menu.put(20, item(platform, route == Market.Route.RESALE ? Material.GOLD_INGOT : Material.EMERALD,
					lang.component(player, key, values), lang.lines(player, key + "-lore", values)),
					(viewer, click) -> {
						// The click runs a tick later, so identity and permission are checked
						// again after closing, before the purchase is handed to Market.purchase.
						viewer.closeInventory();
						if (plugin.plotNamed(plot.name) != plot
								|| !viewer.hasPermission("vystormestates.use")) {
							return;
						}
						Market.purchase(plugin.purchases(), viewer, viewer.getUniqueId(), plot, plugin.resaleEnabled());
					});
		}
		if (EstatesPlugin.enabled(plugin, Feature.BORDER)) {
			menu.put(22, item(platform, Material.GLOWSTONE_DUST, lang.component(player, "plot-show"),
					lang.lines(player, "plot-show-lore")),
					(viewer, click) -> {
						viewer.closeInventory();
						plugin.showBorder(viewer, plot);
					});
		}

		// teleport checks the permission and the feature again because it can be reached without
		// this button.
		if (player.hasPermission("vystormestates.teleport") && EstatesPlugin.enabled(plugin, Feature.TELEPORT)) {
			menu.put(24, item(platform, Material.ENDER_PEARL,
					lang.component(player, "plot-teleport"),
					lang.lines(player, "plot-teleport-lore")),
					(viewer, click) -> {
						viewer.closeInventory();
						teleport(plugin, viewer, plot);
					});
		}
		// Returns to the list with the state this detail was opened with.
		menu.put(31, item(platform, Material.ARROW,
						lang.component(player, "plots-back"), null),
				(viewer, click) -> overview(plugin, viewer, back));
		player.openInventory(menu.inventory);
	}

	/** A sale sign when there is one, otherwise a safe spot near the centre. */
	static void teleport(EstatesPlugin plugin, Player player, Plot plot) {
		if (!EstatesPlugin.enabled(plugin, Feature.TELEPORT)) {
			plugin.lang().send(player, "feature-off");
			return;
		}
		if (!player.hasPermission("vystormestates.teleport")) {
			plugin.lang().send(player, "denied");
			return;
		}
		Landing landing = landing(plot);
		if (landing == null) {
			plugin.lang().send(player, "no-landing", "name", plot.name);
			return;
		}
		// Handling of the result is put back on the server thread and dropped if the player logged
		// off. A landing beside a sign on an unowned plot gets the market message. A failure or a
		// false result gets "failed".
		plugin.core().compat().platform().teleportAsync(player, landing.location())
				.whenComplete((ok, failure) -> plugin.onServerThread(() -> {
					if (!player.isOnline()) {
						return;
					}
					plugin.lang().send(player, failure == null && Boolean.TRUE.equals(ok)
							? landing.sign() && !plot.owned() ? "market-teleport" : "plot-teleported"
							: "failed", "name", plot.name);
				}));
	}

	/**
	 * sign is true when the spot stands beside one of the plot's intact signs.
	 */
	record Landing(Location location, boolean sign) {}

	/** The remembered sign if intact, otherwise the first safe spot near the middle. */
	static Landing landing(Plot plot) {
		World world = Bukkit.getWorld(plot.world);
		if (world == null) {
			return null;
		}
		// Each sign records its own world. A sign counts only while its block state is still a
		// Sign, and its four sides are tried with feet level, one lower, then one higher.
		for (Plot.SignAt sign : plot.signs) {
			World signWorld = Bukkit.getWorld(sign.world());
			if (signWorld != null && signWorld.getBlockAt(sign.x(), sign.y(), sign.z()).getState() instanceof Sign) {
				for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST)) {
					for (int dy : new int[] {0, -1, 1}) {
						Location spot = safe(signWorld, sign.x() + face.getModX(),
								sign.y() + dy, sign.z() + face.getModZ());
						if (spot != null) {
							// Face the sign.
							spot.setDirection(new Vector(
									-face.getModX(), 0, -face.getModZ()));
							return new Landing(spot, true);
						}
					}
				}
			}
		}
		// Summed as long to avoid int overflow on large coordinates, and >> 1 rounds down. For
		// example, minX -5 and maxX 0 give -3.
		int cx = (int) (((long) plot.minX + plot.maxX) >> 1);
		int cz = (int) (((long) plot.minZ + plot.maxZ) >> 1);
		// safe rejects any y at or below the world's minimum height, so the scan starts one above
		// it.
		int bottom = Math.max(plot.minY, world.getMinHeight() + 1);
		// Searches a 5x5 square around the centre, column by column, skipping columns outside the
		// plot.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				int x = cx + dx;
				int z = cz + dz;
				if (x < plot.minX || x > plot.maxX || z < plot.minZ || z > plot.maxZ) {
					continue;
				}
				// The top is capped so the head block stays within the plot and the world, and at
				// one above the column's highest block. The downward scan takes the highest
				// standable spot.
				int top = Math.min(Math.min(plot.maxY - 1, world.getMaxHeight() - 2),
						world.getHighestBlockYAt(x, z) + 1);
				for (int y = top; y >= bottom; y--) {
					Location spot = safe(world, x, y, z);
					if (spot != null) {
						return new Landing(spot, false);
					}
				}
			}
		}
		// Null when no sign or column gives a spot, which teleport reports as no-landing.
		return null;
	}

	private static Location safe(World world, int x, int y, int z) {
		// Both the floor at y - 1 and the head space at y + 1 must lie inside the world's height
		// range.
		if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
			return null;
		}
		Block floor = world.getBlockAt(x, y - 1, z);
		// The floor's top face must be fully sturdy and not magma, and the feet and head blocks
		// must be empty. The spot is centred in the block.
		if (!floor.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL)
				|| floor.getType() == Material.MAGMA_BLOCK
				|| !world.getBlockAt(x, y, z).isEmpty()
				|| !world.getBlockAt(x, y + 1, z).isEmpty()) {
			return null;
		}
		return new Location(world, x + 0.5, y, z + 0.5);
	}

	/**
	 * The only path from a click to a menu action. It has to be registered as a listener for the
	 * menus to respond.
	 */
	static final class Clicks implements Listener {
		private final EstatesPlugin plugin;

		Clicks(EstatesPlugin plugin) {
			this.plugin = plugin;
		}

		@EventHandler
		public void onClick(InventoryClickEvent event) {
			// Cancelling covers the whole view, including shift-clicks from the player's own
			// inventory, so no item ever moves in or out.
			if (!(event.getInventory().getHolder() instanceof MarketMenu menu)) {
				return;
			}
			event.setCancelled(true);
			// Only clicks on the menu's own inventory run actions, which makes getSlot a valid key
			// into actions.
			if (event.getClickedInventory() != event.getInventory()
					|| !(event.getWhoClicked() instanceof Player player)) {
				return;
			}
			BiConsumer<Player, ClickType> action = menu.actions.get(event.getSlot());
			ClickType click = event.getClick();
			// Deferring keeps the action, which usually opens or closes an inventory, out of the
			// click event's handling.
			if (action != null) {
				// Runs the action on the next tick, if the player is still online.
				Bukkit.getScheduler().runTask(plugin.owner(), () -> {
					if (player.isOnline()) {
						action.accept(player, click);
					}
				});
			}
		}

		@EventHandler
		public void onDrag(InventoryDragEvent event) {
			// Drags are cancelled too, since a drag is not an InventoryClickEvent.
			if (event.getInventory().getHolder() instanceof MarketMenu) {
				event.setCancelled(true);
			}
		}
	}
}
