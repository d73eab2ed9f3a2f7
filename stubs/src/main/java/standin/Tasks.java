// Stand-in host: the main thread ticking at 20 TPS (global-region and entity tasks, events, host actions), the
// async pool, and a count of unfinished work so awaitIdle() can wait instead of sleeping.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class Tasks {
    private static final long TICK_NANOS = 50_000_000L;

    private final BiConsumer<String, Throwable> errors;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> timed = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.seq));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    /** Work submitted and not finished; work submits its follow-ups before it finishes, so zero means idle. */
    private final AtomicInteger pending = new AtomicInteger();
    private final Object tickLock = new Object();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "standin-async"));
    private final ScheduledExecutorService asyncTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-async-timer"));
    private final Thread main = daemon(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile int tick;
    private long seq;

    Tasks(BiConsumer<String, Throwable> errors) {
        this.errors = errors;
        main.start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    boolean isMain() { return Thread.currentThread() == main; }
    int tick() { return tick; }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable r = null;
                try { r = queue.poll(wait, TimeUnit.NANOSECONDS); } catch (InterruptedException ignored) { /* stopping */ }
                if (r != null) guarded(r, "Main-thread work failed");
                continue;
            }
            tick++;
            for (Task t; (t = nextDue()) != null; ) { pending.incrementAndGet(); guarded(t::run, "Task failed"); }
            next = Math.max(next + TICK_NANOS, System.nanoTime()); // a late tick does not make the next ones come sooner
            synchronized (tickLock) { tickLock.notifyAll(); }
        }
    }

    private Task nextDue() {
        synchronized (timed) { return timed.isEmpty() || timed.peek().due > tick ? null : timed.poll(); }
    }

    private void guarded(Runnable r, String what) {
        try { r.run(); } catch (Throwable t) { errors.accept(what, t); } finally { pending.decrementAndGet(); }
    }

    void submitMain(Runnable r) { pending.incrementAndGet(); queue.add(r); }

    /** Runs on the main thread and waits for the result (directly when already on it). */
    <T> T sync(Callable<T> work) {
        if (!isMain() && !running) throw new IllegalStateException("The stand-in server is stopped");
        FutureTask<T> f = new FutureTask<>(work);
        if (isMain()) f.run(); else submitMain(f);
        return await(f);
    }

    /** Runs on the async pool and waits. */
    <T> T onAsync(Callable<T> work) {
        FutureTask<T> f = new FutureTask<>(work);
        pending.incrementAndGet();
        async.execute(() -> guarded(f, "Async work failed"));
        return await(f);
    }

    private static <T> T await(Future<T> f) {
        try {
            return f.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void awaitIdle() {
        if (isMain()) throw new IllegalStateException("awaitIdle() cannot be called from the main thread");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (pending.get() != 0) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Still busy after 60 s (" + pending.get() + " tasks)");
            LockSupport.parkNanos(200_000);
        }
    }

    void waitTicks(int n) {
        if (isMain()) throw new IllegalStateException("tick() cannot be called from the main thread");
        int target = tick + n;
        synchronized (tickLock) {
            while (tick < target && running) {
                try { tickLock.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    void cancelAll(Plugin plugin) { for (Task t : live) if (t.plugin == plugin) t.cancel(); }

    void shutdown() {
        live.forEach(Task::cancel);
        running = false;
        main.interrupt();
        async.shutdownNow();
        asyncTimer.shutdownNow();
    }

    /** On the main thread: a delay of one tick or less runs as soon as the main thread is free. */
    private Task schedule(Task t, long delayTicks) {
        if (!t.plugin.isEnabled()) throw new IllegalStateException("Plugin " + t.plugin.getName() + " attempted to schedule a task while disabled");
        live.add(t);
        if (delayTicks <= 1) submitMain(t::run); else timed(t, tick + delayTicks);
        return t;
    }

    private void timed(Task t, long due) {
        synchronized (timed) { t.due = due; t.seq = ++seq; timed.add(t); }
    }

    private Task scheduleAsync(Task t, long delay, long period, TimeUnit unit) {
        if (!t.plugin.isEnabled()) throw new IllegalStateException("Plugin " + t.plugin.getName() + " attempted to schedule a task while disabled");
        live.add(t);
        Runnable handOff = () -> {
            if (t.cancelled || !t.busy.compareAndSet(false, true)) return; // a slow run is not overlapped
            pending.incrementAndGet();
            async.execute(() -> { try { t.run(); } finally { t.busy.set(false); pending.decrementAndGet(); } });
        };
        if (period <= 0) handOff.run(); else t.future = asyncTimer.scheduleAtFixedRate(handOff, delay, period, unit);
        return t;
    }

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final boolean async;
        final Consumer<ScheduledTask> body;
        final long period;
        final Entity entity;
        final Runnable retired;
        final AtomicBoolean busy = new AtomicBoolean();
        volatile boolean cancelled, running, done;
        volatile Future<?> future;
        long due, seq;

        Task(Plugin plugin, boolean async, Consumer<ScheduledTask> body, long period, Entity entity, Runnable retired) {
            this.plugin = plugin; this.async = async; this.body = body; this.period = period; this.entity = entity; this.retired = retired;
        }

        void run() {
            if (cancelled) return;
            if (entity != null && !entity.isValid()) {
                cancel();
                if (retired != null) retired.run();
                return;
            }
            running = true;
            try {
                body.accept(this);
            } catch (Throwable t) {
                errors.accept("Task of " + plugin.getName() + " threw an exception", t);
            } finally {
                running = false;
            }
            if (period <= 0 || cancelled) {
                done = period <= 0;
                live.remove(this);
            } else if (!async) {
                timed(this, tick + period);
            }
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public CancelledState cancel() {
            if (done) return CancelledState.ALREADY_EXECUTED;
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            live.remove(this);
            if (future != null) future.cancel(false);
            return !running ? CancelledState.CANCELLED_BY_CALLER : period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
        }
    }

    final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        public void execute(Plugin plugin, Runnable run) { schedule(new Task(plugin, false, t -> run.run(), 0, null, null), 1); }
        // Paper rejects a delay below one tick with an IllegalArgumentException, but this stub
        // runs such a task as soon as the main thread is free.
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return schedule(new Task(plugin, false, task, 0, null, null), delay); }
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
            // Paper throws on a period of zero or less, but this stub silently raises it to one
            // tick.
            return schedule(new Task(plugin, false, task, Math.max(1, period), null, null), delay);
        }
        public void cancelTasks(Plugin plugin) { for (Task t : live) if (t.plugin == plugin && !t.async && t.entity == null) t.cancel(); }
    };

    final AsyncScheduler asyncScheduler = new AsyncScheduler() {
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return scheduleAsync(new Task(plugin, true, task, 0, null, null), 0, 0, TimeUnit.NANOSECONDS); }
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
            // Paper's async scheduler throws on a period of zero or less, but this stub raises it
            // to one unit.
            return scheduleAsync(new Task(plugin, true, task, 1, null, null), delay, Math.max(1, period), unit);
        }
        public void cancelTasks(Plugin plugin) { for (Task t : live) if (t.plugin == plugin && t.async) t.cancel(); }
    };

    /**
     * In Paper, entity tasks run on the region thread that owns the entity, but here they run on
     * the single main thread like global tasks. A delay below one tick is not rejected here as it
     * is in Paper.
     */
    EntityScheduler entityScheduler(Entity entity) {
        return (plugin, run, retired, delay) -> {
            if (!entity.isValid()) return false;
            schedule(new Task(plugin, false, t -> run.run(), 0, entity, retired), delay);
            return true;
        };
    }
}
