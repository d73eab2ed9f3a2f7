// Stand-in for Bukkit's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Server getServer();
    File getDataFolder();
    PluginMeta getPluginMeta();
    boolean isEnabled();
    org.slf4j.Logger getSLF4JLogger();
    void onEnable();
    void onDisable();
}
