// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a handle on a scheduled task.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    CancelledState cancel();
    boolean isCancelled();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED }
}
