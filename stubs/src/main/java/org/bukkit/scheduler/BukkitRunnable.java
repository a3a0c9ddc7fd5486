// Stand-in for Bukkit's BukkitRunnable: a runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(JavaPlugin plugin) {
        return task = Bukkit.getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin) {
        return task = Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
    }

    public void cancel() {
        // Before scheduling this does nothing, where Bukkit throws IllegalStateException.
        if (task != null) task.cancel();
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public int getTaskId() {
        // Gives -1 before scheduling; Bukkit throws.
        return task == null ? -1 : task.getTaskId();
    }
}
