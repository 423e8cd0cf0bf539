// Stand-in for the Bukkit/Paper API: a timer that runs after its delay, then every period ticks,
// until it is cancelled.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long wait;
    private boolean cancelled;

    BukkitTask(Runnable task, long delay, long period) {
        this.task = task;
        this.wait = delay;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    boolean isCancelled() { return cancelled; }

    void tick() {
        if (cancelled || --wait >= 0) return;
        wait = period - 1;
        task.run();
    }
}
