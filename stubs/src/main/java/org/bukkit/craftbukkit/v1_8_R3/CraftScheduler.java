// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the server's ticks, in the order they were scheduled. */
public class CraftScheduler implements BukkitScheduler {
    private final CraftServer server;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;

    CraftScheduler(CraftServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = server.getCurrentTick() + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { tasks.remove(id); }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, so a caller that catches that type
            // will not catch this IllegalArgumentException.
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick; Bukkit turns 0 into 1 but makes a negative period
        // a single run.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    void cancelAll() {
        tasks.clear();
    }

    void runDue(long tick) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.nextRun > tick || !tasks.containsKey(task.id)) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                tasks.remove(task.id);
            }
            try {
                task.runnable.run();
            } catch (Throwable error) {
                server.print("[log] WARNING: Task #" + task.id + " for " + task.plugin.getName() + " generated an exception");
                server.printTrace(error);
            }
        }
    }
}
