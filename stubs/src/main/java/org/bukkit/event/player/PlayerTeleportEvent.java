// Stand-in for Bukkit's org.bukkit.event.player.PlayerTeleportEvent: a teleport (its own handler list: move handlers do not see it).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Only four of Bukkit's causes exist here.
     */
    public enum TeleportCause { COMMAND, PLUGIN, ENDER_PEARL, UNKNOWN }
    private final TeleportCause cause;
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }
    public TeleportCause getCause() { return cause; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
