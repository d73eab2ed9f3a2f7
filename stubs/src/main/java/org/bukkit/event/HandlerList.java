// Stand-in for Bukkit's org.bukkit.event.HandlerList: the registered handlers of one event family, by priority.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    public void register(RegisteredListener listener) { handlers.add(listener); }
    public void unregister(Plugin plugin) { handlers.removeIf(l -> l.getPlugin() == plugin); }
    /** Sorted by priority, in registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        return handlers.stream().sorted(Comparator.comparing(RegisteredListener::getPriority)).toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll() { for (HandlerList h : ALL) h.handlers.clear(); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
