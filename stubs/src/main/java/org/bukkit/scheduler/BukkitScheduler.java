// Stand-in for Bukkit's BukkitScheduler: tasks run only when the server ticks; asynchronous ones too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long now;

    private BukkitTask schedule(Runnable r, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, r, now + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * The plugin argument is ignored here; Bukkit throws for a null or disabled plugin.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable r) { return schedule(r, 0, 0); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable r, long delay) { return schedule(r, delay, 0); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable r, long delay, long period) { return schedule(r, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable r) { return schedule(r, 0, 0); }

    public void cancelTask(int id) {
        for (BukkitTask t : tasks) {
            if (t.getTaskId() == id) t.cancel();
        }
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        now++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.due > now) continue;
            t.runnable.run();
            if (t.period > 0) t.due += t.period;
            else t.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
