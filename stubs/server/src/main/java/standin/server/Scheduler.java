// Part of the stand-in Paper server: its scheduler. Tasks run on the server thread when the
// server ticks; a task due at tick T runs in tick T, in the order the tasks were made.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable work;
        private final long period;
        private long next;
        private boolean cancelled;

        Task(Plugin owner, Runnable work, long delay, long period) {
            this.id = ++lastId;
            this.owner = owner;
            this.work = work;
            this.period = period;
            // As in Bukkit, a task never runs within the call that made it: delay 0 is the next tick.
            this.next = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }

        @Override public Plugin getOwner() { return owner; }

        @Override public boolean isSync() { return true; }

        @Override public synchronized boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            synchronized (Scheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable work, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException for a disabled owner; this stub throws
        // IllegalArgumentException, both for that and for a null plug-in.
        if (plugin == null || !plugin.isEnabled())
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, delay, period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 repeats every tick here, while Bukkit turns only 0 into 1 and runs a
        // task with a negative period once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task task : List.copyOf(tasks)) if (task.id == taskId) task.cancel();
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks)) if (task.owner == plugin) task.cancel();
    }

    @Override
    public synchronized boolean isQueued(int taskId) {
        return tasks.stream().anyMatch(task -> task.id == taskId);
    }

    /** One server tick: runs every task that is due, on the calling (server) thread. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.next <= currentTick)
                    .sorted(Comparator.comparingInt(task -> task.id)).toList();
            for (Task task : due) {
                if (task.period > 0) task.next = currentTick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.isCancelled()) continue;
            try {
                task.work.run();
            } catch (Throwable e) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getDescription().getFullName() + " generated an exception", e);
            }
        }
    }
}
