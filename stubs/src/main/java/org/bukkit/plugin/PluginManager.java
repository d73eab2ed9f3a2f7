// Stand-in for Bukkit's org.bukkit.plugin.PluginManager (a class here): plugins by name and the event bus
// (registerEvents reads @EventHandler methods; callEvent runs them by priority).
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final BiConsumer<String, Throwable> errors;

    /** Host: what handlers throw goes to {@code errors}; the other handlers still run. */
    public PluginManager(BiConsumer<String, Throwable> errors) { this.errors = errors; }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    /** Host: make a plugin known by its name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                errors.accept(plugin.getName() + " attempted to register an invalid EventHandler method signature " + m, null);
                continue;
            }
            m.setAccessible(true);
            handlerList(m.getParameterTypes()[0]).register(new RegisteredListener(listener, m, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class declaring a static getHandlerList(), as Bukkit finds it. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /** Runs the handlers on this thread; like Paper, refuses a sync event off the main thread and an async one on it. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() == Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                errors.accept("Could not pass event " + event.getEventName() + " to " + l.getPlugin().getName(), t);
            }
        }
    }
}
