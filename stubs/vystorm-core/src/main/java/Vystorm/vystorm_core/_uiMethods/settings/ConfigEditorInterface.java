// Stand-in for vystorm_core's config editor: plug-ins register their config file with a reload
// and declare their feature switches; the console verb `switch` does what the editor's toggle
// would: write the switch into the file and run the plug-in's reload.
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.lang.LangInterface;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.server.Console;

public final class ConfigEditorInterface {
    private record Feature(String label, String description) {}

    private static final class Registration {
        final Plugin plugin;
        String file = "config.yml";
        Runnable reload = () -> {};
        final Map<String, Feature> features = new LinkedHashMap<>();
        final Map<String, SettingPolicy.Activation> activations = new LinkedHashMap<>();

        Registration(Plugin plugin) { this.plugin = plugin; }
    }

    private final Map<String, Registration> plugins = new LinkedHashMap<>();

    private synchronized Registration of(Plugin plugin) {
        return plugins.computeIfAbsent(plugin.getName(), name -> new Registration(plugin));
    }

    public synchronized void register(Plugin plugin, String file, Runnable reload) {
        Registration r = of(plugin);
        r.file = file;
        r.reload = reload;
    }

    /** A boolean switch at the path; label and description are usually lang refs. */
    public synchronized void feature(Plugin plugin, String path, String label, String description) {
        of(plugin).features.put(path, new Feature(label, description));
    }

    public synchronized void activation(Plugin plugin, String path, SettingPolicy.Activation activation) {
        of(plugin).activations.put(path, activation);
    }

    /** Console: `switch` lists plug-ins, `switch P` its switches, `switch P PATH on|off` sets one. */
    public void console(List<String> words) {
        Registration r;
        synchronized (this) {
            if (words.isEmpty()) {
                Console.print("Config editor: " + String.join(", ", plugins.keySet()));
                return;
            }
            r = plugins.values().stream().filter(it -> it.plugin.getName().equalsIgnoreCase(words.get(0)))
                    .findFirst().orElse(null);
        }
        if (r == null) {
            Console.print("No plug-in " + words.get(0) + " in the config editor.");
            return;
        }
        FileConfiguration config = config(r);
        if (words.size() == 1) {
            Console.print("Switches of " + r.plugin.getName() + " (" + r.file + "):");
            for (var e : new ArrayList<>(r.features.entrySet()))
                Console.print("  " + e.getKey() + " = " + (config.getBoolean(e.getKey(), true) ? "on" : "off")
                        + "  " + LangInterface.text(e.getValue().label(), Bukkit.getConsoleSender())
                        + (r.activations.get(e.getKey()) == SettingPolicy.Activation.RESTART ? " (restart)" : ""));
            return;
        }
        String path = words.get(1);
        if (words.size() < 3 || !r.features.containsKey(path)) {
            Console.print("Usage: switch " + r.plugin.getName() + " PATH on|off, PATH one of " + r.features.keySet());
            return;
        }
        boolean on = words.get(2).equalsIgnoreCase("on");
        config.set(path, on);
        try {
            if (r.file.equals("config.yml")) r.plugin.saveConfig();
            else ((YamlConfiguration) config).save(new File(r.plugin.getDataFolder(), r.file));
        } catch (IOException failure) {
            Console.print("Could not write " + r.file + ": " + failure.getMessage());
            return;
        }
        Console.print(r.plugin.getName() + " " + path + " = " + (on ? "on" : "off") + " written to " + r.file);
        if (r.activations.get(path) == SettingPolicy.Activation.RESTART) {
            Console.print("This switch takes effect after a restart.");
            return;
        }
        r.reload.run();
    }

    private static FileConfiguration config(Registration r) {
        return r.file.equals("config.yml") ? r.plugin.getConfig()
                : YamlConfiguration.loadConfiguration(new File(r.plugin.getDataFolder(), r.file));
    }
}
