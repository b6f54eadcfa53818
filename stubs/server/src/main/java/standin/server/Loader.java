// Part of the stand-in Paper server: finds plug-ins by their plugin.yml, on the class path (tests)
// and as jars of <folder>/plugins, and loads them in dependency order. All plugin jars share one
// class loader, so that plug-ins use each other's classes.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

final class Loader {
    /** A plug-in found: its plugin.yml, where its files are (a URL ending in "/"), its class loader. */
    private record Found(PluginDescriptionFile description, String base, ClassLoader loader) {}

    private final ServerImpl server;
    private final Path pluginsFolder;
    private final Map<String, Found> found = new LinkedHashMap<>();

    Loader(ServerImpl server, Path pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /** Every plugin.yml on the class path, loaded by the server's own class loader. */
    void findOnClassPath() throws IOException {
        ClassLoader loader = Loader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            String spec = url.toString();
            try (InputStream in = url.openStream()) {
                add(new PluginDescriptionFile(in), spec.substring(0, spec.length() - "plugin.yml".length()), loader, spec);
            } catch (InvalidDescriptionException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + spec + "'", e);
            }
        }
    }

    /** Every jar of the plugins folder, sharing one class loader. */
    void findInFolder() throws IOException {
        if (!Files.isDirectory(pluginsFolder)) return;
        List<Path> jars;
        try (Stream<Path> files = Files.list(pluginsFolder)) {
            jars = files.filter(f -> f.toString().endsWith(".jar")).sorted().toList();
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) urls.add(jar.toUri().toURL());
        URLClassLoader shared = new URLClassLoader("plugins", urls.toArray(new URL[0]), Loader.class.getClassLoader());
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                if (file.getEntry("plugin.yml") == null) {
                    server.getLogger().severe("Could not load '" + jar + "': Jar does not contain plugin.yml");
                    continue;
                }
                try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                    add(new PluginDescriptionFile(in), "jar:" + jar.toUri() + "!/", shared, jar.toString());
                }
            } catch (InvalidDescriptionException | IOException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
    }

    private void add(PluginDescriptionFile description, String base, ClassLoader loader, String where) {
        if (found.containsKey(description.getName().toLowerCase())) {
            server.getLogger().warning("Ambiguous plugin name '" + description.getName() + "': " + where + " is left out");
            return;
        }
        found.put(description.getName().toLowerCase(), new Found(description, base, loader));
    }

    /**
     * Loads the plug-ins found, each after its depend and (present) softdepend entries, and calls
     * onLoad. One whose depend is missing is not loaded. Returns them in load order.
     */
    List<JavaPlugin> load() {
        Map<String, Found> left = new LinkedHashMap<>(found);
        // Leave out each plug-in whose depend is not among those left, until none is left out.
        for (boolean dropped = true; dropped; ) {
            dropped = false;
            for (Found f : List.copyOf(left.values())) {
                List<String> missing = new ArrayList<>();
                for (String dependency : f.description().getDepend())
                    if (!left.containsKey(dependency.toLowerCase())) missing.add(dependency);
                if (missing.isEmpty()) continue;
                server.getLogger().severe("Could not load '" + f.description().getName()
                        + "': Unknown/missing dependency plugins: " + missing);
                left.remove(f.description().getName().toLowerCase());
                dropped = true;
            }
        }
        List<String> order = new ArrayList<>();
        while (!left.isEmpty()) {
            String next = null;
            for (Map.Entry<String, Found> entry : left.entrySet()) {
                boolean ready = true;
                for (String dependency : dependencies(entry.getValue()))
                    if (left.containsKey(dependency) && !dependency.equals(entry.getKey())) ready = false;
                if (ready) {
                    next = entry.getKey();
                    break;
                }
            }
            // Any cycle, even one made only of soft dependencies, stops every plug-in still left.
            // Bukkit's SimplePluginManager first retries while ignoring soft dependencies.
            if (next == null) {
                server.getLogger().severe("Could not load " + left.keySet() + ": circular dependency");
                break;
            }
            order.add(next);
            left.remove(next);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String name : order) {
            Found f = found.get(name);
            // A dependency that failed to load makes its dependents fail too.
            List<String> lost = new ArrayList<>();
            for (String dependency : f.description().getDepend())
                if (server.getPluginManager().getPlugin(dependency) == null) lost.add(dependency);
            if (!lost.isEmpty()) {
                server.getLogger().severe("Could not load '" + f.description().getName()
                        + "': Unknown/missing dependency plugins: " + lost);
                continue;
            }
            try {
                Class<?> main = Class.forName(f.description().getMain(), true, f.loader());
                JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                String pluginName = f.description().getName();
                plugin.init(server, f.description(), pluginsFolder.resolve(pluginName).toFile(), f.base(), Log.create(pluginName));
                server.plugins().add(plugin);
                plugin.getLogger().info("Loading " + f.description().getFullName());
                plugin.onLoad();
                loaded.add(plugin);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + f.description().getName() + "'", e);
            }
        }
        return loaded;
    }

    private static List<String> dependencies(Found f) {
        List<String> all = new ArrayList<>();
        for (String name : f.description().getDepend()) all.add(name.toLowerCase());
        for (String name : f.description().getSoftDepend()) all.add(name.toLowerCase());
        return all;
    }

    static void enable(ServerImpl server, List<? extends Plugin> plugins) {
        for (Plugin plugin : plugins) server.plugins().enablePlugin(plugin);
    }
}
