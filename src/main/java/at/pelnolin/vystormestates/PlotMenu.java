/*
 * Builds the chest-inventory menus for plot owners and members: a paged portfolio of their plots,
 * one plot's controls, a member roster, guest access, alert watches and per-player role toggles.
 * Each menu is a fresh PlotMenu that is the holder of its own inventory and keeps a map from slot
 * to click action. Builders fill slots through item and put, then open the inventory. The Clicks
 * listener recognises menus by their holder, cancels item movement and runs the slot's action on
 * the next tick. Most actions run a plugin command and then rebuild the same view, so every redraw
 * reads fresh plot state; the public entry points first let plugin.openPlotPanel or
 * openGuestsPanel take the view and fall back to chests only when those return false.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Acts as both the Bukkit inventory holder and the action table for one opened menu, so the click
 * listener can recover the table from event.getInventory().getHolder() without any shared
 * registry.
 */
final class PlotMenu implements InventoryHolder {
    /**
     * Maps slot index to click handler. Slots holding display-only items have no entry, so
     * clicking them does nothing. Only put, called while a builder fills the menu, adds entries.
     */
    private final Map<Integer, Consumer<Player>> actions = new HashMap<>();
    /**
     * Set once by open right after construction, because the inventory has to be created with this
     * menu as its holder.
     */
    private Inventory inventory;

    @Override
    public Inventory getInventory() { return inventory; }

    /**
     * Counts memberships by default; the portfolio passes the MEMBERS feature flag instead.
     */
    static List<Plot> plotsOf(Collection<Plot> source, UUID player) {
        return plotsOf(source, player, true);
    }

    /**
     * Returns a new list of the plots the player owns, plus, when countMemberships is set, owned
     * plots that list the player as a member. The && operators bind before ||, so ownership alone
     * always qualifies. The sort key puts false before true, so owned plots come first and
     * memberships after, each group ordered by name; for example, an owned plot Zeta and a member
     * plot Alpha come out as Zeta, Alpha.
     */
    static List<Plot> plotsOf(Collection<Plot> source, UUID player,
                              boolean countMemberships) {
        List<Plot> owned = new ArrayList<>();
        for (Plot plot : source) {
            if (player.equals(plot.owner)
                    || countMemberships
                    && plot.owned()
                    && plot.members.contains(player)) {
                owned.add(plot);
            }
        }
        owned.sort(Comparator.comparing((Plot plot) -> !player.equals(plot.owner))
                .thenComparing(plot -> plot.name));
        return owned;
    }

    /**
     * A bypass grants management of any plot, but only of one for which plot.owned() holds.
     */
    static boolean manages(Plot plot, UUID player, boolean bypass) {
        return plot.owned() && (player.equals(plot.owner) || bypass);
    }

    /**
     * Creates the menu and its inventory together; title is a language key rendered for the viewer
     * with the given placeholder pairs. Callers pass sizes that are multiples of nine from 18 to
     * 54.
     */
    private static PlotMenu open(EstatesPlugin plugin, Player player, int size,
                                 String title, Object... values) {
        PlotMenu menu = new PlotMenu();
        menu.inventory = plugin.core().compat().platform().createInventory(menu, size,
                plugin.lang().component(player, title, values));
        return menu;
    }

    /**
     * Builds a display item whose name and optional lore come from language keys, both filled from
     * the same placeholder pairs. Passing null lore leaves the item without lore lines.
     */
    private static ItemStack item(PlatformCompatInterface platform, Lang lang, Player player, Material material,
                                  String name, String lore, Object... values) {
        ItemStack stack = new ItemStack(material);
        platform.editMeta(stack, meta -> {
            // Italic is switched off only where the text doesn't set it, since the client
            // otherwise shows custom item names and lore in italics.
            Component displayName = lang.component(player, name, values)
                    .decorationIfAbsent(TextDecoration.ITALIC,
                            TextDecoration.State.FALSE);
            platform.displayName(meta, displayName);
            if (lore != null) {
                List<Component> lines = lang.lines(player, lore, values).stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC,
                                TextDecoration.State.FALSE))
                        .toList();
                platform.lore(meta, lines);
            }
        });
        return stack;
    }

    /**
     * A null action keeps the item display-only; it does not remove an action that an earlier put
     * gave the same slot.
     */
    private void put(int slot, ItemStack stack, Consumer<Player> action) {
        inventory.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    // --- The owner portfolio ------------------------------------------------

    static void overview(EstatesPlugin plugin, Player player) {
        // A true result means another view took over; the chest portfolio is only the fallback.
        if (plugin.openPlotPanel(player, null, false)) return;
        overviewChest(plugin, player);
    }

    /**
     * Opens the chest portfolio directly at its first page, skipping the openPlotPanel attempt.
     */
    static void overviewChest(EstatesPlugin plugin, Player player) {
        overview(plugin, player, 0);
    }

    /**
     * Builds one page of the portfolio; requestedPage may be out of range and is clamped below.
     */
    private static void overview(EstatesPlugin plugin, Player player, int requestedPage) {
        PlatformCompatInterface platform = plugin.core().compat().platform();
        Lang lang = plugin.lang();
        List<Plot> owned = plotsOf(plugin.plotList(), player.getUniqueId(),
                EstatesPlugin.enabled(plugin, Feature.MEMBERS));
        // Plots fill 45 slots per page, leaving the last row for controls. The clamp needs pages
        // to be at least one, because Math.clamp rejects a maximum below its minimum.
        int pages = Market.pages(owned.size(), 45);
        int page = Math.clamp(requestedPage, 0, pages - 1);
        // Uses min(45, count) of all plots: adding 8 and dividing by 9 rounds up to whole rows,
        // times 9 gives slots, and 9 more adds the control row, clamped to 18..54. For example, 0
        // plots give 9, raised to 18; 10 plots give 18 + 9 = 27; 50 plots give 45 + 9 = 54.
        // Controls below are placed relative to size, so they always land in the last row.
        int size = Math.clamp((Math.min(45, owned.size()) + 8) / 9 * 9 + 9, 18, 54);
        PlotMenu menu = open(plugin, player, size, "plots-title",
                "count", Integer.toString(owned.size()));
        int slot = 0;
        for (Plot plot : Market.page(owned, page, 45)) {
            // Membership entries get a door; the viewer's own plots are shown by mode.
            boolean isOwner = player.getUniqueId().equals(plot.owner);
            Material shown = !isOwner ? Material.OAK_DOOR
                    : plot.mode == Plot.Mode.RENT ? Material.OAK_SIGN
                    : Material.EMERALD;
            String description = !isOwner ? "plots-lore-member"
                    : plot.mode == Plot.Mode.RENT ? "plots-lore-rent"
                    : "plots-lore-buy";
            ItemStack stack = item(platform, lang, player, shown, "plots-name", description,
                    placeholders(plugin, player, plot));
            // The click hint is appended after item has set the lore, copied into a new list so
            // the hint can be added even when the item has no lore.
            platform.editMeta(stack, meta -> {
                List<Component> lines = new ArrayList<>(
                        platform.lore(meta) == null ? List.of() : platform.lore(meta));
                lang.lines(player, "plots-click").forEach(line ->
                        lines.add(line.decorationIfAbsent(TextDecoration.ITALIC,
                                TextDecoration.State.FALSE)));
                platform.lore(meta, lines);
            });
            // The handler acts for the clicking viewer, not the player the menu was built for, and
            // captures this plot object; detail then re-checks that it is still current.
            menu.put(slot++, stack, viewer -> detail(plugin, viewer, plot));
        }
        // The hub button sits in the control row for every size; with size 18 it lands in slot 14.
        menu.put(size - 4, item(platform, lang, player, Material.COMPASS, "qol-hub", null),
                viewer -> viewer.performCommand("vmenu"));
        // With no plots, the paper sits in slot 4 of the otherwise empty first row.
        if (owned.isEmpty()) {
            menu.put(4, item(platform, lang, player, Material.PAPER, "plots-none", "plots-none-lore"), null);
        }
        if (EstatesPlugin.enabled(plugin, Feature.MARKET)) {
            menu.put(size - 5, item(platform, lang, player, Material.MAP, "plots-market", "plots-market-lore"),
                    viewer -> viewer.performCommand("estates market"));
        }
        // Page labels are one-based: on page index 2 (page 3), the previous button shows 2 and the
        // next button shows 4.
        if (page > 0) {
            menu.put(size - 9, item(platform, lang, player, Material.ARROW, "market-prev", null,
                    "page", Integer.toString(page), "pages", Integer.toString(pages)),
                    viewer -> overview(plugin, viewer, page - 1));
        }
        if (page + 1 < pages) {
            menu.put(size - 1, item(platform, lang, player, Material.ARROW, "market-next", null,
                    "page", Integer.toString(page + 2), "pages", Integer.toString(pages)),
                    viewer -> overview(plugin, viewer, page + 1));
        }
        player.openInventory(menu.inventory);
    }

    // --- A plot's controls --------------------------------------------------

    static void detail(EstatesPlugin plugin, Player player, Plot plot) {
        // Same fallback pattern as the portfolio: the chest is built only when openPlotPanel
        // returns false.
        if (plugin.openPlotPanel(player, plot, false)) return;
        detailChest(plugin, player, plot);
    }

    static void detailChest(EstatesPlugin plugin, Player player, Plot plot) {
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // A manager is the owner of an owned plot, or any viewer with the bypass permission; other
        // viewers may still get through as members.
        boolean manager = manages(plot, player.getUniqueId(), player.hasPermission("vystormestates.bypass"));
        // The viewer goes back to the portfolio when the name no longer resolves to this very
        // object, as after removal or replacement since the previous menu was built. A viewer who
        // neither manages the plot nor, with MEMBERS enabled, belongs to it goes there too.
        if (plugin.plotNamed(plot.name) != plot || !(manager || EstatesPlugin.enabled(plugin, Feature.MEMBERS)
                && plot.members.contains(player.getUniqueId()))) {
            overview(plugin, player);
            return;
        }
        Lang lang = plugin.lang();
        Object[] values = placeholders(plugin, player, plot);
        PlotMenu menu = open(plugin, player, 27, "plot-title", "name", plot.name);
        // The actions below send this captured name to plugin.ownerAction, so they address the
        // plot by the name it had when the menu was built.
        String plotName = plot.name;
        menu.put(4, item(platform, lang, player, plot.mode == Plot.Mode.RENT ? Material.OAK_SIGN : Material.EMERALD,
                "plots-name", plot.mode == Plot.Mode.RENT ? "plots-lore-rent" : "plots-lore-buy", values), null);
        if (manager && plot.mode == Plot.Mode.RENT) {
            menu.put(10, item(platform, lang, player, Material.CLOCK, "plot-extend", "plot-extend-lore", values),
                    viewer -> {
                        plugin.ownerAction(viewer, "extend", plotName);
                        // Reopening after the action redraws the controls from fresh plot state.
                        detail(plugin, viewer, plot);
                    });
            if (EstatesPlugin.enabled(plugin, Feature.AUTO_RENEW)) {
                menu.put(11, item(platform, lang, player,
                        plot.autoRenew ? Material.LIME_DYE : Material.GRAY_DYE,
                        plot.autoRenew ? "plot-renew-on" : "plot-renew-off", "plot-renew-lore", values),
                        viewer -> {
                            plugin.ownerAction(viewer, "autorenew", plotName);
                            detail(plugin, viewer, plot);
                        });
            }
        }
        if (manager && EstatesPlugin.enabled(plugin, Feature.MEMBERS)) {
            menu.put(12, item(platform, lang, player, Material.PLAYER_HEAD, "plot-members", "plot-members-lore", values),
                    viewer -> members(plugin, viewer, plot));
        }
        if (manager && EstatesPlugin.enabled(plugin, Feature.GUESTS)) {
            // Counted once, at build time, from PlotPanel.guestRows; the number does not change
            // while the menu stays open.
            int currentGuests = PlotPanel.guestRows(plugin, plot, System.currentTimeMillis()).size();
            menu.put(20, item(platform, lang, player, Material.CLOCK, "plot-guests", "plot-guests-lore", "count", Integer.toString(currentGuests)),
                    viewer -> guests(plugin, viewer, plot, PlotPanel.GUEST_DURATIONS.getFirst()));
        }
        if (manager && EstatesPlugin.enabled(plugin, Feature.ROLES)) {
            menu.put(21, item(platform, lang, player, Material.IRON_DOOR,
                    "roles-title", "qol-player"), viewer -> {
                        viewer.closeInventory();
                        plugin.roleMenu(viewer, plot);
                    });
        }
        if (EstatesPlugin.enabled(plugin, Feature.BORDER)) {
            menu.put(13, item(platform, lang, player, Material.GLOWSTONE_DUST,
                    "plot-show", "plot-show-lore", values), viewer -> {
                        viewer.closeInventory();
                        plugin.showBorder(viewer, plot);
                    });
        }
        if (player.hasPermission("vystormestates.teleport") && EstatesPlugin.enabled(plugin, Feature.TELEPORT)) {
            menu.put(14, item(platform, lang, player, Material.ENDER_PEARL,
                    "plot-teleport", "plot-teleport-lore", values), viewer -> {
                        viewer.closeInventory();
                        // Permission is checked again at click time because it can change while
                        // the menu is open; the button is only shown to holders in the first
                        // place.
                        if (!viewer.hasPermission("vystormestates.teleport")) {
                            lang.send(viewer, "denied");
                            return;
                        }
                        MarketMenu.teleport(plugin, viewer, plot);
                    });
        }
        // Non-managers reach this point only as members, so slot 16 offers resigning. Managers
        // with LEAVE get a leave or sell button in the same slot instead, and the two conditions
        // never both hold.
        if (!manager) {
            menu.put(16, item(platform, lang, player, Material.BARRIER, "qol-resign", null),
                    viewer -> plugin.confirmResign(viewer, plot));
        }
        if (manager && EstatesPlugin.enabled(plugin, Feature.TRANSFER)) {
            menu.put(23, item(platform, lang, player, Material.NAME_TAG,
                    "qol-transfer", null), viewer -> plugin.pickManagerTarget(viewer, plot, true));
        }
        // An active listing can be stopped in place and redrawn, while starting one closes the
        // menu and hands over to plugin.promptResale.
        if (manager && plugin.resaleAllowed(player, plot)) {
            if (plot.forResale()) {
                menu.put(15, item(platform, lang, player, Material.GOLD_INGOT,
                        "plot-resale-stop", "plot-resale-stop-lore", values), viewer -> {
                            plugin.ownerAction(viewer, "resell", "off", plotName);
                            detail(plugin, viewer, plot);
                        });
            } else {
                menu.put(15, item(platform, lang, player, Material.GOLD_NUGGET,
                        "plot-resale", "plot-resale-lore", values), viewer -> {
                            viewer.closeInventory();
                            plugin.promptResale(viewer, plot);
                        });
            }
        }
        if (manager && EstatesPlugin.enabled(plugin, Feature.LEAVE)) {
            menu.put(16, item(platform, lang, player, Material.BARRIER,
                    plot.mode == Plot.Mode.RENT ? "plot-leave" : "plot-sell",
                    "plot-leave-lore", values), viewer -> {
                        viewer.closeInventory();
                        plugin.confirmLeave(viewer, plot);
                    });
        }
        // Back routes through overview, so openPlotPanel gets another chance to take the view.
        menu.put(22, item(platform, lang, player, Material.ARROW, "plots-back", null),
                viewer -> overview(plugin, viewer));
        player.openInventory(menu.inventory);
    }

    static void alerts(EstatesPlugin plugin, Player player, String search, int requestedPage) {
        // Returns silently, with no message, when the viewer lacks the use permission or alerts
        // are off.
        if (!player.hasPermission("vystormestates.use") || !EstatesPlugin.enabled(plugin, Feature.ALERTS)) return;
        PlatformCompatInterface platform = plugin.core().compat().platform();
        Lang lang = plugin.lang();
        PlotAlerts.Alerts config = plugin.alertSettings(player);
        // Matching is a case-insensitive substring test in Locale.ROOT, so an empty search lists
        // every plot; the result is in natural string order.
        List<String> names = plugin.plotNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT)
                        .contains(search.toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        int pages = Market.pages(names.size(), 45);
        int page = Math.clamp(requestedPage, 0, pages - 1);
        PlotMenu menu = open(plugin, player, 54, "qol-alerts");
        int slot = 0;
        for (String name : Market.page(names, page, 45)) {
            // Watched state is looked up by lower-case name, so the watch list is compared in
            // lower case.
            boolean watched = config.plots.contains(name.toLowerCase(Locale.ROOT));
            menu.put(slot++, item(platform, lang, player,
                            watched ? Material.LIME_DYE : Material.GRAY_DYE,
                            "qol-toggle", null, "label", name,
                            "state", lang.plain(player, watched ? "plots-yes" : "plots-no")),
                    viewer -> {
                        // The watch subcommand gets the name as displayed; the redraw keeps the
                        // search text and page.
                        plugin.alertsCommand(viewer, "watch", name);
                        alerts(plugin, viewer, search, page);
                    });
        }
        menu.put(45, item(platform, lang, player, Material.ARROW, "plots-back", null),
                viewer -> MarketMenu.open(plugin, viewer));
        if (page > 0) {
            menu.put(46, item(platform, lang, player, Material.ARROW, "market-prev", null,
                            "page", page, "pages", pages),
                    viewer -> alerts(plugin, viewer, search, page - 1));
        }
        // Submitting trims the text and restarts at page 0, since a new filter can shrink the page
        // count; the other callback reopens the current view unchanged.
        menu.put(48, item(platform, lang, player, Material.COMPASS,
                "qol-search", null), viewer -> plugin.dialogs().prompt(plugin.owner(), viewer,
                lang.ref("qol-alerts"), lang.ref("qol-search"), search, value ->
                        alerts(plugin, viewer, value.trim(), 0),
                () -> alerts(plugin, viewer, search, page), OfflinePlayer::isOnline));
        // A ceiling of zero or less is displayed as no.
        menu.put(49, item(platform, lang, player, Material.GOLD_INGOT, "qol-ceiling", null,
                        "price", config.maxPrice > 0 ? plugin.money(config.maxPrice)
                                : lang.plain(player, "plots-no")),
                viewer -> plugin.dialogs().prompt(plugin.owner(), viewer,
                        lang.ref("qol-alerts"), lang.ref("panel.price"), "", value -> {
                            plugin.alertsCommand(viewer, "price", value.trim());
                            alerts(plugin, viewer, search, page);
                        }, () -> alerts(plugin, viewer, search, page), OfflinePlayer::isOnline));
        // Clearing sends price off through the alerts command rather than editing the settings
        // directly.
        menu.put(50, item(platform, lang, player, Material.BARRIER, "qol-clear", null),
                viewer -> {
                    plugin.alertsCommand(viewer, "price", "off");
                    alerts(plugin, viewer, search, page);
                });
        if (page + 1 < pages) {
            menu.put(53, item(platform, lang, player, Material.ARROW, "market-next", null,
                            "page", page + 2, "pages", pages),
                    viewer -> alerts(plugin, viewer, search, page + 1));
        }
        player.openInventory(menu.inventory);
    }

    static void roles(EstatesPlugin plugin, Player player, Plot plot, String targetName) {
        // Returns without any message when the viewer may not manage roles on this plot.
        if (!plugin.canManage(player, plot, Feature.ROLES)) return;
        // Only names the server has cached resolve; any other name gives unknown-player and no
        // menu.
        OfflinePlayer target = plugin.core().compat().platform().getOfflinePlayerIfCached(targetName);
        Lang lang = plugin.lang();
        if (target == null) {
            lang.send(player, "unknown-player", "player", targetName);
            return;
        }
        PlatformCompatInterface platform = plugin.core().compat().platform();
        PlotMenu menu = open(plugin, player, 18, "qol-rights",
                "player", targetName, "name", plot.name);
        // Role toggles start at slot 2 in enum order; the back button at 13 sits in the second
        // row.
        int slot = 2;
        for (Plot.Role role : Plot.Role.values()) {
            String key = role.name().toLowerCase(Locale.ROOT);
            // A target with no role entry counts as holding none.
            boolean granted = plot.roles.getOrDefault(target.getUniqueId(), Set.of()).contains(role);
            menu.put(slot++, item(platform, lang, player, granted ? Material.LIME_DYE : Material.GRAY_DYE,
                            "qol-toggle", null, "label", lang.plain(player, "roles-" + key),
                            "state", lang.plain(player, granted ? "plots-yes" : "plots-no")),
                    viewer -> {
                        // Rights are re-checked on click. The command sends the opposite of the
                        // state captured when the menu was drawn, and the redraw shows the result.
                        if (!plugin.canManage(viewer, plot, Feature.ROLES)) return;
                        plugin.role(viewer, new String[] { "role", targetName, key,
                                granted ? "off" : "on", plot.name });
                        roles(plugin, viewer, plot, targetName);
                    });
        }
        menu.put(13, item(platform, lang, player, Material.ARROW, "plots-back", null),
                viewer -> detail(plugin, viewer, plot));
        player.openInventory(menu.inventory);
    }

    // --- The member roster --------------------------------------------------

    static void members(EstatesPlugin plugin, Player player, Plot plot) {
        // Both members methods check the feature, because membersChest skips this entry point.
        if (!EstatesPlugin.enabled(plugin, Feature.MEMBERS)) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (plugin.openPlotPanel(player, plot, true)) return;
        membersChest(plugin, player, plot);
    }

    static void membersChest(EstatesPlugin plugin, Player player, Plot plot) {
        members(plugin, player, plot, 0);
    }

    private static void members(EstatesPlugin plugin, Player player, Plot plot, int requestedPage) {
        if (!EstatesPlugin.enabled(plugin, Feature.MEMBERS)) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // Unlike the plot controls, the roster is open only to managers; members and stale plots
        // fall back to the portfolio.
        if (plugin.plotNamed(plot.name) != plot || !manages(plot, player.getUniqueId(), player.hasPermission("vystormestates.bypass"))) {
            overview(plugin, player);
            return;
        }
        Lang lang = plugin.lang();
        PlotMenu menu = open(plugin, player, 54, "members-title", "name", plot.name);
        // Paging runs over a snapshot of the members taken now.
        List<UUID> list = List.copyOf(plot.members);
        int pages = Market.pages(list.size(), 45);
        int page = Math.clamp(requestedPage, 0, pages - 1);
        int slot = 0;
        for (UUID uuid : Market.page(list, page, 45)) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(uuid);
            // Players the server has no name for are labelled by the first eight characters of
            // their UUID.
            String name = member.getName() != null ? member.getName() : uuid.toString().substring(0, 8);
            ItemStack stack = item(platform, lang, player, Material.PLAYER_HEAD, "member-name",
                    "member-lore", "player", name, "name", plot.name);
            platform.editMeta(stack, SkullMeta.class, skull -> skull.setOwningPlayer(member));
            // Those unnamed heads get no click action, because removal is issued by player name.
            menu.put(slot++, stack, member.getName() == null ? null : viewer -> {
                plugin.ownerAction(viewer, "remove", name, plot.name);
                members(plugin, viewer, plot, page);
            });
        }
        // Adding closes the inventory and leaves the input to plugin.promptMember.
        menu.put(49, item(platform, lang, player, Material.WRITABLE_BOOK, "member-add", "member-add-lore", "name", plot.name), viewer -> {
            viewer.closeInventory();
            plugin.promptMember(viewer, plot);
        });
        menu.put(45, item(platform, lang, player, Material.ARROW, "plots-back", null), viewer -> detail(plugin, viewer, plot));
        if (page > 0) {
            menu.put(46, item(platform, lang, player, Material.ARROW, "market-prev", null,
                            "page", Integer.toString(page), "pages", Integer.toString(pages)),
                    viewer -> members(plugin, viewer, plot, page - 1));
        }
        if (page + 1 < pages) {
            menu.put(53, item(platform, lang, player, Material.ARROW, "market-next", null,
                            "page", Integer.toString(page + 2), "pages", Integer.toString(pages)),
                    viewer -> members(plugin, viewer, plot, page + 1));
        }
        player.openInventory(menu.inventory);
    }

    // --- Guest access -------------------------------------------------------

    static void guests(EstatesPlugin plugin, Player player, Plot plot, String duration) {
        if (!EstatesPlugin.enabled(plugin, Feature.GUESTS)) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (plugin.openGuestsPanel(player, plot)) return;
        guestsChest(plugin, player, plot, duration);
    }

    static void guestsChest(EstatesPlugin plugin, Player player, Plot plot, String duration) {
        guestsChest(plugin, player, plot, duration, 0);
    }

    static void guestsChest(EstatesPlugin plugin, Player player, Plot plot,
                            String duration, int requestedPage) {
        // The feature is checked again here since guestsChest is public and can be entered
        // directly.
        if (!EstatesPlugin.enabled(plugin, Feature.GUESTS)) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (!plugin.mayManageGuests(player, plot)) {
            overview(plugin, player);
            return;
        }
        PlatformCompatInterface platform = plugin.core().compat().platform();
        Lang lang = plugin.lang();
        List<String> durations = plugin.guestDurations();
        // PlotPanel.duration picks the selected value from the requested one and the configured
        // list. Built-in durations get a translated label; other values are shown as they are.
        String current = PlotPanel.duration(
                duration, durations);
        String label = PlotPanel.GUEST_DURATIONS.contains(current)
                ? lang.plain(player, "guest-duration-" + current) : current;
        PlotMenu menu = open(plugin, player, 54, "guests-title-plot",
                "name", plot.name);
        int slot = 0;
        List<PlotPanel.Guest> rows = PlotPanel.guestRows(
                plugin, plot, System.currentTimeMillis());
        int pages = Market.pages(rows.size(), 45);
        int page = Math.clamp(requestedPage, 0, pages - 1);
        for (PlotPanel.Guest guest : Market.page(rows, page, 45)) {
            // Guest keys must be UUID strings; UUID.fromString throws IllegalArgumentException
            // otherwise.
            UUID uuid = UUID.fromString(guest.key());
            // The expiry seen at build time. Removal proceeds only if it is still the stored
            // value, so a guest who was removed, re-added or extended after this menu opened is
            // left alone.
            Long expected = plot.guests.get(uuid);
            ItemStack stack = item(platform, lang, player, Material.PLAYER_HEAD,
                    "member-name", "guest-chest-lore",
                    "player", guest.name(), "left", guest.left());
            platform.editMeta(stack, SkullMeta.class,
                    skull -> skull.setOwningPlayer(Bukkit.getOfflinePlayer(uuid)));
            menu.put(slot++, stack, viewer -> plugin.confirm(viewer, "guest-remove-title",
                    "guest-remove-confirm", () -> {
                        if (plugin.mayManageGuests(viewer, plot)
                                && expected != null && expected.equals(
                                        plot.guests.get(uuid))) {
                            plugin.guestChange(viewer, plot, uuid, guest.name(), "off");
                        }
                        // The guest view is reopened whether or not the removal ran.
                        guestsChest(plugin, viewer, plot, current, page);
                    }, "player", guest.name(), "name", plot.name));
        }
        if (page > 0) {
            menu.put(46, item(platform, lang, player, Material.ARROW, "market-prev", null,
                            "page", page, "pages", pages),
                    viewer -> guestsChest(plugin, viewer, plot, current, page - 1));
        }
        if (page + 1 < pages) {
            menu.put(53, item(platform, lang, player, Material.ARROW, "market-next", null,
                            "page", page + 2, "pages", pages),
                    viewer -> guestsChest(plugin, viewer, plot, current, page + 1));
        }
        // slot counts the heads placed on this page, so zero means there were no guest rows to
        // show.
        if (slot == 0) {
            menu.put(22, item(platform, lang, player, Material.PAPER, "guests-none", null), null);
        }
        // The clock button cycles through the configured durations, and a current value not in the
        // list gives index -1, so it moves to the first. With durations a, b, c and current c,
        // next is (2 + 1) % 3 = 0, which is a. The list must not be empty, or the modulo divides
        // by zero.
        int currentIndex = durations.indexOf(current);
        String next = durations.get(
                (currentIndex + 1) % durations.size());
        menu.put(47, item(platform, lang, player, Material.CLOCK, "guest-duration-chest",
                "guest-duration-chest-lore", "duration", label), viewer
                -> guestsChest(plugin, viewer, plot, next, page));
        menu.put(49, item(platform, lang, player, Material.WRITABLE_BOOK, "guest-add",
                "guest-add-lore", "duration", label), viewer -> {
                    viewer.closeInventory();
                    if (!plugin.mayManageGuests(viewer, plot)) {
                        lang.send(viewer, "denied");
                        return;
                    }
                    // The player picker is used when the core advertises it. A LinkageError means
                    // its classes cannot be linked, and the chat prompt below takes over; a
                    // successful call returns before reaching it.
                    if (CoreApi.has("player-picker")) {
                        try {
                            EstatesPicks.guest(plugin, viewer, plot, current, page);
                            return;
                        } catch (LinkageError olderCore) {
                            plugin.getLogger().fine(
                                    "Player picker not available: " + olderCore);
                        }
                    }
                    // The callback reopens this view on the same duration and page.
                    plugin.promptGuest(viewer, plot, current,
                            () -> guestsChest(plugin, viewer, plot, current, page));
                });
        menu.put(45, item(platform, lang, player, Material.ARROW, "plots-back", null),
                viewer -> detail(plugin, viewer, plot));
        player.openInventory(menu.inventory);
    }

    /** The placeholders used by item names and chat lines for one plot. */
    static Object[] placeholders(EstatesPlugin plugin, Player player, Plot plot) {
        // Values alternate key and value, matching the varargs pairs that item and Lang take.
        Lang lang = plugin.lang();
        // Size uses inclusive bounds, so minX 0 and maxX 15 give width 16. The centre uses integer
        // division, which truncates toward zero: minX -10 and maxX 5 give -2.
        return new Object[] { "name", plot.name,
                "owner", plot.ownerName == null ? "-" : plot.ownerName,
                "price", plugin.money(plot.price),
                "period", Durations.format(plot.period),
                "until", plot.until > 0 ? plugin.deadline(player, plot.until) : "-",
                "renew", lang.plain(player, plot.autoRenew ? "plots-yes" : "plots-no"),
                "members", Integer.toString(plot.members.size()),
                "resale", plot.forResale() ? plugin.money(plot.resalePrice)
                        : lang.plain(player, "plots-no"),
                "refund", plugin.money(plugin.leaveRefund(plot)),
                "size", (plot.maxX - plot.minX + 1) + "×" + (plot.maxZ - plot.minZ + 1),
                "world", plot.world,
                "where", ((plot.minX + plot.maxX) / 2) + " " + ((plot.minZ + plot.maxZ) / 2) };
    }

    // --- Click routing ------------------------------------------------------

    static final class Clicks implements Listener {
        /**
         * Used only as the owner of the scheduled click task.
         */
        private final EstatesPlugin plugin;

        Clicks(EstatesPlugin plugin) { this.plugin = plugin; }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Holder type identifies these menus; other inventories pass through untouched.
            if (!(event.getInventory().getHolder() instanceof PlotMenu menu)) return;
            // Cancelling before any other check blocks taking items out of the menu, including
            // shift-clicks made in the player's own inventory below it.
            event.setCancelled(true);
            // Only clicks on the menu's own slots run actions; otherwise slot numbers from the
            // player inventory would map onto menu actions.
            if (event.getClickedInventory() != event.getInventory()
                    || !(event.getWhoClicked() instanceof Player player)) return;
            Consumer<Player> action = menu.actions.get(event.getSlot());
            if (action == null) return;
            // Runs the action on the next server tick instead of inside the click event, since
            // actions close and open inventories; the online check covers a player who left in
            // between.
            Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                if (player.isOnline()) action.accept(player);
            });
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Any drag involving a menu is cancelled so items can't be spread into it.
            if (event.getInventory().getHolder() instanceof PlotMenu) event.setCancelled(true);
        }
    }
}
