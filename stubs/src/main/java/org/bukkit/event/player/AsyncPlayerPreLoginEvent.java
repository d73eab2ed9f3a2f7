// Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerPreLoginEvent: the asynchronous pre-login; a disallowed login does not join.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Has Event's cancel flag here, which Bukkit's AsyncPlayerPreLoginEvent lacks.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();
    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) { super(true); this.name = name; this.address = address; this.uniqueId = uniqueId; }
    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
