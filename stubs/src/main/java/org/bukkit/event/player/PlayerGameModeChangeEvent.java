// Stand-in for Bukkit's org.bukkit.event.player.PlayerGameModeChangeEvent: a player's gamemode is about to change.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    private final GameMode newGameMode;
    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) { super(player); this.newGameMode = newGameMode; }
    public GameMode getNewGameMode() { return newGameMode; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
