/*
 * Runs a per-player set-up mode in which an admin builds a plot draft by clicking hotbar tools
 * instead of typing commands. command() stores the real inventory (an encoded string plus the held
 * slot) in the player's persistent data, fills hotbar slots 0–8 with tool items tagged by a data
 * key, and opens a Session. interact() turns tool clicks into immutable PlotDraft edits through
 * change(), which keeps the undo stack, and show() repaints the client-only markers, the particle
 * outline and the action bar. Protection is decided by the stored-inventory key, not by the
 * session map: the handlers from register() cancel world actions while the key exists, and
 * restore() decodes it back, ends the session and removes the keys. tick() must be called
 * periodically to drop stale sessions and refresh the feedback.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponseView;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.screen.Screens;
import Vystorm.vystorm_core.visual.Point3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The set-up bar: an admin creates plots with a hotbar of tools instead of commands.
 *
 * <p>Entering stores the real inventory in the player's persistent data and hands out the
 * tools. Corners and the info sign are shown as client-side block changes only, nothing on
 * the server changes. While the inventory is stored, the player cannot act on the world or
 * move the tools; respawning, quitting or joining puts the stored inventory back.</p>
 *
 * <p>Use is gated by the {@code vystormestates.admin} permission, the
 * {@link Feature#SETUP_BAR} switch and an active session.</p>
 *
 * <p>{@link PlotDraft} edits return fresh immutable values, so every change pushes the
 * previous draft onto a bounded {@link #HISTORY} stack that the undo arrow pops.</p>
 */
final class SetupBar {

    /** How many undo steps are kept. */
    static final int HISTORY = 50;

    /**
     * The host plugin; it supplies the config, the language texts, access to the core and every
     * plot operation used here (plotAt, addPlot, removeUnowned, overlapping).
     */
    private final EstatesPlugin plugin;
    /**
     * Holds the encoded real inventory. Its presence alone is what ownsInventory() tests, so it
     * stays set until restore() has put the items back.
     */
    private final NamespacedKey backup;
    /**
     * The hotbar slot that was held on entering; restore() clamps it to 0–8 and uses 0 when it is
     * missing.
     */
    private final NamespacedKey held;
    /**
     * Set on every tool item's meta to the Tool constant's name; toolOf() reads it back through
     * Tool.valueOf.
     */
    private final NamespacedKey tool;
    /** The player's hub item setting as it was before the bar took over. */
    private final NamespacedKey hubPref;

    /** The tools, in hotbar order. */
    enum Tool {
        /**
         * The ordinal is the hotbar slot: command() puts each tool at setItem(t.ordinal()), so
         * CORNER_ONE lands in slot 0, which is also the slot held after entering, and CANCEL lands
         * in slot 8. Reordering the constants moves the tools, and a tenth constant would fall
         * outside the hotbar.
         */
        CORNER_ONE(Material.LIME_DYE),
        CORNER_TWO(Material.LIGHT_BLUE_DYE),
        PRICE(Material.GOLD_INGOT),
        INFO(Material.OAK_SIGN),
        MODE(Material.CLOCK),
        SETTINGS(Material.COMPARATOR),
        UNDO(Material.ARROW),
        CONFIRM(Material.LIME_CONCRETE),
        CANCEL(Material.BARRIER);

        /**
         * The item type the tool is built from in item(); the two corner dyes match the lime and
         * light blue glass markers that show() sends.
         */
        final Material material;
        Tool(Material material) { this.material = material; }
        /**
         * Builds the language key suffix, e.g. CORNER_ONE becomes "corner-one", which item() turns
         * into "setup.tool-corner-one" and "setup.hint-corner-one".
         */
        String key() { return name().toLowerCase(Locale.ROOT).replace('_', '-'); }
    }

    /** One undo step. {@code created} is set when the step ended in a created plot. */
    record Step(PlotDraft before, Plot created) {}

    /** Everything that exists only while a player is in set-up mode. */
    static final class Session {
        /**
         * Replaced as a whole on every edit because drafts are immutable; change() is the path
         * that records history, while undo() and the confirm callback assign it directly.
         */
        PlotDraft draft;
        /**
         * Newest step at the head: push and poll work on the front, and removeLast trims the
         * oldest steps once the size passes HISTORY.
         */
        final Deque<Step> history = new ArrayDeque<>();
        /** Ghost markers: location -> the block data sent to the client there. */
        final Map<Location, BlockData> markers = new HashMap<>();

        /**
         * A session starts with an empty history and no markers; only command() creates one.
         */
        Session(PlotDraft draft) { this.draft = draft; }
    }

    /**
     * An entry here is what active() means. Entries are removed by restore(), by tick() for
     * players who are gone, and by restoreAll().
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Until when tool clicks are ignored, per player. A click still in flight while a
     * set-up screen opens or closes must not move a corner underneath the dialog.
     */
    private final Map<UUID, Long> screenQuiet = new HashMap<>();

    /** The quiet period after a set-up screen was seen (see {@link #screenQuiet}). */
    static final long SCREEN_QUIET_MILLIS = 700;

    /**
     * The four keys are namespaced to the owning plugin with fixed names; the join handler depends
     * on finding the same backup key in player data written before a restart.
     */
    SetupBar(EstatesPlugin plugin) {
        this.plugin = plugin;
        this.backup = new NamespacedKey(plugin.owner(), "setup_inventory");
        this.held = new NamespacedKey(plugin.owner(), "setup_slot");
        this.tool = new NamespacedKey(plugin.owner(), "setup_tool");
        this.hubPref = new NamespacedKey(plugin.owner(), "setup_hubpref");
    }

    /** Is this player currently in set-up mode? */
    boolean active(Player player) {
        // Only the session map counts here; a player can still have a stored inventory without a
        // session, which ownsInventory() covers.
        return sessions.containsKey(player.getUniqueId());
    }

    /** The player's draft, or null when they are not in set-up mode. */
    PlotDraft draft(Player player) {
        Session s = sessions.get(player.getUniqueId());
        // Returns the current immutable draft; callers see later edits only by asking again.
        return s == null ? null : s.draft;
    }

    /** Whether this player's real inventory is currently stored away. */
    boolean ownsInventory(Player player) {
        // A null container is treated as nothing stored.
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Only a STRING value under the backup key counts; restore() removes exactly this key once
        // the items are back.
        return data != null && data.has(backup, PersistentDataType.STRING);
    }

    /**
     * Every protection handler tests ownsInventory() rather than active(), so a player whose
     * inventory is still stored but whose session is gone, for example after a restart, is
     * protected as well.
     */
    void register(EventStages stages) {
        JavaPlugin owner = plugin.owner();
        // The tool clicks.
        stages.handle(owner, PlayerInteractEvent.class, EventStage.PROTECT, true, this::interact);
        // Nothing from the tool inventory may ever act on the world.
        stages.handle(owner, PlayerInteractEntityEvent.class, EventStage.PROTECT, e -> {
            // Entity interactions by a player holding the tool bar are cancelled outright; block
            // interactions are handled by interact() instead.
            if (ownsInventory(e.getPlayer())) e.setCancelled(true);
        });
        stages.handle(owner, BlockBreakEvent.class, EventStage.PROTECT, e -> {
            // Breaking is cancelled so tool clicks on blocks never change the world.
            if (ownsInventory(e.getPlayer())) e.setCancelled(true);
        });
        stages.handle(owner, BlockPlaceEvent.class, EventStage.PROTECT, e -> {
            // Placing is cancelled because tool items such as the sign or the concrete are real
            // placeable items.
            if (ownsInventory(e.getPlayer())) e.setCancelled(true);
        });
        stages.handle(owner, PlayerDropItemEvent.class, EventStage.PROTECT, e -> {
            // Dropping would take a tool out of the bar and into the world.
            if (ownsInventory(e.getPlayer())) e.setCancelled(true);
        });
        stages.handle(owner, EntityPickupItemEvent.class, EventStage.PROTECT, e -> {
            // The pickup event fires for any entity, so the pattern narrows it to players; a
            // picked-up stack would sit in the tool inventory and be replaced when restore() calls
            // setContents.
            if (e.getEntity() instanceof Player p && ownsInventory(p)) e.setCancelled(true);
        });
        // Tools must not be movable or flippable out of the bar.
        stages.handle(owner, InventoryClickEvent.class, EventStage.PROTECT, e -> {
            // Clicks by non-players, or by players without a stored inventory, pass untouched.
            if (!(e.getWhoClicked() instanceof Player p) || !ownsInventory(p)) return;
            // touchesTools() decides whether the click could reach the player's own slots; clicks
            // that stay inside another container pass.
            if (ownsInventory(p) && touchesTools(p, e)) e.setCancelled(true);
        });
        // Drags are cancelled in the player's own view and whenever they reach the
        // player's inventory below the top one.
        stages.handle(owner, InventoryDragEvent.class, EventStage.PROTECT, e -> {
            if (!(e.getWhoClicked() instanceof Player p) || !ownsInventory(p)) return;
            // Raw slots below top belong to the open container and those at or above it to the
            // player's inventory, e.g. with a 27-slot chest raw slot 27 is the first player slot.
            int top = e.getInventory().getSize();
            // In the player's own crafting view the whole window is the player's inventory, so the
            // drag is cancelled without looking at the slots.
            if (!ownView(e.getInventory())) {
                boolean reachesTools = e.getRawSlots().stream().anyMatch(slot -> slot >= top);
                // A drag that stays inside another container may go on.
                if (!reachesTools) return;
            }
            // Reached either in the own view or when at least one dragged slot lies in the
            // player's inventory.
            e.setCancelled(true);
        });
        stages.handle(owner, PlayerSwapHandItemsEvent.class, EventStage.PROTECT, e -> {
            if (ownsInventory(e.getPlayer())) e.setCancelled(true);
        });
        // Keep the tools on death and drop nothing; the real inventory comes back on respawn.
        stages.handle(owner, PlayerDeathEvent.class, EventStage.ADJUST, e -> {
            if (!ownsInventory(e.getEntity())) return;
            // Drops are cleared and the inventory kept, so no tool item ends up on the ground and
            // the backup remains the only copy of the real items.
            e.getDrops().clear();
            // The kept tool bar is then replaced on respawn by the restore handler below.
            e.setKeepInventory(true);
        });
        // restore() returns early when nothing is stored, so this runs harmlessly for every
        // respawn; the session ends here as well.
        stages.handle(owner, PlayerRespawnEvent.class, EventStage.OBSERVE, e -> restoreSafely(e.getPlayer()));
        // Restoring on quit puts the real items back and saves the player file; if it fails, the
        // backup key stays and the join handler tries again next time.
        stages.handle(owner, PlayerQuitEvent.class, EventStage.OBSERVE, e -> restoreSafely(e.getPlayer()));
        // An inventory still stored from an earlier session comes back on join.
        stages.handle(owner, PlayerJoinEvent.class, EventStage.PREPARE, e -> restoreSafely(e.getPlayer()));
        // Players already online (e.g. after a reload) are restored right away.
        for (Player online : Bukkit.getOnlinePlayers()) restoreSafely(online);
    }

    /** Is {@code top} the player's own crafting view? Compared by type name. */
    static boolean ownView(Inventory top) {
        // A null type yields false instead of throwing.
        InventoryType type = top.getType();
        // CRAFTING is the type the server reports for the player's own inventory window when no
        // container is open.
        return type != null && "CRAFTING".equals(type.name());
    }

    /**
     * Could this click touch one of the tools? Every click in the player's own inventory,
     * outside any inventory or in the own view counts; in another inventory only the
     * clicks that can move items into or out of the player's inventory do.
     */
    static boolean touchesTools(Player player, InventoryClickEvent e) {
        // A null clicked inventory means the click fell outside the window; such clicks can still
        // act on the cursor stack, so they count.
        if (e.getClickedInventory() == null || e.getClickedInventory().equals(player.getInventory())) {
            return true; // the click lies in the player's own inventory or outside
        }
        // In the own view the top part is the player's crafting grid, so every click there counts
        // as well.
        if (ownView(e.getInventory())) return true;

        // These click kinds can move items between the container and the player's inventory:
        // shift-click transfers across, a number key swaps with a hotbar slot, SWAP_OFFHAND with
        // the off hand, and double click or collect-to-cursor gathers matching stacks from both
        // parts.
        ClickType click = e.getClick();
        // A plain left or right click inside another container is not in this list and passes.
        return click.isShiftClick() || click == ClickType.NUMBER_KEY
                || click == ClickType.SWAP_OFFHAND
                || click == ClickType.DOUBLE_CLICK
                || e.getAction() == InventoryAction.COLLECT_TO_CURSOR;
    }

    /**
     * Housekeeping: drops sessions of players who are gone, restores those who lost the
     * permission or the feature switch, and refreshes the rest.
     */
    void tick() {
        // Iterates a copy because restoreSafely() removes entries from sessions; walking the live
        // key set while it shrinks would throw ConcurrentModificationException.
        for (UUID id : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            Session s = sessions.get(id);
            // A player who is no longer online loses only the session here; the backup remains in
            // their persistent data and comes back through the join handler.
            if (player == null || s == null) { sessions.remove(id); continue; }
            // Losing the permission or the feature switch mid-session ends it and returns the real
            // inventory on the next tick.
            if (!allowed(player)) { restoreSafely(player); continue; }
            // Refresh the markers and the status line.
            show(player, s);
        }
    }

    /** Whether the bar may be used at all right now. */
    private boolean allowed(Player player) {
        // All three must hold; the check runs on entering, on every tick, on every tool click and
        // once more before the confirmed plot is added.
        return player.hasPermission("vystormestates.admin")
                && EstatesPlugin.enabled(plugin, Feature.SETUP_BAR)
                && plugin.isEnabled();
    }

    // ==== entering and leaving =========================================================

    /**
     * Enters set-up mode, or leaves it when the player is already in it or asks to leave.
     * Entering is admin-only by the permission check below.
     */
    void command(Player player, boolean leave) {
        // The command toggles: called while active it leaves, whatever the leave flag says.
        if (active(player) || leave) {
            // Restores only when there is a session or a stored inventory; a leave request with
            // neither does nothing.
            if (active(player) || ownsInventory(player)) restoreSafely(player);
            return;
        }
        if (!allowed(player)) {
            // With the feature switched on, the refusal comes from the permission or the plugin
            // being disabled, so "denied" is sent; otherwise "feature-off".
            plugin.lang().send(player, EstatesPlugin.enabled(plugin, Feature.SETUP_BAR)
                    ? "denied" : "feature-off");
            return;
        }
        // A backup left from an earlier session is restored instead of entering, because entering
        // would encode the current contents and overwrite that backup.
        if (ownsInventory(player)) { restoreSafely(player); return; }

        // A stack on the cursor would not be part of the stored inventory – refuse instead.
        player.closeInventory();
        // Read after closing any open window, so only a stack still on the cursor at this point
        // refuses the entry.
        ItemStack cursor = player.getItemOnCursor();
        // A non-null, non-air stack with a positive amount counts as held; an empty or air cursor
        // lets the entry go on.
        if (cursor != null && cursor.getType() != Material.AIR && cursor.getAmount() > 0) {
            plugin.lang().send(player, "setup.busy");
            return;
        }

        // Store the real inventory first. Refuse when that is not possible.
        String encoded;
        try {
            // Encodes the full contents array; restore() later refuses any decoded array whose
            // length differs from it.
            encoded = plugin.core().data().dataEncoder()
                    .encodeInventory(player.getInventory().getContents());
        } catch (RuntimeException | LinkageError olderCore) {
            // Catches runtime failures and linkage errors from a core without the encoder; nothing
            // has changed yet, so returning leaves the player exactly as before.
            plugin.getLogger().fine("Set-up bar: inventory not stored: " + olderCore);
            plugin.lang().send(player, "setup.needs-core");
            return;
        }
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Backup and held slot are written before the inventory is cleared; with the opposite
        // order a failure in between would leave the items with no copy.
        data.set(backup, PersistentDataType.STRING, encoded);
        // Stored as the raw slot index, which restore() clamps back into 0–8.
        data.set(held, PersistentDataType.INTEGER, player.getInventory().getHeldItemSlot());
        // Keep the hub item off for the whole session and remember what to restore.
        suppressHub(player);
        // Writes the backup to the player file before clearing, so a server stop after this point
        // still finds it on the next join.
        player.saveData();
        // Clearing first means no real item survives next to the tools.
        player.getInventory().clear();

        for (Tool t : Tool.values()) {
            // Items are built for this player, so names and hints come in the player's language.
            player.getInventory().setItem(t.ordinal(), item(player, t));
        }
        // Slot 0 holds CORNER_ONE, the first tool needed.
        player.getInventory().setHeldItemSlot(0);

        // Defaults come from the config.
        FileConfiguration config = plugin.getConfig();
        // The fallback 604_800_000 ms is 7 × 24 × 3600 × 1000, the same length as the "7d"
        // default, so a malformed config value behaves like an absent one.
        long period = durationOr(config.getString("defaults.period", "7d"), 604_800_000L);
        // 2_592_000_000 ms is 30 × 86_400_000, matching the "30d" default.
        long ahead = durationOr(config.getString("defaults.max-ahead", "30d"), 2_592_000_000L);
        // Only "buy" in any letter case selects BUY; every other value, including a misspelling,
        // gives RENT.
        Plot.Mode mode = "buy".equalsIgnoreCase(config.getString("setup-bar.mode", "rent"))
                ? Plot.Mode.BUY : Plot.Mode.RENT;
        // The draft starts from config defaults, with full height on unless configured otherwise.
        PlotDraft draft = PlotDraft.start(mode, period, ahead, config.getBoolean("defaults.full-height", true));
        try {
            // A negative configured price is raised to 0, e.g. -5 becomes 0, before withPrice
            // validates it.
            draft = draft.withPrice(Math.max(0, config.getDouble("setup-bar.price", 0)));
        } catch (IllegalArgumentException ignored) {
            // A malformed price must not keep the bar from opening – start without it.
        }
        // Registered last, so active() turns true only after the inventory is stored and the tools
        // handed out.
        sessions.put(player.getUniqueId(), new Session(draft));

        // Sent only after entering succeeded; every refusal above has returned with its own
        // message.
        plugin.lang().send(player, "setup.entered");
    }

    /** Parses a duration, falling back when the text is malformed. */
    private static long durationOr(String text, long fallback) {
        try {
            // Any IllegalArgumentException from the parser turns into the fallback, e.g. "abc"
            // yields the given default.
            return Durations.parse(text);
        } catch (IllegalArgumentException wrong) {
            return fallback;
        }
    }

    /** Builds one tool. A data key marks it as a tool. */
    ItemStack item(Player player, Tool t) {
        // A fresh single item of the tool's material; nothing in it is shared with the player's
        // real items.
        ItemStack item = new ItemStack(t.material);
        var platform = plugin.core().compat().platform();
        // Name, lore and marker are all set inside one meta edit, so the item never exists without
        // its marker.
        platform.editMeta(item, meta -> {
            // decorationIfAbsent turns italics off only where the language text does not set them
            // itself.
            platform.displayName(meta, plugin.lang().component(player, "setup.tool-" + t.key())
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            platform.lore(meta, List.of(plugin.lang().component(player, "setup.hint-" + t.key())
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
            // The constant's name, e.g. "CORNER_ONE", is what toolOf() parses back; items without
            // this key are never treated as tools.
            meta.getPersistentDataContainer().set(tool, PersistentDataType.STRING, t.name());
        });
        return item;
    }

    /**
     * Takes the hub item off the player for the duration of the set-up. Uses the core's
     * hub hook when present, otherwise remembers and switches off the hub-item pref.
     */
    private void suppressHub(Player player) {
        try {
            // When the core's hub hook reports the item suppressed, the pref path is skipped and
            // nothing is remembered under hubPref.
            if (CoreHubItem.suppress(plugin, player)) return;
        } catch (RuntimeException | LinkageError unavailable) {
            // proceed to the pref path below
        }
        try {
            // The pref belongs to the core plugin, looked up by name; without it nothing is
            // switched off.
            Plugin core = Bukkit.getPluginManager().getPlugin("vystorm_core");
            if (core == null) return;
            var prefs = plugin.core().settings().prefs();
            PersistentDataContainer data = player.getPersistentDataContainer();
            // The original setting is recorded only once, so a second suppression in a later
            // unfinished session does not record the already forced false as the original.
            if (!data.has(hubPref, PersistentDataType.STRING)) {
                data.set(hubPref, PersistentDataType.STRING,
                        prefs.has(core, player, "hub-item")
                                ? Boolean.toString(prefs.bool(core, player, "hub-item", true))
                                : "default");
            }
            // Switched off after the original was recorded, so a failure here still leaves a value
            // for restoreHub() to put back.
            prefs.setBool(core, player, "hub-item", false);
        } catch (RuntimeException | LinkageError older) {
            // A core without the pref simply keeps its hub item.
        }
    }

    /**
     * Only referenced when the core's hub API is used, so its absence surfaces as a
     * {@link LinkageError} that the callers catch.
     */
    private static final class CoreHubItem {
        /** @return true if the core suppressed the hub item */
        static boolean suppress(EstatesPlugin plugin, Player player) {
            // Any missing class or method on this chain raises a LinkageError, which suppressHub()
            // catches.
            var item = plugin.core().gui().hub().item();
            item.suppress(plugin.owner(), player);
            // The result is read back from the hook instead of assumed, so a hook that refuses
            // falls through to the pref path.
            return item.suppressed(player);
        }

        static void release(EstatesPlugin plugin, Player player) {
            // Released for the owner plugin that suppressed it; failures are caught by
            // restoreHub().
            plugin.core().gui().hub().item().release(plugin.owner(), player);
        }
    }

    /** Restores the hub item and the pref remembered in suppressHub(). */
    private void restoreHub(Player player) {
        // The hook release and the pref restore can fail independently, so each runs on its own.
        try { CoreHubItem.release(plugin, player); } catch (RuntimeException | LinkageError older) { /* below */ }
        // The pref path runs even when the hook release above failed.
        PersistentDataContainer data = player.getPersistentDataContainer();
        String before = data.get(hubPref, PersistentDataType.STRING);
        // Nothing remembered means the hook path was used or no pref existed; there is nothing
        // more to undo.
        if (before == null) return;
        try {
            Plugin core = Bukkit.getPluginManager().getPlugin("vystorm_core");
            if (core != null) {
                var prefs = plugin.core().settings().prefs();
                // "default" clears the pref; any other text goes through parseBoolean, which gives
                // false for everything but "true" in any case.
                if (before.equals("default")) prefs.clear(core, player, "hub-item");
                else prefs.setBool(core, player, "hub-item", Boolean.parseBoolean(before));
            }
        } catch (RuntimeException | LinkageError older) {
            // nothing to restore on an older core
        }
        // Runs after the try, so the remembered value is dropped even when the core is absent or
        // the restore failed.
        data.remove(hubPref);
    }

    // ==== inventory protection ==========================================================

    /**
     * {@link #restore}, but a failure is only logged; the stored inventory then stays
     * stored for a later attempt.
     */
    void restoreSafely(Player player) {
        try {
            // restore() removes the backup keys only after setContents succeeded, so a failure
            // here leaves the stored inventory in place.
            restore(player);
        } catch (RuntimeException | LinkageError failure) {
            // Logged as severe with the player's UUID; the next join, respawn, quit or tool click
            // tries again.
            plugin.getLogger().severe("Set-up bar: inventory of " + player.getUniqueId()
                    + " could not be restored and stays stored: " + failure);
        }
    }

    /** Put the real inventory back and end the session. Safe to call when inactive. */
    void restore(Player player) {
        // The session and its markers go first, so even when the inventory restore below fails the
        // player leaves set-up mode; interact() then retries restore on their next click.
        Session s = sessions.remove(player.getUniqueId());
        if (s != null) clearMarkers(player, s);
        // Without a backup only the session ends and no message is sent.
        if (!ownsInventory(player)) return;

        PersistentDataContainer data = player.getPersistentDataContainer();
        // Decoding failures propagate to restoreSafely() and leave the backup stored.
        ItemStack[] items = plugin.core().data().dataEncoder()
                .decodeInventory(data.get(backup, PersistentDataType.STRING));
        // Restore only a full array; anything else keeps the backup stored.
        if (items == null || items.length != player.getInventory().getContents().length) {
            // The exception reaches restoreSafely(), which logs it; no key is removed.
            throw new IllegalStateException("stored inventory has the wrong size");
        }
        // Replaces the whole tool bar at once; no tool item stays behind.
        player.getInventory().setContents(items);
        // A missing held-slot key gives 0, and a stored value outside 0–8 is clamped, e.g. 12
        // becomes 8.
        player.getInventory().setHeldItemSlot(
                Math.clamp(data.getOrDefault(held, PersistentDataType.INTEGER, 0), 0, 8));
        // The hub item is restored before the keys go, so a hub failure cannot leave the player
        // restored but still marked as stored.
        restoreHub(player);
        // Removing the backup is what ends all protection handlers for this player.
        data.remove(backup);
        data.remove(held);
        // Writes the removal to the player file so a later join does not restore the same items a
        // second time.
        player.saveData();

        // Tell the player their inventory is back.
        if (player.isOnline()) plugin.lang().send(player, "setup.left");
    }

    /** Restore every open session. */
    void restoreAll() {
        // Iterates a copy because restoreSafely() removes entries; offline players are skipped and
        // keep their backup for the join handler.
        for (UUID id : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) restoreSafely(player);
        }
        // Also drops entries of players who were not online, which the loop left in place.
        sessions.clear();
    }

    /**
     * Does the player have a screen open, right now or within the quiet period?
     */
    boolean screenBusy(Player player) {
        // One timestamp serves both the check and any new deadline.
        long now = System.currentTimeMillis();
        boolean open;
        try {
            // A present screen session for this player means a screen of this plugin is open now.
            open = Screens.of(plugin.owner())
                    .session(player).isPresent();
        } catch (RuntimeException | LinkageError noScreens) {
            // No screen runtime on this core.
            open = false;
        }
        // While a screen is open the deadline keeps moving forward, so clicks are ignored until
        // 700 ms after the last time it was seen, e.g. seen at 10_000 ms means quiet until 10_700
        // ms.
        if (open) { screenQuiet.put(player.getUniqueId(), now + SCREEN_QUIET_MILLIS); return true; }
        Long until = screenQuiet.get(player.getUniqueId());
        // Entries are never removed; an expired deadline simply compares false.
        return until != null && now < until;
    }

    /** Starts the quiet period – see {@link #screenQuiet}. */
    private void quiet(Player player) {
        // Called from the dialog save and close callbacks, so clicks arriving right after a dialog
        // ends are ignored as well.
        screenQuiet.put(player.getUniqueId(), System.currentTimeMillis() + SCREEN_QUIET_MILLIS);
    }

    // ==== the tools =====================================================================

    /** The tool whose marker this stack carries, or null when it is not one of ours. */
    private Tool toolOf(ItemStack item) {
        // Items without meta cannot carry the marker.
        if (item == null || !item.hasItemMeta()) return null;
        String id = item.getItemMeta().getPersistentDataContainer().get(tool, PersistentDataType.STRING);
        if (id == null) return null;
        // A tag naming no current constant yields null instead of throwing, so such an item is
        // ignored.
        try { return Tool.valueOf(id); } catch (IllegalArgumentException unknown) { return null; }
    }

    /**
     * Every interaction a set-up player starts is cancelled; tool clicks act on the draft.
     */
    void interact(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        Session s = sessions.get(player.getUniqueId());
        // A click without a session is cancelled only when an inventory is still stored; everyone
        // else interacts normally.
        if (s == null) {
            // Not in a session but the inventory is still stored: put it back.
            if (ownsInventory(player)) {
                e.setCancelled(true);
                restoreSafely(player);
            }
            return;
        }
        // Cancelled before any other check, so no click by a set-up player reaches the world, even
        // one with an unknown item.
        e.setCancelled(true);
        // A player who lost the right to use the bar is restored on their first click instead of
        // waiting for tick().
        if (!allowed(player)) { restoreSafely(player); return; }
        // The server fires this event once per hand, so off-hand events are dropped to act only
        // once; PHYSICAL covers stepping on plates and similar.
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() == Action.PHYSICAL) return;

        // A click arriving while a screen is open or just closed is ignored.
        if (screenBusy(player)) return;

        // The item used in the event, not a fixed slot, decides the tool; anything without the
        // marker does nothing.
        Tool t = toolOf(e.getItem());
        if (t == null) return;
        // Both left-click kinds count, so the left-click actions work whether or not a block was
        // hit.
        boolean left = e.getAction() == Action.LEFT_CLICK_BLOCK
                || e.getAction() == Action.LEFT_CLICK_AIR;
        // The clicked block, or the block looked at within 64 blocks.
        Block clicked = e.getClickedBlock();
        // Right-clicking air gives no clicked block, so the looked-at block is used; the target
        // stays null when nothing lies within 64 blocks.
        Block target = clicked != null
                ? clicked : player.getTargetBlockExact(64);

        switch (t) {
            case CORNER_ONE, CORNER_TWO -> {
                // Without a block there is no corner to set; the draft stays unchanged.
                if (target == null) { plugin.lang().send(player, "setup.look-at-block"); return; }
                // The corner is the clicked block itself, not the block on its clicked face.
                Location l = target.getLocation();
                PlotDraft next = t == Tool.CORNER_ONE
                        ? s.draft.withFirst(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ())
                        : s.draft.withSecond(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
                // A click on the same block again gives an equal draft, which change() ignores,
                // but the confirmation message is still sent.
                change(player, s, next);
                plugin.lang().send(player, "setup.corner-set",
                        "corner", t == Tool.CORNER_ONE ? 1 : 2,
                        "x", l.getBlockX(), "y", l.getBlockY(), "z", l.getBlockZ());
            }
            // The price tool opens its dialog; the draft changes only when the dialog is saved.
            case PRICE -> priceDialog(player);
            // Left click removes the info sign; right click places or moves it.
            case INFO -> {
                if (left) {
                    // A left click without a sign set changes nothing and sends no message.
                    if (s.draft.info() != null) {
                        change(player, s, s.draft.withoutInfo());
                        plugin.lang().send(player, "setup.info-cleared");
                    }
                    return;
                }
                if (target == null) { plugin.lang().send(player, "setup.look-at-block"); return; }
                // An existing sign is used as it is; otherwise the block on the clicked face
                // (or above) is chosen.
                Block spot = EstatesPlugin.isSign(plugin.core().compat().platform(), target)
                        || clicked == null ? target
                        : target.getRelative(e.getBlockFace() == null ? BlockFace.UP : e.getBlockFace());
                // When a block is clicked on a face, the sign goes next to it, e.g. the top face
                // of a block at y 64 gives y 65; a block only looked at from a distance is used
                // itself, and a missing face counts as UP.
                change(player, s, s.draft.withInfo(spot.getWorld().getName(),
                        spot.getX(), spot.getY(), spot.getZ()));
                // The stored point is shown in the message; whether a sign can be placed there is
                // decided only on confirmation.
                plugin.lang().send(player, "setup.info-set",
                        "x", spot.getX(), "y", spot.getY(), "z", spot.getZ());
            }
            // A right click switches between rent and buy; a left or sneaking click opens
            // the rent terms dialog.
            case MODE -> {
                // Sneaking with a right click also opens the terms dialog instead of switching the
                // mode.
                if (player.isSneaking() || left) { termsDialog(player); return; }
                // nextMode() switches between rent and buy; the message below reads s.draft after
                // change(), so it names the new mode.
                change(player, s, s.draft.nextMode());
                plugin.lang().send(player, "setup.mode-set",
                        "mode", plugin.lang().plain(player, s.draft.mode() == Plot.Mode.RENT
                                ? "mode-rent" : "mode-buy"));
            }
            // Clicking a block of an existing plot opens that plot's settings; otherwise
            // the draft's settings dialog opens.
            case SETTINGS -> {
                // Only the target block is looked up; an area with no plot gives null.
                Plot existing = target == null ? null : plugin.plotAt(target.getLocation());
                // A plot found only by looking at it from a distance does not count; a real block
                // click is needed to open the existing plot's settings.
                if (existing != null && clicked != null) {
                    plugin.setupMenus().openSettings(player, existing);
                } else {
                    settingsDialog(player);
                }
            }
            // Undo changes s.draft; the show() after the switch repaints the result.
            case UNDO -> undo(player, s);
            // Confirm only asks; the plot is created later in the confirmation callback.
            case CONFIRM -> confirm(player, s);
            // The exit: puts the real inventory back.
            case CANCEL -> restoreSafely(player);
        }
        // Refresh the markers and the status line.
        show(player, s);
    }

    /** Apply a new draft, keeping the old one in the history. */
    private void change(Player player, Session s, PlotDraft next) {
        // An equal draft adds no history entry and no repaint, so repeated identical clicks do not
        // fill the undo stack.
        if (next.equals(s.draft)) return;
        // A plain edit step has no created plot; only confirm() pushes steps with one.
        s.history.push(new Step(s.draft, null));
        while (s.history.size() > HISTORY) s.history.removeLast();
        // Assigned after the history push, so the pushed step always holds the draft the player
        // saw before this edit.
        s.draft = next;
        // Repainted at once because dialog saves reach this method without passing through
        // interact().
        show(player, s);
    }

    /**
     * Undo one step. A step that ended in a created plot removes that plot again – unless
     * the plot cannot be removed as unowned, in which case it stays.
     */
    void undo(Player player, Session s) {
        // poll() returns null on an empty stack instead of throwing.
        Step step = s.history.poll();
        if (step == null) { plugin.lang().send(player, "setup.nothing-to-undo"); return; }
        if (step.created() != null) {
            // The step has already been taken off the stack, so if the plot is kept, the next undo
            // goes to the step before it.
            if (plugin.removeUnowned(player, step.created())) {
                plugin.lang().send(player, "setup.undo-plot", "name", step.created().name);
            } else {
                // The plot stays, and so does the current draft.
                plugin.lang().send(player, "setup.undo-plot-kept", "name", step.created().name);
                return;
            }
        } else {
            plugin.lang().send(player, "setup.undone");
        }
        // The earlier draft is restored directly without a history push, so an undo cannot itself
        // be undone; after a removed plot this is the draft that created it.
        s.draft = step.before();
    }

    // ==== dialogs =======================================================================

    private Component text(Player player, String key, Object... placeholders) {
        // Placeholders are passed through as name/value pairs, as in the other language calls.
        return plugin.lang().component(player, key, placeholders);
    }

    /**
     * Opens a dialog with one save button. The save runs only while the player is still
     * in a session, and both saving and closing start the quiet period.
     */
    private void open(Player player, String titleKey, List<DialogInput> inputs,
                      Consumer<DialogResponseView> save) {
        // The request gets the title, an empty body, the given inputs, one save button,
        // this::active as the predicate, a close callback that starts the quiet period and the
        // cancel label; the last argument is passed as it stands.
        plugin.dialogs().open(plugin.owner(), player, new DialogRequest(
                text(player, titleKey),
                List.of(),
                inputs,
                List.of(new DialogButton(text(player, "setup.save"), null, (who, response) -> {
                    // The quiet period starts even when the save is then ignored.
                    quiet(player);   // shields against clicks in flight (see #screenQuiet)
                    // A response arriving after the session ended changes nothing.
                    if (!active(player)) return;
                    // The save callbacks look the session up again themselves, because the one
                    // open when the dialog was built may have been replaced.
                    save.accept(response);
                })),
                this::active,
                () -> quiet(player),
                plugin.lang().plain(player, "setup.cancel"),
                2));
    }

    void priceDialog(Player player) {
        // Without a session there is no draft to prefill from, so no dialog opens.
        Session s = sessions.get(player.getUniqueId());
        if (s == null) return;
        // The field is prefilled with the current price through plain(), e.g. 250.0 shows as
        // "250".
        open(player, "setup.price-title", List.of(
                DialogInput.text("price", text(player, "setup.price-label"))
                        .initial(plain(s.draft.price())).maxLength(16).build()
        ), response -> {
            // Looked up again at save time; a player who left and re-entered in between gets the
            // change on the new session.
            Session now = sessions.get(player.getUniqueId());
            if (now == null) return;
            try {
                // Parsing and withPrice both signal a bad value with IllegalArgumentException;
                // either way the draft stays unchanged.
                change(player, now, now.draft.withPrice(PlotDraft.parsePrice(response.getText("price"))));
                // Read from now.draft after change(), so the message shows the value actually
                // stored.
                plugin.lang().send(player, "setup.price-set", "price", plugin.money(now.draft.price()));
            } catch (IllegalArgumentException wrong) {
                plugin.lang().send(player, "setup.bad-price");
            }
        });
    }

    /**
     * Edits the rent period and renewal. Saving also switches the draft to rent mode.
     * Malformed values are rejected with a message.
     */
    void termsDialog(Player player) {
        // The fields are prefilled with the current period and renewal formatted as duration text.
        Session s = sessions.get(player.getUniqueId());
        if (s == null) return;
        open(player, "setup.terms-title", List.of(
                DialogInput.text("period", text(player, "setup.period-label"))
                        .initial(Durations.format(s.draft.period())).maxLength(12).build(),
                DialogInput.text("renewal", text(player, "setup.renewal-label"))
                        .initial(Durations.format(s.draft.renewal())).maxLength(12).build()
        ), response -> {
            Session now = sessions.get(player.getUniqueId());
            if (now == null) return;
            try {
                // Both texts are parsed before withRent, so one malformed value means neither is
                // applied; withMode(RENT) then makes saving terms switch a buy draft to rent.
                PlotDraft next = now.draft
                        .withRent(Durations.parse(response.getText("period")),
                                  Durations.parse(response.getText("renewal")))
                        .withMode(Plot.Mode.RENT);
                // Terms and mode go in as one change, so a single undo reverts both.
                change(player, now, next);
                plugin.lang().send(player, "setup.terms-set",
                        "period", Durations.format(next.period()),
                        "renewal", Durations.format(next.renewal()));
            } catch (IllegalArgumentException wrong) {
                // Sent for a parse failure or for a rejection by withRent.
                plugin.lang().send(player, "setup.bad-terms");
            }
        });
    }

    /**
     * All remaining options in one dialog.
     */
    void settingsDialog(Player player) {
        // Without a session no dialog opens.
        Session s = sessions.get(player.getUniqueId());
        if (s == null) return;
        PlotDraft draft = s.draft;
        // Captured when the dialog opens; the save uses this value, not the mode the draft has by
        // then, to decide whether term fields exist in the response.
        boolean withTerms = draft.mode() == Plot.Mode.RENT;
        // A mutable copy, because the term fields are appended only in rent mode.
        List<DialogInput> inputs = new ArrayList<>(List.of(
                DialogInput.text("name", text(player, "setup.name-label"))
                        .initial(draft.name() == null ? "" : draft.name()).maxLength(32).build(),
                DialogInput.text("price", text(player, "setup.price-label"))
                        .initial(plain(draft.price())).maxLength(16).build(),
                DialogInput.bool("rent", text(player, "setup.rent-label"))
                        .initial(withTerms).build()));
        // The term fields are shown only in rent mode.
        if (withTerms) {
            inputs.add(DialogInput.text("period", text(player, "setup.period-label"))
                    .initial(Durations.format(draft.period())).maxLength(12).build());
            inputs.add(DialogInput.text("renewal", text(player, "setup.renewal-label"))
                    .initial(Durations.format(draft.renewal())).maxLength(12).build());
        }
        // The full-height switch is always the last field.
        inputs.add(DialogInput.bool("height", text(player, "setup.full-height-label"))
                .initial(draft.fullHeight()).build());
        // The save applies every field in one change(), so a single undo reverts the whole dialog.
        open(player, "setup.settings-title", inputs, response -> {
            // Looked up again, as in the other dialogs; the draft of that session is the base for
            // all edits.
            Session now = sessions.get(player.getUniqueId());
            if (now == null) return;
            PlotDraft next;
            try {
                // Fields are validated in order name, price, terms; the first failure returns and
                // nothing is changed.
                next = now.draft.withName(response.getText("name"));
            } catch (IllegalArgumentException wrong) {
                // The key has no "setup." prefix, unlike the other messages here.
                plugin.lang().send(player, "bad-name");
                return;
            }
            try {
                // The price field goes through the same parser as the price dialog.
                next = next.withPrice(PlotDraft.parsePrice(response.getText("price")));
            } catch (IllegalArgumentException wrong) {
                plugin.lang().send(player, "setup.bad-price");
                return;
            }
            // A malformed term refuses the whole save.
            if (withTerms) {
                try {
                    next = next.withRent(Durations.parse(response.getText("period")),
                                         Durations.parse(response.getText("renewal")));
                } catch (IllegalArgumentException wrong) {
                    plugin.lang().send(player, "setup.bad-terms");
                    return;
                }
            }
            // getBoolean returns a Boolean that can be null; a missing value counts as true.
            Boolean rent = response.getBoolean("rent");
            Boolean height = response.getBoolean("height");
            // Only an explicit false switches rent or full height off.
            next = next.withMode(Boolean.FALSE.equals(rent) ? Plot.Mode.BUY : Plot.Mode.RENT)
                    .withFullHeight(!Boolean.FALSE.equals(height));
            // All fields are applied as one change.
            change(player, now, next);
            // After this message the dialog reopens when the switch went from buy to rent, so the
            // term fields appear prefilled from the draft.
            plugin.lang().send(player, "setup.saved");
            // Switching to rent reveals the term fields – reopen so they can be filled in.
            if (!withTerms && next.mode() == Plot.Mode.RENT) settingsDialog(player);
        });
    }

    /** A price shown without a trailing {@code .0} when it is whole. */
    private static String plain(double price) {
        // Whole values print without a fraction, e.g. 250.0 gives "250" and 12.5 stays "12.5";
        // values of 1e15 or more in magnitude keep Double.toString so the cast to long is not
        // used, and NaN never equals rint, so it prints "NaN".
        return price == Math.rint(price) && Math.abs(price) < 1e15
                ? Long.toString((long) price) : Double.toString(price);
    }

    // ==== confirmation ==================================================================

    /**
     * Validates, asks for final confirmation and creates the plot. Every reason for a
     * refusal is its own message.
     */
    void confirm(Player player, Session s) {
        // This exact draft is compared again in the confirmation callback.
        PlotDraft draft = s.draft;
        // problem() returns a language key or null; the area limit defaults to 1_000_000 and is
        // also passed as "max" for the message.
        String problem = draft.problem(plugin.getConfig().getLong("setup-bar.max-area", 1_000_000));
        if (problem != null) {
            plugin.lang().send(player, problem,
                    "max", plugin.getConfig().getLong("setup-bar.max-area", 1_000_000));
            return;
        }
        // An unknown or unloaded world is reported like missing corners.
        World world = Bukkit.getWorld(draft.world());
        if (world == null) { plugin.lang().send(player, "setup.need-corners"); return; }

        // Without an explicit name the next free name is built from the prefix, with nameInUse as
        // the test for taken names.
        String name = draft.name() != null ? draft.name() : PlotDraft.nextName(
                plugin.getConfig().getString("setup-bar.name-prefix", "plot"), plugin::nameInUse);
        // An explicit name is checked as well, and the auto name once more.
        if (plugin.nameInUse(name)) { plugin.lang().send(player, "exists", "name", name); return; }

        // The player must be allowed to create a plot at the area's centre.
        Plot plot = draft.toPlot(name, world.getMinHeight(), world.getMaxHeight() - 1);
        // The centre uses the middle of the block range, e.g. minX 10 and maxX 19 give 14.5, at
        // the player's own height.
        Location centre = new Location(world,
                (plot.minX + plot.maxX) / 2.0, player.getLocation().getY(), (plot.minZ + plot.maxZ) / 2.0);
        // Returns without a message of its own; any refusal text comes from mayCreateAt.
        if (!plugin.mayCreateAt(player, centre)) return;

        // The first overlapping plot is named in the refusal.
        Plot overlap = plugin.overlapping(plot);
        if (overlap != null) {
            plugin.lang().send(player, "overlap", "name", overlap.name);
            return;
        }

        // The callback runs later, when the player accepts; everything above only validated the
        // state at the time of asking.
        plugin.confirm(player, "setup.confirm-title", "setup.confirm-text", () -> {
            Session now = sessions.get(player.getUniqueId());
            // The session and draft must be exactly the ones that asked, and the player
            // must still be allowed.
            if (now == null || now != s || !Objects.equals(now.draft, draft) || !allowed(player)) {
                // Any edit, undo or new session since the question makes the answer stale, and
                // nothing is created.
                plugin.lang().send(player, "setup.changed");
                return;
            }
            // addPlot returns a language key on failure or null on success.
            String error = plugin.addPlot(plot);
            if (error != null) { plugin.lang().send(player, error, "name", name); return; }
            // The sign is placed only after the plot exists; a blocked sign spot is reported but
            // does not undo the plot.
            placeSign(player, plot, draft);
            // This step carries the created plot, so undo() removes that plot and brings back this
            // draft.
            now.history.push(new Step(draft, plot));
            while (now.history.size() > HISTORY) now.history.removeLast();
            // The next plot starts from this one's draft.
            now.draft = draft.nextPlot();
            // The created message follows the switch to the next draft.
            plugin.lang().send(player, "setup.created", "name", name);
            show(player, now);
        }, "name", name,
           "size", (plot.maxX - plot.minX + 1) + " \u00d7 " + (plot.maxZ - plot.minZ + 1),
           "world", plot.world,
           "mode", plugin.lang().plain(player,
                   plot.mode == Plot.Mode.RENT ? "mode-rent" : "mode-buy"),
           "price", plugin.money(plot.price));
    }

    /** Places the info sign at the chosen point and links it – overwriting nothing else. */
    private void placeSign(Player player, Plot plot, PlotDraft draft) {
        // No sign point chosen means nothing to place or link.
        if (draft.info() == null) return;
        // An unloaded or unknown sign world skips the sign silently.
        World world = Bukkit.getWorld(draft.infoWorld());
        if (world == null) return;
        Block block = world.getBlockAt(draft.info().x(), draft.info().y(), draft.info().z());
        var platform = plugin.core().compat().platform();
        // An existing sign at the point is linked as it is, without changing its block.
        if (!EstatesPlugin.isSign(platform, block)) {
            // Never overwrite a block that is not air.
            if (!block.getType().isAir()) {
                plugin.lang().send(player, "setup.sign-blocked", "name", plot.name);
                return;
            }
            // Placed without physics, so neighbouring blocks are not updated by the placement.
            block.setType(Material.OAK_SIGN, false);
            // A standing sign is Rotatable; turning it with facing() makes it point back toward
            // the player.
            if (block.getBlockData() instanceof Rotatable rotatable) {
                rotatable.setRotation(facing(player.getLocation().getYaw()));
                block.setBlockData(rotatable, false);
            }
        }
        // Linking happens for both a found and a newly placed sign.
        plugin.linkSign(plot, block);
    }

    /** Maps a yaw to one of eight sign rotations. */
    static BlockFace facing(float yaw) {
        // Indexed clockwise from north in 45° steps; with Minecraft's yaw, where 0 looks south and
        // 90 west, each index picks the face pointing back at the player.
        BlockFace[] faces = {BlockFace.NORTH, BlockFace.NORTH_EAST, BlockFace.EAST, BlockFace.SOUTH_EAST,
                BlockFace.SOUTH, BlockFace.SOUTH_WEST, BlockFace.WEST, BlockFace.NORTH_WEST};
        // floorMod keeps negative and large yaws in 0–7, e.g. 0 gives NORTH, 90 gives EAST, -90
        // gives round(-2) = -2 and so 6, WEST, and 200 gives round(4.44) = 4, SOUTH.
        int index = Math.floorMod(Math.round(yaw / 45.0f), 8);
        return faces[index];
    }

    // ==== feedback ======================================================================

    /**
     * Paints the ghost markers and the status line – and resets markers that are no
     * longer wanted to the real block.
     */
    void show(Player player, Session s) {
        // Built fresh on each call; anything sent earlier but missing here is reset below.
        Map<Location, BlockData> wanted = new HashMap<>();
        PlotDraft draft = s.draft;
        World world = player.getWorld();
        // Corner markers appear only while the player is in the draft's world.
        if (draft.world() != null && draft.world().equals(world.getName())) {
            // The glass colours match the corner tool dyes.
            if (draft.first() != null) wanted.put(
                    new Location(world, draft.first().x(), draft.first().y(), draft.first().z()),
                    Material.LIME_STAINED_GLASS.createBlockData());
            if (draft.second() != null) wanted.put(
                    new Location(world, draft.second().x(), draft.second().y(), draft.second().z()),
                    Material.LIGHT_BLUE_STAINED_GLASS.createBlockData());
        }
        // The sign marker is shown only in a loaded chunk and where there is air – it must
        // never hide a real block.
        if (draft.info() != null && world.getName().equals(draft.infoWorld())) {
            Location place = new Location(world, draft.info().x(), draft.info().y(), draft.info().z());
            // >> 4 turns block coordinates into chunk coordinates, rounding down, e.g. x -17 gives
            // chunk -2.
            if (world.isChunkLoaded(place.getBlockX() >> 4, place.getBlockZ() >> 4)
                    && place.getBlock().getType().isAir()) {
                wanted.put(place, Material.OAK_SIGN.createBlockData());
            }
        }

        // Iterates a copy because entries are removed from markers inside the loop.
        for (Map.Entry<Location, BlockData> entry : List.copyOf(s.markers.entrySet())) {
            // Markers no longer wanted get the real block back and are forgotten.
            if (!wanted.containsKey(entry.getKey())) {
                resetMarker(player, entry.getKey());
                s.markers.remove(entry.getKey());
            }
        }
        for (Map.Entry<Location, BlockData> entry : wanted.entrySet()) {
            // Only markers within 160 blocks are sent.
            if (entry.getKey().distanceSquared(player.getLocation()) > 160 * 160) continue;
            // Client-side only: the server's block stays as it is.
            player.sendBlockChange(entry.getKey(), entry.getValue());
            // Recorded so a later show() or clearMarkers() can put the real block back.
            s.markers.put(entry.getKey(), entry.getValue());
        }

        // An outline of the selected area.
        if (draft.selected() && draft.world().equals(world.getName())) outline(player, draft);

        // The status line is refreshed on every show(), including from tick().
        plugin.core().compat().platform().sendActionBar(player, status(player, draft));
    }

    /** A soft-white particle outline around the draft area. */
    private void outline(Player player, PlotDraft draft) {
        // The box spans the corners' own heights; the caller only calls this with both corners
        // set.
        Plot box = draft.toPlot("draft", draft.first().y(), draft.second().y());
        // Edge points are chosen from the player's x and z position.
        List<double[]> ground = PlotLooks.edgePoints(box,
                player.getLocation().getX(), player.getLocation().getZ(),
                48.0, 1.0, 160);
        // No points means nothing to draw, and the particle call is skipped.
        if (ground.isEmpty()) return;
        // With full height the outline follows the player's feet; otherwise it starts one block
        // above the lower corner.
        double base = draft.fullHeight()
                ? player.getLocation().getY()
                : Math.min(draft.first().y(), draft.second().y()) + 1;
        List<Point3> points = new ArrayList<>();
        // Three rows per ground point, at base + 0.2, + 1.2 and + 2.2, e.g. base 64 gives 64.2,
        // 65.2 and 66.2.
        for (double[] p : ground)
            for (int dy = 0; dy < 3; dy++) points.add(new Point3(p[0], base + 0.2 + dy, p[1]));
        try {
            // One call sends every point as white dust of size 1.
            plugin.core().particle().visuals().particles(player, Particle.DUST,
                    points, new Particle.DustOptions(Color.WHITE, 1.0f));
        } catch (RuntimeException | LinkageError unsupported) {
            // No particle support: the coloured markers already show the area.
            plugin.getLogger().fine("Set-up outline not drawn: " + unsupported);
        }
    }

    /** The status line describing the current draft. */
    Component status(Player player, PlotDraft draft) {
        Lang lang = plugin.lang();
        // Shows the width × length of the selection, or a no-area text until both corners are set.
        String size = draft.selected()
                ? draft.width() + "×" + draft.length()
                : lang.plain(player, "setup.status-no-area");
        // The terms are shown only for rent plots.
        String terms = draft.mode() == Plot.Mode.RENT
                ? lang.plain(player, "setup.status-terms",
                        "period", Durations.format(draft.period()),
                        "renewal", Durations.format(draft.renewal()))
                : "";
        // The name falls back to an auto-name text until one is set; the terms text is empty for
        // buy drafts.
        return lang.component(player, "setup.status",
                "name", draft.name() == null ? lang.plain(player, "setup.status-auto-name") : draft.name(),
                "size", size,
                "mode", lang.plain(player, draft.mode() == Plot.Mode.RENT ? "mode-rent" : "mode-buy"),
                "price", plugin.money(draft.price()),
                "terms", terms,
                "sign", lang.plain(player, draft.info() == null ? "setup.sign-none" : "setup.sign-set"));
    }

    /** Sends the real block at a marker back to the player. */
    private void resetMarker(Player player, Location place) {
        // A location without a world has nothing to send.
        World world = place.getWorld();
        // The real block is sent only when it is in the player's world and its chunk is loaded.
        if (world == null || !world.equals(player.getWorld())
                || !world.isChunkLoaded(place.getBlockX() >> 4, place.getBlockZ() >> 4)) {
            return; // other world or unloaded chunk: nothing to send
        }
        // Sends the server's actual block data, undoing the ghost block on the client.
        player.sendBlockChange(place, place.getBlock().getBlockData());
    }

    /** Resets every marker of a session to the real blocks. */
    private void clearMarkers(Player player, Session s) {
        // Every recorded marker is reset, even ones that are skipped as being in another world.
        for (Location place : s.markers.keySet()) resetMarker(player, place);
        // Cleared after the loop, so markers in other worlds or unloaded chunks are forgotten
        // without being reset.
        s.markers.clear();
    }

    /** The player's draft when both corners are selected, otherwise null. */
    PlotDraft selection(Player player) {
        Session s = sessions.get(player.getUniqueId());
        // Null both without a session and while a corner is still missing.
        return s == null || !s.draft.selected() ? null : s.draft;
    }
}
