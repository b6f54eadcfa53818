// Stand-in for vystorm_core's named task group: a plug-in's repeating tasks on the server
// scheduler.
package Vystorm.vystorm_core.schedule;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskGroup {
    private final Plugin plugin;
    private final String name;

    public TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Runs the task after delay ticks, then every period ticks; the handle cancels it. */
    public BukkitTask timer(long delay, long period, Runnable task) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    @Override public String toString() { return plugin.getName() + "/" + name; }
}
