// Stand-in for Bukkit's org.bukkit.Server: what the plugin reaches through Bukkit and JavaPlugin#getServer;
// standin.StandInServer implements it.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

/**
 * This interface declares only a small part of Bukkit's Server, so code that calls any other
 * Server method will not compile against it.
 */
public interface Server {
    PluginManager getPluginManager();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    double[] getTPS();
    int getCurrentTick();
    boolean isPrimaryThread();
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    <B extends BanList<E>, E> B getBanList(BanListType<B> type);
    PlayerProfile createProfile(java.util.UUID id, String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
}
