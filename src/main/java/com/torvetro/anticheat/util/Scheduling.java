package com.torvetro.anticheat.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Folia-aware scheduling helpers.
 */
public final class Scheduling {

    private Scheduling() {
    }

    /** Run a task on the global region. */
    public static void global(Plugin plugin, Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Run a task on the global region after a delay. */
    public static ScheduledTask globalDelayed(Plugin plugin, Runnable task, long delayTicks) {
        // The region scheduler takes no delay under one tick, so zero or a negative value is
        // raised to 1.
        return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks));
    }

    /** Repeat a global-region task at a fixed rate. */
    public static ScheduledTask globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Both the first delay and the period are clamped to at least one tick.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, t -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
    }

    /**
     * Run a task on the region that owns an entity. The retired callback fires if the entity is
     * removed before the task executes.
     */
    public static void forEntity(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
        // The task runs one tick later on the entity's own region. If the entity is gone by then,
        // only retired runs.
        entity.getScheduler().execute(plugin, task, retired, 1L);
    }

    /** Run a task on the async scheduler. */
    public static void async(Plugin plugin, Runnable task) {
        // The task runs off the region threads.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Repeat an async task at a fixed rate. */
    public static ScheduledTask asyncTimer(Plugin plugin, Runnable task, long delay, long period, TimeUnit unit) {
        // Unlike the tick-based helpers, delay and period pass through unclamped.
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period, unit);
    }
}
