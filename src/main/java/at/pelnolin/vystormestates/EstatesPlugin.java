/*
 * Runs a plot-estate system on a Bukkit server. Admins mark cuboid plots, players rent or buy them
 * through an economy provider, and the plugin guards each plot against players without the right.
 * onEnable builds the stores (Plots, Auctions, PlotSnapshot, alerts), reads config.yml through
 * load(), registers the stage-based protection handlers, menus, placeholders and the command tree,
 * and starts two repeating tasks: tick for auctions, rent expiry, inactivity and warnings, and
 * restoreStep for queued snapshot rebuilds. Commands and menus change the in-memory Plot objects
 * first; save() then writes estates.yml and mirrors the plots into Core's region register, and
 * updateSigns rewrites the linked signs. The settings fields filled by load() are read by every
 * handler, and enabled() gates each feature on its own switch and on PLOTS.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionEnterEvent;
import Vystorm.vystorm_core.region.RegionShape;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.visual.Point3;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class EstatesPlugin extends JavaPlugin implements Listener {

    /**
     * One corner picked with pos1 or pos2: the world name and block coordinates. create() accepts
     * a selection only when both corners are set and name the same world.
     */
    private static final record Corner(String world, int x, int y, int z) {}

    /**
     * Every plot value that region() writes into a Core region, with the world's UUID in place of
     * its name. syncRegions compares this record by value with the cached key and rebuilds the
     * region only when any field differs. resalePrice is -1 while no resale offer is shown, so
     * switching RESALE off also changes the key and rebuilds the region without its resale
     * attribute.
     */
    private record RegionKey(
            String name, java.util.UUID world,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            double price, long period, long until,
            String ownerName, java.util.UUID owner, boolean rent,
            double resalePrice) {}
    /**
     * A built region together with the key it was built from; kept in regionCache under the
     * lower-cased plot name.
     */
    private record CachedRegion(RegionKey key, Region region) {}

    /**
     * Set once in onEnable from CoreApi; every Core service used here (lang, data files, menus,
     * tasks, regions, dialogs, messages) is reached through it. It stays null when onEnable stops
     * on an old Core.
     */
    private API core;
    private Lang lang;
    private Plots plots;
    private Auctions auctions;
    /**
     * Null until an economy provider is found. load() and eco() look it up again while it is null,
     * so a provider installed after start is still picked up.
     */
    private Money economy;

    API core() {
        return core;
    }

    /** The plug-in that registrations, tasks and dialogs are made for: this one. */
    JavaPlugin owner() {
        return this;
    }

    /** Runs a task on the server thread, for results that arrive on another one. */
    void onServerThread(Runnable task) {
        // runTask runs the task on a later server tick, so the caller must not expect it to have
        // run when this returns.
        Bukkit.getScheduler().runTask(this, task);
    }

    /**
     * Per player, the corners set by pos1 (index 0) and pos2 (index 1). An entry may hold only one
     * corner until the second is set. Removed on quit.
     */
    private final Map<UUID, Corner[]> selections = new HashMap<>();
    /**
     * Lower-cased plot name to the owner already told that the rent ends soon, so tick warns once
     * per owner and plot. The entry is dropped when the plot is paid, renewed, freed or resold,
     * and every entry naming a player is dropped when that player joins or quits, so a returning
     * owner is warned again.
     */
    private final Map<String, java.util.UUID> warned = new HashMap<>();
    /**
     * Lower-cased plot name to the last region built for it. syncRegions replaces the whole map
     * each run, so deleted plots drop out.
     */
    private final Map<String, CachedRegion> regionCache = new HashMap<>();
    /**
     * Milliseconds of absence of owner and all members after which tick frees an owned plot; 0
     * turns the check off.
     */
    private long freeInactiveAfter;
    private boolean protectUnowned = true;
    private boolean protectExplosions = true;
    private boolean protectFluids = true;
    /**
     * Fraction passed to Plot.refund when a rented plot is left; sellFraction is the one for
     * selling a bought plot. load() clamps both to 0..1.
     */
    private double refundFraction = 0.5;
    private double sellFraction = 0.5;
    private int defaultLimit = 3;
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, one day: a rent ending within this time triggers the
     * warning in tick.
     */
    private long warnBefore = 24L * 3_600_000L;
    /**
     * A SimpleDateFormat pattern; date() resets it to this default when the configured pattern
     * does not parse.
     */
    private String dateFormat = "dd.MM. HH:mm";

    private PlotSnapshot snapshots;

    private EstatesPanels panelMenus;
    /**
     * Queue of snapshot rebuilds. restoreStep advances only the head, so the jobs run one after
     * another in the order they were queued.
     */
    private final java.util.LinkedList<PlotSnapshot.Restore> restores = new java.util.LinkedList<>();
    /**
     * Lower-cased plot name to the rebuild queued or running for it. take and buyResale refuse a
     * plot listed here, and restore replaces an earlier job for the same plot.
     */
    private final Map<String, PlotSnapshot.Restore> restoring = new HashMap<>();

    private TaskGroup tasks;

    private boolean restoreOnFree = true;
    private boolean enterMessages = true;
    private boolean greetingsOn = true;
    /**
     * Longest greeting in characters; load() clamps it to 8..200.
     */
    private int greetingMax = 64;

    /**
     * 7 × 86,400,000 ms = 604,800,000 ms, one week: the longest guest access one grant may give.
     */
    private long guestMaxDuration = 7L * 86_400_000L;
    private int guestLimit = 10;
    /**
     * Largest plot volume a snapshot may capture, at least 1,000 after load();
     * restoreBlocksPerTick is how many blocks one restoreStep call hands to the running rebuild,
     * clamped to 100..200,000.
     */
    private long maxSnapshotBlocks = 500_000L;
    private int restoreBlocksPerTick = 8_000;
    private boolean plotMenu = true;
    private boolean resaleEnabled = true;
    private boolean resaleRented = true;
    private double resaleTax;
    private double resaleMaxPrice;

    /**
     * Same values load() falls back to: market on, price steps 100, 1,000 and 10,000, size limits
     * 256 and 1,024, and 45 entries per page. Replaced on every load.
     */
    private Market.Settings marketSettings =
            new Market.Settings(true, List.of(100d, 1000d, 10_000d), 256, 1024, 45);
    private Market.Sort marketSort = Market.Sort.PRICE;
    private boolean marketDistance = true;
    private boolean marketEnterButton = true;
    /**
     * Per player, the plot name and time of the last market button shown on entering a plot.
     * enterButton stays silent for the same plot within ten minutes. Removed on quit.
     */
    private final Map<UUID, Map.Entry<String, Long>> enterButtons = new HashMap<>();
    /**
     * Null until load() first reads config.yml; while null, enabled() treats every feature as on.
     */
    private Feature.Switches switches;
    /**
     * Where config.yml's YAML error sits, or null when the last read parsed; reload() reports it
     * to the sender.
     */
    private String configProblem;
    /**
     * True after the first load() went through. From then on a broken config.yml keeps the
     * settings already in use instead of the defaults.
     */
    private boolean configLoaded;

    /**
     * The oldest Core version this plugin runs on: the protection handlers are
     * stage-registered ({@link #handleBlockEvents}/{@link #handleSharedEvents}).
     * Below it the plugin refuses to start.
     */
    static final String MIN_CORE = "0.65.0";

    @Override
    public void onDisable() {
        // Menu tasks and cached object graphs must not survive a plugin reload.
        if (panelMenus != null) {
            panelMenus.clear();
        }
        if (plots != null) {
            plots.close();
        }
    }

    /**
     * Whether a feature switch is on. No switches read yet: everything stays on.
     * Every feature but PLOTS also needs PLOTS on.
     */
    static boolean enabled(EstatesPlugin plugin, Feature feature) {
        // With no plugin or no switches read yet, every feature counts as on.
        Feature.Switches current = plugin == null ? null : plugin.switches;
        // && binds tighter than ||, so this reads: no switches, or (this feature on and (it is
        // PLOTS or PLOTS is on)). Example: MARKET on with PLOTS off gives false; PLOTS on alone
        // gives true for PLOTS itself.
        return current == null
                || current.on(feature) && (feature == Feature.PLOTS || current.on(Feature.PLOTS));
    }

    /**
     * Answers a disabled feature in chat and reports true, so the player learns why the
     * command does nothing.
     */
    private boolean off(CommandSender sender, Feature... features) {
        // Checks the features in the order given and answers only once, at the first that is off;
        // no features means false and nothing is sent.
        for (Feature feature : features) {
            if (!enabled(this, feature)) {
                lang.send(sender, "feature-off");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEnable() {
        // Core floor: the stage-registered handlers the protection rests on need MIN_CORE.
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // atLeast passed, so the API is expected to be there; an empty Optional would throw
        // NoSuchElementException and fail the enable.
        core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(this, 140053);
        // Writes the bundled config.yml only when the data folder has none, so readConfig below
        // always finds a file to check.
        saveDefaultConfig();
        // The language file is registered before registerTutorial and load(), both of which may
        // log or send messages through lang.
        lang = core.lang().register(this);
        registerTutorial();

        // The three stores are created before load(), which calls plots.load, withdrawResale and
        // syncRegions on them. Writes go through Core's data layer via the passed function.
        plots = new Plots(new File(getDataFolder(), "estates.yml"), getLogger(),
                core.data().files()::write);
        auctions = new Auctions(getDataFolder().toPath().resolve("auctions.yml"),
                core.data().files(), getLogger());
        plots.backgroundWrites();
        snapshots = new PlotSnapshot(getDataFolder().toPath().resolve("snapshots"),
                core.data().files());
        // Runs only here, never from load(), so /estates reload does not re-read alerts.yml or
        // throw away unsaved alert changes.
        loadAlerts(new File(getDataFolder(), "alerts.yml"));
        // First load: switches, settings, plots, regions, rankings and economy. Must come after
        // the stores above and before the handlers and tasks below, which read the settings.
        load();
        // Registers the @EventHandler methods of this class: sign writing, joins, region entering
        // and quits.
        getServer().getPluginManager().registerEvents(this, this);
        // The protection and the sign click run at Core event stages, registered here
        // instead of through @EventHandler.
        handleBlockEvents(core.priority().stages());
        handleSharedEvents(core.priority().stages());
        // Click listeners for the chest menus; they stay registered even when panel menus are
        // used.
        getServer().getPluginManager().registerEvents(new MarketMenu.Clicks(this), this);
        getServer().getPluginManager().registerEvents(new PlotMenu.Clicks(this), this);
        // With Core panels the panel service provides the menus; otherwise each chest menu is
        // added to Core's main menu, shown only while its switch is on and the player has
        // vystormestates.use.
        if (!registerPanels()) {
            // The entry is a convenience: registration failing must not cost the chest menu.
            try {
                core.gui().registerMenu(this, "plots", lang.ref("vmenu-plots"), Material.OAK_DOOR,
                        p -> plotMenuEnabled() && p.hasPermission("vystormestates.use"),
                        p -> PlotMenu.overview(this, p),
                        MenuCategory.ECONOMY.group(), lang.ref("vmenu-plots-desc"));
                core.gui().registerMenu(this, "market", lang.ref("vmenu-market"), Material.MAP,
                        p -> enabled(this, Feature.MARKET) && p.hasPermission("vystormestates.use"),
                        p -> MarketMenu.open(this, p),
                        MenuCategory.ECONOMY.group(), lang.ref("vmenu-market-desc"));
            } catch (RuntimeException failure) {
                getLogger().log(Level.FINE, "No Core main menu entry", failure);
            }
        }
        // Core's config editor gets config.yml with load as the callback, so a change made there
        // re-runs the whole load() like /estates reload.
        core.settings().config().register(this, "config.yml", this::load);
        declareSwitches(core.settings().config(), this, lang);
        // A Core without a placeholder service only costs the placeholders: the failure is logged
        // as a warning and start-up goes on.
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Placeholders not registered", failure);
        }
        // The command tree is registered after load(), which is why load() skips the command
        // refresh on its first run.
        registerCommands();
        tasks = core.tasks().of(this, "estates");
        // tick runs on a long-period timer; restoreStep on a period of 1, so a queued rebuild
        // advances on every run.
        tasks.timer(600L, 1200L, this::tick);
        tasks.timer(1L, 1L, this::restoreStep);
        // The last argument turns a menu entry's (sub, plot name) into ownerCommand's args array
        // {sub, name}, so menu actions go through the same checks as typed commands.
        EstatesMenuEntries.register(this, core, lang, this::here,
                (viewer, sub, name) -> ownerCommand(viewer, sub, new String[]{sub, name}));
    }

    /**
     * Registers the tutorial with Core, unless its switch is off. A Core without
     * tutorials is only logged.
     */
    void registerTutorial() {
        // Runs before load() has read the switches, so the tutorial switch is read straight from
        // config.yml, default on, and not through enabled().
        if (!getConfig().getBoolean(Feature.TUTORIAL.path, true)) {
            return;
        }
        try {
            core.registerTutorial(this);
        } catch (RuntimeException noTutorial) {
            getLogger().fine("Tutorial not registered: " + noTutorial);
        }
    }

    /** The feature declarations behind config.yml's switches, one place for all call sites. */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        // One editor entry per Feature, with its label and description from the language file;
        // features that need a restart are marked with the RESTART activation policy.
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path,
                    lang.ref(feature.label()), lang.ref(feature.description()));
            if (feature.needsRestart()) {
                config.activation(plugin, feature.path,
                        SettingPolicy.Activation.RESTART);
            }
        }
    }

    /**
     * The whole command tree: declared once, the plugin's registrations carry it to the
     * framework, which generates dispatcher and tab completion.
     */
    private void registerCommands() {
        core.command().register(this, lang, commandSpec(this));
    }

    /**
     * Read-only estate placeholders for Core Info/Actions without making Core depend on Estates.
     */
    void registerPlaceholders(PlaceholderInterface registry) {
        // Each Source method reads the live fields on every call, so placeholders follow reloads
        // and switch changes without registering again; while plots is null they answer with an
        // empty list, null or 0.
        EstatesPlaceholders.register(registry, this, new EstatesPlaceholders.Source() {
            @Override
            public boolean on(Feature feature) {
                return EstatesPlugin.enabled(EstatesPlugin.this, feature);
            }

            @Override
            public java.util.Collection<Plot> plots() {
                return EstatesPlugin.this.plots == null ? List.of() : EstatesPlugin.this.plots.all();
            }

            @Override
            public Plot at(Player player) {
                return EstatesPlugin.this.plots == null ? null : EstatesPlugin.this.here(player);
            }

            @Override
            public long owned(java.util.UUID player) {
                return EstatesPlugin.this.plots == null ? 0 : EstatesPlugin.this.plots.ownedBy(player);
            }

            @Override
            public int limit(Player player) {
                return EstatesPlugin.this.limit(player);
            }

            @Override
            public String money(double amount) {
                return EstatesPlugin.this.money(amount);
            }

            @Override
            public String date(long millis) {
                return EstatesPlugin.this.date(millis);
            }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /**
     * Loads config.yml. A YAML error refuses the file instead of silently replacing it with
     * defaults, which would overwrite owner-set prices and periods on the next save.
     */
    boolean readConfig() {
        // YamlCheck.problem returns where the YAML error is, or null; only a clean file goes on to
        // reloadConfig, so a broken one never replaces the settings in memory.
        configProblem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (configProblem != null) {
            getLogger().severe("config.yml has a YAML error at " + configProblem
                    + ". The file was left unchanged; "
                    + (configLoaded ? "the last working settings stay in use."
                    : "the default settings are used.") + " Fix it and run /estates reload.");
            return false;
        }
        reloadConfig();
        // The guest settings are written into config.yml when they are missing there, so the
        // file shows them. Values already present stay as they are.
        boolean newDefaults = false;
        // contains(key, true) ignores defaults, so only keys missing from the file itself count.
        // Each one gets its default and the file is saved once at the end, never when both keys
        // exist.
        for (String key : List.of("guests.max-duration", "guests.max-per-plot")) {
            if (!getConfig().contains(key, true)) {
                // The two keys differ by suffix: guests.max-duration gets "7d",
                // guests.max-per-plot gets 10.
                getConfig().set(key, key.endsWith("duration") ? "7d" : 10);
                newDefaults = true;
            }
        }
        if (newDefaults) {
            saveConfig();
        }
        return true;
    }

    private void load() {
        // On the first load a broken file still falls through with the defaults, because
        // configLoaded is false; on later loads the method stops and every field keeps its value.
        if (!readConfig() && configLoaded) {
            return; // The YAML is broken; the last working settings stay in use.
        }
        configLoaded = true;
        // Kept to compare with the new switches at the end; only a real change refreshes the
        // command list.
        Feature.Switches before = switches;
        switches = Feature.Switches.read(getConfig());
        try {
            // A guest duration that does not parse, such as "7x", falls back to 7 × 86,400,000 ms,
            // one week.
            guestMaxDuration = Durations.parse(getConfig().getString("guests.max-duration", "7d"));
        } catch (IllegalArgumentException wrong) {
            guestMaxDuration = 7L * 86_400_000L;
        }
        // A negative guest limit becomes 0; the value is passed to grantGuest as the per-plot
        // limit.
        guestLimit = Math.max(0, getConfig().getInt("guests.max-per-plot", 10));
        if (lang != null) {
            lang.reload();
        }
        // The protection switches are cached as booleans because the explosion, fluid and piston
        // handlers run often and read only these fields.
        protectUnowned = enabled(this, Feature.UNOWNED);
        protectExplosions = enabled(this, Feature.EXPLOSIONS);
        protectFluids = enabled(this, Feature.FLUIDS);
        // A typo in the config must not hand the owner a 5000 percent refund or subtract money
        // on leaving. Non-finite values fall back to the default through finiteConfig.
        refundFraction = Math.clamp(finiteConfig("refund.leave-rent", 0.5), 0, 1);
        // Same rule for bought plots: a typed 2.5 becomes 1, -1 becomes 0.
        sellFraction = Math.clamp(finiteConfig("refund.sell-bought", 0.5), 0, 1);
        // A negative plots-per-player becomes 0; limit() uses it when no limit permission matches.
        defaultLimit = Math.max(0, getConfig().getInt("plots-per-player", 3));
        try {
            warnBefore = Durations.parse(getConfig().getString("warn-before", "1d"));
        } catch (IllegalArgumentException wrong) {
            warnBefore = 24L * 3_600_000L;
        }
        dateFormat = getConfig().getString("date-format", "dd.MM. HH:mm");
        // Rebuilding on free needs both switches, so turning SNAPSHOTS off also stops automatic
        // rebuilds.
        restoreOnFree = enabled(this, Feature.SNAPSHOTS)
                && enabled(this, Feature.RESTORE_WHEN_FREED);
        // Lower bounds keep the values usable: a configured 50 blocks per tick becomes 100, and a
        // snapshot limit of 10 becomes 1,000.
        maxSnapshotBlocks = Math.max(1_000, getConfig().getLong("snapshots.max-blocks", 500_000L));
        restoreBlocksPerTick = Math.clamp(getConfig().getInt("snapshots.blocks-per-tick", 8_000),
                100, 200_000);
        enterMessages = enabled(this, Feature.ENTER_MESSAGES);
        greetingsOn = enabled(this, Feature.GREETINGS);
        // Greeting length example: 4 becomes 8, 500 becomes 200.
        greetingMax = Math.clamp(getConfig().getInt("greetings.max-length", 64), 8, 200);
        plotMenu = enabled(this, Feature.PLOT_MENU);
        resaleEnabled = enabled(this, Feature.RESALE);
        resaleRented = getConfig().getBoolean("resale.rented-plots", true);
        // Tax is a fraction of 0..1; a max price of 0 means no upper limit, as resell() checks it
        // only when above 0.
        resaleTax = Math.clamp(finiteConfig("resale.tax", 0.0), 0, 1);
        resaleMaxPrice = Math.max(0, finiteConfig("resale.max-price", 0.0));
        // The price steps come from config only when the key is a list; any other value keeps the
        // three default steps.
        java.util.List<Double> steps = getConfig().isList("market.price-steps")
                ? getConfig().getDoubleList("market.price-steps")
                : List.of(100d, 1000d, 10_000d);
        // Built anew on every load and carrying resaleEnabled, so the market follows the RESALE
        // switch.
        marketSettings = new Market.Settings(resaleEnabled, steps,
                getConfig().getLong("market.size-small", 256),
                getConfig().getLong("market.size-large", 1024),
                getConfig().getInt("market.page-size", 45));
        marketSort = Market.parseSort(getConfig().getString("market.sort", "price"));
        marketDistance = enabled(this, Feature.MARKET_DISTANCE);
        // The entering button needs the market too, since its click runs /estates market.
        marketEnterButton = enabled(this, Feature.MARKET) && enabled(this, Feature.ENTER_BUTTON);
        // Zero, with or without a unit, means off.
        String inactive = getConfig().getString("inactive-owners.free-after", "0");
        try {
            // The regex catches zero with an optional one-letter unit: "0", "00" and "0d" all turn
            // the feature off without parsing; "60d" is parsed, and a word like "never" fails
            // parsing and lands in the catch.
            freeInactiveAfter = inactive == null || inactive.trim().matches("0+[a-zA-Z]?")
                    ? 0 : Durations.parse(inactive);
        } catch (IllegalArgumentException wrong) {
            freeInactiveAfter = 0;
            getLogger().warning("inactive-owners.free-after: '" + inactive
                    + "' is not a duration like 60d, so it is off.");
        }
        // Runs on every load, including /estates reload, after the settings above are in place.
        plots.load();
        // Returns the plots whose resale offer was withdrawn because rented plots may no longer be
        // resold; only then is estates.yml written and their signs rewritten.
        java.util.List<Plot> withdrawn = plots.withdrawResale(resaleRented);
        if (!withdrawn.isEmpty()) {
            getLogger().info("resale.rented-plots is off: withdrew the resale offer of "
                    + withdrawn.size() + " rented plot(s).");
            try {
                // plots.save rather than save(): syncRegions runs a few lines below anyway.
                plots.save();
            } catch (java.io.IOException failure) {
                getLogger().log(Level.SEVERE, "Could not save estates.yml", failure);
            }
            withdrawn.forEach(this::updateSigns);
        }
        // Mirrors the freshly loaded plots into Core's regions; with REGIONS off it empties the
        // register.
        syncRegions();
        // The top lists follow their switch on every load: registered when on, removed when off.
        try {
            // Called on every load with the current switch, so turning RANKINGS off removes the
            // top lists and on adds them.
            EstatesRankings.apply(this, core.placeholders(), enabled(this, Feature.RANKINGS),
                    this::plotList, lang::ref);
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Rankings not registered", failure);
        }
        // Looked up again on every load, so /estates reload finds a provider installed since
        // start.
        economy = Money.find(this);
        if (economy == null) {
            getLogger().info("No Vault economy found yet: only free plots (price 0)"
                    + " can be rented or bought until one is installed.");
        }
        // /reload re-reads the feature switches: add or remove the now visible commands.
        if (before != null && !before.equals(switches)) {
            try {
                core.command().refresh();
            } catch (RuntimeException failure) {
                getLogger().log(Level.WARNING, "Command list not sent again", failure);
            }
        }
    }

    /*
     * Plot alerts: watchers are told when a plot becomes available, online in chat,
     * offline through Core's message inbox.
     */
    private final PlotAlerts alerts = new PlotAlerts();
    /**
     * Set by loadAlerts. alertsProblem holds the YAML error found there, so saveAlerts copies the
     * broken file aside before the first overwrite.
     */
    private java.io.File alertsFile;
    private String alertsProblem;

    /** Alerts are a service of the plots feature. */
    boolean alertsEnabled() {
        // The ALERTS switch is read straight from config, default on, and combined with PLOTS
        // through enabled().
        return enabled(this, Feature.PLOTS) && getConfig().getBoolean(Feature.ALERTS.path, true);
    }

    /** The player's watched plots and price alert, for the alerts menu. */
    PlotAlerts.Alerts alertSettings(Player player) {
        // Returned by alerts.of for the player's UUID; the menu reads and changes it there.
        return alerts.of(player.getUniqueId());
    }

    /** Loads alerts.yml once, never from the reload path. */
    void loadAlerts(java.io.File file) {
        alertsFile = file;
        // A broken file is left as it is and nothing is loaded; a missing file simply leaves the
        // alerts empty.
        alertsProblem = YamlCheck.problem(file);
        if (alertsProblem != null) {
            getLogger().severe("alerts.yml has a YAML error at " + alertsProblem
                    + "; plot alerts are not loaded. The file stays as it is until an alert changes,"
                    + " then it is copied aside first.");
            return;
        }
        if (file.exists()) {
            alerts.load(org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file));
        }
    }

    /** Writes alerts.yml through Core's data layer, only when something changed. */
    void saveAlerts() {
        // Nothing is written when loadAlerts never ran or nothing changed since the last save.
        if (alertsFile == null || !alerts.dirty()) {
            return;
        }
        try {
            // Only the first save after a broken load makes the backup: alertsProblem is cleared
            // right after, so later saves overwrite directly.
            if (alertsProblem != null && alertsFile.exists()) {
                YamlCheck.backup(alertsFile, getLogger());
            }
            alertsProblem = null;
            core.data().files().write(alertsFile.toPath(), alerts.save());
        } catch (java.io.IOException failure) {
            getLogger().warning("Could not save alerts.yml: " + failure);
        }
    }

    /** A plot just became available: tell the matching watchers, online or as an inbox message. */
    void announceAvailable(Plot plot, double price, boolean resale, java.util.UUID seller) {
        // Each watcher matching name, price and seller gets one message. Online players get a chat
        // line that runs /estates market <plot> on click; offline ones get an inbox message under
        // the key with "-inbox" appended.
        if (!alertsEnabled() || plot == null) {
            return;
        }
        for (java.util.UUID id : alerts.matches(plot.name, price, seller)) {
            Player online = org.bukkit.Bukkit.getPlayer(id);
            String key = resale ? "alert.resale" : "alert.free";
            if (online != null) {
                core.compat().platform().sendMessage(online,
                        lang.component(online, key,
                                "name", plot.name, "price", money(price), "world", plot.world)
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent
                                        .runCommand("/estates market " + plot.name)));
            } else {
                core.message().inbox().send(this, id, key + "-inbox",
                        "name", plot.name, "price", money(price), "world", plot.world);
            }
        }
    }

    /** /estates alerts: list, watch <plot>, price <amount|off>. */
    void alertsCommand(Player player, String action, String value) {
        // Flow: no action lists the player's alerts; "watch" toggles a plot, the one under the
        // player when no name is given; "price" sets or clears the highest price. Only a change
        // reaches saveAlerts at the end; every other path returns early.
        if (!alertsEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        if (action == null) {
            PlotAlerts.Alerts mine = alerts.of(player.getUniqueId());
            if (mine.empty()) {
                lang.send(player, "alert.none");
                return;
            }
            if (!mine.plots.isEmpty()) {
                lang.send(player, "alert.watching", "plots", String.join(", ", mine.plots));
            }
            if (mine.maxPrice > 0) {
                lang.send(player, "alert.price-set", "price", money(mine.maxPrice));
            }
            return;
        }
        if (action.equals("watch")) {
            Plot plot = value == null ? here(player) : plots.named(value);
            if (plot == null) {
                lang.send(player, "unknown-plot", "name", value == null ? "" : value);
                return;
            }
            // toggle returns a word that becomes the end of the message key,
            // "alert.watch-<result>".
            String result = alerts.toggle(player.getUniqueId(), plot.name);
            lang.send(player, "alert.watch-" + result, "name", plot.name,
                    "max", PlotAlerts.MAX_WATCHED);
        } else if (action.equals("price")) {
            if (value == null || value.equalsIgnoreCase("off")) {
                // A missing value or "off" stores 0, which alertsCommand's listing treats as no
                // price alert.
                alerts.maxPrice(player.getUniqueId(), 0);
                lang.send(player, "alert.price-off");
            } else {
                double price;
                try {
                    // A comma decimal works: "12,5" is read as 12.5.
                    price = Double.parseDouble(value.replace(',', '.'));
                } catch (NumberFormatException bad) {
                    price = -1;
                }
                // !(price > 0) also catches NaN, 0, negatives and the -1 set on a parse failure;
                // "Infinity" parses and is refused separately.
                if (!(price > 0) || Double.isInfinite(price)) {
                    lang.send(player, "alert.usage");
                    return;
                }
                alerts.maxPrice(player.getUniqueId(), price);
                lang.send(player, "alert.price-set", "price", money(price));
            }
        } else {
            lang.send(player, "alert.usage");
            return;
        }
        saveAlerts();
    }

    /// AUCTIONS

    /** Auctions are a service of the plots feature. */
    boolean auctionsEnabled() {
        // The AUCTIONS switch is read straight from config, default on, and combined with PLOTS
        // through enabled().
        return enabled(this, Feature.PLOTS)
                && getConfig().getBoolean(Feature.AUCTIONS.path, true);
    }

    /** Plot names with a running auction, for command tab completion. */
    java.util.List<String> auctionNames() {
        // Empty while the auction store is not created, so tab completion never fails.
        return auctions == null ? List.of()
                : auctions.all().stream().map(Auctions.Auction::plot).toList();
    }

    /** The running auction the market shows for a plot, or null: such a plot is bid on, not bought. */
    Auctions.Auction marketAuction(Plot plot) {
        // Null when auctions are off, so the market then treats the plot as a plain offer.
        return auctionsEnabled() && auctions != null ? auctions.of(plot.name).orElse(null) : null;
    }

    /** A duration for chat, at least one minute. */
    private String left(long millis) {
        // Never shows less than one minute: 20,000 ms or a negative time left both format as
        // 60,000 ms.
        return Durations.format(Math.max(60_000L, millis));
    }

    /** The same duration for a menu line shown to one player. */
    String left(Player player, long millis) {
        return left(millis);
    }

    /** A message to a player: now when online, else a durable inbox message. */
    private void tell(java.util.UUID player, String key, Object... placeholders) {
        // Online players get the chat line now; for others the message goes to Core's inbox under
        // the key with "-inbox" appended. A Core without an inbox is logged at FINE and the
        // message is not delivered.
        Player online = org.bukkit.Bukkit.getPlayer(player);
        if (online != null) {
            lang.send(online, key, placeholders);
            return;
        }
        try {
            core.message().inbox().send(this, player, key + "-inbox", placeholders);
        } catch (RuntimeException noInbox) {
            getLogger().fine("Inbox unavailable: " + noInbox);
        }
    }

    /** One chat line describing a running auction, silent for plain plots. */
    void auctionLine(CommandSender sender, String plotName) {
        // Silent when auctions are off or the plot has no running auction, so info() can call it
        // for every plot.
        if (!auctionsEnabled() || auctions == null) {
            return;
        }
        Auctions.Auction a = auctions.of(plotName).orElse(null);
        if (a == null) {
            return;
        }
        // The smallest raise is at least 0.01: a configured 0 or negative increment becomes 0.01,
        // and a.next uses it for the lowest acceptable next bid.
        double increment = Math.max(0.01, finiteConfig("auctions.min-increment", 10.0));
        lang.send(sender, a.hasBid() ? "auction.row" : "auction.row-empty",
                "name", a.plot(), "bid", money(a.bid()), "bidder", a.bidderName(),
                "next", money(a.next(increment)),
                "time", left(a.end() - System.currentTimeMillis()), "bids", a.bids());
    }

    /** /estates auction: list running auctions. */
    void auctionList(CommandSender sender) {
        if (!auctionsEnabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        java.util.List<Auctions.Auction> all = auctions.all();
        if (all.isEmpty()) {
            lang.send(sender, "auction.none");
            return;
        }
        // One time stamp for the whole list, so every row counts down from the same moment.
        long now = System.currentTimeMillis();
        double increment = Math.max(0.01, finiteConfig("auctions.min-increment", 10.0));
        for (Auctions.Auction a : all) {
            lang.send(sender, a.hasBid() ? "auction.row" : "auction.row-empty",
                    "name", a.plot(), "bid", money(a.bid()), "bidder", a.bidderName(),
                    "next", money(a.next(increment)),
                    "time", left(a.end() - now), "bids", a.bids());
        }
    }

    /** /estates auction start <plot> <hours> [minimum]: admin only, flat arguments. */
    void auctionStart(CommandSender sender, String name, String hoursText, String minimumText) {
        if (!auctionsEnabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        // A missing name and an unknown plot both answer unknown-plot, with "?" in place of a
        // missing name.
        Plot plot = name == null ? null : plots.named(name);
        if (plot == null) {
            lang.send(sender, "unknown-plot", "name", name == null ? "?" : name);
            return;
        }
        if (plot.owned()) {
            lang.send(sender, "auction.owned", "name", plot.name);
            return;
        }
        if (auctions.running(plot.name)) {
            lang.send(sender, "auction.already", "name", plot.name);
            return;
        }
        int hours;
        double minimum;
        try {
            hours = Integer.parseInt(hoursText);
            // Without a minimum the plot's own price is the starting minimum; a comma decimal like
            // "99,5" is read as 99.5.
            minimum = minimumText == null ? plot.price : Double.parseDouble(minimumText.replace(',', '.'));
        } catch (NumberFormatException bad) {
            lang.send(sender, "auction.usage");
            return;
        }
        // Hours must lie in 1..720 (24 × 30, thirty days); the minimum must be finite and not
        // negative.
        if (hours < 1 || hours > 24 * 30 || !Double.isFinite(minimum) || minimum < 0) {
            lang.send(sender, "auction.usage");
            return;
        }
        // A minimum of 0 needs no economy; any other minimum does, since bids will have to be
        // paid.
        if (minimum > 0 && eco() == null) {
            lang.send(sender, "no-economy");
            return;
        }
        try {
            // The L suffix keeps the multiplication in long: 720 h × 3,600,000 = 2,592,000,000 ms,
            // beyond the int range.
            auctions.start(plot.name, System.currentTimeMillis() + hours * 3_600_000L, minimum);
        } catch (java.io.IOException failure) {
            getLogger().log(Level.WARNING, "Could not save auctions.yml", failure);
            lang.send(sender, "auction.storage");
            return;
        }
        lang.send(sender, "auction.started", "name", plot.name, "hours", hours,
                "minimum", money(minimum));
        // Every other online player with vystormestates.use is told; the starter already got the
        // confirmation.
        if (enabled(this, Feature.AUCTION_ANNOUNCE)) {
            for (Player online : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("vystormestates.use") && !online.equals(sender)) {
                    lang.send(online, "auction.announce", "name", plot.name,
                            "world", plot.world, "minimum", money(minimum), "hours", hours);
                }
            }
        }
    }

    /**
     * /estates auction bid <plot> <amount>: the bid is paid at once and must beat the current
     * one by the minimum increment; an outbid player gets the money back.
     */
    void auctionBid(Player player, String name, String amountText) {
        if (!auctionsEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        Plot plot = name == null ? null : plots.named(name);
        if (plot == null || !auctions.running(plot.name)) {
            lang.send(player, "auction.unknown", "name", name == null ? "?" : name);
            return;
        }
        // The limit is checked before any money is taken; each auction the player leads counts as
        // a plot it would hand over.
        if (plots.ownedBy(player.getUniqueId()) + auctions.leading(player.getUniqueId()) >= limit(player)) {
            lang.send(player, "limit", "max", Integer.toString(limit(player)));
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountText.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException bad) {
            lang.send(player, "auction.usage");
            return;
        }
        double increment = Math.max(0.01, finiteConfig("auctions.min-increment", 10.0));
        // running() was checked above, so of() is expected to hold the auction here.
        Auctions.Auction current = auctions.of(plot.name).orElseThrow();
        if (player.getUniqueId().equals(current.bidder())) {
            lang.send(player, "auction.own");
            return;
        }
        // The amount must be finite, positive and at least current.next(increment); the lowest
        // acceptable bid is shown in the answer.
        if (!Double.isFinite(amount) || amount < current.next(increment) || amount <= 0) {
            lang.send(player, "auction.low", "next", money(current.next(increment)));
            return;
        }
        // The money is taken before the bid is recorded; every path below that does not keep the
        // bid pays it back.
        if (!pay(player, amount)) {
            return;
        }
        long now = System.currentTimeMillis();
        // extend-minutes clamped to 0..60 and turned into ms: the default 2 gives 120,000 ms,
        // passed twice to bid.
        long within = Math.clamp(getConfig().getLong("auctions.extend-minutes", 2L), 0, 60) * 60_000L;
        Auctions.BidResult result;
        try {
            result = auctions.bid(plot.name, player.getUniqueId(), player.getName(),
                    amount, now, increment, within, within);
        } catch (java.io.IOException failure) {
            refund(player, amount);
            getLogger().log(Level.WARNING, "Could not save auctions.yml", failure);
            lang.send(player, "auction.storage");
            return;
        }
        // On "ok" the previous leader, if any, is paid back in full and told, online or through
        // the inbox.
        if (result.code().equals("ok")) {
            lang.send(player, "auction.bid", "name", plot.name, "bid", money(amount),
                    "time", left(result.auction().end() - now));
            Auctions.Auction outbid = result.outbid();
            if (outbid != null) {
                refund(org.bukkit.Bukkit.getOfflinePlayer(outbid.bidder()), outbid.bid());
                tell(outbid.bidder(), "auction.outbid",
                        "name", plot.name, "bid", money(amount), "refund", money(outbid.bid()));
            }
        } else {
            // Any other result code repays this bid and becomes the message key "auction.<code>";
            // "next" still comes from the auction as read before this bid.
            refund(player, amount);
            lang.send(player, "auction." + result.code(), "name", plot.name,
                    "next", money(current.next(increment)));
        }
    }

    /** Asks for a bid in a Core dialog; auctionBid checks, takes and records the amount. */
    void promptBid(Player player, Plot plot) {
        if (off(player, Feature.AUCTIONS)) {
            return;
        }
        // The typed text is trimmed and handed to auctionBid, which repeats every check; closing
        // the dialog does nothing, and OfflinePlayer::isOnline is passed as the dialog's
        // condition.
        dialogs().prompt(this, player,
                lang.ref("auction.prompt-title"), lang.ref("auction.prompt"), "",
                text -> auctionBid(player, plot.name, text.trim()),
                () -> { }, OfflinePlayer::isOnline);
    }

    /** /estates auction cancel <plot>: admin only, the highest bidder is repaid. */
    void auctionCancel(CommandSender sender, String name) {
        if (!auctionsEnabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        Auctions.Auction a;
        try {
            // remove returns the removed auction, or null when none ran under that name.
            a = name == null ? null : auctions.remove(name);
        } catch (java.io.IOException failure) {
            lang.send(sender, "auction.storage");
            return;
        }
        if (a == null) {
            lang.send(sender, "auction.unknown", "name", name == null ? "?" : name);
            return;
        }
        // Only a leading bidder has paid, so only then is money returned.
        if (a.hasBid()) {
            refund(org.bukkit.Bukkit.getOfflinePlayer(a.bidder()), a.bid());
            tell(a.bidder(), "auction.cancelled", "name", a.plot(), "refund", money(a.bid()));
        }
        lang.send(sender, "auction.cancel-done", "name", a.plot());
    }

    /** Settles auctions whose time ran out: the winner gets the plot, otherwise the bid is repaid. */
    private void settleAuctions(long now) {
        if (auctions == null) {
            return;
        }
        // Each due auction is removed from the store first; when that removal cannot be saved it
        // is skipped this round and the plot is not handed over.
        for (Auctions.Auction a : auctions.due(now)) {
            try {
                auctions.remove(a.plot());
            } catch (java.io.IOException failure) {
                getLogger().log(Level.WARNING, "Could not save auctions.yml", failure);
                continue;
            }
            Plot plot = plots.named(a.plot());
            if (!a.hasBid()) {
                getLogger().info("Auction of plot " + a.plot() + " ended without bids.");
                continue;
            }
            // The plot was deleted or taken while the auction ran: the winner gets the whole bid
            // back instead of the plot.
            if (plot == null || plot.owned()) {
                // Gone or taken meanwhile: repay the winner in full.
                refund(org.bukkit.Bukkit.getOfflinePlayer(a.bidder()), a.bid());
                tell(a.bidder(), "auction.cancelled", "name", a.plot(), "refund", money(a.bid()));
                continue;
            }
            // The winner takes the plot like take() does: members, guests and roles of before are
            // cleared.
            plot.owner = a.bidder();
            plot.ownerName = a.bidderName();
            plot.members.clear();
            plot.guests.clear();
            plot.roles.clear();
            // A rented plot is paid up to now + period; a bought one gets 0, which the rest of the
            // code reads as no end.
            plot.recordPayment(plot.mode == Plot.Mode.RENT ? now + plot.period : 0L, a.bid());
            save();
            updateSigns(plot);
            getLogger().info("Auction of plot " + plot.name + " won by " + a.bidderName()
                    + " for " + Money.plain(a.bid()) + ".");
            tell(a.bidder(), "auction.won", "name", plot.name, "bid", money(a.bid()));
        }
    }

    void save() {
        try {
            // A failed write is logged, and the region sync below still runs with the plots in
            // memory.
            plots.save();
        } catch (java.io.IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save estates.yml", failure);
        }
        syncRegions(); // derived mirror: only after the plots themselves are saved
    }

    /** A numeric config value; a non-finite one counts as unset. */
    private double finiteConfig(String key, double fallback) {
        // Example: ".nan" or an infinite value in config gives the fallback, as does a missing
        // key.
        double value = getConfig().getDouble(key, fallback);
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Mirrors every plot into the Core region register so other plugins can read and query it.
     * The plots stay the truth, the register is derived. A region is rebuilt only when its
     * plot's data changed.
     */
    private void syncRegions() {
        // With REGIONS off the cache is emptied and an empty list is synced, which takes every
        // estate region of this plugin out of the register.
        if (!enabled(this, Feature.REGIONS)) {
            regionCache.clear();
            try {
                core.area().regions().sync(this, "estate", java.util.List.of());
            } catch (RuntimeException failure) {
                getLogger().log(Level.FINE, "Core region register not available", failure);
            }
            return;
        }
        java.util.List<Region> regions = new java.util.ArrayList<>();
        Map<String, CachedRegion> still = new HashMap<>();
        for (Plot plot : plots.all()) {
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(plot.world);
            if (world == null) {
                continue; // its world is not loaded, the plot is left out
            }
            // The key holds exactly what region() reads, so an unchanged key means the cached
            // region is still right.
            RegionKey key = new RegionKey(plot.name, world.getUID(), plot.minX, plot.minY,
                    plot.minZ, plot.maxX, plot.maxY, plot.maxZ, plot.price,
                    plot.period, plot.until, plot.ownerName, plot.owner,
                    plot.mode == Plot.Mode.RENT,
                    resaleEnabled && plot.forResale() ? plot.resalePrice : -1);
            // Keyed lower-case, so the cache entry does not depend on the name's case.
            String name = plot.name.toLowerCase(java.util.Locale.ROOT);
            CachedRegion cached = regionCache.get(name);
            // Only a new or changed plot is rebuilt; the others reuse the region object built
            // before.
            if (cached == null || !cached.key().equals(key)) {
                cached = new CachedRegion(key, region(world, plot));
            }
            still.put(name, cached);
            regions.add(cached.region());
        }
        // Swapping in the new map drops the entries of deleted plots and of plots whose world is
        // not loaded.
        regionCache.clear();
        regionCache.putAll(still);
        try {
            // The whole list is synced under kind "estate"; onEnter relies on that kind and on the
            // plot name as region id.
            core.area().regions().sync(this, "estate", regions);
        } catch (RuntimeException failure) {
            getLogger().log(Level.FINE, "Core region register not available", failure);
        }
    }

    // UPDATE/TAGS

    /**
     * The public description of one plot. Plain strings and tags, so any other plugin can
     * read and query the region without depending on Estates.
     */
    private Region region(org.bukkit.World world, Plot plot) {
        // A box from the plot's bounds in the world with that UUID.
        RegionShape.Box shape = new RegionShape.Box(world.getUID(),
                plot.minX, plot.minY, plot.minZ, plot.maxX, plot.maxY, plot.maxZ);
        java.util.Map<String, String> attributes = new java.util.HashMap<>();
        // Plain strings, e.g. a price of 250 is stored as "250.0" and the period in the duration
        // format.
        attributes.put("price", Double.toString(plot.price));
        attributes.put("period", Durations.format(plot.period));
        // until only while set, so a bought plot without an end carries no "until" attribute.
        if (plot.until > 0) {
            attributes.put("until", Long.toString(plot.until));
        }
        if (plot.ownerName != null) {
            attributes.put("owner-name", plot.ownerName);
        }
        if (resaleEnabled && plot.forResale()) {
            attributes.put("resale-price", Double.toString(plot.resalePrice));
        }
        // Tagged "estate" plus "rent" or "buy"; the owner is set as its UUID string only for owned
        // plots.
        Region region = Region.of("estate", plot.name, shape)
                .withTags(Set.of("estate", plot.mode == Plot.Mode.RENT ? "rent" : "buy"))
                .withAttributes(attributes);
        return plot.owner == null ? region : region.withOwner(plot.owner.toString());
    }

    // MONEY

    /** The economy, looked up lazily until one is found. */
    private Money eco() {
        // Looks up again only while null; once found the provider is kept for the rest of the run.
        if (economy == null) {
            economy = Money.find(this);
        }
        return economy;
    }

    /** A price with the provider's own unit, when one is installed. */
    String money(double amount) {
        Money eco = eco();
        // Without an economy the amount is shown plainly, so prices display even before a provider
        // exists.
        return eco == null ? Money.plain(amount) : eco.format(amount);
    }

    /**
     * Takes a price from the player. Free plots never need an economy. Paid plots deliberately
     * fail without one, silently renting/selling for free would lose the configured price.
     */
    private boolean pay(Player player, double amount) {
        // Nothing is due for a price of 0 or below, so free plots work without any economy.
        if (amount <= 0) {
            return true;
        }
        Money eco = eco();
        if (eco == null) {
            lang.send(player, "no-economy");
            return false;
        }
        // Balance checked first so the player gets "too-poor" with the price; a withdraw that
        // fails afterwards returns false without a message.
        if (!eco.has(player, amount)) {
            lang.send(player, "too-poor", "price", money(amount));
            return false;
        }
        return eco.withdraw(player, amount);
    }

    /**
     * Pays money to a player. A payment that did not go through is logged instead of
     * vanishing, and reported as false.
     */
    private boolean refund(OfflinePlayer player, double amount) {
        // A refund of 0 or below counts as paid, so leaving a plot without refund never fails
        // here.
        if (amount <= 0) {
            return true;
        }
        Money eco = eco();
        // Non-finite amounts, a missing economy and a failed deposit all end in the severe log and
        // false; callers rely on that false to undo their change.
        if (Double.isFinite(amount) && eco != null && eco.deposit(player, amount)) {
            return true;
        }
        getLogger().severe("Could not pay " + Money.plain(amount) + " to "
                + player.getUniqueId() + ". Check the economy provider.");
        return false;
    }

    // TRADE

    /** The plot a player stands in, or null. */
    private Plot here(Player player) {
        Location at = player.getLocation();
        // Block coordinates of the player's position, so standing anywhere in a block counts as
        // that block.
        return plots.at(at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    /** The plot named in args[index], or the one under the player. Reports otherwise. */
    private Plot target(Player player, String[] args, int index) {
        // Example: {"info"} with index 1 gives the plot under the player; {"info", "spawn"} looks
        // up "spawn" by name. A miss answers unknown-plot or not-in-plot and returns null.
        Plot plot = args.length > index ? plots.named(args[index]) : here(player);
        if (plot == null) {
            lang.send(player, args.length > index ? "unknown-plot" : "not-in-plot",
                    "name", args.length > index ? args[index] : "");
        }
        return plot;
    }

    /** Plots one player may own, best matching vystormestates.limit.<n> permission. */
    private int limit(Player player) {
        if (!enabled(this, Feature.LIMIT)) {
            // With LIMIT off there is no cap, since any count is below Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
        int best = -1;
        // The highest number among granted limit permissions wins: limit.5 and limit.10 give 10.
        // Permissions set to false are skipped, and limit.0 alone gives 0.
        for (org.bukkit.permissions.PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (info.getValue() && info.getPermission().startsWith("vystormestates.limit.")) {
                try {
                    best = Math.max(best, Integer.parseInt(
                            info.getPermission().substring("vystormestates.limit.".length())));
                } catch (NumberFormatException ignored) {
                    // Not a number, not our permission.
                }
            }
        }
        // No matching permission falls back to plots-per-player from config.
        return best >= 0 ? best : defaultLimit;
    }

    String date(long millis) {
        java.text.SimpleDateFormat format;
        try {
            // Built for every call with Locale.ROOT and the JVM's default time zone.
            format = new java.text.SimpleDateFormat(dateFormat, java.util.Locale.ROOT);
        } catch (IllegalArgumentException invalid) {
            // Resetting the field means the warning is logged once, not on every later call.
            getLogger().warning("Invalid date-format; using dd.MM. HH:mm.");
            dateFormat = "dd.MM. HH:mm";
            format = new java.text.SimpleDateFormat(dateFormat, java.util.Locale.ROOT);
        }
        return format.format(new java.util.Date(millis));
    }

    /** An end time for a menu line shown to one player. */
    String deadline(Player player, long millis) {
        return date(millis);
    }

    // PROTECT

    private boolean allowed(Player player, Block block) {
        // Without a role the check asks for the build right.
        return allowed(player, block, Plot.Role.BUILD);
    }

    private boolean allowed(Player player, Block block, Plot.Role role) {
        // Order matters: protection off, outside any plot and the bypass permission allow
        // everything before any owner check.
        if (!enabled(this, Feature.PROTECTION)) {
            return true;
        }
        Plot plot = plots.at(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        if (plot == null) {
            return true;
        }
        if (player != null && player.hasPermission("vystormestates.bypass")) {
            return true;
        }
        // A free plot is closed to everyone but bypass while protectUnowned is on, and open to
        // everyone while it is off.
        if (!plot.owned()) {
            return !protectUnowned;
        }
        // A null player, such as a non-player remover, is refused on owned plots; the member,
        // guest and role switches are passed so plot.may can leave out what is turned off.
        return player != null && plot.may(player.getUniqueId(), role, System.currentTimeMillis(),
                enabled(this, Feature.MEMBERS), enabled(this, Feature.GUESTS),
                enabled(this, Feature.ROLES));
    }

    /** Tells the player in the action bar that the spot is protected. */
    void deny(Player player) {
        core.compat().platform().sendActionBar(player,
                lang.component(player, "protected"));
    }

    // SIGN

    private static Plot.SignAt signAt(Block block) {
        return new Plot.SignAt(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ());
    }

    private void updateSigns(Plot plot) {
        // Iterates a copy because plots.unlink below changes plot.signs during the loop.
        for (Plot.SignAt at : List.copyOf(plot.signs)) {
            World world = Bukkit.getWorld(at.world());
            // Signs in unloaded chunks are left for later; x >> 4 gives the chunk coordinate, e.g.
            // x = -17 lies in chunk -2.
            if (world == null || !world.isChunkLoaded(at.x() >> 4, at.z() >> 4)) {
                continue;
            }
            // A linked position that no longer holds a sign is unlinked; the unlink is not saved
            // here.
            if (!(world.getBlockAt(at.x(), at.y(), at.z()).getState() instanceof Sign sign)) {
                plots.unlink(at);
                continue;
            }
            SignSide side = sign.getSide(Side.FRONT);
            boolean resale = resaleEnabled && plot.forResale();
            // Example: an owned rented plot with a shown resale offer gives "sign-resale"; a free
            // plot for sale gives "sign-for-sale". Lines two and three use the keys state + "-1"
            // and state + "-2".
            String state = !plot.owned() ? (plot.mode == Plot.Mode.RENT ? "sign-for-rent" : "sign-for-sale")
                    : resale ? "sign-resale"
                    : plot.mode == Plot.Mode.RENT ? "sign-rented" : "sign-sold";
            // The sign shows the resale price while an offer is shown, else the plot's price.
            String price = money(resale ? plot.resalePrice : plot.price);
            // Sign text is written in the console's language.
            SignText.line(core.compat().platform(), side, 0, lang.component(
                    Bukkit.getConsoleSender(), "sign-title"));
            SignText.line(core.compat().platform(), side, 1, lang.component(
                    Bukkit.getConsoleSender(), "sign-name", "name", plot.name));
            SignText.line(core.compat().platform(), side, 2, lang.component(
                    Bukkit.getConsoleSender(), state + "-1", "price", price,
                    "period", Durations.format(plot.period),
                    "owner", plot.ownerName == null ? "" : plot.ownerName));
            SignText.line(core.compat().platform(), side, 3, lang.component(
                    Bukkit.getConsoleSender(), state + "-2", "price", price,
                    "period", Durations.format(plot.period),
                    "until", plot.until > 0 ? date(plot.until) : "",
                    "owner", plot.ownerName == null ? "" : plot.ownerName));
            sign.setWaxed(true); // players cannot edit the text
            // Forced, without a physics update.
            sign.update(true, false);
        }
    }

    /**
     * A sign that starts with [estate] or [plot] and names a plot on its second line becomes
     * the plot's sign. With an empty second line the plot below the sign is linked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignWrite(SignChangeEvent event) {
        if (!enabled(this, Feature.SIGNS)) {
            return;
        }
        // Only the plain text counts, trimmed and compared without case, so colored "[Estate]"
        // works too.
        Component first = SignText.line(event, 0);
        String header = first == null ? ""
                : net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(first).trim();
        if (!header.equalsIgnoreCase("[estate]") && !header.equalsIgnoreCase("[plot]")) {
            return;
        }
        Player player = event.getPlayer();
        // A non-admin's sign is cancelled, so nobody else can place a working plot sign.
        if (!player.hasPermission("vystormestates.admin")) {
            lang.send(player, "denied");
            event.setCancelled(true);
            return;
        }
        Component second = SignText.line(event, 1);
        String name = second == null ? ""
                : net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(second).trim();
        // With an empty second line the plot is looked up one block below the sign.
        Plot plot = name.isEmpty()
                ? plots.at(event.getBlock().getWorld().getName(),
                event.getBlock().getX(), event.getBlock().getY() - 1, event.getBlock().getZ())
                : plots.named(name);
        if (plot == null) {
            lang.send(player, "unknown-plot", "name", name);
            return;
        }
        plots.link(plot, signAt(event.getBlock()));
        // Saved before the rewrite, so the link survives even if the scheduled update never runs.
        save();
        // At the next tick the written line is really in the sign, updateSigns rewrites every line.
        Bukkit.getScheduler().runTask(this, () -> updateSigns(plot));
        lang.send(player, "sign-linked", "name", plot.name);
    }

    /**
     * Right-click on a linked sign: rent, buy, buy from resale or extend the own rent;
     * sneaking shows the plot info.
     */
    public void onSignClick(PlayerInteractEvent event) {
        // Only a main-hand right-click on a block; the off-hand call of the same click is ignored
        // so one click acts once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) {
            return;
        }
        if (!enabled(this, Feature.SIGNS)) {
            return;
        }
        if (!isSign(core.compat().platform(), event.getClickedBlock())) {
            return;
        }
        Plot plot = plots.bySign(signAt(event.getClickedBlock()));
        if (plot == null) {
            return;
        }
        // Cancelled as soon as the sign is a linked one, so the click does nothing else to the
        // sign.
        event.setCancelled(true);
        Player player = event.getPlayer();
        updateSigns(plot); // refresh the sign text on every click
        // Sneaking always shows info, whatever the plot's state or the player's permission.
        if (player.isSneaking()) {
            if (!off(player, Feature.INFO)) {
                info(player, plot);
            }
        } else if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
        } else {
            switch (Market.route(plot, player.getUniqueId(), resaleEnabled)) {
                // A sign click takes the plot at once, without the market's confirm dialog; take()
                // repeats every check.
                case TAKE -> take(player, plot);
                case RESALE -> offerResale(player, plot);
                case NONE -> {
                    // The owner's own rent sign extends the rent.
                    if (player.getUniqueId().equals(plot.owner)
                            && plot.mode == Plot.Mode.RENT) {
                        extend(player, plot);
                    } else if (!off(player, Feature.INFO)) {
                        info(player, plot);
                    }
                }
                default -> {
                }
            }
        }
    }

    /** Whether the block is a sign. */
    static boolean isSign(PlatformCompatInterface platform, Block block) {
        // Uses the compat layer's block state, with false as the second argument.
        return platform.getState(block, false) instanceof Sign;
    }

    Market.Settings marketSettings() {
        return marketSettings;
    }

    Market.Sort marketDefaultSort() {
        return marketSort;
    }

    boolean marketShowDistance() {
        return marketDistance;
    }

    boolean resaleEnabled() {
        return resaleEnabled;
    }

    double resaleTax() {
        return resaleTax;
    }

    boolean plotMenuEnabled() {
        return plotMenu;
    }

    boolean economyReady() {
        return eco() != null;
    }

    boolean snapshotRestored(Plot plot) {
        return restoreOnFree && snapshots.exists(plot.name);
    }

    boolean fullHeight(Plot plot) {
        org.bukkit.World world = Bukkit.getWorld(plot.world);
        // The plot must reach from the world's lowest block to its highest: for a world with min
        // height -64 and max height 320, minY ≤ -64 and maxY ≥ 319.
        return world != null && plot.minY <= world.getMinHeight()
                && plot.maxY >= world.getMaxHeight() - 1;
    }

    /** The purchase actions the market menus call back into. */
    Market.Purchases<Player> purchases() {
        // A fresh adapter on each call; every method reads the plugin's current state at call
        // time.
        return new Market.Purchases<>() {
            public void take(Player player, Plot plot) {
                EstatesPlugin.this.take(player, plot);
            }

            public void offerResale(Player player, Plot plot) {
                EstatesPlugin.this.offerResale(player, plot);
            }

            public void confirmTake(Player player, Plot plot, Runnable yes) {
                // The pre-checks repeat take()'s limit, economy, balance and rent-stacking checks,
                // so the dialog opens only when the plot could be taken at that moment; take()
                // checks again when yes is clicked.
                if (plots.ownedBy(player.getUniqueId()) >= limit(player)) {
                    lang.send(player, "limit", "max", Integer.toString(limit(player)));
                    return;
                }
                if (plot.price > 0 && eco() == null) {
                    lang.send(player, "no-economy");
                    return;
                }
                if (plot.price > 0 && !eco().has(player, plot.price)) {
                    lang.send(player, "too-poor", "price", money(plot.price));
                    return;
                }
                // Rent stacking checked before asking, never a dead dialog.
                boolean rent = plot.mode == Plot.Mode.RENT;
                // A negative extendedUntil means another period would pass the plot's max-ahead,
                // which the player is told instead of getting the dialog.
                long until = rent ? plot.extendedUntil(System.currentTimeMillis()) : 0L;
                if (rent && until < 0) {
                    lang.send(player, "max-ahead");
                    return;
                }
                confirm(player, rent ? "market-confirm-rent-title" : "market-confirm-buy-title",
                        rent ? "market-confirm-rent" : "market-confirm-buy", yes,
                        "name", plot.name, "price", money(plot.price),
                        "period", Durations.format(plot.period),
                        "ahead", Durations.format(plot.maxAhead),
                        "until", rent ? date(until) : "-",
                        "size", (plot.maxX - plot.minX + 1) + "×"
                                + (plot.maxZ - plot.minZ + 1),
                        "world", plot.world);
            }

            public boolean stillOffered(Plot plot, Plot.Mode mode, double price) {
                // Identity and exact equality: a plot deleted and recreated under the same name, a
                // changed mode or any price change counts as gone.
                return plots.named(plot.name) == plot && !plot.owned()
                        && plot.mode == mode && plot.price == price;
            }

            public void gone(Player player, Plot plot) {
                lang.send(player, "market-gone", "name", plot.name);
            }
        };
    }

    /**
     * Per player, a copy of the market filters last shown, so the market opens as it was left.
     * Dropped on quit.
     */
    private final Map<UUID, Market.State> marketStates = new HashMap<>();

    /** The player's remembered market filters, or fresh ones with the default sort. */
    Market.State marketState(Player player) {
        Market.State last = marketStates.get(player.getUniqueId());
        // A copy, so the caller can change it without touching the stored state.
        return last == null ? new Market.State(marketSort) : last.copy();
    }

    void rememberMarket(Player player, Market.State state) {
        // A copy: the open view keeps changing its own state.
        marketStates.put(player.getUniqueId(), state.copy());
    }

    /** The price the market lists: an auction's bid, or its minimum before the first bid. */
    double marketPrice(Plot plot) {
        Auctions.Auction auction = marketAuction(plot);
        // Without an auction the market's asked price; with one the leading bid, or the minimum
        // before any bid.
        return auction == null ? Market.askedPrice(plot)
                : auction.hasBid() ? auction.bid() : auction.minimum();
    }

    /** /estates market [plot]: the market is the browser, with a direct route kept. */
    void market(Player player, String[] args) {
        if (off(player, Feature.MARKET)) {
            return;
        }
        if (args.length < 2) {
            MarketMenu.open(this, player);
            return;
        }
        Plot plot = plots.named(args[1]);
        if (plot == null) {
            lang.send(player, "unknown-plot", "name", args[1]);
            return;
        }
        // A direct /estates market <plot> opens the detail with a fresh default-sort state, not
        // the remembered one.
        MarketMenu.detail(this, player, plot, new Market.State(marketSort));
    }

    /**
     * A chat message with a market button when a player walks into a plot on offer,
     * once per plot per ten minutes.
     */
    private void enterButton(Player player, Plot plot) {
        if (!marketEnterButton || !player.hasPermission("vystormestates.use")) {
            return;
        }
        // Plots with no buy or resale route for this player get no button.
        if (Market.route(plot, player.getUniqueId(), resaleEnabled) == Market.Route.NONE) {
            return;
        }
        long now = System.currentTimeMillis();
        Map.Entry<String, Long> last = enterButtons.get(player.getUniqueId());
        // 10 × 60,000 ms = 600,000 ms. Only the last plot per player is remembered: entering A,
        // then B, then A again a minute later shows the button again.
        if (last != null && last.getKey().equals(plot.name)
                && now - last.getValue() < 10L * 60_000L) {
            return;
        }
        enterButtons.put(player.getUniqueId(), Map.entry(plot.name, now));
        // The chat line is followed by a clickable button that runs /estates market <plot>, with a
        // hover text.
        core.compat().platform().sendMessage(player,
                lang.component(player, "market-enter-chat", "name", plot.name,
                        "price", money(Market.askedPrice(plot)))
                        .append(Component.space())
                        .append(lang.component(player, "market-enter-button")
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent
                                        .runCommand("/estates market " + plot.name))
                                .hoverEvent(net.kyori.adventure.text.event.HoverEvent
                                        .showText(lang.component(player, "market-enter-hover",
                                                "name", plot.name)))));
    }

    boolean resaleAllowed(Player player, Plot plot) {
        // Needs the RESALE switch, the resell permission and the plot's own rule for rented plots.
        return resaleEnabled && player.hasPermission("vystormestates.resell")
                && plot.mayResell(resaleRented);
    }

    /**
     * Asks the buyer to confirm a resale. Seller and price are fixed when asking and checked
     * again when the buyer confirms.
     */
    private void offerResale(Player buyer, Plot plot) {
        if (plots.ownedBy(buyer.getUniqueId()) >= limit(buyer)) {
            lang.send(buyer, "limit", "max", Integer.toString(limit(buyer)));
            return;
        }
        if (eco() == null) {
            lang.send(buyer, "no-economy");
            return;
        }
        // Seller and price are captured now; buyResale compares them with the plot when yes is
        // clicked, so a changed offer is refused.
        java.util.UUID seller = plot.owner;
        double price = plot.resalePrice;
        confirm(buyer, "resale-confirm-title",
                plot.mode == Plot.Mode.RENT ? "resale-confirm-rent" : "resale-confirm-buy",
                () -> buyResale(buyer, plot, seller, price),
                "name", plot.name, "owner", plot.ownerName,
                "price", money(price),
                "until", plot.until > 0 ? date(plot.until) : "-");
    }

    private void buyResale(Player buyer, Plot plot, java.util.UUID seller, double price) {
        // A dialog answer can arrive after the buyer left; then nothing happens.
        if (!buyer.isOnline()) {
            return;
        }
        if (!buyer.hasPermission("vystormestates.use")) {
            // The permission can be revoked while the buy dialog is open.
            lang.send(buyer, "denied");
            return;
        }
        if (restoring.containsKey(plot.name.toLowerCase(java.util.Locale.ROOT))) {
            lang.send(buyer, "restoring", "name", plot.name);
            return;
        }
        long now = System.currentTimeMillis();
        // Any change since the dialog opened counts as gone: feature off, plot replaced, world
        // unloaded, offer withdrawn, new owner, new price, lapsed rent or rented plots no longer
        // resellable.
        if (!resaleEnabled || plots.named(plot.name) != plot
                || Bukkit.getWorld(plot.world) == null || !plot.forResale() || !seller.equals(plot.owner)
                || plot.resalePrice != price || plot.expired(now)
                || !plot.mayResell(resaleRented)) {
            lang.send(buyer, "resale-gone", "name", plot.name);
            return;
        }
        if (buyer.getUniqueId().equals(seller)) {
            // Checked before payment, so no money moves.
            return; // nobody buys their own plot
        }
        if (plots.ownedBy(buyer.getUniqueId()) >= limit(buyer)) {
            lang.send(buyer, "limit", "max", Integer.toString(limit(buyer)));
            return;
        }
        // The buyer pays first; the seller then gets Plot.sellerShare of the price with resaleTax.
        if (!pay(buyer, price)) {
            return;
        }
        String sellerName = plot.ownerName;
        double share = Plot.sellerShare(price, resaleTax);
        OfflinePlayer paidTo = Bukkit.getOfflinePlayer(seller);
        // When the seller cannot be paid, the buyer's money goes back and the plot stays with the
        // seller.
        if (!refund(paidTo, share)) {
            refund(buyer, price); // the plot did not change hands yet, so the payment is undone
            lang.send(buyer, "failed");
            return;
        }
        // The hand-over happens only after both payments went through.
        plot.handOver(buyer.getUniqueId(), buyer.getName());
        warned.remove(plot.name.toLowerCase(java.util.Locale.ROOT));
        save();
        updateSigns(plot);
        getLogger().info("Plot " + plot.name + " resold by " + sellerName
                + " to " + buyer.getName() + " for " + Money.plain(price)
                + " (seller got " + Money.plain(share) + ").");
        lang.send(buyer, "resale-bought", "name", plot.name,
                "owner", sellerName, "price", money(price));
        Player online = paidTo.getPlayer();
        if (online != null) {
            lang.send(online, "resale-sold", "name", plot.name,
                    "player", buyer.getName(), "price", money(share));
        }
    }

    /** /estates resell: offer the plot for a price, or withdraw the offer. */
    private void resell(Player player, Plot plot, String value) {
        if (!resaleEnabled) {
            lang.send(player, "feature-off");
            return;
        }
        if (!player.hasPermission("vystormestates.resell")) {
            lang.send(player, "denied");
            return;
        }
        // "off" withdraws by setting the price to 0, after checking that an offer is shown.
        if (value.equalsIgnoreCase("off")) {
            if (!plot.forResale()) {
                lang.send(player, "resale-not-offered", "name", plot.name);
                return;
            }
            plot.resalePrice = 0;
            save();
            updateSigns(plot);
            lang.send(player, "resale-withdrawn", "name", plot.name);
            return;
        }
        // The rented-plot rule is checked before any price parsing, so the answer explains why.
        if (!plot.mayResell(resaleRented)) {
            lang.send(player, "resale-no-rented");
            return;
        }
        if (eco() == null) {
            lang.send(player, "no-economy");
            return;
        }
        double price;
        try {
            // A comma decimal works: "1500,5" is read as 1500.5.
            price = Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException wrong) {
            lang.send(player, "usage-resell");
            return;
        }
        // !(price > 0) also catches NaN; "Infinity" parses and is refused separately.
        if (!(price > 0) || Double.isInfinite(price)) {
            lang.send(player, "usage-resell");
            return;
        }
        // Example: a max price of 5,000 refuses an offer of 6,000; a max of 0 means no limit.
        if (resaleMaxPrice > 0 && price > resaleMaxPrice) {
            lang.send(player, "resale-too-expensive", "max", money(resaleMaxPrice));
            return;
        }
        // Only a first offer notifies the watchers; changing the price of a shown offer does not.
        boolean newOffer = !plot.forResale();
        plot.resalePrice = price;
        save();
        updateSigns(plot);
        if (newOffer) {
            announceAvailable(plot, price, true, player.getUniqueId());
        }
        lang.send(player, "resale-offered", "name", plot.name,
                "price", money(price), "share", money(Plot.sellerShare(price, resaleTax)));
    }

    /**
     * Asks for the resale price in a Core dialog. The dialog callback only collects text;
     * parsing, permission checks and owner action invocation remain in resell().
     */
    void promptResale(Player player, Plot plot) {
        if (off(player, Feature.RESALE)) {
            return;
        }
        // The text goes through ownerAction as {"resell", text, plot}, so ownerCommand's switch,
        // permission and owner checks run again; an empty answer fails to parse and gets the usage
        // message.
        dialogs().prompt(this, player,
                lang.ref("resale-prompt-title"), lang.ref("resale-prompt"), "",
                text -> ownerAction(player, "resell", text.trim(), plot.name),
                () -> { }, OfflinePlayer::isOnline);
    }

    Lang lang() {
        return lang;
    }

    /**
     * Builds the Estates panel menus through Core's panel service. Without it this returns
     * false and the chest menus are used.
     */
    private boolean registerPanels() {
        try {
            // Built and registered in one step; any runtime failure on the way means chest menus.
            panelMenus = new EstatesPanels(this, core.gui().panels());
            panelMenus.register();
            return true;
        } catch (RuntimeException failure) {
            // A partly registered panel set is unregistered before giving up, so no half menu
            // remains.
            if (panelMenus != null) {
                panelMenus.unregister();
                panelMenus = null;
            }
            getLogger().log(Level.FINE, "Panels unavailable; using chest menus", failure);
            return false;
        }
    }

    boolean openPlotPanel(Player player, Plot plot, boolean members) {
        // False tells the caller to open the chest menu instead; a failure of the panel service
        // also returns false.
        if (panelMenus == null) {
            return false;
        }
        try {
            return panelMenus.openPlots(player, plot, members);
        } catch (RuntimeException failure) {
            getLogger().log(Level.FINE, "Plot panel unavailable; using chest menu", failure);
            return false;
        }
    }

    boolean openMarketPanel(Player player, Plot plot, Market.State state) {
        if (panelMenus == null) {
            return false;
        }
        try {
            return panelMenus.openMarket(player, plot, state);
        } catch (RuntimeException failure) {
            getLogger().log(Level.FINE, "Market panel unavailable; using chest menu", failure);
            return false;
        }
    }

    boolean openGuestsPanel(Player player, Plot plot) {
        if (panelMenus == null) {
            return false;
        }
        try {
            return panelMenus.openGuests(player, plot);
        } catch (RuntimeException failure) {
            getLogger().log(Level.FINE, "Guest panel unavailable; using chest menu", failure);
            return false;
        }
    }

    java.util.Collection<Plot> plotList() {
        return plots.all();
    }

    Plot plotNamed(String name) {
        return plots.named(name);
    }

    void ownerAction(Player player, String sub, String... rest) {
        // Example: ("transfer", "name", "plot1") becomes {"transfer", "name", "plot1"}, the same
        // array a typed command gives ownerCommand.
        String[] args = new String[rest.length + 1];
        args[0] = sub;
        System.arraycopy(rest, 0, args, 1, rest.length);
        ownerCommand(player, sub, args);
    }

    double leaveRefund(Plot plot) {
        // The fraction is chosen by mode: refundFraction for rent, sellFraction for bought plots.
        return plot.refund(System.currentTimeMillis(),
                plot.mode == Plot.Mode.RENT ? refundFraction : sellFraction);
    }

    /** Leaving or selling is destructive, so the menu asks first. */
    void confirmLeave(Player player, Plot plot) {
        if (off(player, Feature.LEAVE)) {
            return;
        }
        // The refund shown is computed when asking; the one paid is computed again in ownerCommand
        // when confirmed, so it can be lower if time passed.
        confirm(player, "leave-confirm-title", "leave-confirm",
                () -> ownerAction(player, plot.mode == Plot.Mode.RENT ? "leave" : "sell", plot.name),
                "name", plot.name, "refund", money(leaveRefund(plot)));
    }

    /** Resigning gives up the membership for good, so the menu asks first. */
    void confirmResign(Player player, Plot plot) {
        if (off(player, Feature.MEMBERS)) {
            return;
        }
        // The answer goes through resign(), which repeats the switch, permission and membership
        // checks.
        confirm(player, "resign-confirm-title", "resign-confirm",
                () -> resign(player, new String[]{"resign", plot.name}), "name", plot.name);
    }

    /** Asks for a new member's name in a Core dialog. */
    void promptMember(Player player, Plot plot) {
        if (off(player, Feature.MEMBERS)) {
            return;
        }
        // The name goes through ownerAction as "add", so the owner check runs again on answering.
        promptName(player, "member", name -> ownerAction(player, "add", name, plot.name),
                () -> { });
    }

    /**
     * Asks for a player's name in a Core dialog titled by the "<key>-prompt-title" and
     * "<key>-prompt" messages. Blank input is ignored, otherwise the trimmed name goes on; then
     * runs whether answered or closed.
     */
    private void promptName(Player player, String key, java.util.function.Consumer<String> named,
                            Runnable then) {
        dialogs().prompt(this, player,
                lang.ref(key + "-prompt-title"), lang.ref(key + "-prompt"), "",
                text -> {
            // Blank input does not call the consumer; then still runs, so a menu can reopen either
            // way.
            if (!text.isBlank()) {
                named.accept(text.trim());
            }
            then.run();
        }, then, OfflinePlayer::isOnline);
    }

    /** Asks for a guest's name in a Core dialog; the guest gets the chosen duration. */
    void promptGuest(Player player, Plot plot, String duration) {
        promptGuest(player, plot, duration, () -> { });
    }

    /** The same, then runs {@code then} whether answered or closed, so a menu can reopen. */
    void promptGuest(Player player, Plot plot, String duration, Runnable then) {
        if (off(player, Feature.GUESTS)) {
            return;
        }
        // guest() resolves the name and checks the rights again.
        promptName(player, "guest",
                name -> guest(player, new String[]{"guest", name, duration, plot.name}), then);
    }

    /**
     * Asks whom the plot goes to: the Core's player picker when it has one, else a name prompt.
     * Both menus pass true; the name goes to transfer, which checks the switch and the owner.
     */
    void pickManagerTarget(Player player, Plot plot, boolean transfer) {
        // With Core's player picker the choice goes straight to "transfer"; otherwise a name
        // prompt sends the same action.
        if (CoreApi.has("player-picker")) {
            EstatesPicks.manager(this, player, plot, "transfer-prompt-title",
                    name -> ownerAction(player, "transfer", name, plot.name));
            return;
        }
        promptName(player, "transfer", name -> ownerAction(player, "transfer", name, plot.name),
                () -> { });
    }

    void confirm(Player player, String titleKey, String messageKey,
                 Runnable yes, Object... entries) {
        // One yes button that runs the action; closing the dialog does nothing. The same
        // placeholders fill title and message.
        dialogs().open(this, player, new DialogRequest(
                lang.component(player, titleKey, entries),
                List.of(DialogBody.plainMessage(lang.component(player, messageKey, entries))),
                List.of(), List.of(new DialogButton(lang.component(player, "confirm-yes"),
                (who, response) -> yes.run())),
                OfflinePlayer::isOnline, () -> { }));
    }

    DialogInterface dialogs() {
        return core.dialogs();
    }

    private void take(Player player, Plot plot) {
        // Each check below happens at click time, since the plot may have changed since the sign
        // or dialog was shown.
        if (!player.isOnline()) {
            return; // an old sign reply is allowed to arrive late, but can no longer act
        }
        if (!player.hasPermission("vystormestates.use")) {
            // The player can be demoted while the sign reply is in flight.
            lang.send(player, "denied");
            return;
        }
        if (restoring.containsKey(plot.name.toLowerCase(java.util.Locale.ROOT))) {
            // A previous owner's blocks are still being rebuilt, handing over
            // now would let the restore overwrite the new owner's work.
            lang.send(player, "restoring", "name", plot.name);
            return;
        }
        // A plot in a running auction is not for sale here.
        if (auctions != null && auctions.running(plot.name)) {
            lang.send(player, "auction.running", "name", plot.name);
            return;
        }
        // Identity against the registered plot catches a plot deleted or recreated meanwhile; an
        // unloaded world also counts as gone.
        if (plots.named(plot.name) != plot || plot.owned() || (Bukkit.getWorld(plot.world) == null)) {
            lang.send(player, "market-gone", "name", plot.name);
            return;
        }
        if (plots.ownedBy(player.getUniqueId()) >= limit(player)) {
            lang.send(player, "limit", "max", Integer.toString(limit(player)));
            return;
        }
        long now = System.currentTimeMillis();
        // Renting must fit one period within max-ahead, else nothing is charged.
        if (plot.mode == Plot.Mode.RENT && plot.extendedUntil(now) < 0) {
            lang.send(player, "max-ahead");
            return;
        }
        // Payment comes last, so a failed payment leaves the plot untouched.
        if (!pay(player, plot.price)) {
            return;
        }
        // The new owner starts clean: members, guests and roles of the previous owner are cleared.
        plot.owner = player.getUniqueId();
        plot.ownerName = player.getName();
        plot.members.clear();
        plot.guests.clear();
        plot.roles.clear();
        // Rent runs for one period from now; a bought plot stores 0 as its end.
        plot.recordPayment(plot.mode == Plot.Mode.RENT ? now + plot.period : 0L, plot.price);
        save();
        updateSigns(plot);
        if (plot.mode == Plot.Mode.RENT) {
            lang.send(player, "rented", "name", plot.name,
                    "price", money(plot.price), "until", date(plot.until));
        } else {
            lang.send(player, "bought", "name", plot.name, "price", money(plot.price));
        }
    }

    private void extend(Player player, Plot plot) {
        // next is computed before payment; a negative value means the extra period would pass
        // max-ahead and nothing is charged.
        long next = plot.extendedUntil(System.currentTimeMillis());
        if (next < 0) {
            lang.send(player, "max-ahead");
            return;
        }
        if (!pay(player, plot.price)) {
            return;
        }
        plot.recordPayment(next, plot.price);
        // Paid again, so the owner can be warned once more before the new end.
        warned.remove(plot.name.toLowerCase(java.util.Locale.ROOT));
        save();
        updateSigns(plot);
        lang.send(player, "extended", "name", plot.name,
                "price", money(plot.price), "until", date(plot.until));
    }

    // INFO

    /** A plot's details in chat. */
    private void info(CommandSender to, Plot plot) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (java.util.UUID member : plot.members) {
            OfflinePlayer cached = Bukkit.getOfflinePlayer(member);
            String name = cached.getName();
            // An unknown member shows as the first 8 characters of the UUID.
            names.add(name == null ? member.toString().substring(0, 8) : name);
        }
        lang.send(to, "info",
                "name", plot.name,
                "mode", plot.mode == Plot.Mode.RENT ? lang.plain(to, "mode-rent") : lang.plain(to, "mode-buy"),
                "price", money(plot.price),
                "period", Durations.format(plot.period),
                "owner", plot.owned() ? plot.ownerName : "-",
                "until", plot.until > 0 ? date(plot.until) : "-",
                "members", names.isEmpty() ? "-" : String.join(", ", names),
                "size", (plot.maxX - plot.minX + 1) + "×"
                        + (plot.maxY - plot.minY + 1) + "×" + (plot.maxZ - plot.minZ + 1));
        if (resaleEnabled && plot.forResale()) {
            lang.send(to, "info-resale", "name", plot.name,
                    "owner", plot.ownerName, "price", money(plot.resalePrice));
        }
        auctionLine(to, plot.name);
        lang.send(to, "info-bounds", "world", plot.world,
                "min", plot.minX + ", " + plot.minY + ", " + plot.minZ,
                "max", plot.maxX + ", " + plot.maxY + ", " + plot.maxZ);
    }

    // TICK

    private void tick() {
        // With PLOTS off the whole tick does nothing: no auctions settle, no rent lapses and no
        // warnings.
        if (!enabled(this, Feature.PLOTS)) {
            return; // nothing lapses and no one is warned while plots are off
        }
        long now = System.currentTimeMillis();
        // Auctions settle first, so a plot won now is already owned when the loop below looks at
        // it.
        if (auctionsEnabled()) {
            settleAuctions(now);
        }
        boolean changed = false;
        for (Plot plot : plots.all()) {
            // Guests lapse on their own time, rent or sale plot alike: a day
            // guest must not outlive the day because the owner keeps renting.
            if (plot.expireGuests(now)) {
                changed = true;
            }
            // Each plot takes at most one branch per tick: lapsed, then inactive, then warning.
            if (plot.expired(now)) {
                Player owner = Bukkit.getPlayer(plot.owner);
                // Short-circuit order: no payment is tried unless the plot's flag and the
                // AUTO_RENEW switch are both on.
                if (plot.autoRenew && enabled(this, Feature.AUTO_RENEW) && autoRenew(plot)) {
                    if (owner != null) {
                        lang.send(owner, "auto-renewed", "name", plot.name,
                                "price", money(plot.price), "until", date(plot.until));
                    }
                    updateSigns(plot);
                } else {
                    if (owner != null) {
                        lang.send(owner, "expired", "name", plot.name);
                    }
                    getLogger().info("Rent of plot " + plot.name + " by " + plot.ownerName + " ended.");
                    free(plot);
                }
                changed = true;
            } else if (plot.owned() && enabled(this, Feature.INACTIVE)
                    && plot.abandoned(lastSeen(plot), now, freeInactiveAfter)) {
                // A permanently absent claim blocks the world as much as a lapsed one. A member
                // still showing up keeps the timer alive, which is the point.
                getLogger().info("Plot " + plot.name + " of " + plot.ownerName
                        + " is free again: nobody of owner and members was online for "
                        + Durations.format(freeInactiveAfter) + ".");
                free(plot);
                changed = true;
            } else if (enabled(this, Feature.RENT_WARNINGS) && plot.endsSoon(now, warnBefore)) {
                Player owner = Bukkit.getPlayer(plot.owner);
                String key = plot.name.toLowerCase(java.util.Locale.ROOT);
                // warned keeps one owner per plot, so the warning is sent once until the entry is
                // dropped.
                if (owner != null && !owner.getUniqueId().equals(warned.get(key))) {
                    warned.put(key, owner.getUniqueId());
                    lang.send(owner, "expires-soon", "name", plot.name, "until", date(plot.until));
                }
            }
        }
        // One save for all changes of this tick, only when something changed.
        if (changed) {
            save();
        }
    }

    /**
     * The most recent sign of life of owner or a member: now when one is online, 0 when
     * unknown or when freeing inactive plots is off.
     */
    private long lastSeen(Plot plot) {
        // Off means 0, so no plot can look abandoned.
        if (freeInactiveAfter <= 0) {
            return 0L;
        }
        long latest = 0L;
        java.util.List<UUID> people = new java.util.ArrayList<>(plot.members);
        // The owner is checked along with the members; any one online counts as seen now.
        people.add(plot.owner);
        for (java.util.UUID id : people) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(id);
            if (player.isOnline()) {
                return System.currentTimeMillis();
            }
            long seen = player.getLastPlayed();
            if (seen <= 0) {
                return 0L; // never played, count it as unknown, not as long gone
            }
            // The latest time anyone played: owner last seen 10 days ago and a member 2 days ago
            // gives the member's time.
            latest = Math.max(latest, seen);
        }
        return latest;
    }

    /** A player who comes back can be warned again. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Drops every warning entry naming this player, so each plot can warn them again.
        warned.values().removeIf(event.getPlayer().getUniqueId()::equals);
    }

    /**
     * Pays the next period from the owner's balance as if the rent had been paid
     * by hand. Reports failure when there is no economy, the owner cannot pay, or
     * the plot may not stack another rent period.
     */
    private boolean autoRenew(Plot plot) {
        // A renewal that would pass max-ahead fails before any money is touched.
        long next = plot.extendedUntil(System.currentTimeMillis());
        if (next < 0) {
            return false;
        }
        Money eco = eco();
        OfflinePlayer owner = Bukkit.getOfflinePlayer(plot.owner);
        // A free plot renews without an economy; a paid one needs an economy, enough balance and a
        // withdraw that succeeds, else the plot is freed by tick.
        if (plot.price > 0 && (eco == null || !eco.has(owner, plot.price)
                || !eco.withdraw(owner, plot.price))) {
            return false;
        }
        // No save here: tick saves once after the loop.
        plot.recordPayment(next, plot.price);
        warned.remove(plot.name.toLowerCase(java.util.Locale.ROOT));
        getLogger().info("Rent of plot " + plot.name + " by " + plot.ownerName
                + " renewed automatically.");
        return true;
    }

    private void free(Plot plot) {
        // The previous owner is kept so announceAvailable can pass it as seller.
        java.util.UUID previous = plot.owner;
        plot.clearOwner();
        warned.remove(plot.name.toLowerCase(java.util.Locale.ROOT));
        updateSigns(plot);
        // Tell the watchers the plot is free again.
        announceAvailable(plot, plot.price, false, previous);
        // free() itself does not save; every caller saves afterwards.
        if (restoreOnFree && snapshots.exists(plot.name)) {
            restore(plot, null);
        }
    }

    private void restore(Plot plot, CommandSender report) {
        org.bukkit.World world = Bukkit.getWorld(plot.world);
        // Without the plot's world loaded nothing is queued, and a reporting sender gets no answer
        // either.
        if (world == null) {
            return;
        }
        try {
            PlotSnapshot.Restore job = new PlotSnapshot.Restore(world, snapshots.load(plot.name),
                    block -> {
                        // The filter runs per block at rebuild time: a block is written only while
                        // the plot still exists under that name and the block lies in that same
                        // plot object, so a deleted or reshaped plot is not overwritten.
                        Plot current = plots.named(plot.name);
                        // Only blocks that still belong to this same plot are restored.
                        return current != null
                                && plots.at(plot.world, block.getX(), block.getY(), block.getZ())
                                == current;
                    });
            // A second restore of the same plot replaces the first: the old job is taken out of
            // the queue.
            PlotSnapshot.Restore previous = restoring.put(
                    plot.name.toLowerCase(java.util.Locale.ROOT), job);
            if (previous != null) {
                restores.remove(previous);
            }
            restores.add(job);
            if (report != null) {
                lang.send(report, "restoring", "name", plot.name);
            }
        } catch (java.io.IOException failure) {
            getLogger().log(Level.WARNING, "Could not load snapshot of plot " + plot.name, failure);
            if (report != null) {
                lang.send(report, "failed");
            }
        }
    }

    private void restoreStep() {
        // Only the head of the queue runs; step returns true when it has placed its last block.
        if (restores.isEmpty()) {
            return;
        }
        // While SNAPSHOTS is off the queue is kept as it is and resumes when turned on.
        if (!enabled(this, Feature.SNAPSHOTS)) {
            // Switched off: the queued rebuilds wait.
            return;
        }
        if (restores.getFirst().step(restoreBlocksPerTick)) {
            PlotSnapshot.Restore done = restores.removeFirst();
            // Removed by identity, so a newer job for the same plot stays registered.
            restoring.values().removeIf(job -> job == done);
        }
    }

    // PARTICLE

    void show(Player player, String[] args) {
        if (off(player, Feature.BORDER)) {
            return;
        }
        // The plot is the optional word after the sub-command, else the one under the player.
        Plot plot = target(player, args, 1);
        if (plot != null) {
            showBorder(player, plot);
        }
    }

    void showBorder(Player player, Plot plot) {
        if (off(player, Feature.BORDER)) {
            return;
        }
        if (!plot.world.equals(player.getWorld().getName())) {
            lang.send(player, "other-world");
            return;
        }
        // Drawn at the player's feet plus 0.2, not at the plot's height, so the outline is in
        // view.
        double y = player.getLocation().getY() + 0.2;
        // The far edges add 1 so the line runs along the outer faces of the border blocks: minX 0
        // and maxX 9 give x0 0 and x1 10.
        double x0 = plot.minX, x1 = plot.maxX + 1.0, z0 = plot.minZ, z1 = plot.maxZ + 1.0;
        java.util.List<Point3> points = new java.util.ArrayList<>();
        // Two points per block, between 4 and 200: a 10-block edge gets 20, a 1-block edge 4, a
        // 150-block edge 200.
        int perEdgeX = (int) Math.clamp((x1 - x0) * 2.0, 4, 200);
        int perEdgeZ = (int) Math.clamp((z1 - z0) * 2.0, 4, 200);
        java.util.function.BiFunction<Double, Double, Point3> p =
                (x, z) -> new Point3(x, y, z);
        points.addAll(core.particle().paths().line(p.apply(x0, z0), p.apply(x1, z0), perEdgeX));
        points.addAll(core.particle().paths().line(p.apply(x1, z0), p.apply(x1, z1), perEdgeZ));
        points.addAll(core.particle().paths().line(p.apply(x1, z1), p.apply(x0, z1), perEdgeX));
        points.addAll(core.particle().paths().line(p.apply(x0, z1), p.apply(x0, z0), perEdgeZ));
        // One dust color for owned plots, another for free ones, at size 1.4.
        Particle.DustOptions dust = new Particle.DustOptions(
                plot.owned() ? org.bukkit.Color.fromRGB(0xE3B04B) : org.bukkit.Color.fromRGB(0x3A7D44),
                1.4f);
        // One-element arrays, so the lambda can count its runs and cancel its own task.
        int[] runs = {0};
        BukkitTask[] handle = new BukkitTask[1];
        handle[0] = tasks.timer(0L, 10L, () -> {
            // Shown 20 times, then cancelled; cancelled at once when the player goes offline.
            if (!player.isOnline() || runs[0]++ >= 20) {
                handle[0].cancel();
                return;
            }
            core.particle().visuals().particles(player, Particle.DUST, points, dust);
        });
        lang.send(player, "showing", "name", plot.name);
    }

    // MESSAGES

    @EventHandler
    public void onEnter(RegionEnterEvent event) {
        // Only regions of kind "estate" are this plugin's; their id is the plot name.
        if (!"estate".equals(event.region().kind())) {
            return;
        }
        Plot plot = plots.named(event.region().id());
        if (plot == null) {
            return;
        }
        Player player = event.getPlayer();
        // A market button for plots on offer.
        enterButton(player, plot);
        if (!enterMessages) {
            return;
        }
        /*
         * One message, the most relevant: the resale price of a claimed plot that
         * is on offer, otherwise the greeting for a claimed plot, its price for a free one.
         */
        if (plot.owned() && resaleEnabled && plot.forResale()) {
            core.compat().platform().sendActionBar(player, lang.component(player, "enter-resale",
                    "name", plot.name, "owner", plot.ownerName,
                    "price", money(plot.resalePrice)));
        } else if (plot.owned() && greetingsOn && plot.greeting != null) {
            core.compat().platform().sendActionBar(player, lang.component(player, "enter-greeting",
                    "name", plot.name, "owner", plot.ownerName,
                    "greeting", net.kyori.adventure.text.Component.text(plot.greeting)));
        } else if (plot.owned()) {
            core.compat().platform().sendActionBar(player, lang.component(player, "enter-owned",
                    "name", plot.name, "owner", plot.ownerName));
        } else {
            core.compat().platform().sendActionBar(player, lang.component(player,
                    plot.mode == Plot.Mode.RENT ? "enter-rent" : "enter-buy",
                    "name", plot.name, "price", money(plot.price),
                    "period", Durations.format(plot.period)));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        java.util.UUID player = event.getPlayer().getUniqueId();
        // Every per-player map is cleared on quit, so they hold only online players.
        enterButtons.remove(player);
        marketStates.remove(player);
        if (panelMenus != null) {
            panelMenus.forget(player);
        }
        selections.remove(player);
        warned.values().removeIf(player::equals);
    }

    // PROTECT

    void handleBlockEvents(EventStages stages) {
        // Protection decides at PROTECT; unlinking a broken sign is a separate OBSERVE handler.
        stages.handle(this, BlockBreakEvent.class, EventStage.PROTECT, this::onBreak);
        stages.handle(this, BlockBreakEvent.class, EventStage.OBSERVE, this::onSignBroken);
        stages.handle(this, BlockPlaceEvent.class, EventStage.PROTECT, this::onPlace);
    }

    void handleSharedEvents(EventStages stages) {
        // onUse and onSignClick share PlayerInteractEvent; onUse skips linked signs, so a sign
        // click is handled only by onSignClick.
        stages.handle(this, PlayerInteractEvent.class, EventStage.PROTECT, this::onUse);
        stages.handle(this, PlayerInteractEvent.class, EventStage.ACT, true, this::onSignClick);
        stages.handle(this, PlayerInteractEntityEvent.class, EventStage.PROTECT, this::onEntityUse);
        stages.handle(this, PlayerBucketEmptyEvent.class, EventStage.PROTECT, this::onBucketEmpty);
        stages.handle(this, PlayerBucketFillEvent.class, EventStage.PROTECT, this::onBucketFill);
        stages.handle(this, org.bukkit.event.inventory.InventoryOpenEvent.class,
                EventStage.PROTECT, this::onInventoryOpen);
        stages.handle(this, org.bukkit.event.inventory.InventoryClickEvent.class,
                EventStage.PROTECT, this::onInventoryClick);
        stages.handle(this, org.bukkit.event.inventory.InventoryDragEvent.class,
                EventStage.PROTECT, this::onInventoryDrag);
        stages.handle(this, org.bukkit.event.entity.EntityDamageByEntityEvent.class,
                EventStage.PROTECT, this::onHit);
        stages.handle(this, org.bukkit.event.hanging.HangingBreakByEntityEvent.class,
                EventStage.PROTECT, this::onHangingBreak);
        stages.handle(this, org.bukkit.event.vehicle.VehicleDamageEvent.class,
                EventStage.PROTECT, this::onVehicleDamage);
        stages.handle(this, org.bukkit.event.vehicle.VehicleDestroyEvent.class,
                EventStage.PROTECT, this::onVehicleDestroy);
        stages.handle(this, org.bukkit.event.entity.EntityExplodeEvent.class,
                EventStage.PROTECT, this::onEntityExplode);
        stages.handle(this, org.bukkit.event.block.BlockExplodeEvent.class,
                EventStage.PROTECT, this::onBlockExplode);
        stages.handle(this, org.bukkit.event.block.BlockFromToEvent.class,
                EventStage.PROTECT, this::onFlow);
        stages.handle(this, org.bukkit.event.block.BlockPistonExtendEvent.class,
                EventStage.PROTECT, this::onPistonExtend);
        stages.handle(this, org.bukkit.event.block.BlockPistonRetractEvent.class,
                EventStage.PROTECT, this::onPistonRetract);
    }

    public void onBreak(BlockBreakEvent event) {
        if (!enabled(this, Feature.PROTECTION)) {
            return;
        }
        Block block = event.getBlock();
        // Only the linked plot sign is protected, not every sign.
        if (isSign(core.compat().platform(), block) && plots.bySign(signAt(block)) != null) {
            if (!event.getPlayer().hasPermission("vystormestates.admin")) {
                event.setCancelled(true);
                deny(event.getPlayer());
            }
            return;
        }
        // A container needs both rights: a player with build but no container right cannot break a
        // chest and so spill its contents.
        if (!allowed(event.getPlayer(), block)
                // A builder the owner gave no storage right must not empty a chest either.
                || (holdsInventory(core.compat().platform(), block)
                && !allowed(event.getPlayer(), block, Plot.Role.CONTAINER))) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    /** A broken plot sign is unlinked from its plot. */
    public void onSignBroken(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Only a sign linked to a plot is unlinked, and the change is saved at once.
        if (!isSign(core.compat().platform(), block) || plots.bySign(signAt(block)) == null) {
            return;
        }
        plots.unlink(signAt(block));
        save();
    }

    public void onPlace(BlockPlaceEvent event) {
        // Placing needs the build right.
        if (!allowed(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    public void onUse(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // Physical triggers, clicks on interactable blocks and uses of non-block items count.
        boolean relevant = event.getAction() == Action.PHYSICAL
                || event.getAction() == Action.RIGHT_CLICK_BLOCK
                && (block.getType().isInteractable()
                || event.getItem() != null && !event.getItem().getType().isBlock());
        if (!relevant || isSign(core.compat().platform(), block)
                && plots.bySign(signAt(block)) != null) {
            return; // linked signs are handled by onSignClick
        }
        // The needed right depends on the block: containers, doors and switches, or build for the
        // rest.
        Plot.Role right = interactionRole(core.compat().platform(), block);
        if (!allowed(event.getPlayer(), block, right)) {
            event.setCancelled(true);
            // A pressure plate is walked on, not clicked: warning would be pure noise.
            if (event.getAction() != Action.PHYSICAL) {
                deny(event.getPlayer());
            }
        } else if (right != Plot.Role.BUILD && !allowed(event.getPlayer(), block)) {
            event.setUseItemInHand(org.bukkit.event.Event.Result.DENY);
        }
    }

    static boolean holdsInventory(PlatformCompatInterface platform, Block block) {
        return platform.getState(block, false) instanceof org.bukkit.inventory.InventoryHolder;
    }

    /** The right a block interaction needs: container, visitor for doors and switches, else build. */
    static Plot.Role interactionRole(PlatformCompatInterface platform, Block block) {
        // The ender chest counts as a container though it has no block inventory.
        if (holdsInventory(platform, block) || block.getType() == org.bukkit.Material.ENDER_CHEST) {
            return Plot.Role.CONTAINER;
        }
        org.bukkit.block.data.BlockData data = block.getBlockData();
        // Openable blocks (doors, trapdoors, gates), switches and pressure plates need only the
        // visitor right.
        return data instanceof org.bukkit.block.data.Openable
                || data instanceof org.bukkit.block.data.type.Switch
                || org.bukkit.Tag.PRESSURE_PLATES.isTagged(block.getType())
                ? Plot.Role.VISITOR : Plot.Role.BUILD;
    }

    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Emptying a bucket needs the build right at the event's block.
        if (!allowed(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    /** Inventories in a plot need the container right; a double chest on both halves. */
    private boolean inventoryAllowed(Player player, org.bukkit.inventory.InventoryHolder holder) {
        // A double chest is allowed only when both halves are, so a chest reaching over a plot
        // border needs the right on both sides.
        if (holder instanceof org.bukkit.block.DoubleChest chest) {
            return inventoryAllowed(player, chest.getLeftSide())
                    && inventoryAllowed(player, chest.getRightSide());
        }
        if (holder instanceof org.bukkit.block.BlockState block) {
            return allowed(player, block.getBlock(), Plot.Role.CONTAINER);
        }
        // Non-player entity holders, such as a chest minecart, are checked at their position;
        // players and inventories without a place are always allowed.
        if (holder instanceof org.bukkit.entity.Entity entity
                && !(entity instanceof org.bukkit.entity.HumanEntity)) {
            return allowed(player, entity.getLocation().getBlock(), Plot.Role.CONTAINER);
        }
        return true;
    }

    public void onInventoryOpen(org.bukkit.event.inventory.InventoryOpenEvent event) {
        // The check repeats on click and drag, not only on open, so an inventory opened before a
        // right changed is still guarded.
        if (event.getPlayer() instanceof Player player
                && !inventoryAllowed(player, event.getInventory().getHolder())) {
            event.setCancelled(true);
            deny(player);
        }
    }

    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player
                && !inventoryAllowed(player, event.getInventory().getHolder())) {
            event.setCancelled(true);
            deny(player);
        }
    }

    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player
                && !inventoryAllowed(player, event.getInventory().getHolder())) {
            event.setCancelled(true);
            deny(player);
        }
    }

    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!allowed(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    /** The player behind a hit: the damager itself, or a projectile's shooter. */
    private static Player playerBehind(org.bukkit.entity.Entity damager) {
        // Projectiles count for their shooter, so shooting an armor stand needs the same right as
        // hitting it.
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof org.bukkit.entity.Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    /** Entities in a plot that players may only hurt with the build right. */
    private static boolean decoration(org.bukkit.entity.Entity entity) {
        // Frames and paintings, armor stands, animals, villagers and vehicles.
        return entity instanceof org.bukkit.entity.Hanging
                || entity instanceof org.bukkit.entity.ArmorStand
                || entity instanceof org.bukkit.entity.Animals
                || entity instanceof org.bukkit.entity.Villager
                || entity instanceof org.bukkit.entity.Vehicle;
    }

    public void onHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        Player player = playerBehind(event.getDamager());
        // Players hitting other entities, and hits by non-players, are not touched here.
        if (player == null || !decoration(event.getEntity())) {
            return;
        }
        Block block = event.getEntity().getLocation().getBlock();
        // Entities with an inventory need the container right as well as build.
        if (!allowed(player, block)
                || event.getEntity() instanceof org.bukkit.inventory.InventoryHolder
                && !allowed(player, block, Plot.Role.CONTAINER)) {
            event.setCancelled(true);
            deny(player);
        }
    }

    public void onHangingBreak(org.bukkit.event.hanging.HangingBreakByEntityEvent event) {
        // A remover that is not a player and no player's projectile gives null, which allowed()
        // refuses on an owned plot; no message is sent.
        Player player = event.getRemover() == null ? null : playerBehind(event.getRemover());
        if (!allowed(player, event.getEntity().getLocation().getBlock())) {
            event.setCancelled(true);
        }
    }

    public void onEntityUse(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        // Frames, stands, villagers, vehicles and animals are protected. Entities with an
        // inventory need the container right, the others the build right.
        org.bukkit.entity.Entity entity = event.getRightClicked();
        // Only frames, stands, villagers, vehicles and animals are checked; other entities are
        // left alone.
        if (!(entity instanceof org.bukkit.entity.ItemFrame)
                && !(entity instanceof org.bukkit.entity.ArmorStand)
                && !(entity instanceof org.bukkit.entity.Villager)
                && !(entity instanceof org.bukkit.entity.Vehicle)
                && !(entity instanceof org.bukkit.entity.Animals)) {
            return;
        }
        Plot.Role right = entity instanceof org.bukkit.inventory.InventoryHolder
                ? Plot.Role.CONTAINER : Plot.Role.BUILD;
        if (!allowed(event.getPlayer(), entity.getLocation().getBlock(), right)) {
            event.setCancelled(true);
            deny(event.getPlayer());
        }
    }

    public void onVehicleDamage(org.bukkit.event.vehicle.VehicleDamageEvent event) {
        Player player = event.getAttacker() == null ? null : playerBehind(event.getAttacker());
        // Only damage by a player or a player's projectile is checked; other damage passes.
        if (player != null && !vehicleAllowed(player, event.getVehicle())) {
            event.setCancelled(true);
            deny(player);
        }
    }

    public void onVehicleDestroy(org.bukkit.event.vehicle.VehicleDestroyEvent event) {
        Player player = event.getAttacker() == null ? null : playerBehind(event.getAttacker());
        if (player != null && !vehicleAllowed(player, event.getVehicle())) {
            event.setCancelled(true);
            deny(player);
        }
    }

    private boolean vehicleAllowed(Player player, org.bukkit.entity.Vehicle vehicle) {
        Block block = vehicle.getLocation().getBlock();
        // Build right always; a vehicle with an inventory also needs the container right.
        return allowed(player, block) && (!(vehicle instanceof org.bukkit.inventory.InventoryHolder)
                || allowed(player, block, Plot.Role.CONTAINER));
    }

    public void onEntityExplode(org.bukkit.event.entity.EntityExplodeEvent event) {
        // Every block inside any plot, owned or free, is taken out of the explosion's list; blocks
        // outside still break.
        if (protectExplosions) {
            event.blockList().removeIf(b -> plots.at(b.getWorld().getName(),
                    b.getX(), b.getY(), b.getZ()) != null);
        }
    }

    public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent event) {
        if (protectExplosions) {
            event.blockList().removeIf(b -> plots.at(b.getWorld().getName(),
                    b.getX(), b.getY(), b.getZ()) != null);
        }
    }

    /** Whether two blocks lie in different plots, or only one of them in a plot. */
    private boolean crosses(org.bukkit.block.Block from, org.bukkit.block.Block to) {
        Plot a = plots.at(from.getWorld().getName(), from.getX(), from.getY(), from.getZ());
        Plot b = plots.at(to.getWorld().getName(), to.getX(), to.getY(), to.getZ());
        // Identity of the plot found at each block: both outside any plot gives false, wilderness
        // into a plot or one plot into another gives true.
        return a != b;
    }

    public void onFlow(org.bukkit.event.block.BlockFromToEvent event) {
        // Stops fluids flowing across a plot border in either direction.
        if (protectFluids && crosses(event.getBlock(), event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    /** A piston is in both plots when it pushes across the border, so handle source and target. */
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent event) {
        if (!protectFluids) {
            return;
        }
        // Each moved block is checked at its target and its own position against the piston, so
        // pushing from outside into a plot, or a plot's blocks outward, is refused.
        for (org.bukkit.block.Block block : event.getBlocks()) {
            if (crosses(event.getBlock(), block.getRelative(event.getDirection()))
                    || crosses(event.getBlock(), block)) {
                event.setCancelled(true);
                return;
            }
        }
        // Also checked with no blocks to move: the piston head itself must not reach across the
        // border.
        if (crosses(event.getBlock(), event.getBlock().getRelative(event.getDirection()))) {
            event.setCancelled(true);
        }
    }

    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent event) {
        // Retracting needs only the pulled blocks checked against the piston's position.
        if (!protectFluids) {
            return;
        }
        for (org.bukkit.block.Block block : event.getBlocks()) {
            if (crosses(event.getBlock(), block)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // COMMAND

    /**
     * The whole command tree as one data structure. The framework builds dispatcher and tab
     * completion from it. A sub-command is only visible while its switch is on.
     */
    static CommandSpec commandSpec(EstatesPlugin p) {
        // The bare command opens the plot menu for players when the menu is on, else the help
        // page; every sub-command except reload is gated by a switch, so admins can still reload
        // with PLOTS off.
        String admin = "vystormestates.admin";
        String use = "vystormestates.use";
        return CommandSpec.command("estates").aliases("estate")
                .executes(ctx -> {
                    if (!enabled(p, Feature.PLOTS)) {
                        p.lang().send(ctx.sender(), "feature-off");
                    } else if (ctx.sender() instanceof Player player && p.menuOnBareCommand()) {
                        p.menu(player);
                    } else {
                        ctx.registration().help(ctx.sender(), ctx.label(), 1);
                    }
                })
                .sub("menu", s -> gate(s, p, Feature.PLOT_MENU).permission(use).playerOnly()
                        .executes(ctx -> p.menu(ctx.player())))
                .sub("info", s -> gate(s, p, Feature.INFO)
                        .arg(Arg.word("plot").optional().suggests((ctx, prefix) -> p.plotNames()))
                        .executes(ctx -> p.infoCommand(ctx.sender(), legacy(ctx, "info"))))
                .sub("list", s -> gate(s, p, Feature.INFO)
                        .arg(Arg.word("filter").optional()
                                .suggests((ctx, prefix) -> List.of(
                                        ctx.valueName("all"), ctx.valueName("free"), ctx.valueName("mine"))))
                        .executes(ctx -> p.list(ctx.sender(), keyword(ctx, legacy(ctx, "list"), 1, "all", "free", "mine"))))
                .sub("market", s -> gate(s, p, Feature.MARKET).playerOnly()
                        .arg(Arg.word("plot").optional().suggests((ctx, prefix) -> p.marketNames()))
                        .executes(ctx -> p.market(ctx.player(), legacy(ctx, "market"))))
                .sub("alerts", s -> gate(s, p, Feature.ALERTS).permission(use).playerOnly()
                        .executes(ctx -> p.alertsCommand(ctx.player(), null, null))
                        .sub("watch", b -> b
                                .arg(Arg.word("plot").optional().suggests((ctx, prefix) -> p.plotNames()))
                                .executes(ctx -> p.alertsCommand(ctx.player(), "watch",
                                        (String) ctx.get("plot"))))
                        .sub("price", b -> b
                                .arg(Arg.word("amount").suggests((ctx, prefix) ->
                                        List.of(ctx.valueName("off"))))
                                .executes(ctx -> p.alertsCommand(ctx.player(), "price",
                                        (String) ctx.get("amount")))))
                .sub("auction", s -> gate(s, p, Feature.AUCTIONS).permission(use)
                        .executes(ctx -> p.auctionList(ctx.sender()))
                        .sub("bid", b -> b.playerOnly()
                                .arg(Arg.word("plot").suggests((ctx, prefix) -> p.auctionNames()))
                                .arg(Arg.word("amount"))
                                .executes(ctx -> p.auctionBid(ctx.player(),
                                        (String) ctx.get("plot"), (String) ctx.get("amount"))))
                        .sub("start", b -> b.permission(admin)
                                .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames()))
                                .arg(Arg.word("hours").suggests(List.of("6", "24", "72")))
                                .arg(Arg.word("minimum").optional())
                                .executes(ctx -> p.auctionStart(ctx.sender(), (String) ctx.get("plot"),
                                        (String) ctx.get("hours"), (String) ctx.get("minimum"))))
                        .sub("cancel", b -> b.permission(admin)
                                .arg(Arg.word("plot").suggests((ctx, prefix) -> p.auctionNames()))
                                .executes(ctx -> p.auctionCancel(ctx.sender(), (String) ctx.get("plot")))))
                .sub("show", s -> gate(s, p, Feature.BORDER).playerOnly()
                        .arg(Arg.word("plot").optional().suggests((ctx, prefix) -> p.plotNames()))
                        .executes(ctx -> p.show(ctx.player(), legacy(ctx, "show"))))
                .sub("add", s -> owner(gate(s, p, Feature.MEMBERS), p, "add")
                        .arg(Arg.playerName("player")).arg(plotArg(p)))
                .sub("remove", s -> owner(gate(s, p, Feature.MEMBERS), p, "remove")
                        .arg(Arg.playerName("player")).arg(plotArg(p)))
                .sub("transfer", s -> owner(gate(s, p, Feature.TRANSFER), p, "transfer")
                        .arg(Arg.playerName("player")).arg(plotArg(p)))
                .sub("extend", s -> owner(gate(s, p, Feature.PLOTS), p, "extend").arg(plotArg(p)))
                .sub("autorenew", s -> owner(gate(s, p, Feature.AUTO_RENEW), p, "autorenew").arg(plotArg(p)))
                .sub("resell", s -> gate(s, p, Feature.RESALE).permission(use).playerOnly()
                        .arg(Arg.word("price").suggests((ctx, prefix) -> List.of(ctx.valueName("off"))))
                        .arg(plotArg(p))
                        .executes(ctx -> p.ownerCommand(ctx.player(), "resell",
                                keyword(ctx, legacy(ctx, "resell"), 1, "off"))))
                .sub("greeting", s -> gate(s, p, Feature.GREETINGS).permission(use).playerOnly()
                        .arg(Arg.greedy("text").suggests((ctx, prefix) -> List.of(ctx.valueName("off"))))
                        .executes(ctx -> p.greeting(ctx.player(), (String) ctx.get("text"),
                                ctx.keyword((String) ctx.get("text"), "off") != null)))
                .sub("leave", s -> owner(gate(s, p, Feature.LEAVE), p, "leave").arg(plotArg(p)))
                .sub("sell", s -> owner(gate(s, p, Feature.LEAVE), p, "sell").arg(plotArg(p)))
                .sub("resign", s -> gate(s, p, Feature.MEMBERS).permission(use).playerOnly()
                        .arg(Arg.word("plot").optional().suggests((ctx, prefix) -> p.membershipNames(ctx.player())))
                        .executes(ctx -> p.resign(ctx.player(), legacy(ctx, "resign"))))
                .sub("guest", s -> gate(s, p, Feature.GUESTS).permission(use).playerOnly()
                        .arg(Arg.playerName("player"))
                        .arg(Arg.word("duration").suggests((ctx, prefix) -> List.of("1h", "1d", ctx.valueName("off"))))
                        .arg(plotArg(p))
                        .executes(ctx -> p.guest(ctx.player(),
                                keyword(ctx, legacy(ctx, "guest"), 2, "off"))))
                .sub("guests", s -> gate(s, p, Feature.GUESTS).permission(use).playerOnly()
                        .arg(plotArg(p))
                        .executes(ctx -> p.guestList(ctx.player(), legacy(ctx, "guests"))))
                .sub("role", s -> gate(s, p, Feature.ROLES).permission(use).playerOnly()
                        .arg(Arg.playerName("player"))
                        .arg(Arg.word("right").suggests(List.of("visitor", "container", "build")))
                        .arg(Arg.word("state").suggests(List.of("on", "off")))
                        .arg(plotArg(p))
                        .executes(ctx -> p.role(ctx.player(), legacy(ctx, "role"))))
                .sub("roles", s -> gate(s, p, Feature.ROLES).permission(use).playerOnly()
                        .arg(plotArg(p))
                        .executes(ctx -> p.roles(ctx.player(), legacy(ctx, "roles"))))
                .sub("pos1", s -> gate(s, p, Feature.PLOTS).permission(admin).playerOnly()
                        .executes(ctx -> p.adminCommand(ctx.sender(), "pos1", legacy(ctx, "pos1"))))
                .sub("pos2", s -> gate(s, p, Feature.PLOTS).permission(admin).playerOnly()
                        .executes(ctx -> p.adminCommand(ctx.sender(), "pos2", legacy(ctx, "pos2"))))
                .sub("create", s -> gate(s, p, Feature.PLOTS).permission(admin).playerOnly()
                        .arg(Arg.word("name"))
                        .arg(Arg.word("mode").suggests((ctx, prefix) -> List.of(
                                ctx.valueName("rent"), ctx.valueName("buy"))))
                        .arg(Arg.word("price")).arg(Arg.word("period").optional().suggests(List.of("1d", "7d", "30d")))
                        .arg(Arg.word("max-ahead").optional().suggests(List.of("30d", "90d")))
                        .arg(Arg.word("full-height").optional()
                                .suggests((ctx, prefix) -> List.of(ctx.valueName("true"), ctx.valueName("false"))))
                        .executes(ctx -> p.adminCommand(ctx.sender(), "create",
                                keyword(ctx, keyword(ctx, legacy(ctx, "create"), 2, "rent", "buy"),
                                        6, "true", "false", "full"))))
                .sub("delete", s -> admin(gate(s, p, Feature.PLOTS), p, "delete")
                        .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames())))
                .sub("setprice", s -> admin(gate(s, p, Feature.PLOTS), p, "setprice")
                        .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames()))
                        .arg(Arg.word("price")))
                .sub("reset", s -> admin(gate(s, p, Feature.PLOTS), p, "reset")
                        .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames())))
                .sub("snapshot", s -> admin(gate(s, p, Feature.SNAPSHOTS), p, "snapshot")
                        .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames())))
                .sub("restore", s -> admin(gate(s, p, Feature.SNAPSHOTS), p, "restore")
                        .arg(Arg.word("plot").suggests((ctx, prefix) -> p.plotNames())))
                .sub("reload", s -> s.permission(admin).executes(ctx -> p.reload(ctx.sender())))
                .build();
    }

    /**
     * A switch that is off hides its whole branch, tab completion stops offering it too.
     * With a null {@code p} nothing is hidden.
     */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, EstatesPlugin p, Feature feature) {
        // visibleWhen reads the switch each time, so a reload changes the visible commands without
        // building the tree again.
        return p == null ? sub : sub.visibleWhen(() -> enabled(p, feature));
    }

    private static Arg<String> plotArg(EstatesPlugin p) {
        // Optional, suggesting every plot name; missing means the plot under the player.
        return Arg.word("plot").optional().suggests((ctx, prefix) -> p.plotNames());
    }

    private static CommandSpec.Builder owner(CommandSpec.Builder s, EstatesPlugin p, String sub) {
        // Each owner verb needs vystormestates.use, a player sender and passes the rebuilt args
        // array to ownerCommand.
        return s.permission("vystormestates.use").playerOnly()
                .executes(ctx -> p.ownerCommand(ctx.player(), sub, legacy(ctx, sub)));
    }

    private static CommandSpec.Builder admin(CommandSpec.Builder s, EstatesPlugin p, String sub) {
        // Each admin verb needs vystormestates.admin and the rebuilt args array goes to
        // adminCommand, which checks the switches again.
        return s.permission("vystormestates.admin")
                .executes(ctx -> p.adminCommand(ctx.sender(), sub, legacy(ctx, sub)));
    }

    /**
     * Rebuilds the {@code [sub, args…]} array the handlers parse from the typed arguments,
     * up to the first missing one.
     */
    static String[] legacy(CommandContext ctx, String sub) {
        // Stops at the first missing argument, so later optional ones never shift position: "role"
        // given a player and a right but no state gives {"role", player, right}.
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add(sub);
        for (Arg<?> arg : ctx.node().args()) {
            Object value = ctx.get(arg.id());
            if (value == null) {
                break;
            }
            out.add(value.toString());
        }
        return out.toArray(String[]::new);
    }

    /**
     * Replaces a typed keyword at {@code index} by its canonical spelling, so {@code ON}
     * works like {@code on}. Other words stay as typed.
     */
    static String[] keyword(CommandContext ctx, String[] args, int index, String... keys) {
        // Example: "ON" at a keyword position becomes "on"; a word that is no keyword, or an index
        // past the end, leaves the array as typed. The same array is changed and returned.
        if (index < args.length) {
            String key = ctx.keyword(args[index], keys);
            if (key != null) {
                args[index] = key;
            }
        }
        return args;
    }

    boolean menuOnBareCommand() {
        // The bare command opens the menu whenever the plot menu is on.
        return plotMenu;
    }

    /** /estates menu: opens the plot menu. */
    void menu(Player player) {
        if (!plotMenuEnabled()) {
            lang.send(player, "feature-off");
        } else if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
        } else {
            PlotMenu.overview(this, player);
        }
    }

    void reload(CommandSender sender) {
        // load() keeps the last working settings on a broken file, so the sender is told why
        // nothing changed.
        load();
        if (configProblem != null) {
            lang.send(sender, "config-broken", "file", "config.yml", "problem", configProblem);
            return;
        }
        lang.send(sender, "reloaded", "count", Integer.toString(plots.all().size()));
    }

    void infoCommand(CommandSender sender, String[] args) {
        if (off(sender, Feature.INFO)) {
            return;
        }
        // A console sender must name the plot; a player without a name gets the plot they stand
        // in.
        if (args.length > 1) {
            Plot plot = plots.named(args[1]);
            if (plot == null) {
                lang.send(sender, "unknown-plot", "name", args[1]);
            } else {
                info(sender, plot);
            }
        } else if (sender instanceof Player player) {
            Plot plot = target(player, args, 1);
            if (plot != null) {
                info(player, plot);
            }
        } else {
            lang.send(sender, "player-only");
        }
    }

    void resign(Player player, String[] args) {
        // A feature switched off takes its command away with it.
        if (off(player, Feature.MEMBERS)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        Plot plot = target(player, args, 1);
        if (plot == null) {
            return;
        }
        // The owner cannot resign; giving up the plot goes through leave or sell.
        if (player.getUniqueId().equals(plot.owner)) {
            lang.send(player, "resign-owner");
            return;
        }
        if (!plot.resign(player.getUniqueId())) {
            lang.send(player, "resign-not-member", "name", plot.name);
            return;
        }
        // plots.save rather than save(): membership is not part of RegionKey, so the regions stay
        // as they are.
        try {
            plots.save();
        } catch (java.io.IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save estates.yml", failure);
        }
        lang.send(player, "resigned", "name", plot.name);
    }

    void guest(Player player, String[] args) {
        if (off(player, Feature.GUESTS)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        // The plot is the optional word after player and duration.
        Plot plot = target(player, args, 3);
        if (plot == null) {
            return;
        }
        if (!PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"))) {
            lang.send(player, "not-owner");
            return;
        }
        // Only players the server has seen are accepted; an unknown name is refused rather than
        // creating an entry.
        OfflinePlayer other = core.compat().platform().getOfflinePlayerIfCached(args[1]);
        if (other == null) {
            lang.send(player, "unknown-player", "player", args[1]);
            return;
        }
        guestChange(player, plot, other.getUniqueId(), args[1], args[2]);
    }

    /**
     * The guest change once the player is known, from the command and the menus alike: "off"
     * removes the guest, a duration grants access for that long. The caller checked the rights.
     */
    void guestChange(Player player, Plot plot, UUID guest, String name, String durationText) {
        // "off" removes the player whether or not they were a guest, and saves.
        if (durationText.equalsIgnoreCase("off")) {
            plot.guests.remove(guest);
            persistGuests();
            lang.send(player, "guest-removed", "name", plot.name, "player", name);
            return;
        }
        long duration;
        try {
            duration = Durations.parse(durationText);
        } catch (IllegalArgumentException wrong) {
            lang.send(player, "guest-duration", "max", Durations.format(guestMaxDuration));
            return;
        }
        // Example: with the default one-week cap a request for "8d" is refused, not shortened to
        // 7d.
        if (duration > guestMaxDuration) {
            // Refuse instead of quietly capping: the owner asked for something specific.
            lang.send(player, "guest-duration", "max", Durations.format(guestMaxDuration));
            return;
        }
        // grantGuest may refuse, such as when the plot already holds guestLimit guests; then
        // nothing is saved.
        if (!plot.grantGuest(guest, System.currentTimeMillis(),
                duration, guestMaxDuration, guestLimit)) {
            lang.send(player, "guest-refused", "max", Integer.toString(guestLimit));
            return;
        }
        persistGuests();
        // The end time is read back from the plot after the grant.
        lang.send(player, "guest-added", "name", plot.name, "player", name,
                "until", date(plot.guests.get(guest)));
    }

    /** The durations the guest menus offer, the first one chosen by default. */
    java.util.List<String> guestDurations() {
        return PlotPanel.GUEST_DURATIONS;
    }

    /**
     * Whether the player may manage this feature of the plot now, checked again on every menu
     * click: the switch on, the use permission, the same plot still registered, owner or bypass.
     */
    boolean canManage(Player player, Plot plot, Feature feature) {
        // Every part is read again at click time, so a menu left open cannot act after the switch,
        // permission or owner changed.
        return enabled(this, feature) && player.hasPermission("vystormestates.use")
                && plotNamed(plot.name) == plot && PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"));
    }

    boolean mayManageGuests(Player player, Plot plot) {
        return canManage(player, plot, Feature.GUESTS);
    }

    /** /estates guests [plot]: the plot's active guests. */
    void guestList(Player player, String[] args) {
        if (off(player, Feature.GUESTS)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        Plot plot = target(player, args, 1);
        if (plot == null) {
            return;
        }
        if (!PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"))) {
            lang.send(player, "not-owner");
            return;
        }
        long now = System.currentTimeMillis();
        lang.send(player, "guests-header", "name", plot.name,
                "count", Long.toString(plot.guests.values().stream().filter(end -> end > now).count()));
        plot.guests.forEach((id, end) -> {
            if (end <= now) {
                return; // lapsed, removed with the next tick
            }
            String name = Bukkit.getOfflinePlayer(id).getName();
            lang.send(player, "guests-entry",
                    "player", name == null ? id.toString() : name, "until", date(end));
        });
    }

    private void persistGuests() {
        try {
            // plots.save only: guests are not part of RegionKey, so no region sync is needed.
            plots.save();
        } catch (java.io.IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save estates.yml", failure);
        }
    }

    /**
     * /estates role <player> <right> <on|off> [plot] - one right for one player. The change
     * is rolled back when it cannot be saved.
     */
    void role(Player player, String[] args) {
        if (off(player, Feature.ROLES)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        // The command args are {"role", player, right, state, plot?}; fewer than four means a
        // missing state.
        if (args.length < 4) {
            lang.send(player, "roles-usage");
            return;
        }
        Plot plot = target(player, args, 4);
        if (plot == null) {
            return;
        }
        if (!PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"))) {
            lang.send(player, "not-owner");
            return;
        }
        OfflinePlayer other = core.compat().platform().getOfflinePlayerIfCached(args[1]);
        if (other == null) {
            lang.send(player, "unknown-player", "player", args[1]);
            return;
        }
        Plot.Role right;
        try {
            // Matched by upper-case enum name: "container" becomes CONTAINER, anything else gets
            // the usage message.
            right = Plot.Role.valueOf(args[2].toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            lang.send(player, "roles-usage");
            return;
        }
        if (!args[3].equalsIgnoreCase("on") && !args[3].equalsIgnoreCase("off")) {
            lang.send(player, "roles-usage");
            return;
        }
        // A copy of the roles map before the change, put back when the save fails so memory
        // matches the file.
        java.util.Map<java.util.UUID, java.util.Set<Plot.Role>> before = new java.util.LinkedHashMap<>(plot.roles);
        if (!plot.grantRole(other.getUniqueId(), right, args[3].equalsIgnoreCase("on"))) {
            lang.send(player, "roles-refused");
            return;
        }
        try {
            // saveConfirmed is used here; a failure it throws undoes the change above.
            plots.saveConfirmed();
        } catch (java.io.IOException failure) {
            plot.roles.clear();
            plot.roles.putAll(before);
            lang.send(player, "roles-storage");
            getLogger().log(Level.SEVERE, "Could not save plot roles", failure);
            return;
        }
        lang.send(player, "roles-saved", "player", args[1], "name", plot.name);
    }

    /** /estates roles <plot> - who may do what, as plain text. */
    void roles(Player player, String[] args) {
        if (off(player, Feature.ROLES)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        Plot plot = target(player, args, 1);
        if (plot == null) {
            return;
        }
        if (!PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"))) {
            lang.send(player, "not-owner");
            return;
        }
        lang.send(player, "roles-header", "name", plot.name);
        // Each player's rights are sorted in enum order and shown through their "roles-<right>"
        // messages.
        plot.roles.forEach((id, rights) -> {
            String name = Bukkit.getOfflinePlayer(id).getName();
            lang.send(player, "roles-entry",
                    "player", name == null ? id.toString() : name,
                    "rights", String.join(", ", rights.stream().sorted().map(
                            r -> lang.plain(player, "roles-" + r.name().toLowerCase(java.util.Locale.ROOT))).toList()));
        });
    }

    /** Shows the roles and asks for a change in a dialog; the management check is repeated on answering. */
    void roleMenu(Player player, Plot plot) {
        if (off(player, Feature.ROLES)) {
            return;
        }
        // Identity against the registered plot: a plot replaced since the menu opened is refused.
        if (plotNamed(plot.name) != plot || !PlotMenu.manages(plot, player.getUniqueId(),
                player.hasPermission("vystormestates.bypass"))) {
            lang.send(player, "not-owner");
            return;
        }
        roles(player, new String[]{"roles", plot.name});
        dialogs().prompt(this, player,
                lang.ref("roles-title"), lang.ref("roles-prompt"), "",
                text -> {
            // The answer must be three words, player, right and state, passed on to role() with
            // this plot.
            String[] words = text.trim().split("\\s+");
            if (words.length != 3) {
                lang.send(player, "roles-usage");
                return;
            }
            role(player, new String[]{"role", words[0], words[1], words[2], plot.name});
        }, () -> { }, p -> p.isOnline() && plotNamed(plot.name) == plot
                && PlotMenu.manages(plot, p.getUniqueId(), p.hasPermission("vystormestates.bypass")));
    }

    /** Names of the plots the player is a member (not the owner) of, for /estates resign. */
    java.util.List<String> membershipNames(Player player) {
        // Owned plots where the player is a member but not the owner, sorted by name.
        return plots.all().stream()
                .filter(plot -> plot.owned() && !player.getUniqueId().equals(plot.owner)
                        && plot.members.contains(player.getUniqueId()))
                .map(plot -> plot.name).sorted().toList();
    }

    /** Plot names, for /estates tab completion. */
    java.util.List<String> plotNames() {
        return plots.all().stream().map(plot -> plot.name).toList();
    }

    /** Names of the plots on offer in a loaded world, for tab completion. */
    java.util.List<String> marketNames() {
        // Only plots on offer whose world is loaded, matching what take() and buyResale accept.
        return plots.all().stream()
                .filter(plot -> Market.onOffer(plot, resaleEnabled)
                        && org.bukkit.Bukkit.getWorld(plot.world) != null)
                .map(plot -> plot.name).toList();
    }

    void list(CommandSender sender, String[] args) {
        if (off(sender, Feature.INFO)) {
            return;
        }
        // An unknown filter lists every plot, like "all"; "FREE" works because the word is
        // lower-cased.
        String filter = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "all";
        java.util.List<Plot> shown = new java.util.ArrayList<>();
        for (Plot plot : plots.all()) {
            if (filter.equals("free") && plot.owned()) {
                continue;
            }
            // "mine" from the console lists nothing, since only a player can own or belong to a
            // plot.
            if (filter.equals("mine")
                    && (!(sender instanceof Player player)
                    || (!player.getUniqueId().equals(plot.owner)
                    && !plot.members.contains(player.getUniqueId())))) {
                continue;
            }
            shown.add(plot);
        }
        lang.send(sender, "list-header", "count", Integer.toString(shown.size()));
        for (Plot plot : shown) {
            lang.send(sender, "list-entry",
                    "name", plot.name, "price", money(plot.price),
                    "mode", lang.plain(sender, plot.mode == Plot.Mode.RENT ? "mode-rent" : "mode-buy"),
                    "owner", plot.owned() ? plot.ownerName : lang.plain(sender, "free"));
        }
    }

    void adminCommand(CommandSender sender, String sub, String[] args) {
        // Each admin verb dies with its switch: a disabled feature must
        // not keep working over the console.
        if (off(sender, Feature.PLOTS)) {
            return;
        }
        if ((sub.equals("snapshot") || sub.equals("restore")) && off(sender, Feature.SNAPSHOTS)) {
            return;
        }
        switch (sub) {
            case "pos1", "pos2" -> {
                if (!(sender instanceof Player player)) {
                    lang.send(sender, "player-only");
                    return;
                }
                // The corner: the block the player looks at, or where they stand.
                Block block = player.getTargetBlockExact(6);
                Location at = block != null ? block.getLocation() : player.getLocation();
                Corner[] corners = selections.computeIfAbsent(player.getUniqueId(), id -> new Corner[2]);
                corners[sub.equals("pos1") ? 0 : 1] = new Corner(at.getWorld().getName(),
                        at.getBlockX(), at.getBlockY(), at.getBlockZ());
                // "pos1" and "pos2" become "1" and "2" in the message.
                lang.send(player, "corner-set", "corner", sub.substring(3),
                        "x", Integer.toString(at.getBlockX()), "y", Integer.toString(at.getBlockY()),
                        "z", Integer.toString(at.getBlockZ()));
            }
            case "create" -> create(sender, args);
            case "delete" -> {
                Plot plot = args.length > 1 ? plots.named(args[1]) : null;
                if (plot == null) {
                    lang.send(sender, "unknown-plot", "name", args.length > 1 ? args[1] : "");
                    return;
                }
                // Signs are blanked before the plot goes, iterating a copy of its sign list.
                for (Plot.SignAt sign : java.util.List.copyOf(plot.signs)) {
                    clearSign(sign);
                }
                plots.remove(plot);
                alerts.forget(plot.name);
                saveAlerts();
                // A queued or running rebuild of the deleted plot is taken out of the queue.
                PlotSnapshot.Restore job = restoring.remove(plot.name.toLowerCase(java.util.Locale.ROOT));
                if (job != null) {
                    restores.remove(job);
                }
                save();
                lang.send(sender, "deleted", "name", plot.name);
            }
            case "setprice" -> {
                Plot plot = args.length > 2 ? plots.named(args[1]) : null;
                if (plot == null) {
                    lang.send(sender, "usage-setprice");
                    return;
                }
                try {
                    double price = Double.parseDouble(args[2]);
                    if (!Double.isFinite(price)) {
                        throw new NumberFormatException("non-finite price");
                    }
                    // A negative price becomes 0: "-5" sets a free plot.
                    plot.price = Math.max(0, price);
                } catch (NumberFormatException wrong) {
                    // "Infinity" and "NaN" parse, but are no price.
                    lang.send(sender, "usage-setprice");
                    return;
                }
                save();
                updateSigns(plot);
                lang.send(sender, "price-set", "name", plot.name, "price", money(plot.price));
            }
            case "snapshot" -> {
                Plot plot = args.length > 1 ? plots.named(args[1]) : null;
                org.bukkit.World world = plot == null ? null : Bukkit.getWorld(plot.world);
                if (plot == null || world == null) {
                    lang.send(sender, "unknown-plot", "name", args.length > 1 ? args[1] : "");
                    return;
                }
                try {
                    // capture throws IllegalArgumentException when the plot has more blocks than
                    // maxSnapshotBlocks.
                    PlotSnapshot.Data data = PlotSnapshot.capture(world, plot, maxSnapshotBlocks);
                    snapshots.save(plot.name, data);
                    lang.send(sender, "snapshot-saved", "name", plot.name,
                            "blocks", Integer.toString(data.blocks().length),
                            "kinds", Integer.toString(data.palette().size()));
                } catch (IllegalArgumentException tooBig) {
                    lang.send(sender, "snapshot-too-big", "max", Long.toString(maxSnapshotBlocks));
                } catch (java.io.IOException failure) {
                    getLogger().log(Level.WARNING, "Could not save snapshot of " + plot.name, failure);
                    lang.send(sender, "failed");
                }
            }
            case "restore" -> {
                Plot plot = args.length > 1 ? plots.named(args[1]) : null;
                if (plot == null) {
                    lang.send(sender, "unknown-plot", "name", args.length > 1 ? args[1] : "");
                } else if (!snapshots.exists(plot.name)) {
                    lang.send(sender, "no-snapshot", "name", plot.name);
                } else {
                    restore(plot, sender);
                }
            }
            case "reset" -> {
                Plot plot = args.length > 1 ? plots.named(args[1]) : null;
                if (plot == null) {
                    lang.send(sender, "unknown-plot", "name", args.length > 1 ? args[1] : "");
                    return;
                }
                // Freed like a lapsed rent, with watcher notice and rebuild when enabled; no money
                // is paid back.
                free(plot);
                save();
                lang.send(sender, "reset", "name", plot.name);
            }
            default -> {
            }
        }
    }

    private void clearSign(Plot.SignAt at) {
        World world = Bukkit.getWorld(at.world());
        // Signs in unloaded chunks or missing worlds are left as they are.
        if (world == null || !world.isChunkLoaded(at.x() >> 4, at.z() >> 4)) {
            return;
        }
        if (world.getBlockAt(at.x(), at.y(), at.z()).getState() instanceof Sign sign) {
            // All four front lines are blanked; the back side is not touched.
            for (int i = 0; i < 4; i++) {
                SignText.line(core.compat().platform(), sign.getSide(Side.FRONT), i,
                        Component.empty());
            }
            sign.update(true, false);
        }
    }

    private void create(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "player-only");
            return;
        }
        Corner[] corners = selections.get(player.getUniqueId());
        // Both corners must be set and in the same world.
        if (corners == null || corners[0] == null || corners[1] == null
                || !corners[0].world().equals(corners[1].world())) {
            lang.send(player, "select-first");
            return;
        }
        if (args.length < 4) {
            lang.send(player, "usage-create");
            return;
        }
        String name = args[1].toLowerCase(java.util.Locale.ROOT);
        // Lower-cased first, so "Spawn" becomes "spawn"; then only a-z, digits, _ and -, 1 to 32
        // characters.
        if (!name.matches("[a-z0-9_-]{1,32}")) {
            lang.send(player, "bad-name");
            return;
        }
        if (plots.nameInUse(name)) {
            lang.send(player, "exists", "name", name);
            return;
        }
        // Anything but "buy" gives a rent plot.
        Plot.Mode mode = args[2].equalsIgnoreCase("buy") ? Plot.Mode.BUY : Plot.Mode.RENT;
        double price;
        long period;
        long maxAhead;
        try {
            // NumberFormatException and a failing Durations.parse both fall under the
            // IllegalArgumentException catch and get the usage message.
            price = Double.parseDouble(args[3]);
            if (!Double.isFinite(price)) {
                throw new IllegalArgumentException("non-finite price");
            }
            // A negative price becomes 0, a free plot.
            price = Math.max(0, price);
            period = args.length > 4 ? Durations.parse(args[4])
                    : Durations.parse(getConfig().getString("defaults.period", "7d"));
            maxAhead = args.length > 5 ? Durations.parse(args[5])
                    : Durations.parse(getConfig().getString("defaults.max-ahead", "30d"));
        } catch (IllegalArgumentException wrong) {
            lang.send(player, "usage-create");
            return;
        }
        // full-height only changes whether the selected vertical span or the
        // world's full height is saved.
        boolean fullHeight = args.length > 6
                ? Boolean.parseBoolean(args[6]) || args[6].equalsIgnoreCase("full")
                : getConfig().getBoolean("defaults.full-height", true);
        World world = Bukkit.getWorld(corners[0].world());
        // Full height spans the world from its lowest block to max height - 1, e.g. -64 to 319.
        int y1 = fullHeight && world != null ? world.getMinHeight() : corners[0].y();
        int y2 = fullHeight && world != null ? world.getMaxHeight() - 1 : corners[1].y();
        Plot plot = new Plot(name, corners[0].world(), corners[0].x(), y1, corners[0].z(),
                corners[1].x(), y2, corners[1].z(), mode, price, period, Math.max(period, maxAhead));
        // The plot is checked against all others before it is added.
        Plot overlap = plots.overlapping(plot);
        if (overlap != null) {
            lang.send(player, "overlap", "name", overlap.name);
            return;
        }
        plots.add(plot);
        save();
        lang.send(player, "created", "name", name, "size",
                (plot.maxX - plot.minX + 1) + "×" + (plot.maxY - plot.minY + 1)
                        + "×" + (plot.maxZ - plot.minZ + 1));
    }

    void greeting(Player player, String text, boolean off) {
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        if (!greetingsOn) {
            lang.send(player, "feature-off");
            return;
        }
        // Greetings show on entering a plot, which needs enter messages and regions.
        for (Feature needed : List.of(Feature.ENTER_MESSAGES, Feature.REGIONS)) {
            if (!enabled(this, needed)) {
                lang.send(player, "feature-needs",
                        "switch", needed.path, "name", lang.plain(player, needed.label()));
                return;
            }
        }
        // The array holds no plot name, so target always uses the plot under the player.
        Plot plot = target(player, new String[]{"greeting"}, 1);
        if (plot == null) {
            return;
        }
        // The owner, or a bypass on an owned plot.
        boolean owner = player.getUniqueId().equals(plot.owner)
                || (player.hasPermission("vystormestates.bypass") && plot.owned());
        if (!owner) {
            lang.send(player, "not-owner");
            return;
        }
        // Cleaned and shortened to greetingMax; a cleaned result of null means no greeting.
        String cleaned = off ? null : Plot.cleanGreeting(text, greetingMax);
        plot.greeting = cleaned;
        save();
        if (cleaned == null) {
            lang.send(player, "greeting-cleared", "name", plot.name);
        } else {
            // Never interpreted as MiniMessage: what a guest reads is what was typed.
            lang.send(player, "greeting-set", "name", plot.name,
                    "greeting", net.kyori.adventure.text.Component.text(cleaned));
        }
    }

    void ownerCommand(Player player, String sub, String[] args) {
        // Each verb needs its own switch; verbs without one, like extend, need PLOTS.
        Feature needed = switch (sub) {
            case "add", "remove" -> Feature.MEMBERS;
            case "transfer" -> Feature.TRANSFER;
            case "autorenew" -> Feature.AUTO_RENEW;
            case "leave", "sell" -> Feature.LEAVE;
            case "resell" -> Feature.RESALE;
            default -> Feature.PLOTS;
        };
        // A feature switched off takes its command away with it.
        if (off(player, needed)) {
            return;
        }
        if (!player.hasPermission("vystormestates.use")) {
            lang.send(player, "denied");
            return;
        }
        boolean memberCommand = sub.equals("add") || sub.equals("remove")
                || sub.equals("transfer") || sub.equals("resell");
        // These verbs need a player name or price at index 1, which moves the optional plot to
        // index 2.
        if (memberCommand && args.length < 2) {
            lang.send(player, sub.equals("resell") ? "usage-resell" : "usage-members");
            return;
        }
        Plot plot = target(player, args, memberCommand ? 2 : 1);
        if (plot == null) {
            return;
        }
        // The owner, or a bypass on an owned plot.
        boolean owner = player.getUniqueId().equals(plot.owner)
                || (player.hasPermission("vystormestates.bypass") && plot.owned());
        if (!owner) {
            lang.send(player, "not-owner");
            return;
        }
        switch (sub) {
            case "resell" -> resell(player, plot, args[1]);
            case "add", "remove" -> {
                OfflinePlayer target = core.compat().platform().getOfflinePlayerIfCached(args[1]);
                if (target == null) {
                    lang.send(player, "unknown-player", "player", args[1]);
                    return;
                }
                if (sub.equals("add")) {
                    plot.members.add(target.getUniqueId());
                } else {
                    plot.members.remove(target.getUniqueId());
                }
                // A member is trusted, a guest no longer - one of the two lists
                // exists per person.
                plot.guests.remove(target.getUniqueId());
                plot.roles.remove(target.getUniqueId());
                save();
                lang.send(player, sub.equals("add") ? "member-added" : "member-removed",
                        "player", target.getName() == null ? args[1] : target.getName(),
                        "name", plot.name);
            }
            case "transfer" -> {
                OfflinePlayer target = core.compat().platform().getOfflinePlayerIfCached(args[1]);
                if (target == null) {
                    lang.send(player, "unknown-player", "player", args[1]);
                    return;
                }
                // limit() reads an online player's permissions, so the limit is checked only when
                // the new owner is online.
                Player targetOnline = target.getPlayer();
                if (targetOnline != null && plots.ownedBy(targetOnline.getUniqueId()) >= limit(targetOnline)) {
                    lang.send(player, "limit-other", "player", targetOnline.getName());
                    return;
                }
                // A transfer starts clean: members, guests, roles, auto-renew, resale offer and
                // greeting are reset.
                plot.owner = target.getUniqueId();
                plot.ownerName = target.getName() == null ? args[1] : target.getName();
                plot.members.clear();
                plot.guests.clear();
                plot.roles.clear();
                plot.autoRenew = false; // the new owner never agreed to anything
                plot.resalePrice = 0; // an offer belongs to the selling person
                plot.greeting = null;
                save();
                updateSigns(plot);
                lang.send(player, "transferred", "name", plot.name, "player", plot.ownerName);
                if (targetOnline != null) {
                    lang.send(targetOnline, "received", "name", plot.name, "player", player.getName());
                }
            }
            case "extend" -> {
                if (plot.mode != Plot.Mode.RENT) {
                    lang.send(player, "not-rent");
                    return;
                }
                extend(player, plot);
            }
            case "autorenew" -> {
                if (plot.mode != Plot.Mode.RENT) {
                    lang.send(player, "not-rent");
                    return;
                }
                // Toggled with each call; the message includes the price that will be charged.
                plot.autoRenew = !plot.autoRenew;
                save();
                lang.send(player, plot.autoRenew ? "auto-renew-on" : "auto-renew-off",
                        "name", plot.name, "price", money(plot.price));
            }
            case "leave", "sell" -> {
                double back = plot.mode == Plot.Mode.RENT
                        ? plot.refund(System.currentTimeMillis(), refundFraction)
                        : plot.refund(System.currentTimeMillis(), sellFraction);
                // The refund goes to the plot's owner, also when a bypass player runs the command.
                OfflinePlayer paidTo = Bukkit.getOfflinePlayer(plot.owner);
                // The owner is paid before the plot is freed; if that fails, nothing changes.
                if (!refund(paidTo, back)) {
                    lang.send(player, "failed");
                    return;
                }
                free(plot);
                save();
                lang.send(player, "left", "name", plot.name, "refund", money(back));
            }
            default -> {
            }
        }
    }
}
