// Stand-in for vystorm_core's API object: the services a plug-in reaches through
// CoreApi.api(), each backed by the stand-in server.
package Vystorm.vystorm_core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.CommandInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.lang.LangInterface;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.picker.PlayerPickers;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.region.RegionsInterface;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.visual.Point3;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class API {
    private final CorePlugin core;
    private final LangInterface lang = new LangInterface();
    private final CommandInterface commands = new CommandInterface();
    private final Data data = new Data();
    private final Tasks tasks = new Tasks();
    private final Priority priority = new Priority();
    private final Settings settings = new Settings();
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final Area area = new Area();
    private final DialogInterface dialogs = new DialogInterface();
    private final Gui gui = new Gui();
    private final Particles particle = new Particles();
    private final Message message;
    private final Compat compat = new Compat();
    private final Admin admin = new Admin();
    private final Set<String> tutorials = new LinkedHashSet<>();

    API(CorePlugin core) {
        this.core = core;
        this.message = new Message(new MessageInbox(core));
    }

    String version() { return core.getDescription().getVersion(); }

    public LangInterface lang() { return lang; }
    public CommandInterface command() { return commands; }
    public Data data() { return data; }
    public Tasks tasks() { return tasks; }
    public Priority priority() { return priority; }
    public Settings settings() { return settings; }
    public PlaceholderInterface placeholders() { return placeholders; }
    public Area area() { return area; }
    public DialogInterface dialogs() { return dialogs; }
    public Gui gui() { return gui; }
    public Particles particle() { return particle; }
    public Message message() { return message; }
    public Compat compat() { return compat; }
    public Admin admin() { return admin; }

    /** The core's tutorial book lists the plug-ins that registered here; the stand-in records them. */
    public void registerTutorial(Plugin plugin) {
        if (tutorials.add(plugin.getName())) core.getLogger().info("Tutorial registered for " + plugin.getName());
    }

    public static final class Data {
        private final AtomicFilesInterface files = new AtomicFilesInterface();
        public AtomicFilesInterface files() { return files; }
    }

    public static final class Tasks {
        public TaskGroup of(Plugin plugin, String name) { return new TaskGroup(plugin, name); }
    }

    public static final class Priority {
        private final EventStages stages = new EventStages();
        public EventStages stages() { return stages; }
    }

    public static final class Settings {
        private final ConfigEditorInterface config = new ConfigEditorInterface();
        public ConfigEditorInterface config() { return config; }
    }

    public static final class Area {
        private final RegionsInterface regions = new RegionsInterface();
        public RegionsInterface regions() { return regions; }
    }

    public static final class Gui {
        private final PanelsInterface panels = new PanelsInterface();
        private final PlayerMenu playerMenu = new PlayerMenu();
        private final PlayerPickers pickers = new PlayerPickers();

        public PanelsInterface panels() { return panels; }
        public PlayerMenu playerMenu() { return playerMenu; }
        public PlayerPickers pickers() { return pickers; }

        /** An entry of the core's main menu (/vmenu); title and description may be lang refs. */
        public void registerMenu(Plugin owner, String id, String title, Material icon,
                java.util.function.Predicate<Player> visible, java.util.function.Consumer<Player> open,
                String group, String description) {
            MainMenu.add(new MainMenu.Entry(owner, id, title, icon, visible, open, group, description));
        }
    }

    public static final class Particles {
        private final Paths paths = new Paths();
        private final Visuals visuals = new Visuals();
        public Paths paths() { return paths; }
        public Visuals visuals() { return visuals; }
    }

    public static final class Paths {
        /** n points evenly spaced from one end to the other, both ends included. */
        public List<Point3> line(Point3 from, Point3 to, int n) {
            List<Point3> points = new ArrayList<>(Math.max(n, 1));
            if (n <= 1) {
                points.add(from);
                return points;
            }
            for (int i = 0; i < n; i++) {
                double t = (double) i / (n - 1);
                points.add(new Point3(from.x() + (to.x() - from.x()) * t,
                        from.y() + (to.y() - from.y()) * t, from.z() + (to.z() - from.z()) * t));
            }
            return points;
        }
    }

    public static final class Visuals {
        /** The stand-in has no client to draw on, so the player is told the count and the box. */
        public <T> void particles(Player player, Particle particle, Collection<Point3> points, T data) {
            if (points.isEmpty()) return;
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (Point3 p : points) {
                minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y()); minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y()); maxZ = Math.max(maxZ, p.z());
            }
            player.sendMessage(Component.text(String.format(java.util.Locale.ROOT,
                    "(particles: %d %s from %.1f %.1f %.1f to %.1f %.1f %.1f)", points.size(), particle,
                    minX, minY, minZ, maxX, maxY, maxZ)));
        }
    }

    public static final class Message {
        private final MessageInbox inbox;
        Message(MessageInbox inbox) { this.inbox = inbox; }
        public MessageInbox inbox() { return inbox; }
    }

    public static final class Compat {
        private final PlatformCompatInterface platform = new PlatformCompatInterface();
        public PlatformCompatInterface platform() { return platform; }
    }

    public static final class Admin {
        private final Updates updates = new Updates();
        public Updates updates() { return updates; }
    }

    public static final class Updates {
        /**
         * The real core asks the plug-in site whether a newer version of the resource exists.
         * The stand-in server runs without a network, so there is nothing to ask: it does nothing.
         */
        public void spigot(Plugin plugin, int resourceId) {}
    }
}
