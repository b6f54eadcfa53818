// Stand-in for Bukkit's YamlConfiguration, backed by SnakeYAML: block-style YAML with a header of
// comment lines; reading errors carry SnakeYAML's "line L, column C" marks as Bukkit's do.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            // As Bukkit: a missing or broken file gives an empty configuration and a log line.
            if (file.exists()) Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(120);
        // Bukkit writes every value apart, so a list shared by two keys is no anchor and alias.
        dump.setDereferenceAliases(true);
        // SafeConstructor builds only maps, lists and scalars, so values Bukkit would turn back
        // into ConfigurationSerializable objects stay plain maps here.
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(new LoaderOptions()),
                new Representer(dump), dump, new LoaderOptions());
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        Map<String, Object> plain = plain(this);
        if (!plain.isEmpty()) out.append(yaml().dump(plain));
        return out.toString();
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            if (!section.contains(key, true)) continue;
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>))
            throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        List<String> header = new ArrayList<>();
        // Only the leading '#' lines are kept, as the header; other comments are lost on the next
        // save, whereas Bukkit keeps comments by default.
        for (String line : contents.split("\\R")) {
            if (!line.startsWith("#")) break;
            header.add(line.replaceFirst("^# ?", ""));
        }
        options().setHeader(header);
        if (loaded instanceof Map<?, ?> values) for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested) createSection(String.valueOf(entry.getKey()), nested);
            else set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }
}
