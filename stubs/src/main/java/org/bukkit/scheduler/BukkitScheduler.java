// Stand-in for the Bukkit/Paper API: the server's timers, advanced one tick at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask timer = new BukkitTask(task, delay, period);
        tasks.add(timer);
        return timer;
    }

    public void tick() {
        for (BukkitTask task : new ArrayList<>(tasks)) task.tick();
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
