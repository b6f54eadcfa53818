// Stand-in for Bukkit's JavaPlugin: a plug-in's main class, with its data folder, config.yml,
// jar resources and logger. The stand-in server's loader creates it and then calls init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private String resourceBase;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {}

    /**
     * Called once by the stand-in server's loader right after construction (Paper does this
     * through its plugin class loader). resourceBase is the URL of the folder or jar root that
     * holds the plugin.yml, so that getResource reads the plug-in's own files.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
            String resourceBase, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.resourceBase = resourceBase;
        this.logger = logger;
    }

    /** Called by the server's plugin manager on enable and disable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Server getServer() { return server; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final boolean isEnabled() { return enabled; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults == null) return;
            YamlConfiguration fromJar = new YamlConfiguration();
            fromJar.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(fromJar);
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot read the default config.yml", e);
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the jar into the data folder. */
    public void saveResource(String resourcePath, boolean replace) {
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null)
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) return;
            Files.createDirectories(out.toPath().getParent());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URLConnection connection = URI.create(resourceBase + filename).toURL().openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override public void onLoad() {}

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    @Override public String toString() { return description.getFullName(); }
}
