/*
 * Builds the panel versions of the plot menus (plot overview, plot detail, member list and guest
 * list) and turns their clicks into plugin actions. Per-player navigation state sits in UUID-keyed
 * maps: selected plot name, target plot, overview page, member page and selected member. target()
 * fills that state, and forget() and clear() drop it. Each render method reads the state, captures
 * immutable record snapshots, and passes them with an Actions callback to static layout methods.
 * Every callback checks access, visibility and rights again before acting, because the plot or
 * permissions can change between rendering and clicking. The fallback methods open PlotMenu chest
 * menus instead.
 */
package at.pelnolin.vystormestates;

import static at.pelnolin.vystormestates.EstatesPlugin.enabled;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.PlatformCompat;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

final class PlotPanel {
    /**
     * Rows per page for both the overview plot list and the member list, passed to Market.pages
     * and Market.page.
     */
    static final int PAGE_SIZE = 9;
    /**
     * Built-in guest durations; the first entry is the default whenever a stored value is absent
     * or unknown, and only these get localized labels in guests().
     */
    static final List<String> GUEST_DURATIONS = List.of("1h", "1d");
    /**
     * Session key holding the chosen guest duration between panel refreshes.
     */
    static final String DURATION = "guest-duration";

    private final EstatesPlugin plugin;
    /**
     * Stored by plot name and matched only against the current page slice, so a remembered plot on
     * another page falls back to that page's first row.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Plot that the detail, members and guests panels operate on; compared by identity in
     * target().
     */
    private final Map<UUID, Plot> targets = new HashMap<>();
    /**
     * Overview page index per player; it is clamped on every render rather than when it is stored.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();
    private final Map<UUID, Integer> memberPages = new HashMap<>();
    private final Map<UUID, String> selectedMembers = new HashMap<>();

    /**
     * Returns the value as a string when the options list contains it, otherwise the first option,
     * so the list must be non-empty. With options [1h, 1d], "1d" gives "1d" while null or "2w"
     * gives "1h".
     */
    static String duration(Object value, List<String> options) {
        return options.contains(value == null ? "" : value) ? value.toString() : options.getFirst();
    }

    /**
     * Narrower variant that accepts only a String that is one of GUEST_DURATIONS.
     */
    static String duration(Object value) {
        return value instanceof String s && GUEST_DURATIONS.contains(s) ? s : GUEST_DURATIONS.getFirst();
    }

    PlotPanel(EstatesPlugin plugin) { this.plugin = plugin; }

    /**
     * When the new plot is not the same instance as the previous target, the member page and
     * member selection are dropped so they do not carry over to another plot. The selected name is
     * updated either way so the overview highlights this plot.
     */
    void target(Player p, Plot plot) {
        if (targets.put(p.getUniqueId(), plot) != plot) {
            memberPages.remove(p.getUniqueId());
            selectedMembers.remove(p.getUniqueId());
        }
        selected.put(p.getUniqueId(), plot.name);
    }

    /**
     * Removes every per-player entry for this UUID from all five maps.
     */
    void forget(UUID id) {
        selected.remove(id);
        targets.remove(id);
        pages.remove(id);
        memberPages.remove(id);
        selectedMembers.remove(id);
    }

    /**
     * Empties all per-player state at once.
     */
    void clear() {
        selected.clear();
        targets.clear();
        pages.clear();
        memberPages.clear();
        selectedMembers.clear();
    }

    /**
     * Chest-menu path: && binds tighter than ||, so the overview opens when the target is no
     * longer visible, or when the member view is asked for but the player cannot manage the plot.
     */
    void fallback(Player p, boolean members) {
        Plot plot = targets.get(p.getUniqueId());
        if (!visible(p, plot) || members && !manages(p, plot)) PlotMenu.overviewChest(plugin, p);
        else if (members) PlotMenu.membersChest(plugin, p, plot);
        else PlotMenu.detailChest(plugin, p, plot);
    }

    /**
     * Guest chests require manage rights and always open with the first built-in duration.
     */
    void fallbackGuests(Player p) {
        Plot plot = targets.get(p.getUniqueId());
        if (!visible(p, plot) || !manages(p, plot)) PlotMenu.overviewChest(plugin, p);
        else PlotMenu.guestsChest(plugin, p, plot, GUEST_DURATIONS.getFirst());
    }

    /**
     * Gate checked on every render and every action: plugin enabled, plot menu enabled and the use
     * permission.
     */
    boolean access(Player p) {
        return plugin.isEnabled() && plugin.plotMenuEnabled() && p.hasPermission("vystormestates.use");
    }

    /**
     * Holders of the bypass permission are passed through to PlotMenu.manages as a flag.
     */
    private boolean manages(Player p, Plot plot) {
        return PlotMenu.manages(plot, p.getUniqueId(), p.hasPermission("vystormestates.bypass"));
    }

    /**
     * The plot must still be the exact instance registered under its name, so a removed or
     * replaced plot is rejected. It must also be owned, and the player must either manage it or be
     * a member while the MEMBERS feature is on.
     */
    private boolean visible(Player p, Plot plot) {
        return plot != null && plugin.plotNamed(plot.name) == plot && plot.owned()
                && (manages(p, plot) || enabled(plugin, Feature.MEMBERS) && plot.members.contains(p.getUniqueId()));
    }

    /**
     * Plot list on the left and the chosen plot's detail on the right, paged by PAGE_SIZE.
     */
    Panel renderOverview(PanelContext ctx) {
        Player p = ctx.player();
        if (!access(p)) return unavailable(ctx);
        List<Plot> all = PlotMenu.plotsOf(plugin.plotList(), p.getUniqueId(), enabled(plugin, Feature.MEMBERS));
        int count = Market.pages(all.size(), PAGE_SIZE);
        // Clamps the stored page into the current range, so a list that shrank does not leave the
        // player on an empty page; a stored 3 with count 2 becomes 1.
        int page = Math.clamp(pages.getOrDefault(p.getUniqueId(), 0), 0, count - 1);
        List<Plot> slice = Market.page(all, page, PAGE_SIZE);
        // Uses the remembered name if it is on this page, otherwise the first row, or null when
        // the page is empty.
        Plot chosen = slice.stream().filter(it -> it.name.equals(selected.get(p.getUniqueId()))).findFirst()
                .orElse(slice.isEmpty() ? null : slice.getFirst());
        // Plots the player owns get OAK_SIGN when rented and EMERALD otherwise; plots the player
        // only belongs to get OAK_DOOR. A null owner name shows as "-".
        var rows = slice.stream().map(it -> new Row(key(it.name), it.name,
                p.getUniqueId().equals(it.owner) ? it.mode == Plot.Mode.RENT ? Material.OAK_SIGN : Material.EMERALD : Material.OAK_DOOR,
                it.ownerName == null ? "-" : it.ownerName)).toList();
        var data = new Overview(rows, chosen == null ? null : key(chosen.name), chosen == null ? null : detail(p, chosen), all.size(), page, count, enabled(plugin, Feature.MARKET));
        // Binds the actions to the chosen plot now, so an extension confirmed later is checked
        // against the terms shown here.
        var bound = actions(chosen);
        // The callback captures slice and count from this render, so a selection is accepted only
        // for keys on the page that was displayed.
        return overview(ctx, data, (viewer, action, value) -> {
            if (!access(viewer)) return denied(viewer);
            if (action.equals("select")) {
                // Maps the list key back to a plot on this slice; an unknown key yields null,
                // which visible() rejects.
                var next = slice.stream().filter(it -> key(it.name).equals(value)).findFirst().orElse(null);
                if (!visible(viewer, next)) return denied(viewer);
                selected.put(viewer.getUniqueId(), next.name);
                return Result.ok();
            }
            if (action.equals("page")) {
                // The value is the int target page passed by the page() button; it is clamped
                // against the count captured at render.
                pages.put(viewer.getUniqueId(), Math.clamp((int) value, 0, count - 1));
                return Result.ok();
            }
            // Every other operation goes to the bound actions, which end in act().
            return bound.run(viewer, action, value);
        });
    }

    /**
     * Single-plot view for the target set by target(); it shows the unavailable page when the
     * target is gone or hidden.
     */
    Panel renderDetail(PanelContext ctx) {
        Plot plot = targets.get(ctx.player().getUniqueId());
        if (!access(ctx.player()) || !visible(ctx.player(), plot)) return unavailable(ctx);
        var data = detail(ctx.player(), plot);
        var actions = actions(plot);
        return Panel.page(ctx.text("plot-title", "name", plot.name))
                .subtitle(ctx.text("vmenu-plots-desc")).icon(Ui.item(Material.OAK_DOOR)).size(Panel.Size.MEDIUM)
                .child(detail(ctx, data, actions))
                .footer(button(ctx, "back", "plots-back", Material.ARROW, actions, true));
    }

    /**
     * Manager-only member view, paged separately from the overview.
     */
    Panel renderMembers(PanelContext ctx) {
        Player p = ctx.player();
        Plot plot = targets.get(p.getUniqueId());
        if (!access(p) || !visible(p, plot) || !manages(p, plot)) return unavailable(ctx);
        // Sorting by UUID keeps page contents stable between renders.
        List<UUID> all = plot.members.stream().sorted().toList();
        int count = Market.pages(all.size(), PAGE_SIZE);
        int page = Math.clamp(memberPages.getOrDefault(p.getUniqueId(), 0), 0, count - 1);
        var rows = Market.page(all, page, PAGE_SIZE).stream().map(id -> {
            var offline = Bukkit.getOfflinePlayer(id);
            var name = offline.getName();
            // Unknown names show as the first eight characters of the UUID and are marked not
            // removable, because removal below works by player name.
            return new Member(id.toString(), name == null ? id.toString().substring(0, 8) : name, name != null);
        }).toList();
        // Keeps the remembered member if it is on this page, otherwise the first row.
        var chosen = rows.stream().filter(it -> it.key().equals(selectedMembers.get(p.getUniqueId())))
                .map(Member::key).findFirst().orElse(rows.isEmpty() ? null : rows.getFirst().key());
        return members(ctx, new Members(plot.name, rows, chosen, page, count), (viewer, op, value) -> {
            // Rights are checked again at click time, not only at render.
            if (!access(viewer) || !visible(viewer, plot) || !manages(viewer, plot)) return denied(viewer);
            if (op.equals("select-member")) {
                // Only keys from the rendered rows that are still members of the plot can be
                // selected.
                if (rows.stream().noneMatch(it -> it.key().equals(value)
                        && plot.members.contains(UUID.fromString(it.key())))) return denied(viewer);
                selectedMembers.put(viewer.getUniqueId(), (String) value);
                return Result.ok();
            }
            if (op.equals("member-page")) {
                memberPages.put(viewer.getUniqueId(), Math.clamp((int) value, 0, count - 1));
                return Result.ok();
            }
            if (op.equals("remove")) {
                // The member must be on the rendered page and removable, must still belong to the
                // plot, and its current name must match the name displayed. This ensures the name
                // handed to ownerAction resolves to the same player the viewer confirmed.
                var member = rows.stream().filter(it -> it.key().equals(value) && it.removable()).findFirst().orElse(null);
                if (member == null || !plot.members.contains(UUID.fromString(member.key()))) return denied(viewer);
                var name = Bukkit.getOfflinePlayer(UUID.fromString(member.key())).getName();
                if (name == null || !name.equals(member.name())) return denied(viewer);
                plugin.ownerAction(viewer, "remove", name, plot.name);
                return Result.ok();
            }
            // Remaining operations fall through to act() with this plot.
            return act(viewer, plot, op, value);
        });
    }

    /**
     * Guest view, guarded by mayManageGuests rather than manages.
     */
    Panel renderGuests(PanelContext ctx) {
        Player p = ctx.player();
        Plot plot = targets.get(p.getUniqueId());
        if (!access(p) || !visible(p, plot) || !plugin.mayManageGuests(p, plot))
            return unavailable(ctx);
        // Reads the duration from the session when there is one and normalizes it against the
        // configured options.
        var duration = duration(ctx.session() == null ? null : ctx.session().get(DURATION), plugin.guestDurations());
        // Guest rows and their remaining times are computed once, at render time.
        var data = new Guests(plot.name, guestRows(plugin, plot, System.currentTimeMillis()),
                duration, plugin.guestDurations());
        return guests(ctx, data, (viewer, op, value) -> {
            if (!access(viewer) || !visible(viewer, plot) || !plugin.mayManageGuests(viewer, plot))
                return denied(viewer);
            if (op.equals("remove-guest")) {
                // A value that is not a valid UUID string is denied instead of throwing.
                UUID id;
                try { id = UUID.fromString((String) value); }
                catch (RuntimeException bad) { return denied(viewer); }
                // The guest may have expired or been removed since the render.
                if (!plot.guests.containsKey(id)) return denied(viewer);
                var name = Bukkit.getOfflinePlayer(id).getName();
                // Ends the guest entry with "off", labelled by player name or the UUID prefix.
                plugin.guestChange(viewer, plot, id,
                        name == null ? id.toString().substring(0, 8) : name, "off");
                return Result.ok();
            }
            return act(viewer, plot, op, value);
        }, a -> addGuest(a, plot));
    }

    /**
     * Runs when the add-guest button is clicked; rights are checked again and the duration is read
     * from the session at click time.
     */
    private Result addGuest(PanelAction a, Plot plot) {
        Player p = a.player();
        if (!access(p) || !visible(p, plot) || !plugin.mayManageGuests(p, plot)) return denied(p);
        var duration = duration(a.session().get(DURATION), plugin.guestDurations());
        // Uses the core's player picker when it advertises that capability. A LinkageError from
        // that call is logged at fine level, and the chat prompt below is used instead.
        if (CoreApi.has("player-picker")) try {
            return EstatesPicks.guest(plugin, a, plot, duration);
        } catch (LinkageError olderCore) {
            plugin.getLogger().fine("Player picker not available: " + olderCore);
        }
        // The prompt runs only after the panel has closed, with the player handed to the
        // continuation.
        a.closeAndThen(next -> plugin.promptGuest(next, plot, duration));
        return Result.ok();
    }

    /**
     * Skips entries whose end time is at or before now. Remaining time is shown as at least 60000
     * ms, so a guest with ten seconds left displays as one minute.
     */
    static List<Guest> guestRows(EstatesPlugin plugin, Plot plot, long now) {
        List<Guest> rows = new ArrayList<>();
        plot.guests.forEach((id, end) -> {
            if (end <= now) return;
            String name = Bukkit.getOfflinePlayer(id).getName();
            rows.add(new Guest(id.toString(), name == null ? id.toString().substring(0, 8) : name, Durations.format(Math.max(60_000, end - now))));
        });
        // Case-insensitive sort using Locale.ROOT, so the order does not depend on the server
        // locale.
        rows.sort(Comparator.comparing(g -> g.name().toLowerCase(Locale.ROOT)));
        return rows;
    }

    /**
     * Non-managers get the member lore; managers get rent or buy lore according to plot mode. The
     * guest count includes only unexpired guests.
     */
    private Detail detail(Player p, Plot plot) {
        String lore = !manages(p, plot) ? "plots-lore-member" : plot.mode == Plot.Mode.RENT ? "plots-lore-rent" : "plots-lore-buy";
        return new Detail(plot.name, plugin.lang().lines(p, lore, PlotMenu.placeholders(plugin, p, plot)),
                manages(p, plot), plot.mode == Plot.Mode.RENT, plot.autoRenew,
                plugin.resaleAllowed(p, plot), plot.forResale(),
                p.hasPermission("vystormestates.teleport") && enabled(plugin, Feature.TELEPORT),
                plot.members.size(),
                plugin.money(plot.price), plugin.money(plugin.leaveRefund(plot)),
                plugin.money(plot.resalePrice), Durations.format(plot.period),
                enabled(plugin, Feature.AUTO_RENEW), enabled(plugin, Feature.MEMBERS),
                enabled(plugin, Feature.ROLES), enabled(plugin, Feature.LEAVE),
                enabled(plugin, Feature.BORDER), enabled(plugin, Feature.GUESTS),
                guestRows(plugin, plot, System.currentTimeMillis()).size(),
                enabled(plugin, Feature.TRANSFER));
    }

    /**
     * Returns an Actions callback that refuses "extend" with a market-gone error when the plot is
     * null or its price, period or owner differ from the values captured here. For example, if the
     * price was 100 when shown and is 120 when clicked, the extension is refused.
     */
    Actions actions(Plot plot) {
        // Snapshot of the terms shown, so an extension is refused if the plot changed meanwhile.
        double price = plot == null ? 0 : plot.price;
        long period = plot == null ? 0 : plot.period;
        UUID owner = plot == null ? null : plot.owner;
        // Every operation other than a stale extension passes straight to act().
        return (p, op, value) -> {
            if (op.equals("extend") && (plot == null || plot.price != price
                    || plot.period != period || !Objects.equals(owner, plot.owner)))
                return Result.error(plugin.lang().plain(p, "market-gone", "name", plot == null ? "" : plot.name));
            return act(p, plot, op, value);
        };
    }

    /**
     * Order matters: hub, market and back need no plot, so they run before the visibility check.
     * Then show and teleport need only visibility, resign needs membership, and everything else
     * needs manage rights.
     */
    Result act(Player p, Plot plot, String op, Object value) {
        // The online check matters for handoff actions, which run after the panel has closed.
        if (!access(p) || !p.isOnline()) return denied(p);
        if (op.equals("hub")) {
            p.performCommand("vmenu");
            return Result.ok();
        }
        if (op.equals("market")) {
            if (!enabled(plugin, Feature.MARKET)) return denied(p);
            MarketMenu.open(plugin, p);
            return Result.ok();
        }
        if (op.equals("back")) {
            PlotMenu.overview(plugin, p);
            return Result.ok();
        }
        if (!visible(p, plot)) return denied(p);
        if (op.equals("show")) {
            if (!enabled(plugin, Feature.BORDER)) return denied(p);
            plugin.showBorder(p, plot);
            return Result.ok();
        }
        if (op.equals("teleport")) {
            if (!p.hasPermission("vystormestates.teleport") || !enabled(plugin, Feature.TELEPORT)) return denied(p);
            MarketMenu.teleport(plugin, p, plot);
            return Result.ok();
        }
        // A player who is not in the member set falls through to the manager switch, where
        // "resign" hits default and is denied.
        if (op.equals("resign") && plot.members.contains(p.getUniqueId())) {
            plugin.confirmResign(p, plot);
            return Result.ok();
        }
        if (!manages(p, plot)) return denied(p);
        switch (op) {
            case "members" -> PlotMenu.members(plugin, p, plot);
            case "guests" -> PlotMenu.guests(plugin, p, plot, GUEST_DURATIONS.getFirst());
            case "detail" -> PlotMenu.detail(plugin, p, plot);
            case "add" -> plugin.promptMember(p, plot);
            case "transfer" -> plugin.pickManagerTarget(p, plot, true);
            case "roles" -> plugin.roleMenu(p, plot);
            case "extend" -> { if (plot.mode != Plot.Mode.RENT) return denied(p); plugin.ownerAction(p, "extend", plot.name); }
            // Needs a Boolean payload from the toggle. ownerAction is called only when the
            // requested state differs from the current one, so repeating the same value does
            // nothing.
            case "renew" -> { if (plot.mode != Plot.Mode.RENT || !(value instanceof Boolean on) || !enabled(plugin, Feature.AUTO_RENEW)) return denied(p); if (plot.autoRenew != on) plugin.ownerAction(p, "autorenew", plot.name); }
            // Offering for resale is allowed only while the plot is not offered yet; withdraw
            // below requires that it is.
            case "resale" -> { if (!plugin.resaleAllowed(p, plot) || plot.forResale()) return denied(p); plugin.promptResale(p, plot); }
            case "withdraw" -> { if (!plugin.resaleAllowed(p, plot) || !plot.forResale()) return denied(p); plugin.ownerAction(p, "resell", "off", plot.name); }
            case "leave" -> plugin.confirmLeave(p, plot);
            // Unknown operations are denied instead of silently succeeding.
            default -> { return denied(p); }
        }
        return Result.ok();
    }

    private Result denied(Player p) { return Result.error(plugin.lang().plain(p, "denied")); }
    /**
     * The back button works without a plot because act() handles "back" before checking
     * visibility.
     */
    private Panel unavailable(PanelContext ctx) {
        return Panel.page(ctx.text("vmenu-plots")).child(Ui.text(ctx.text("denied")))
                .footer(button(ctx, "back", "plots-back", Material.ARROW, (p, op, value) -> act(p, null, op, value), true));
    }

    /**
     * Shared click callback; value carries the operation's payload, such as a list key string, an
     * int page or a Boolean toggle state.
     */
    @FunctionalInterface
    interface Actions { Result run(Player player, String operation, Object value); }
    record Row(String key, String name, Material icon, String owner) {}
    /**
     * Flat snapshot of everything the detail box needs, so layout code never touches the live
     * plot.
     */
    record Detail(String name, List<Component> lines, boolean manages, boolean rent, boolean renew,
                  boolean resale, boolean offered, boolean teleport, int members, String price,
                  String refund, String resalePrice, String period, boolean renewOn, boolean membersOn,
                  boolean rolesOn, boolean leaveOn, boolean borderOn, boolean guestsOn, int guests,
                  boolean transferOn) {
        /**
         * Shorter constructors fill the missing trailing fields. This one sets transferOn to true.
         */
        Detail(String name, List<Component> lines, boolean manages, boolean rent, boolean renew,
                boolean resale, boolean offered, boolean teleport, int members, String price,
                String refund, String resalePrice, String period, boolean renewOn, boolean membersOn,
                boolean rolesOn, boolean leaveOn, boolean borderOn, boolean guestsOn, int guests) {
            this(name, lines, manages, rent, renew, resale, offered, teleport, members, price,
                    refund, resalePrice, period, renewOn, membersOn, rolesOn, leaveOn, borderOn,
                    guestsOn, guests, true);
        }

        /**
         * Turns guests off with a count of 0, then chains so transferOn also ends up true.
         */
        Detail(String name, List<Component> lines, boolean manages, boolean rent, boolean renew,
                boolean resale, boolean offered, boolean teleport, int members, String price,
                String refund, String resalePrice, String period, boolean renewOn, boolean membersOn,
                boolean rolesOn, boolean leaveOn, boolean borderOn) {
            this(name, lines, manages, rent, renew, resale, offered, teleport, members, price,
                    refund, resalePrice, period, renewOn, membersOn, rolesOn, leaveOn, borderOn,
                    false, 0);
        }

        /**
         * Turns every feature flag on and sets the guest count to 0.
         */
        Detail(String name, List<Component> lines, boolean manages, boolean rent, boolean renew,
                boolean resale, boolean offered, boolean teleport, int members, String price,
                String refund, String resalePrice, String period) {
            this(name, lines, manages, rent, renew, resale, offered, teleport, members, price,
                    refund, resalePrice, period, true, true, true, true, true, true, 0);
        }
    }
    /**
     * The six-argument form shows the market button by default.
     */
    record Overview(List<Row> rows, String selected, Detail detail, int count, int page, int pages, boolean market) {
        Overview(List<Row> rows, String selected, Detail detail, int count, int page, int pages) {
            this(rows, selected, detail, count, page, pages, true);
        }
    }
    /**
     * removable is true only when the player's name could be resolved.
     */
    record Member(String key, String name, boolean removable) {}
    record Members(String plot, List<Member> rows, String selected, int page, int pages) {}
    /**
     * left holds the already formatted remaining time.
     */
    record Guest(String key, String name, String left) {}
    /**
     * The three-argument form offers only the built-in durations.
     */
    record Guests(String plot, List<Guest> rows, String duration, List<String> options) {
        Guests(String plot, List<Guest> rows, String duration) {
            this(plot, rows, duration, GUEST_DURATIONS);
        }
    }

    // Stable list key derived from the plot name.
    static String key(String name) {
        // nameUUIDFromBytes gives a name-based UUID, so the same plot name always yields the same
        // key, and the key is made only of hex digits and dashes.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Runs the action while the panel stays open and refreshes only on success, so an error leaves
     * the view unchanged.
     */
    static Result change(PanelAction a, Actions actions, String op, Object value) {
        Result result = actions.run(a.player(), op, value);
        if (result.success()) a.refresh();
        return result;
    }

    /**
     * Closes the panel first and runs the action afterwards, so the result is unknown here and ok
     * is returned. A failure message goes to the player as a chat message, because there is no
     * panel left to show it.
     */
    static Result handoff(PanelAction a, Actions actions, String op, Object value) {
        a.closeAndThen(p -> {
            Result result = actions.run(p, op, value);
            if (!result.success()) PlatformCompat.sendMessage(p, Component.text(result.message()));
        });
        return Result.ok();
    }

    /**
     * The button id doubles as the operation name sent to the actions.
     */
    static Ui.Button button(PanelContext ctx, String id, String key, Material icon, Actions actions, boolean handoff) {
        return Ui.button(id).label(ctx.text(key)).icon(Ui.item(icon))
                .onClick(a -> handoff ? handoff(a, actions, id, null) : change(a, actions, id, null));
    }

    /**
     * The label page number is clamped to between 1 and pages, with pages of 0 treated as 1. With
     * next = -1 on the first page the label reads 1 and the button is disabled; next equal to
     * pages is disabled too.
     */
    static Ui.Button page(PanelContext ctx, String id, int next, int pages, String op, Actions actions) {
        return Ui.button(id).label(ctx.text(id.endsWith("prev") ? "market-prev" : "market-next",
                "page", Math.max(1, Math.min(Math.max(1, pages), next + 1)), "pages", Math.max(1, pages)))
                .icon(Ui.item(Material.ARROW)).ghost().disabled(next < 0 || next >= pages)
                .onClick(a -> change(a, actions, op, next));
    }

    /**
     * Lays out the list and detail side by side inside a tab, with paging in the footer.
     */
    static Panel overview(PanelContext ctx, Overview data, Actions actions) {
        var list = Ui.list("plots-list").empty(ctx.text("plots-none"))
                .selected(data.selected())
                .items(data.rows(), r -> Ui.listItem(r.key(), r.name())
                        .icon(Ui.item(r.icon())).subtitle(r.owner()))
                .onSelect((a, id) -> change(a, actions, "select", id));
        // Grow factors 2 and 3 split the row width between the list and the detail.
        list.grow(2);

        // Without a chosen plot the right side shows only the "plots-none" text.
        Ui.Box right = data.detail() == null ? Ui.col().child(Ui.text(ctx.text("plots-none"))) : detail(ctx, data.detail(), actions);
        right.grow(3);
        // The hub tab is lazy and has no content; selecting it hands off to the "hub" operation,
        // while the plots tab is a no-op.
        Panel panel = Panel.page(ctx.text("plots-title", "count", data.count()))
                .subtitle(ctx.text("vmenu-plots-desc"))
                .icon(Ui.item(Material.OAK_DOOR)).size(Panel.Size.LARGE)
                .child(Ui.tabs("plot-navigation").select("plots")
                        .tab("plots", ctx.text("vmenu-plots"), Ui.row().gap(8).children(list, right))
                        .lazyTab("hub", ctx.text("qol-hub"))
                        .onTab((a, id) -> id.equals("hub") ? handoff(a, actions, "hub", null)
                                : Result.ok()))
                .footer(page(ctx, "plots-prev", data.page() - 1, data.pages(), "page", actions),
                        page(ctx, "plots-next", data.page() + 1, data.pages(), "page", actions));
        // Hands off because opening the market replaces this panel.
        if (data.market()) panel.footer(button(ctx, "market", "plots-market", Material.MAP, actions, true).primary());
        return panel;
    }

    /**
     * Scrollable box with heading, lore, price and member count, then a wrapping row of buttons
     * chosen by the Detail flags.
     */
    static Ui.Box detail(PanelContext ctx, Detail d, Actions actions) {
        Ui.Box box = Ui.col().gap(6).scrollY(150).child(Ui.heading(ctx.text("plot-title", "name", d.name())).level(2));
        for (Component line : d.lines()) box.child(Ui.text(line));
        box.child(Ui.kv().id("plot-stats").row(ctx.text("panel.price"), d.price())
                .row(ctx.text("panel.members"), d.members()));
        Ui.Box buttons = Ui.row().gap(6).wrap();
        if (d.manages()) {
            if (d.rent()) {
                // Extension runs in place after a confirmation that quotes the price and period.
                buttons.child(button(ctx, "extend", "plot-extend", Material.CLOCK, actions, false).primary()
                        .confirm(ctx.text("plot-extend"), ctx.text("panel.extend-confirm", "price", d.price(), "period", d.period())));
                // The auto-renew toggle goes into the box itself, not into the button row.
                if (d.renewOn()) box.child(Ui.toggle("renew", ctx.text(d.renew() ? "plot-renew-on" : "plot-renew-off"))
                        .value(d.renew()).onChange((a, on) -> change(a, actions, "renew", on)));
            }
            if (d.membersOn()) buttons.child(button(ctx, "members", "member-prompt-title", Material.PLAYER_HEAD, actions, true)
                    .label(ctx.text("plot-members", "members", d.members())));
            if (d.guestsOn()) buttons.child(button(ctx, "guests", "guests-title-menu", Material.CLOCK, actions, true)
                    .label(ctx.text("plot-guests", "count", d.guests())));
            if (d.rolesOn()) buttons.child(button(ctx, "roles", "roles-title", Material.IRON_DOOR, actions, true));
            // Withdrawing runs in place and refreshes; offering hands off because it prompts the
            // player.
            if (d.resale()) buttons.child(d.offered()
                    ? button(ctx, "withdraw", "plot-resale", Material.GOLD_INGOT, actions, false)
                        .label(ctx.text("plot-resale-stop", "resale", d.resalePrice()))
                    : button(ctx, "resale", "plot-resale", Material.GOLD_NUGGET, actions, true));
            if (d.transferOn()) buttons.child(button(ctx, "transfer", "qol-transfer", Material.NAME_TAG, actions, true));
            if (d.leaveOn()) buttons.child(button(ctx, "leave", d.rent() ? "plot-leave" : "plot-sell", Material.BARRIER, actions, true).danger());
        } else if (d.membersOn()) {
            buttons.child(button(ctx, "resign", "qol-resign", Material.BARRIER, actions, true));
        }
        // Border and teleport buttons appear for anyone who can view the plot; act() checks the
        // feature and permission again.
        if (d.borderOn()) buttons.child(button(ctx, "show", "plot-show", Material.GLOWSTONE_DUST, actions, true));
        if (d.teleport()) buttons.child(button(ctx, "teleport", "plot-teleport", Material.ENDER_PEARL, actions, true));
        return box.child(buttons);
    }

    /**
     * Guest view: a duration picker with the add button, then one removable button per active
     * guest.
     */
    static Panel guests(PanelContext ctx, Guests data, Actions actions, Ui.Click add) {
        var adding = listLayout(Ui.section(ctx.text("guests-add-section")));
        var duration = Ui.select(DURATION, ctx.text("guest-duration-label")).value(data.duration())
                .onChange((a, v) -> { a.session().put(DURATION, duration(v, data.options())); a.refresh(); return Result.ok(); });
        // Built-in options get localized labels; configured extra options are shown as raw text.
        for (String option : data.options())
            duration.option(option, GUEST_DURATIONS.contains(option)
                    ? ctx.text("guest-duration-" + option)
                    : option);
        adding.child(duration);
        adding.child(Ui.button("add-guest")
                .label(ctx.text("guest-add")).icon(Ui.item(Material.CLOCK)).primary()
                .tooltip(ctx.text("guest-add-hint", "duration", GUEST_DURATIONS.contains(data.duration()) ? ctx.text("guest-duration-" + data.duration()) : data.duration()))
                .onClick(add));

        var list = listLayout(Ui.section(ctx.text("guests-list", "count", data.rows().size())));
        if (data.rows().isEmpty()) list.child(Ui.text(ctx.text("guests-none")).style(Ui.TextStyle.MUTED));
        // Each guest button carries the UUID string as its key and removes the guest after a
        // confirmation.
        for (Guest guest : data.rows())
            list.child(Ui.button("guest-" + guest.key())
                    .label(guest.name()).icon(Ui.item(Material.PLAYER_HEAD)).danger()
                    .tooltip(ctx.text("guest-left", "left", guest.left()))
                    .confirm(ctx.text("guest-remove-title"),
                            ctx.text("guest-remove-confirm", "player", guest.name(), "name", data.plot()))
                    .onClick(a -> change(a, actions, "remove-guest", guest.key())));
        return Panel.page(ctx.text("guests-title-plot", "name", data.plot())).icon(Ui.item(Material.CLOCK))
                .size(Panel.Size.MEDIUM).child(adding).child(list)
                .footer(button(ctx, "detail", "plots-back", Material.ARROW, actions, true));
    }

    /**
     * Switches the section to list layout only when the core reports that capability.
     */
    static Ui.Section listLayout(Ui.Section section) {
        return CoreApi.has("panel-list-layout") ? section.list() : section;
    }

    /**
     * Member list on the left and the selected member's remove button on the right, with back,
     * paging and add in the footer.
     */
    static Panel members(PanelContext ctx, Members data, Actions actions) {
        var list = Ui.list("members-list").empty(ctx.text("panel.no-members")).selected(data.selected())
                .items(data.rows(), m -> Ui.listItem(m.key(), m.name()).icon(Ui.item(Material.PLAYER_HEAD)))
                .onSelect((a, id) -> change(a, actions, "select-member", id));
        list.grow(2);
        var detail = Ui.col();
        detail.grow(3);
        var chosen = data.rows().stream().filter(m -> m.key().equals(data.selected())).findFirst().orElse(null);
        if (chosen != null) {
            detail.child(Ui.heading(chosen.name()));
            // Removal is disabled for members whose name could not be resolved, matching the check
            // in renderMembers.
            detail.child(Ui.button("remove").label(ctx.text("panel.remove-member"))
                    .icon(Ui.item(Material.BARRIER)).danger().disabled(!chosen.removable())
                    .confirm(ctx.text("panel.remove-member"),
                            ctx.text("panel.remove-confirm", "player", chosen.name(), "name", data.plot()))
                    .onClick(a -> change(a, actions, "remove", chosen.key())));
        }
        return Panel.page(ctx.text("members-title", "name", data.plot()))
                .subtitle(ctx.text("panel.members")).icon(Ui.item(Material.PLAYER_HEAD)).size(Panel.Size.LARGE)
                .child(Ui.row().gap(8).children(list, detail))
                .footer(button(ctx, "detail", "plots-back", Material.ARROW, actions, true),
                        page(ctx, "members-prev", data.page() - 1, data.pages(), "member-page", actions),
                        button(ctx, "add", "member-add", Material.WRITABLE_BOOK, actions, true).primary(),
                        page(ctx, "members-next", data.page() + 1, data.pages(), "member-page", actions));
    }
}
