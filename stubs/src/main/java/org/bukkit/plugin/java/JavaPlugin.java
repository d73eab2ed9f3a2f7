// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: data folder, bundled resources, loggers and the
// lifecycle manager; the host gives it its server, meta and folder through init().
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private volatile boolean enabled;

    /** Host: wires the plugin before it is enabled. */
    public final void init(Server server, PluginMeta meta, File dataFolder) { this.server = server; this.meta = meta; this.dataFolder = dataFolder; }
    /** Host: as Bukkit, flips isEnabled() and then calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public final String getName() { return meta.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public org.slf4j.Logger getSLF4JLogger() { return org.slf4j.LoggerFactory.getLogger(getName()); }
    public java.util.logging.Logger getLogger() { return java.util.logging.Logger.getLogger(getName()); }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    /** Copies a bundled resource into the data folder; IllegalArgumentException when it is not bundled. */
    public void saveResource(String path, boolean replace) {
        // Bukkit's saveResource first turns backslashes into slashes and rejects a null or empty
        // path; neither happens here.
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                getSLF4JLogger().warn("Could not save {} to {} because {} already exists.", out.getName(), out, out.getName());
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit's saveResource logs this failure at SEVERE and returns; here it is thrown as
            // UncheckedIOException.
            throw new UncheckedIOException("Could not save " + path, e);
        }
    }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    @Override public String toString() { return meta == null ? getClass().getSimpleName() : meta.getDisplayName(); }
}
