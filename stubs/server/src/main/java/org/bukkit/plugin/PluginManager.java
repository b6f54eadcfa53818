// Stand-in for Bukkit's PluginManager: plug-ins by name, listeners and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    void callEvent(Event event);

    void addPermission(Permission perm);

    /** A declared permission, or null. */
    Permission getPermission(String name);

    java.util.Set<Permission> getPermissions();

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
