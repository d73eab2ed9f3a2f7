// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler: tasks off the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Lacks runDelayed, which Paper's AsyncScheduler offers.
 */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
    void cancelTasks(Plugin plugin);
}
