/*
 * Imports flag events from GrimAC into this plugin's violation handling, using reflection only.
 * hook() resolves the GrimAPI singleton and its event bus, then builds a dynamic proxy of Grim's
 * listener interface backed by FlagHandler and subscribes it. Each flag goes through
 * FlagHandler.invoke to onFlag, which reads the user name, violation count, check name and verbose
 * text, then schedules flagExternal on the global scheduler. hook() sets the eventBus, listener
 * and hooked fields, and unhook() clears them.
 */
package com.torvetro.anticheat.compat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;
import com.torvetro.anticheat.util.Scheduling;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Imports flags from GrimAC into this plugin's alert, logging, database and Discord pipeline, so staff
 * see Grim's detections alongside the ones our own checks raise.
 *
 * <p>Grim is reached entirely through reflection. If GrimAC is absent, if its API has changed, or if any of
 * the classes we expect to find are missing, this class logs the reason (if any) and does nothing; the rest
 * of the plugin runs unaffected.</p>
 */
public final class GrimFlagBridge {

    /**
     * These names are resolved with Class.forName only at hook time, so this class has no
     * compile-time dependency on Grim; a missing class ends in the ClassNotFoundException branch.
     */
    private static final String GRIM_API = "ac.grim.grimac.GrimAPI";
    private static final String FLAG_EVENT = "ac.grim.grimac.api.event.events.FlagEvent";
    private static final String LISTENER = "ac.grim.grimac.api.event.GrimEventListener";

    private final AntiCheatPlugin plugin;
    /**
     * Kept so that unhook() can unregister the exact proxy instance that was subscribed.
     */
    private Object eventBus;
    private Object listener;
    private boolean hooked;

    public GrimFlagBridge(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean hooked() { return hooked; }

    /** Attempts to hook. Returns true on success. Safe to call when Grim is absent. */
    public boolean hook() {
        // The option defaults to true, so import is on unless it is explicitly disabled.
        if (!plugin.configs().main().getBoolean("compatibility.grim.import-flags", true)) {
            return false;
        }
        if (Bukkit.getPluginManager().getPlugin("GrimAC") == null) {
            return false;
        }
        try {
            Class<?> apiClass = Class.forName(GRIM_API);
            // INSTANCE is a static field, hence get(null).
            Object api = apiClass.getField("INSTANCE").get(null);
            eventBus = apiClass.getMethod("getEventBus").invoke(api);

            Class<?> flagEventClass = Class.forName(FLAG_EVENT);
            Class<?> listenerClass = Class.forName(LISTENER);

            // The proxy is defined in the listener interface's own class loader, so the bus sees
            // it as an instance of its listener type.
            listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
                    new FlagHandler());

            // Six-argument subscribe: plugin, event class, listener, priority, a boolean flag and a trailing null.
            Method subscribe = findSubscribe(eventBus.getClass());
            if (subscribe == null) {
                plugin.getSLF4JLogger().warn("Found GrimAC but its event bus has no subscribe method this version"
                        + " understands. Flag import disabled; everything else still works.");
                return false;
            }
            subscribe.setAccessible(true);
            // The literals autobox to Integer and Boolean; if the found method's parameter types
            // do not accept them, the IllegalArgumentException lands in the generic catch.
            subscribe.invoke(eventBus, plugin, flagEventClass, listener, 0, true, null);

            hooked = true;
            plugin.getSLF4JLogger().info("Hooked GrimAC - its detections now flow into our alerts, logs, database"
                    + " and Discord.");
            return true;
        } catch (ClassNotFoundException e) {
            plugin.getSLF4JLogger().info("GrimAC is installed but its API looks different to the one we know"
                    + " ({}). Flag import disabled; everything else still works.", e.getMessage());
            return false;
        } catch (Exception e) {
            plugin.getSLF4JLogger().warn("Could not hook GrimAC's flag events: {}. Everything else still works.",
                    e.getMessage());
            return false;
        }
    }

    /**
     * The first public method named subscribe with six parameters and an Object first parameter
     * wins; getMethods gives no guaranteed order if several match.
     */
    private Method findSubscribe(Class<?> busClass) {
        for (Method method : busClass.getMethods()) {
            if (method.getName().equals("subscribe") && method.getParameterCount() == 6
                    && method.getParameterTypes()[0] == Object.class) {
                return method;
            }
        }
        return null;
    }

    public void unhook() {
        // Makes unhook() a no-op when the hook never succeeded or has already been undone.
        if (!hooked || eventBus == null || listener == null) {
            return;
        }
        try {
            // If no unregisterListener method matches, nothing is unregistered, but the finally
            // block still resets state.
            for (Method method : eventBus.getClass().getMethods()) {
                if (method.getName().equals("unregisterListener") && method.getParameterCount() == 2
                        && method.getParameterTypes()[0] == Object.class) {
                    method.setAccessible(true);
                    method.invoke(eventBus, plugin, listener);
                    break;
                }
            }
        } catch (Exception e) {
            plugin.getSLF4JLogger().warn("Could not cleanly unhook from GrimAC: {}", e.getMessage());
        } finally {
            // The state is reset even when unregistering throws, so a later hook() starts from
            // scratch.
            hooked = false;
            eventBus = null;
            listener = null;
        }
    }

    private final class FlagHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods also arrive through invoke; answering them here with identity
            // semantics keeps the proxy usable as a key in the bus's collections.
            switch (method.getName()) {
                case "equals" -> {
                    return proxy == args[0];
                }
                case "hashCode" -> {
                    return System.identityHashCode(proxy);
                }
                case "toString" -> {
                    return "LunarAntiCheat-GrimFlagListener";
                }
                default -> {
                }
            }
            // Any other listener method, or a handle call without exactly one argument, is
            // ignored.
            if (!method.getName().equals("handle") || args == null || args.length != 1) {
                return null;
            }
            try {
                // Failures are logged and swallowed here so that one bad flag does not throw back
                // into Grim's event dispatch.
                onFlag(args[0]);
            } catch (Exception e) {
                plugin.getSLF4JLogger().warn("Failed to process a Grim flag: {}", e.getMessage());
            }
            return null;
        }
    }

    private void onFlag(Object event) throws Exception {
        Object user = event.getClass().getMethod("getUser").invoke(event);
        String name = (String) user.getClass().getMethod("getName").invoke(user);
        if (name == null) {
            return;
        }

        // The cast unboxes a Double; any other return type throws ClassCastException, which
        // FlagHandler logs.
        double violations = (double) event.getClass().getMethod("getViolations").invoke(event);

        String checkName = readCheckName(event);
        String verbose = readVerbose(event);

        // Flagging must run on the owning thread.
        Scheduling.global(plugin, () -> {
            // The player is looked up again when the task runs; if they have left by then, the
            // flag is dropped.
            Player live = Bukkit.getPlayerExact(name);
            if (live == null) {
                return;
            }
            PlayerData data = plugin.players().get(live);
            // The check name "Timer Balance" gives the display name "Grim/Timer Balance" and the
            // id "grim_timer_balance"; only spaces are replaced.
            plugin.violations().flagExternal("Grim/" + checkName, "grim_" + checkName.toLowerCase(Locale.ROOT)
                    .replace(' ', '_'), data, violations, verbose);
        });
    }

    /**
     * First tries getCheck().getCheckName(), then a "check" field declared on the event's
     * superclass, and falls back to "Check"; String.valueOf turns a null name into "null".
     */
    private String readCheckName(Object event) {
        try {
            Object check = event.getClass().getMethod("getCheck").invoke(event);
            Object name = check.getClass().getMethod("getCheckName").invoke(check);
            return String.valueOf(name);
        } catch (Exception ignored) {
            try {
                Field field = event.getClass().getSuperclass().getDeclaredField("check");
                field.setAccessible(true);
                Object check = field.get(event);
                return String.valueOf(check.getClass().getMethod("getCheckName").invoke(check));
            } catch (Exception e) {
                return "Check";
            }
        }
    }

    private String readVerbose(Object event) {
        try {
            Object verbose = event.getClass().getMethod("getVerbose").invoke(event);
            return verbose == null ? "" : String.valueOf(verbose);
        } catch (Exception ignored) {
            return "";
        }
    }
}
