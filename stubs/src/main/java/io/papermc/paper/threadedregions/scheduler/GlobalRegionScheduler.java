// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: tasks on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Lacks Paper's run(plugin, task), which returns a ScheduledTask; only execute runs at once.
 */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
    void cancelTasks(Plugin plugin);
}
