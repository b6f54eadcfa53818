// Stand-in for Bukkit's FileConfiguration: a configuration read from and written to a file, with
// defaults and options (a header).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;
    private final Options options = new Options();

    public static final class Options {
        private List<String> header = new ArrayList<>();
        private boolean copyDefaults;

        public Options setHeader(List<String> lines) {
            header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
            return this;
        }

        public List<String> getHeader() { return header; }

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() { return copyDefaults; }
    }

    public Options options() { return options; }

    @Override
    protected ConfigurationSection defaults() { return defaults; }

    public ConfigurationSection getDefaults() { return defaults; }

    /**
     * A null is taken here and removes the defaults; Bukkit's setDefaults rejects null with an
     * IllegalArgumentException.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
