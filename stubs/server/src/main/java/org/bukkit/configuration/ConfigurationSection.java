// Stand-in for Bukkit's ConfigurationSection (with MemorySection's behaviour): a tree of values
// addressed by dotted paths, with an optional tree of defaults behind it.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public String getName() { return path.substring(path.lastIndexOf('.') + 1); }

    public String getCurrentPath() { return path; }

    /** The section of the defaults at this section's path, or null. */
    protected ConfigurationSection defaultSection() {
        ConfigurationSection defaults = root.defaults();
        if (defaults == null) return null;
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    protected ConfigurationSection defaults() { return null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        // Default keys are merged in whenever defaults exist; Bukkit adds them only when the
        // root's options have copyDefaults set.
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child)
                child.collect(keys, prefix + entry.getKey() + ".", true);
        }
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key));
        return values;
    }

    public boolean contains(String path) { return contains(path, false); }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isSet(String path) { return contains(path, true); }

    public Object get(String path) {
        ConfigurationSection defaults = defaultSection();
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection section = map.get(key) instanceof ConfigurationSection child ? child : null;
            if (section == null) {
                if (value == null) return;
                section = createSection(key);
            }
            section.set(path.substring(dot + 1), value);
            return;
        }
        // Here a Map value is turned into a section, whereas Bukkit's set stores the Map as it is
        // and leaves the converting to createSection.
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> values) createSection(path, values);
        else map.put(path, value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection section = map.get(key) instanceof ConfigurationSection existing
                    ? existing : createSection(key);
            return section.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection(this, path);
        map.put(path, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested)
                section.createSection(String.valueOf(entry.getKey()), nested);
            else section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    /**
     * Where only the defaults hold a section, this returns the defaults' own section, while Bukkit
     * creates a new section at the path; and where a non-section value is set, this still falls
     * back on the defaults, while Bukkit returns null.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection section) return section;
        ConfigurationSection defaults = defaultSection();
        return defaults == null ? null : defaults.getConfigurationSection(path);
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    // As in Bukkit: the one-argument getters fall back on the defaults, the two-argument ones on
    // the given value; a value of another type gives the fallback.
    public int getInt(String path) { return getInt(path, get(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, get(path) instanceof Number n ? n.longValue() : 0L); }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0d); }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, get(path) instanceof Boolean b && b); }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public boolean isString(String path) { return get(path) instanceof String; }

    public boolean isList(String path) { return get(path) instanceof List<?>; }

    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Any item that is neither null nor a Map is turned into a string (a nested list
        // included), whereas Bukkit keeps only Strings and primitive wrappers.
        if (getList(path) != null)
            for (Object item : getList(path)) if (item != null && !(item instanceof Map<?, ?>)) out.add(String.valueOf(item));
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (getList(path) != null) for (Object item : getList(path)) {
            if (item instanceof Number number) out.add(number.intValue());
            else if (item instanceof String text) try {
                // The text is stripped before parsing, so " 5" gives 5 here, while Bukkit drops
                // it; Character items, which Bukkit adds as their code, are dropped here.
                out.add(Integer.valueOf(text.strip()));
            } catch (NumberFormatException ignored) {
                // Bukkit drops list items that are not numbers.
            }
        }
        return out;
    }

    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        if (getList(path) != null) for (Object item : getList(path)) {
            if (item instanceof Number number) out.add(number.doubleValue());
            else if (item instanceof String text) try {
                // Stripped as in getIntegerList, so padded numbers are kept here where Bukkit
                // would drop them.
                out.add(Double.valueOf(text.strip()));
            } catch (NumberFormatException ignored) {
                // Bukkit drops list items that are not numbers.
            }
        }
        return out;
    }
}
