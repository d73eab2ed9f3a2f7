// Stand-in for Bukkit's org.bukkit.Bukkit: the static facade, delegating to the running stand-in server.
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

public final class Bukkit {
    /**
     * This can be replaced or cleared at will, whereas Bukkit's setServer refuses to set a second
     * server.
     */
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    /** Host: install (null: clear) the running server. */
    public static void setServer(Server s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static double[] getTPS() { return server.getTPS(); }
    /**
     * With no server installed, this and isPrimaryThread return 0 and true, where Bukkit's facade
     * would fail.
     */
    public static int getCurrentTick() { Server s = server; return s == null ? 0 : s.getCurrentTick(); }
    public static boolean isPrimaryThread() { Server s = server; return s == null || s.isPrimaryThread(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static <B extends BanList<E>, E> B getBanList(BanListType<B> type) { return server.getBanList(type); }
    public static PlayerProfile createProfile(java.util.UUID id, String name) { return server.createProfile(id, name); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
