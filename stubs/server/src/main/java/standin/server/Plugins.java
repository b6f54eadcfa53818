// Part of the stand-in Paper server: its plugin manager. Handlers of an event run by priority,
// LOWEST to MONITOR, each priority in the order they were registered; a handler is called for
// events of its class and of the class's subclasses.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Plugins implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final ServerImpl server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    Plugins(ServerImpl server) { this.server = server; }

    synchronized void add(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    @Override public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Bukkit also requires the plug-in to be one this manager holds; here any enabled plug-in
     * counts, whether added or not.
     */
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in, here and in
        // registerEvent; this stub throws IllegalStateException, so code catching the former
        // misses it.
        if (!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        // Public methods of the class and its superclasses, and every method declared by the class.
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            registerEvent(type, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        // Any Event class is accepted, and its handler gets the events of every subclass; Bukkit
        // throws IllegalPluginAccessException for a class whose hierarchy declares no
        // getHandlerList, such as Event itself.
        registrations.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check: Bukkit throws IllegalStateException when a synchronous event
        // is called off the server thread, while this stub runs any event on the caller's thread.
        List<Registration> all = List.copyOf(registrations);
        for (EventPriority priority : EventPriority.values()) {
            for (Registration registration : all) {
                if (registration.priority() != priority || !registration.type().isInstance(event)
                        || !registration.plugin().isEnabled()) continue;
                if (registration.ignoreCancelled() && event instanceof Cancellable cancellable
                        && cancellable.isCancelled()) continue;
                try {
                    registration.executor().execute(registration.listener(), event);
                } catch (EventException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + registration.plugin().getDescription().getFullName(),
                            e.getCause() == null ? e : e.getCause());
                } catch (Throwable e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + registration.plugin().getDescription().getFullName(), e);
                }
            }
        }
    }

    @Override
    public synchronized void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName().toLowerCase(), perm) != null)
            throw new IllegalArgumentException("The permission " + perm.getName().toLowerCase() + " is already defined!");
    }

    @Override public synchronized Permission getPermission(String name) { return permissions.get(name.toLowerCase()); }

    @Override public synchronized Set<Permission> getPermissions() { return new LinkedHashSet<>(permissions.values()); }

    /** Enables the plug-in after declaring the permissions of its plugin.yml, as Paper does. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission perm : plugin.getDescription().getPermissions()) {
            try {
                addPermission(perm);
            } catch (IllegalArgumentException e) {
                server.getLogger().warning("Plugin " + plugin.getDescription().getFullName()
                        + " tried to register permission '" + perm.getName() + "' but it's already registered");
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's listeners, tasks and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName(), e);
            }
        }
        registrations.removeIf(registration -> registration.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    void disableAll() {
        List<Plugin> all = new ArrayList<>(List.of(getPlugins()));
        for (Plugin plugin : all.reversed()) disablePlugin(plugin);
    }
}
