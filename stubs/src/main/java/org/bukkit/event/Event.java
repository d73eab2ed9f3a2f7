// Stand-in for Bukkit's org.bukkit.event.Event: base of all events; each event family owns a HandlerList.
// The cancelled flag of the Cancellable events lives here.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private boolean cancelled;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
