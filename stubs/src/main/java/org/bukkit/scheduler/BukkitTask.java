// Stand-in for Bukkit's BukkitTask: one scheduled run or repeating run.
package org.bukkit.scheduler;

/**
 * Lacks Bukkit's getOwner and isSync.
 */
public class BukkitTask {
    private final int id;
    final Runnable runnable;
    long due;
    final long period;
    private boolean cancelled;

    BukkitTask(int id, Runnable runnable, long due, long period) {
        this.id = id;
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
