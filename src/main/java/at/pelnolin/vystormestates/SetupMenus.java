/*
 * Builds the estate settings, claim hub, admin listing and detection proposal screens on the
 * core's panel system, each with a chest menu used whenever the panel cannot be opened or the
 * panel system is missing. Each screen follows the same path: an open method checks access, a data
 * method gathers plain rows into a record, a static panel method turns the record into widgets,
 * and an action method handles button operations by name. Per-player maps keep the plot being
 * edited, the last selected row of each list and the admin page between renders. These must be
 * cleared through forget or forgetAll when a player leaves or the screens are unregistered.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponseView;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The set-up and administration screens: the estate settings menu, the claim
 * hub, the admin listing and the detection proposals.
 *
 * <p>Every screen here also ships a chest-menu twin, used whenever the screen
 * cannot be opened.
 */
final class SetupMenus {

    /** Plots per admin screen page. */
    static final int ADMIN_PAGE = 10;

    /** Plots listed on the claim hub. */
    static final int HUB_ROWS = 12;

    /**
     * Owning plugin; every permission, feature flag, plot lookup and message goes through it.
     */
    private final EstatesPlugin plugin;
    /**
     * Null when registration failed, in which case open always falls through to the chest menus.
     */
    private Panels panels;

    /** The plot each player's settings screen concerns. */
    private final Map<UUID, Plot> settingsTarget = new HashMap<>();
    /** The hub row last selected, by player. */
    private final Map<UUID, String> hubSelected = new HashMap<>();
    /** The admin list row last selected, by player. */
    private final Map<UUID, String> adminSelected = new HashMap<>();
    /** The proposal last selected, by player. */
    private final Map<UUID, String> proposalSelected = new HashMap<>();
    /** The admin list page, by player. */
    private final Map<UUID, Integer> adminPages = new HashMap<>();

    /**
     * Only stores the plugin; nothing is registered until register is called.
     */
    SetupMenus(EstatesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the screens. Never throws on a core too old to have them. */
    void register() {
        // Everything sits in one try, so a failure partway leaves panels null and no screen is
        // treated as registered.
        try {
            // Scopes the panel registry to the plugin's owner, so the ids below only need to be
            // unique within this plugin.
            panels = plugin.core().gui().panels().of(plugin.owner());
            var lang = plugin.lang();

            // The settings screen renders from settingsTarget, so openSettings has to store the
            // plot there before this id is opened; the fallback reads the same map.
            panels.register("estate-settings", PanelSpec
                    .builder(lang.ref("setup.settings-title"))
                    .access(this::admin)
                    .render(this::renderSettings)
                    .dialogFallback(true)
                    .fallback(p -> settingsChest(p, settingsTarget.get(p.getUniqueId())))
                    .build());

            // Open to players with the use permission, not only admins; access is rechecked by
            // hubAccess on every render and action.
            panels.register("estate-hub", PanelSpec
                    .builder(lang.ref("setup.hub-title"))
                    .access(this::hubAccess)
                    .render(this::renderHub)
                    .dialogFallback(true)
                    .fallback(this::hubChest)
                    .build());

            // The fallback reopens the chest at the player's stored page, defaulting to the first
            // page (0).
            panels.register("estate-admin", PanelSpec
                    .builder(lang.ref("setup.admin-title"))
                    .access(this::admin)
                    .render(this::renderAdmin)
                    .dialogFallback(true)
                    .fallback(p -> adminChest(p, adminPages.getOrDefault(p.getUniqueId(), 0)))
                    .build());

            // Proposals are fetched fresh from the auto mode on every render, so no plot state is
            // captured at registration time.
            panels.register("estate-proposals", PanelSpec
                    .builder(lang.ref("setup.detect-title"))
                    .access(this::admin)
                    .render(this::renderProposals)
                    .dialogFallback(true)
                    .fallback(this::proposalsChest)
                    .build());
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught as well as RuntimeException, so a core without these panel
            // classes disables the screens instead of failing plugin start-up.
            panels = null;
            plugin.getLogger().log(java.util.logging.Level.FINE,
                    "Set-up screens unavailable; using chest menus", e);
        }
    }

    /** Un-registers what {@link #register()} registered and drops all selections. */
    void unregister() {
        // Nothing was registered when register failed, so only the selections need dropping.
        if (panels != null) {
            for (String id : List.of("estate-settings", "estate-hub",
                    "estate-admin", "estate-proposals")) {
                try {
                    // Each id is removed on its own, so one failure does not stop the others from
                    // being unregistered.
                    panels.unregister(id);
                } catch (RuntimeException ignored) {
                    // already gone
                }
            }
        }
        // Cleared even when panels is null, because the chest menus also fill settingsTarget and
        // the page map.
        forgetAll();
    }

    /** Drops what one player had selected. */
    void forget(UUID id) {
        // Covers all five per-player maps; a map added to the class has to be added here and in
        // forgetAll as well.
        settingsTarget.remove(id);
        hubSelected.remove(id);
        adminSelected.remove(id);
        proposalSelected.remove(id);
        adminPages.remove(id);
    }

    /** Drops every player's selections. */
    void forgetAll() {
        settingsTarget.clear();
        hubSelected.clear();
        adminSelected.clear();
        proposalSelected.clear();
        adminPages.clear();
    }

    /**
     * Opens {@code id} to {@code player}, falling back to its chest twin when
     * the screen could not open.
     */
    private boolean open(Player player, String id, java.util.function.Consumer<Player> chest) {
        // The chest twin runs when there is no registry, when EstatesPanels.opened reports the
        // open as unsuccessful, or when the open throws. The caller gets true in every one of
        // these cases.
        if (panels != null) {
            try {
                if (EstatesPanels.opened(panels.open(player, id))) {
                    return true;
                }
            } catch (RuntimeException e) {
                // Logged at FINE only, because the chest menu still gives the player a working
                // screen.
                plugin.getLogger().log(java.util.logging.Level.FINE,
                        "Screen " + id + " unavailable", e);
            }
        }
        chest.accept(player);
        return true;
    }

    /**
     * Needs the plugin enabled, the PLOTS feature on and the admin permission. The settings and
     * proposal screens use it as their access check.
     */
    private boolean admin(Player p) {
        return plugin.isEnabled() && EstatesPlugin.enabled(plugin, Feature.PLOTS)
                && p.hasPermission("vystormestates.admin");
    }

    /**
     * The admin listing also requires the ADMIN_MENU feature; openAdmin uses the difference
     * between this check and admin to choose between a feature-off message and a denial.
     */
    private boolean adminMenu(Player p) {
        return admin(p) && EstatesPlugin.enabled(plugin, Feature.ADMIN_MENU);
    }

    /**
     * The hub checks the HUB feature and the use permission, and does not depend on PLOTS.
     */
    private boolean hubAccess(Player p) {
        return plugin.isEnabled() && EstatesPlugin.enabled(plugin, Feature.HUB)
                && p.hasPermission("vystormestates.use");
    }

    /** Whether the plot is still the one registered under its name. */
    private boolean current(Plot plot) {
        // Uses an identity comparison, so a plot that was deleted, or replaced by a new plot with
        // the same name, no longer counts even though its name still resolves.
        return plot != null && plugin.plotNamed(plot.name) == plot;
    }

    private String text(Player p, String key, Object... placeholders) {
        return plugin.lang().plain(p, key, placeholders);
    }

    private net.kyori.adventure.text.Component component(Player p, String key,
                                                         Object... placeholders) {
        return plugin.lang().component(p, key, placeholders);
    }

    // --- settings menu ----------------------------------------------------

    /** Opens the management menu for {@code plot}. */
    void openSettings(Player player, Plot plot) {
        // Checked before the plot, so a player without permission is never told whether a plot
        // name exists.
        if (!admin(player)) {
            plugin.lang().send(player, "denied");
            return;
        }
        if (!current(plot)) {
            // A null plot is reported with an empty name.
            plugin.lang().send(player, "unknown-plot",
                    "name", plot == null ? "" : plot.name);
            return;
        }
        // Must come before open, because renderSettings and the registered fallback read the
        // target from this map rather than from an argument.
        settingsTarget.put(player.getUniqueId(), plot);
        open(player, "estate-settings", p -> settingsChest(p, plot));
    }

    /** The plot's terms and flags as plain rows. */
    Settings settings(Player p, Plot plot) {
        // Rows are built in display order and appear in the same order in both the panel's
        // key-value list and the chest item's lore.
        var stats = new ArrayList<Stat>();
        // Edges are inclusive, so the size adds one: a plot from 0,0 to 9,9 shows as 0,0 – 9,9
        // (10×10).
        stats.add(new Stat(text(p, "setup.menu-where"),
                plot.world + " " + plot.minX + "," + plot.minZ
                        + " – " + plot.maxX + "," + plot.maxZ
                        + " (" + (plot.maxX - plot.minX + 1)
                        + "×" + (plot.maxZ - plot.minZ + 1) + ")"));
        // An unowned plot shows the localized no-owner text instead of an owner name.
        stats.add(new Stat(text(p, "setup.menu-owner"),
                plot.owned() ? plot.ownerName : text(p, "setup.menu-owner-none")));
        stats.add(new Stat(text(p, "setup.menu-mode"),
                text(p, plot.mode == Plot.Mode.RENT ? "mode-rent" : "mode-buy")));
        stats.add(new Stat(text(p, "panel.price"), plugin.money(plot.price)));
        // Terms and the paid-until date only make sense for rented plots; the date is also left
        // out when until is not positive.
        if (plot.mode == Plot.Mode.RENT) {
            stats.add(new Stat(text(p, "setup.menu-terms"),
                    text(p, "setup.status-terms",
                            "period", Durations.format(plot.period),
                            "renewal", Durations.format(plot.maxAhead)).strip()));
            if (plot.owned() && plot.until > 0) {
                stats.add(new Stat(text(p, "setup.menu-until"), plugin.deadline(p, plot.until)));
            }
        }
        stats.add(new Stat(text(p, "panel.members"), Integer.toString(plot.members.size())));
        stats.add(new Stat(text(p, "setup.menu-signs"), Integer.toString(plot.signs.size())));

        // Feature flags and the teleport permission are resolved here, so the static settingsPanel
        // and the chest only read booleans. renew is the plot's current auto-renew value, while
        // renewOn says whether the AUTO_RENEW feature allows the toggle at all.
        return new Settings(plot.name, stats, plot.owned(), plot.mode == Plot.Mode.RENT,
                plot.autoRenew, plot.greeting != null, plot.resalePrice > 0,
                EstatesPlugin.enabled(plugin, Feature.MEMBERS), EstatesPlugin.enabled(plugin, Feature.BORDER),
                EstatesPlugin.enabled(plugin, Feature.TELEPORT) && p.hasPermission("vystormestates.teleport"),
                EstatesPlugin.enabled(plugin, Feature.AUTO_RENEW));
    }

    Panel renderSettings(PanelContext ctx) {
        Player p = ctx.player();
        // Access is rechecked on each render because permissions or the plot can change after the
        // screen was opened; a stale target shows a page with only the denied text.
        Plot plot = settingsTarget.get(p.getUniqueId());
        if (!admin(p) || !current(plot)) {
            return Panel.page(ctx.text("setup.settings-title"))
                    .child(Ui.text(ctx.text("denied")));
        }
        // The plot captured here is the one handed to settingsAction, so a later openSettings for
        // another plot does not redirect buttons already shown.
        return settingsPanel(ctx, settings(p, plot),
                (viewer, op, value) -> settingsAction(viewer, plot, op, value));
    }

    /**
     * Static and built only from the Settings record and the actions callback, so the same layout
     * works whatever the data source. Buttons send their operation name through actions.
     */
    static Panel settingsPanel(PanelContext ctx, Settings s, PlotPanel.Actions actions) {
        Ui.Kv kv = Ui.kv().id("settings-stats");
        for (Stat stat : s.stats()) {
            kv.row(stat.label(), stat.value());
        }

        Ui.Section terms = Ui.section(ctx.text("setup.menu-section-terms"));
        // Mode is locked once the plot is owned, and rental terms are locked when the plot is
        // owned or is not a rental; settingsAction checks the same conditions again on the server.
        terms.child(Ui.row().gap(4).wrap().children(
                PlotPanel.button(ctx, "price", "setup.btn-price", Material.GOLD_INGOT, actions, true),
                PlotPanel.button(ctx, "mode", "setup.btn-mode", Material.CLOCK, actions, false)
                        .disabled(s.owned()),
                PlotPanel.button(ctx, "terms", "setup.btn-terms", Material.CLOCK, actions, true)
                        .disabled(s.owned() || !s.rent())));

        Ui.Section owner = Ui.section(ctx.text("setup.menu-section-owner"));
        Ui.Box ownerButtons = Ui.row().gap(4).wrap()
                .child(PlotPanel.button(ctx, "owner", "setup.btn-owner", Material.NAME_TAG, actions, true));
        // Freeing and member management only appear for owned plots, and the members button also
        // needs the MEMBERS feature.
        if (s.owned()) {
            ownerButtons.child(PlotPanel.button(ctx, "free", "setup.btn-free", Material.BARRIER, actions, true).danger());
            if (s.members()) {
                ownerButtons.child(PlotPanel.button(ctx, "members", "setup.btn-members", Material.PLAYER_HEAD, actions, true));
            }
        }
        owner.child(ownerButtons);

        Ui.Section flags = Ui.section(ctx.text("setup.menu-section-flags"));
        // The auto-renew toggle needs an owned rental plot and the feature on. Its new boolean
        // goes to settingsAction as the renew operation's value.
        if (s.owned() && s.rent() && s.renewOn()) {
            flags.child(Ui.toggle("renew", ctx.text("setup.btn-renew"))
                    .value(s.renew())
                    .onChange((viewer, on) -> PlotPanel.change(viewer, actions, "renew", on)));
        }
        // Greeting and resale buttons clear a value, so they only appear while a greeting is set
        // or a resale price is positive.
        Ui.Box flagButtons = Ui.row().gap(4).wrap();
        if (s.greeting()) {
            flagButtons.child(PlotPanel.button(ctx, "greeting", "setup.btn-greeting", Material.PAPER, actions, false));
        }
        if (s.offered()) {
            flagButtons.child(PlotPanel.button(ctx, "withdraw", "setup.btn-resale", Material.GOLD_NUGGET, actions, false));
        }
        if (s.border()) {
            flagButtons.child(PlotPanel.button(ctx, "border", "plot-show", Material.GLOWSTONE_DUST, actions, true));
        }
        if (s.teleport()) {
            flagButtons.child(PlotPanel.button(ctx, "teleport", "plot-teleport", Material.ENDER_PEARL, actions, true));
        }
        // Delete is always offered and styled as dangerous; the actual removal runs through the
        // plugin's admin delete command.
        flagButtons.child(PlotPanel.button(ctx, "delete", "setup.btn-delete", Material.LAVA_BUCKET, actions, true).danger());
        flags.child(flagButtons);

        // The column scrolls vertically so all four sections fit inside the large page.
        return Panel.page(ctx.text("setup.menu-title", "name", s.name()))
                .icon(Ui.item(Material.OAK_SIGN))
                .size(Panel.Size.LARGE)
                .child(Ui.col().gap(6).scrollY(200).children(kv, terms, owner, flags));
    }

    Result settingsAction(Player p, Plot plot, String op, Object value) {
        // Denies players who went offline, because actions can arrive after a dialog or a delayed
        // click.
        if (!admin(p) || !p.isOnline()) {
            return Result.error(text(p, "denied"));
        }
        // Back is handled before the plot check, so it still works after the plot was deleted or
        // replaced.
        if (op.equals("back")) {
            openAdmin(p);
            return Result.ok();
        }
        if (!current(plot)) {
            return Result.error(text(p, "unknown-plot", "name", plot == null ? "" : plot.name));
        }
        // Operations that change fields directly call plotChanged afterwards; price, owner and
        // terms only open dialogs here and save later from the dialog callbacks.
        switch (op) {
            case "price" -> priceDialog(p, plot);
            case "mode" -> {
                if (plot.owned()) {
                    return Result.error(text(p, "setup.owned-locked"));
                }
                // Flips between RENT and BUY, so pressing the button twice returns to the original
                // mode.
                plot.mode = plot.mode == Plot.Mode.RENT ? Plot.Mode.BUY : Plot.Mode.RENT;
                plugin.plotChanged(plot);
            }
            case "terms" -> {
                if (plot.owned() || plot.mode != Plot.Mode.RENT) {
                    return Result.error(text(p, "setup.owned-locked"));
                }
                termsDialog(p, plot);
            }
            case "owner" -> ownerDialog(p, plot);
            // Freeing and deleting go through the plugin's admin command handler with the same
            // argument arrays a typed command would produce, so those rules apply here too.
            case "free" -> plugin.adminCommand(p, "reset", new String[]{"reset", plot.name});
            case "members" -> {
                // Uses the plot panel when the plot is owned and that panel opens; otherwise,
                // including for an unowned plot, falls back to the members chest menu.
                if (!(plot.owned() && plugin.openPlotPanel(p, plot, true))) {
                    PlotMenu.members(plugin, p, plot);
                }
            }
            case "renew" -> {
                // Accepts only a Boolean value. The chest passes the negated current flag, and the
                // panel toggle passes its new state.
                if (!(plot.owned() && plot.mode == Plot.Mode.RENT
                        && value instanceof Boolean on)) {
                    return Result.error(text(p, "denied"));
                }
                plot.autoRenew = on;
                plugin.plotChanged(plot);
            }
            case "greeting" -> {
                plot.greeting = null;
                plugin.plotChanged(plot);
            }
            case "withdraw" -> {
                plot.resalePrice = 0;
                plugin.plotChanged(plot);
            }
            case "border" -> plugin.showBorder(p, plot);
            case "teleport" -> plugin.hubTeleport(p, plot, true);
            case "delete" -> plugin.adminCommand(p, "delete", new String[]{"delete", plot.name});
            // Unknown operation names are refused, not ignored.
            default -> {
                return Result.error(text(p, "denied"));
            }
        }
        return Result.ok();
    }

    /** Re-opens the settings screen after a dialog the plot survived. */
    private void reopenSettings(Player p, Plot plot) {
        // Checks the same three conditions as openSettings, so a dialog closed after the plot was
        // removed or access was lost just ends without a message.
        if (p.isOnline() && current(plot) && admin(p)) {
            openSettings(p, plot);
        }
    }

    /**
     * Every settings dialog has one save button. The save callback runs only while the player is
     * still an admin and the plot is still current, then the settings screen reopens; closing the
     * dialog without saving also reopens it.
     */
    private void dialog(Player p, Plot plot, String titleKey, List<DialogInput> inputs,
                        java.util.function.Consumer<DialogResponseView> save) {
        plugin.dialogs().open(plugin.owner(), p, new DialogRequest(
                component(p, titleKey, "name", plot.name),
                List.of(), inputs,
                List.of(new DialogButton(component(p, "setup.save"), null,
                        (who, response) -> {
                            // The dialog can be answered long after it opened, so permission and
                            // plot identity are checked again before anything is saved.
                            if (admin(p) && current(plot)) {
                                save.accept(response);
                                reopenSettings(p, plot);
                            }
                        })),
                this::admin,
                () -> reopenSettings(p, plot),
                text(p, "setup.cancel"), 2));
    }

    /**
     * Pre-filled with the current price. The parsed value goes through the setprice admin command,
     * so command-side checks also apply.
     */
    private void priceDialog(Player p, Plot plot) {
        dialog(p, plot, "setup.price-title", List.of(
                DialogInput.text("price", component(p, "setup.price-label"))
                        .initial(Double.toString(plot.price)).maxLength(16).build()),
                response -> {
                    // Any IllegalArgumentException from PlotDraft.parsePrice or from the command
                    // call becomes a single bad-price message.
                    try {
                        plugin.adminCommand(p, "setprice", new String[]{"setprice", plot.name,
                                Double.toString(PlotDraft.parsePrice(response.getText("price")))});
                    } catch (IllegalArgumentException e) {
                        plugin.lang().send(p, "setup.bad-price");
                    }
                });
    }

    /**
     * Both fields are pre-filled with the current period and renewal in Durations' text form and
     * parsed back with Durations.parse.
     */
    private void termsDialog(Player p, Plot plot) {
        dialog(p, plot, "setup.terms-title", List.of(
                DialogInput.text("period", component(p, "setup.period-label"))
                        .initial(Durations.format(plot.period)).maxLength(12).build(),
                DialogInput.text("renewal", component(p, "setup.renewal-label"))
                        .initial(Durations.format(plot.maxAhead)).maxLength(12).build()),
                response -> {
                    // The plot may have been sold while the dialog was open.
                    if (plot.owned()) {
                        // The dialog's save callback only rechecks permission and identity, not
                        // ownership, so this check keeps terms from changing on a plot that was
                        // rented meanwhile.
                        plugin.lang().send(p, "setup.owned-locked");
                        return;
                    }
                    try {
                        long period = Durations.parse(response.getText("period"));
                        long renewal = Durations.parse(response.getText("renewal"));
                        // The renewal cap must be at least one period; for example, a period of 7
                        // days with a renewal of 3 days is rejected with the bad-terms message.
                        if (renewal < period) {
                            throw new IllegalArgumentException("renewal");
                        }
                        // Nothing is written until both values have parsed and passed the check,
                        // so a bad entry leaves the old terms untouched.
                        plot.period = period;
                        plot.maxAhead = renewal;
                        plugin.plotChanged(plot);
                        plugin.lang().send(p, "setup.terms-set",
                                "period", Durations.format(period),
                                "renewal", Durations.format(renewal));
                    } catch (IllegalArgumentException e) {
                        plugin.lang().send(p, "setup.bad-terms");
                    }
                });
    }

    /**
     * The entered name goes to plugin.adminAssign exactly as typed, with no lookup here; the input
     * is limited to 16 characters.
     */
    private void ownerDialog(Player p, Plot plot) {
        dialog(p, plot, "setup.owner-title", List.of(
                DialogInput.text("player", component(p, "setup.owner-label"))
                        .maxLength(16).build()),
                response -> plugin.adminAssign(p, plot, response.getText("player")));
    }

    /** The settings menu as a chest, the fallback when the screen cannot open. */
    void settingsChest(Player p, Plot plot) {
        // With no access or a stale plot, this drops back to the first admin page instead of
        // showing an empty menu; adminChest itself returns without opening for non-admins.
        if (!admin(p) || !current(plot)) {
            adminChest(p, 0);
            return;
        }
        Settings s = settings(p, plot);
        // A 4-row chest: the info sign in slot 4, term and owner buttons in slots 10–16, flags in
        // 19–25 and back in 31.
        var chest = SetupChest.of(plugin, p, 4, component(p, "setup.menu-title", "name", plot.name));

        // Each stat becomes one plain-text lore line "label: value" on the sign in slot 4.
        var info = s.stats().stream()
                .map(stat -> net.kyori.adventure.text.Component.text(stat.label() + ": " + stat.value()))
                .map(c -> (net.kyori.adventure.text.Component) c)
                .toList();
        chest.set(4, Material.OAK_SIGN, net.kyori.adventure.text.Component.text(plot.name), info, null);

        // Chest clicks run the same settingsAction as the panel with a null value, and any error
        // message is sent to the player.
        java.util.function.Consumer<String> run = op -> {
            Result r = settingsAction(p, plot, op, null);
            if (!r.success()) {
                plugin.core().compat().platform().sendMessage(p,
                        net.kyori.adventure.text.Component.text(r.message()));
            }
        };
        chest.set(10, Material.GOLD_INGOT, component(p, "setup.btn-price"), List.of(),
                x -> run.accept("price"));
        if (!s.owned()) {
            // The menu is rebuilt after toggling, so the icon lore shows the new mode.
            chest.set(11, Material.CLOCK, component(p, "setup.btn-mode"),
                    List.of(component(p, s.rent() ? "mode-rent" : "mode-buy")), x -> {
                        run.accept("mode");
                        settingsChest(p, plot);
                    });
        }
        if (!s.owned() && s.rent()) {
            chest.set(12, Material.REPEATER, component(p, "setup.btn-terms"),
                    List.of(), x -> run.accept("terms"));
        }
        chest.set(14, Material.NAME_TAG, component(p, "setup.btn-owner"),
                List.of(), x -> run.accept("owner"));
        if (s.owned()) {
            chest.set(15, Material.BARRIER, component(p, "setup.btn-free"),
                    List.of(), x -> run.accept("free"));
        }
        if (s.owned() && s.members()) {
            chest.set(16, Material.PLAYER_HEAD, component(p, "setup.btn-members"),
                    List.of(), x -> run.accept("members"));
        }
        if (s.owned() && s.rent() && s.renewOn()) {
            // The icon colour and lore reflect the snapshot taken when the menu was built. The
            // click negates the live plot.autoRenew instead, so it still flips the current value
            // even if the menu is out of date.
            chest.set(19, s.renew() ? Material.LIME_DYE : Material.GRAY_DYE,
                    component(p, "setup.btn-renew"),
                    List.of(component(p, s.renew() ? "setup.toggle-on" : "setup.toggle-off")), x -> {
                        var r = settingsAction(p, plot, "renew", !plot.autoRenew);
                        if (r.success()) {
                            settingsChest(p, plot);
                        }
                    });
        }
        if (s.greeting()) {
            chest.set(20, Material.PAPER, component(p, "setup.btn-greeting"),
                    List.of(), x -> {
                        run.accept("greeting");
                        settingsChest(p, plot);
                    });
        }
        if (s.offered()) {
            chest.set(21, Material.GOLD_NUGGET, component(p, "setup.btn-resale"),
                    List.of(), x -> {
                        run.accept("withdraw");
                        settingsChest(p, plot);
                    });
        }
        if (s.border()) {
            chest.set(23, Material.GLOWSTONE_DUST, component(p, "plot-show"),
                    List.of(), x -> {
                        // Border, teleport and delete close the chest first and do not reopen it,
                        // because their result appears in the world or removes the plot.
                        p.closeInventory();
                        run.accept("border");
                    });
        }
        if (s.teleport()) {
            chest.set(24, Material.ENDER_PEARL, component(p, "plot-teleport"),
                    List.of(), x -> {
                        p.closeInventory();
                        run.accept("teleport");
                    });
        }
        chest.set(25, Material.LAVA_BUCKET, component(p, "setup.btn-delete"),
                List.of(), x -> {
                    p.closeInventory();
                    run.accept("delete");
                });
        // Back runs the back operation, which opens the admin screen or its chest.
        chest.set(31, Material.ARROW, component(p, "plots-back"), List.of(), x -> run.accept("back"));
        chest.open();
    }

    // --- claim hub --------------------------------------------------------

    /** Opens the claim hub for {@code player}. */
    void openHub(Player player) {
        // A player without access is told the feature is off when HUB is disabled, and denied
        // otherwise.
        if (!hubAccess(player)) {
            plugin.lang().send(player, EstatesPlugin.enabled(plugin, Feature.HUB) ? "denied" : "feature-off");
            return;
        }
        open(player, "estate-hub", this::hubChest);
    }

    int hubRadius() {
        // The hub.radius setting defaults to 192 and is held between 16 and 512, so a configured
        // 1000 becomes 512 and 5 becomes 16.
        return Math.clamp(plugin.getConfig().getInt("hub.radius", 192), 16, 512);
    }

    /** Plots near {@code p}, nearest first, capped at {@code limit}. */
    List<Plot> nearby(Player p, int radius, int limit) {
        // Local record pairing a plot with its distance, only for sorting.
        record Near(Plot plot, double distance) { }
        var at = p.getLocation();
        // Plots are matched to the player's world by world name.
        String world = at.getWorld().getName();
        List<Near> found = new ArrayList<>();
        for (Plot plot : plugin.plotList()) {
            if (!plot.world.equals(world)) {
                continue;
            }
            double d = distance(plot, at.getX(), at.getZ());
            // Uses the distance to the plot's edge, so a large plot counts as near when its border
            // is within the radius even if its centre is not.
            if (d <= radius) {
                found.add(new Near(plot, d));
            }
        }
        // Ties in distance are broken by name, so the order is fixed and repeated calls return the
        // same list while nothing changes.
        found.sort(Comparator.comparingDouble(Near::distance)
                .thenComparing(n -> n.plot().name));
        return found.stream().limit(limit).map(Near::plot).toList();
    }

    /** Distance from a point to the plot's area, zero inside it. */
    static double distance(Plot plot, double x, double z) {
        // Treats the plot as running from min to max + 1 so the far edge of the last block counts.
        // For minX 0 and maxX 9, x = 15 gives dx = max(0, max(-15, 5)) = 5, and any x from 0 to 10
        // gives 0.
        double dx = Math.max(0, Math.max(plot.minX - x, x - (plot.maxX + 1)));
        double dz = Math.max(0, Math.max(plot.minZ - z, z - (plot.maxZ + 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    static String stateKey(PlotLooks.State state) {
        // Converts the enum name into a language key; FOR_SALE becomes setup.state-for-sale.
        return "setup.state-" + state.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The hub inputs to render. */
    Hub hub(Player p) {
        int radius = hubRadius();
        // The hub lists at most HUB_ROWS (12) plots within the configured radius.
        List<Plot> near = nearby(p, radius, HUB_ROWS);
        var at = p.getLocation();

        List<HubRow> rows = new ArrayList<>();
        for (Plot plot : near) {
            // The state is computed relative to the viewer, so the viewer's own plots can show
            // differently from other players' plots.
            PlotLooks.State state = PlotLooks.state(plot, p.getUniqueId(), plugin.resaleEnabled());
            // Info text: for an owned plot, the resale price when it is for resale and resale is
            // enabled, otherwise the owner name; for a free plot, the asking price. A missing
            // value shows as "-".
            String info = plot.owned()
                    ? (plot.forResale() && plugin.resaleEnabled()
                            ? plugin.money(plot.resalePrice) : plot.ownerName)
                    : plugin.money(plot.price);
            rows.add(new HubRow(PlotPanel.key(plot.name), plot.name, state,
                    text(p, "setup.hub-row",
                            "state", text(p, stateKey(state)),
                            "distance", (int) Math.round(distance(plot, at.getX(), at.getZ())),
                            "info", info == null ? "-" : info),
                    Market.onOffer(plot, plugin.resaleEnabled())));
        }
        // Keeps the player's stored selection only while that key is still among the rows;
        // otherwise the first row is selected, or none when the list is empty.
        String selected = rows.stream().map(HubRow::key)
                .filter(k -> k.equals(hubSelected.get(p.getUniqueId())))
                .findFirst()
                .orElse(rows.isEmpty() ? null : rows.getFirst().key());

        Object map = null;
        // The map is optional. It is only built when the core reports the panel-map capability,
        // and any error or missing class leaves it null so the hub shows just the list.
        if (CoreApi.has("panel-map")) {
            try {
                // The map takes its plots through the same nearby search with its own limit, and
                // uses state-based labels and colours.
                map = HubMap.build(p, radius, limit -> nearby(p, radius, limit),
                        plot -> plot.name + " · " + text(p, stateKey(PlotLooks.state(plot, p.getUniqueId(), plugin.resaleEnabled()))),
                        plot -> plugin.looks().color(PlotLooks.state(plot, p.getUniqueId(), plugin.resaleEnabled())));
            } catch (RuntimeException | LinkageError olderCore) {
                map = null;
            }
        }
        // Teleport needs the feature and the teleport permission; mine mirrors whether the
        // personal plot menu is enabled.
        return new Hub(rows, selected, map,
                EstatesPlugin.enabled(plugin, Feature.TELEPORT) && p.hasPermission("vystormestates.teleport"),
                EstatesPlugin.enabled(plugin, Feature.MARKET), plugin.plotMenuEnabled(), radius);
    }

    Panel renderHub(PanelContext ctx) {
        Player p = ctx.player();
        if (!hubAccess(p)) {
            return Panel.page(ctx.text("setup.hub-title"))
                    .child(Ui.text(ctx.text("denied")));
        }
        Hub data = hub(p);
        // Buttons send no value of their own, so the lambda fills in the row shown as selected
        // (the stored hub selection while it is still nearby).
        return hubPanel(ctx, data, (viewer, op, value) -> hubAction(viewer, op,
                value != null ? value : data.selected()));
    }

    /** The row icon for a plot state. */
    static Material icon(PlotLooks.State state) {
        // The switch covers every state, so adding a state without an icon here will not compile.
        return switch (state) {
            case FREE -> Material.EMERALD;
            case FOR_SALE -> Material.GOLD_INGOT;
            case RENTED -> Material.CLOCK;
            case SOLD -> Material.IRON_DOOR;
            case OWNED -> Material.OAK_DOOR;
        };
    }

    /**
     * Static and built only from the Hub record. List selection sends a select operation with the
     * row key; footer buttons act on the selected row through the fallback in renderHub.
     */
    static Panel hubPanel(PanelContext ctx, Hub data, PlotPanel.Actions actions) {
        Ui.ListView list = Ui.list("hub-list")
                .empty(ctx.text("setup.hub-none", "radius", data.radius()))
                .selected(data.selected())
                .items(data.rows(), r -> Ui.listItem(r.key(), r.name())
                        .icon(Ui.item(icon(r.state()))).subtitle(r.line()))
                .onSelect((viewer, key) -> PlotPanel.change(viewer, actions, "select", key));
        // The list takes three parts of the row's width, next to the map when there is one.
        list.grow(3);

        Ui.Box body = Ui.row().gap(8);
        if (data.map() != null) {
            HubMap.attach(body, data.map());
        }
        body.child(list);

        // The chosen row decides whether teleport and offer are enabled; with no rows, both are
        // disabled.
        HubRow chosen = data.rows().stream()
                .filter(r -> r.key().equals(data.selected())).findFirst().orElse(null);

        Panel panel = Panel.page(ctx.text("setup.hub-title"))
                .subtitle(ctx.text("setup.hub-sub", "radius", data.radius()))
                .icon(Ui.item(Material.FILLED_MAP))
                .size(Panel.Size.LARGE)
                .child(body);
        if (data.teleport()) {
            panel.footer(PlotPanel.button(ctx, "teleport", "setup.hub-teleport",
                    Material.ENDER_PEARL, actions, true).primary().disabled(chosen == null));
        }
        if (data.market()) {
            panel.footer(PlotPanel.button(ctx, "offer", "setup.hub-offer",
                    Material.EMERALD, actions, true)
                    .disabled(chosen == null || !chosen.offer()));
        }
        if (data.mine()) {
            panel.footer(PlotPanel.button(ctx, "mine", "setup.hub-my",
                    Material.OAK_DOOR, actions, true));
        }
        if (data.market()) {
            panel.footer(PlotPanel.button(ctx, "market", "plots-market",
                    Material.MAP, actions, true));
        }
        return panel;
    }

    /** The nearby plot a hub key names, or null once it has moved out of range. */
    private Plot hubPlot(Player p, Object key) {
        // Looks only within the current nearby search, so a key stops resolving once the player
        // walks out of range or the plot drops out of the nearest 12.
        for (Plot plot : nearby(p, hubRadius(), HUB_ROWS)) {
            if (PlotPanel.key(plot.name).equals(key)) {
                return plot;
            }
        }
        return null;
    }

    Result hubAction(Player p, String op, Object value) {
        if (!hubAccess(p) || !p.isOnline()) {
            return Result.error(text(p, "denied"));
        }
        switch (op) {
            case "select" -> {
                // Only keys that still name a nearby plot can be selected. The cast that follows
                // cannot fail, because String.equals matched only a String.
                if (hubPlot(p, value) == null) {
                    return Result.error(text(p, "denied"));
                }
                hubSelected.put(p.getUniqueId(), (String) value);
            }
            case "teleport" -> {
                Plot plot = hubPlot(p, value);
                if (plot == null) {
                    return Result.error(text(p, "setup.hub-none", "radius", hubRadius()));
                }
                plugin.hubTeleport(p, plot, false);
            }
            case "offer" -> {
                Plot plot = hubPlot(p, value);
                // Re-checked: the row can be a moment old.
                if (plot == null || !Market.onOffer(plot, plugin.resaleEnabled())
                        || !EstatesPlugin.enabled(plugin, Feature.MARKET)) {
                    return Result.error(text(p, "denied"));
                }
                plugin.market(p, new String[]{"market", plot.name});
            }
            // Opens the player's own plot menu, with no plot lookup.
            case "mine" -> plugin.menu(p);
            case "market" -> {
                if (!EstatesPlugin.enabled(plugin, Feature.MARKET)) {
                    return Result.error(text(p, "feature-off"));
                }
                MarketMenu.open(plugin, p);
            }
            default -> {
                return Result.error(text(p, "denied"));
            }
        }
        return Result.ok();
    }

    /** The hub as a chest, the fallback when the screen cannot open. */
    void hubChest(Player p) {
        // Returns without opening anything for players who lost access, unlike openHub, which
        // sends a message.
        if (!hubAccess(p)) {
            return;
        }
        Hub data = hub(p);
        // The rows and this list come from the same sorted nearby search, so row i is paired with
        // plot i, which the click handlers use.
        List<Plot> near = nearby(p, data.radius(), HUB_ROWS);
        var chest = SetupChest.of(plugin, p, 3, component(p, "setup.hub-title"));
        int slot = 0;
        // Fills at most the first 18 slots (two rows); the hub itself caps the rows at 12.
        for (int i = 0; i < data.rows().size() && slot < 18; i++, slot++) {
            HubRow row = data.rows().get(i);
            Plot plot = near.get(i);
            var lore = new ArrayList<net.kyori.adventure.text.Component>(
                    List.of(net.kyori.adventure.text.Component.text(row.line())));
            if (data.teleport()) {
                lore.add(component(p, "setup.hub-click-teleport"));
            }
            if (row.offer() && data.market()) {
                lore.add(component(p, "setup.hub-click-offer"));
            }
            // The first handler teleports after closing the chest, and the second opens the market
            // entry; each is set only when teleport or the market offer applies to that row.
            chest.set(slot, icon(row.state()),
                    net.kyori.adventure.text.Component.text(row.name()), lore,
                    data.teleport() ? (e -> {
                        p.closeInventory();
                        plugin.hubTeleport(p, plot, false);
                    }) : null,
                    row.offer() && data.market()
                            ? (e -> plugin.market(p, new String[]{"market", plot.name})) : null);
        }
        // An empty result shows one barrier in the middle of the top row, naming the search
        // radius.
        if (data.rows().isEmpty()) {
            chest.set(4, Material.BARRIER,
                    component(p, "setup.hub-none", "radius", data.radius()),
                    List.of(), null);
        }
        if (data.mine()) {
            chest.set(21, Material.OAK_DOOR, component(p, "setup.hub-my"),
                    List.of(), plugin::menu);
        }
        if (data.market()) {
            chest.set(23, Material.MAP, component(p, "plots-market"), List.of(),
                    e -> MarketMenu.open(plugin, p));
        }
        chest.open();
    }

    // --- admin menu -------------------------------------------------------

    /** Opens the admin front door. */
    void openAdmin(Player player) {
        // Admins with the admin menu feature off get a feature-off message; everyone else is
        // denied.
        if (!adminMenu(player)) {
            plugin.lang().send(player, admin(player) ? "feature-off" : "denied");
            return;
        }
        open(player, "estate-admin", p -> adminChest(p, adminPages.getOrDefault(p.getUniqueId(), 0)));
    }

    private List<Plot> sortedPlots() {
        // Sorted by name, so page contents stay stable between renders while the plot list does
        // not change.
        return plugin.plotList().stream().sorted(Comparator.comparing(plot -> plot.name)).toList();
    }

    /** One page of the admin listing plus the selected row's readout. */
    Admin adminData(Player p) {
        List<Plot> all = sortedPlots();
        // Pages hold ADMIN_PAGE (10) plots. The stored page is clamped into range, so a stored
        // page of 7 with 3 pages shows the last page, index 2.
        int pages = Market.pages(all.size(), ADMIN_PAGE);
        int page = Math.clamp(adminPages.getOrDefault(p.getUniqueId(), 0), 0, pages - 1);

        List<AdminRow> rows = Market.page(all, page, ADMIN_PAGE).stream().map(plot -> {
            // The state is computed with no viewer, so the admin listing shows plots the same way
            // for every admin.
            PlotLooks.State state = PlotLooks.state(plot, null, plugin.resaleEnabled());
            return new AdminRow(PlotPanel.key(plot.name), plot.name, state,
                    text(p, stateKey(state)) + " · " + plot.world + " · "
                            + (plot.owned() ? plot.ownerName : plugin.money(plot.price)));
        }).toList();
        // As in the hub, a stored selection no longer on this page falls back to the page's first
        // row.
        String selected = rows.stream().map(AdminRow::key)
                .filter(k -> k.equals(adminSelected.get(p.getUniqueId())))
                .findFirst()
                .orElse(rows.isEmpty() ? null : rows.getFirst().key());
        // The readout for the selected plot reuses the settings stats, so it matches the settings
        // screen.
        Plot chosen = all.stream()
                .filter(plot -> PlotPanel.key(plot.name).equals(selected))
                .findFirst().orElse(null);

        List<Stat> stats = chosen == null ? List.of() : settings(p, chosen).stats();
        return new Admin(rows, selected, stats, page, pages, all.size());
    }

    Panel renderAdmin(PanelContext ctx) {
        Player p = ctx.player();
        if (!adminMenu(p)) {
            return Panel.page(ctx.text("setup.admin-title"))
                    .child(Ui.text(ctx.text("denied")));
        }
        Admin data = adminData(p);
        // The rendered selection (the stored one while it is on this page) is supplied for
        // buttons that send no value.
        return adminPanel(ctx, data, (viewer, op, value) -> adminAction(viewer, op,
                value != null ? value : data.selected()));
    }

    /**
     * The list takes two parts of the width and the readout three. The readout's settings,
     * teleport and border buttons exist only when a plot is selected.
     */
    static Panel adminPanel(PanelContext ctx, Admin data, PlotPanel.Actions actions) {
        Ui.ListView list = Ui.list("admin-list")
                .empty(ctx.text("setup.admin-none"))
                .selected(data.selected())
                .items(data.rows(), r -> Ui.listItem(r.key(), r.name())
                        .icon(Ui.item(icon(r.state()))).subtitle(r.line()))
                .onSelect((viewer, key) -> PlotPanel.change(viewer, actions, "select", key));
        list.grow(2);

        Ui.Box right = Ui.col().gap(6);
        right.grow(3);
        if (data.stats().isEmpty()) {
            right.child(Ui.text(ctx.text("setup.admin-none")));
        } else {
            Ui.Kv kv = Ui.kv().id("admin-stats");
            for (Stat stat : data.stats()) {
                kv.row(stat.label(), stat.value());
            }
            right.child(kv);
            right.child(Ui.row().gap(4).wrap().children(
                    PlotPanel.button(ctx, "settings", "setup.admin-settings",
                            Material.COMPARATOR, actions, true).primary(),
                    PlotPanel.button(ctx, "teleport", "plot-teleport",
                            Material.ENDER_PEARL, actions, true),
                    PlotPanel.button(ctx, "border", "plot-show",
                            Material.GLOWSTONE_DUST, actions, true)));
        }

        return Panel.page(ctx.text("setup.admin-title"))
                .subtitle(ctx.text("setup.admin-sub", "count", data.count()))
                .icon(Ui.item(Material.COMMAND_BLOCK))
                .size(Panel.Size.LARGE)
                .child(Ui.row().gap(8).children(list, right))
                .footer(
                        PlotPanel.page(ctx, "admin-prev", data.page() - 1, data.pages(), "page", actions),
                        PlotPanel.page(ctx, "admin-next", data.page() + 1, data.pages(), "page", actions),
                        PlotPanel.button(ctx, "createbar", "setup.admin-createbar",
                                Material.LIME_DYE, actions, true),
                        PlotPanel.button(ctx, "auto", "setup.admin-auto",
                                Material.GRASS_BLOCK, actions, true),
                        PlotPanel.button(ctx, "detect", "setup.admin-detect",
                                Material.SPYGLASS, actions, true));
    }

    /**
     * Unlike hubPlot, this searches all plots, not just the current page, so an action on a
     * selection still works after paging.
     */
    private Plot keyed(Object key) {
        for (Plot plot : plugin.plotList()) {
            if (PlotPanel.key(plot.name).equals(key)) {
                return plot;
            }
        }
        return null;
    }

    Result adminAction(Player p, String op, Object value) {
        if (!adminMenu(p) || !p.isOnline()) {
            return Result.error(text(p, "denied"));
        }
        switch (op) {
            case "select" -> {
                // Only existing plots are selectable, not arbitrary names.
                if (keyed(value) == null) {
                    return Result.error(text(p, "denied"));
                }
                adminSelected.put(p.getUniqueId(), (String) value);
            }
            // The value is cast straight to int and only negatives are clamped here; adminData
            // clamps the upper end when it next renders.
            case "page" -> adminPages.put(p.getUniqueId(), Math.max(0, (int) value));
            case "settings" -> {
                Plot plot = keyed(value);
                if (plot == null) {
                    return Result.error(text(p, "denied"));
                }
                openSettings(p, plot);
            }
            case "teleport" -> {
                Plot plot = keyed(value);
                if (plot == null) {
                    return Result.error(text(p, "denied"));
                }
                plugin.hubTeleport(p, plot, true);
            }
            case "border" -> {
                Plot plot = keyed(value);
                if (plot == null) {
                    return Result.error(text(p, "denied"));
                }
                plugin.showBorder(p, plot);
            }
            case "createbar" -> plugin.setupBar().command(p, false);
            // The auto button only sends a help message; it does not run anything.
            case "auto" -> plugin.lang().send(p, "setup.auto-help");
            // Starts detection for this admin; its results are read back through
            // autoMode().proposals.
            case "detect" -> plugin.autoMode().detect(p);
            default -> {
                return Result.error(text(p, "denied"));
            }
        }
        return Result.ok();
    }

    /** The admin listing as a chest, the fallback when the screen cannot open. */
    void adminChest(Player p, int requested) {
        if (!adminMenu(p)) {
            return;
        }
        List<Plot> all = sortedPlots();
        // The chest shows 45 plots per page in the top five rows, independent of the panel's page
        // size, and clamps the requested page into range.
        int pages = Market.pages(all.size(), 45);
        int page = Math.clamp(requested, 0, pages - 1);

        var chest = SetupChest.of(plugin, p, 6, component(p, "setup.admin-title"));
        int slot = 0;
        for (Plot plot : Market.page(all, page, 45)) {
            PlotLooks.State state = PlotLooks.state(plot, null, plugin.resaleEnabled());
            // The first handler opens the plot's settings, and the second closes the chest and
            // teleports the admin there.
            chest.set(slot++, icon(state), net.kyori.adventure.text.Component.text(plot.name),
                    List.of(net.kyori.adventure.text.Component.text(
                                    text(p, stateKey(state)) + " · " + plot.world),
                            component(p, "setup.admin-click")),
                    x -> openSettings(p, plot),
                    x -> {
                        p.closeInventory();
                        plugin.hubTeleport(p, plot, true);
                    });
        }
        if (page > 0) {
            // The label passes the current zero-based page, which is the previous page's one-based
            // number; on page index 2 it reads 2, and next reads 4.
            chest.set(45, Material.ARROW, component(p, "market-prev",
                            "page", page, "pages", pages), List.of(),
                    x -> adminChest(p, page - 1));
        }
        // The bottom row uses fixed slots: 45 previous, 47 create bar, 48 auto help, 50 detect and
        // 53 next.
        chest.set(47, Material.LIME_DYE, component(p, "setup.admin-createbar"), List.of(),
                x -> {
                    p.closeInventory();
                    plugin.setupBar().command(p, false);
                });
        chest.set(48, Material.GRASS_BLOCK, component(p, "setup.admin-auto"), List.of(),
                x -> {
                    p.closeInventory();
                    plugin.lang().send(p, "setup.auto-help");
                });
        chest.set(50, Material.SPYGLASS, component(p, "setup.admin-detect"), List.of(),
                x -> {
                    p.closeInventory();
                    plugin.autoMode().detect(p);
                });
        if (page + 1 < pages) {
            chest.set(53, Material.ARROW, component(p, "market-next",
                            "page", page + 2, "pages", pages), List.of(),
                    x -> adminChest(p, page + 1));
        }
        chest.open();
    }

    // --- detection proposals ----------------------------------------------

    /** Opens the current detection proposals. */
    void openProposals(Player player) {
        // Proposals use the plain admin check and do not need the ADMIN_MENU feature.
        if (!admin(player)) {
            plugin.lang().send(player, "denied");
            return;
        }
        open(player, "estate-proposals", this::proposalsChest);
    }

    /** The current detection proposals as panel rows. */
    Proposals proposals(Player p) {
        // Fetched fresh on every call, so row keys are list indices that are only valid for this
        // fetch.
        List<PlotDetector.Proposal> found = plugin.autoMode().proposals(p);
        List<ProposalRow> rows = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            PlotDetector.Proposal proposal = found.get(i);
            // The key is the zero-based index and the title shows it one-based. A score of 0.734
            // is shown as 73.
            rows.add(new ProposalRow(Integer.toString(i),
                    text(p, "setup.detect-row-title", "number", i + 1,
                            "kind", text(p, proposal.kind() == PlotDetector.Kind.BUILDING
                                    ? "setup.detect-kind-building" : "setup.detect-kind-empty")),
                    text(p, "setup.detect-row",
                            "size", proposal.rect().width() + "×" + proposal.rect().length(),
                            "score", Math.round(proposal.score() * 100),
                            "x", proposal.rect().minX(),
                            "z", proposal.rect().minZ())));
        }
        String selected = rows.stream().map(ProposalRow::key)
                .filter(k -> k.equals(proposalSelected.get(p.getUniqueId())))
                .findFirst()
                .orElse(rows.isEmpty() ? null : rows.getFirst().key());
        return new Proposals(rows, selected);
    }

    Panel renderProposals(PanelContext ctx) {
        Player p = ctx.player();
        if (!admin(p)) {
            return Panel.page(ctx.text("setup.detect-title"))
                    .child(Ui.text(ctx.text("denied")));
        }
        Proposals data = proposals(p);
        // As with the other screens, the rendered selection stands in for buttons that send no
        // value.
        return proposalsPanel(ctx, data,
                (viewer, op, value) -> proposalAction(viewer, op,
                        value != null ? value : data.selected()));
    }

    static Panel proposalsPanel(PanelContext ctx, Proposals data, PlotPanel.Actions actions) {
        Ui.ListView list = Ui.list("proposal-list")
                .empty(ctx.text("setup.detect-none"))
                .selected(data.selected())
                .items(data.rows(), r -> Ui.listItem(r.key(), r.title())
                        .icon(Ui.item(Material.GRASS_BLOCK)).subtitle(r.line()))
                .onSelect((viewer, key) -> PlotPanel.change(viewer, actions, "select", key));

        Panel page = Panel.page(ctx.text("setup.detect-title"))
                .subtitle(ctx.text("setup.detect-sub", "count", data.rows().size()))
                .icon(Ui.item(Material.SPYGLASS))
                .size(Panel.Size.LARGE);
        // With nothing to show, the page has only the explanation text, with no list and no
        // buttons.
        if (data.selected() == null || data.rows().isEmpty()) {
            page.child(Ui.col().gap(4).children(
                    Ui.text(ctx.text("setup.detect-none")),
                    Ui.text(ctx.text("setup.detect-empty"))));
            return page;
        }
        page.child(list);
        // Accept-all asks for confirmation, giving the row count, before it is sent.
        page.footer(
                PlotPanel.button(ctx, "accept", "setup.detect-accept",
                        Material.LIME_CONCRETE, actions, false).primary(),
                PlotPanel.button(ctx, "skip", "setup.detect-skip",
                        Material.GRAY_CONCRETE, actions, false),
                PlotPanel.button(ctx, "show", "plot-show",
                        Material.GLOWSTONE_DUST, actions, false),
                PlotPanel.button(ctx, "all", "setup.detect-all",
                        Material.EMERALD_BLOCK, actions, false)
                        .confirm(ctx.text("setup.detect-all"),
                                ctx.text("setup.detect-all-confirm", "count", data.rows().size())));
        return page;
    }

    Result proposalAction(Player p, String op, Object value) {
        if (!admin(p) || !p.isOnline()) {
            return Result.error(text(p, "denied"));
        }
        int index;
        try {
            // A missing or non-numeric value becomes index -1, which only the all operation
            // accepts.
            index = value == null ? -1 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            index = -1;
        }
        // Proposals are fetched again, so the index is checked against the current list rather
        // than the one the player saw.
        List<PlotDetector.Proposal> found = plugin.autoMode().proposals(p);
        // Every action but "all" needs a real row behind it.
        if (!op.equals("all") && (index < 0 || index >= found.size())) {
            return Result.error(text(p, "setup.detect-none"));
        }
        switch (op) {
            // The value is non-null here, because a null value gives index -1 and was already
            // refused.
            case "select" -> proposalSelected.put(p.getUniqueId(), value.toString());
            case "accept" -> plugin.autoMode().accept(p, index);
            case "skip" -> plugin.autoMode().skip(p, index);
            case "show" -> plugin.autoMode().show(p, index);
            case "all" -> plugin.autoMode().acceptAll(p);
            default -> {
                return Result.error(text(p, "denied"));
            }
        }
        return Result.ok();
    }

    /** The proposals as a chest, the fallback when the screen cannot open. */
    void proposalsChest(Player p) {
        if (!admin(p)) {
            return;
        }
        Proposals data = proposals(p);
        var chest = SetupChest.of(plugin, p, 6, component(p, "setup.detect-title"));
        // Only the first 45 proposals fit in the top five rows.
        for (int i = 0; i < Math.min(45, data.rows().size()); i++) {
            int index = i;
            ProposalRow row = data.rows().get(i);
            chest.set(i, Material.GRASS_BLOCK, net.kyori.adventure.text.Component.text(row.title()),
                    List.of(net.kyori.adventure.text.Component.text(row.line()),
                            component(p, "setup.detect-click")),
                    x -> {
                        // Both handlers rebuild the chest after acting, so the remaining proposals
                        // get fresh indices once the list changes.
                        plugin.autoMode().accept(p, index);
                        proposalsChest(p);
                    },
                    x -> {
                        plugin.autoMode().skip(p, index);
                        proposalsChest(p);
                    });
        }
        // Accept-all sits in the bottom centre and only appears when there are proposals; it
        // closes the chest because the result is not shown there.
        if (!data.rows().isEmpty()) {
            chest.set(49, Material.EMERALD_BLOCK, component(p, "setup.detect-all"),
                    List.of(), x -> {
                        p.closeInventory();
                        plugin.autoMode().acceptAll(p);
                    });
        }
        chest.open();
    }

    // --- helpers ------------------------------------------------------------

    /** Resolves a player name to someone who can be a plot's owner. */
    static OfflinePlayer findPlayer(String name) {
        // The name is trimmed. An exact match among online players wins; otherwise known offline
        // players are searched ignoring case, and the first match is returned.
        if (name == null || name.isBlank()) {
            return null;
        }
        Player online = Bukkit.getPlayerExact(name.trim());
        if (online != null) {
            return online;
        }
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            if (name.trim().equalsIgnoreCase(known.getName())) {
                return known;
            }
        }
        return null;
    }

    static World world(Plot plot) {
        // Bukkit returns null when no loaded world has the plot's world name.
        return Bukkit.getWorld(plot.world);
    }

    // --- model ------------------------------------------------------------

    record Stat(String label, String value) { }

    /**
     * Flags snapshot for the settings screens: renew is the plot's current auto-renew value,
     * renewOn whether the feature allows changing it, and offered whether a resale price is set.
     */
    record Settings(String name, List<Stat> stats, boolean owned, boolean rent,
                    boolean renew, boolean greeting, boolean offered, boolean members,
                    boolean border, boolean teleport, boolean renewOn) { }

    /**
     * One hub list entry; key is the plot key sent back on select, and offer tells whether the
     * plot is on the market.
     */
    record HubRow(String key, String name, PlotLooks.State state, String line, boolean offer) { }

    /**
     * The map is left untyped so this record needs no map classes when the core lacks them; mine
     * says whether the personal plot menu is enabled.
     */
    record Hub(List<HubRow> rows, String selected, Object map,
               boolean teleport, boolean market, boolean mine, int radius) { }

    record AdminRow(String key, String name, PlotLooks.State state, String line) { }

    /**
     * page is zero-based and already clamped, and count is the total number of plots across all
     * pages.
     */
    record Admin(List<AdminRow> rows, String selected, List<Stat> stats,
                 int page, int pages, int count) { }

    /**
     * key is the proposal's list index as text, valid only until the proposal list changes.
     */
    record ProposalRow(String key, String title, String line) { }

    record Proposals(List<ProposalRow> rows, String selected) { }
}
