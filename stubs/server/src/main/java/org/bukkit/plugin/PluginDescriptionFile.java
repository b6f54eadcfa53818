// Stand-in for Bukkit's PluginDescriptionFile: the fields of a plugin.yml the server reads.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null)
            throw new InvalidDescriptionException(null, "plugin.yml needs name, version and main");
        // The name is kept as written in this stub, while Bukkit rejects names with characters
        // other than letters, digits, spaces, dots, dashes and underscores, and turns spaces into
        // underscores.
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        // Bukkit also reads loadbefore, which this stub ignores.
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("permissions") instanceof Map<?, ?> declared)
            for (Map.Entry<?, ?> entry : declared.entrySet()) permission(entry.getKey().toString(), entry.getValue());
    }

    /** A permissions entry, and the children declared in full within it. */
    private void permission(String permissionName, Object value) throws InvalidDescriptionException {
        Map<?, ?> fields = value instanceof Map<?, ?> map ? map : Map.of();
        PermissionDefault defaultValue = null;
        if (fields.get("default") != null) {
            defaultValue = PermissionDefault.getByName(fields.get("default").toString());
            if (defaultValue == null)
                throw new InvalidDescriptionException(null, "'default' key of " + permissionName + " is invalid");
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (fields.get("children") instanceof Map<?, ?> childMap) {
            for (Map.Entry<?, ?> child : childMap.entrySet()) {
                if (child.getValue() instanceof Map<?, ?>) {
                    permission(child.getKey().toString(), child.getValue());
                    children.put(child.getKey().toString(), true);
                } else children.put(child.getKey().toString(), Boolean.TRUE.equals(child.getValue()));
            }
        } else if (fields.get("children") instanceof List<?> list) {
            for (Object child : list) children.put(child.toString(), true);
        }
        Object description = fields.get("description");
        permissions.add(new Permission(permissionName, description == null ? null : description.toString(), defaultValue, children));
    }

    private static List<String> names(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(value.toString());
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<Permission> getPermissions() { return permissions; }

    /** Bukkit's "name vversion". */
    public String getFullName() { return name + " v" + version; }
}
