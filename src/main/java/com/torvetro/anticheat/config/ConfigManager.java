package com.torvetro.anticheat.config;

import com.torvetro.anticheat.AntiCheatPlugin;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the three YAML files and reloads them on demand. Defaults are copied from the bundled resources
 * on first run.
 */
public final class ConfigManager {

    private final AntiCheatPlugin plugin;

    private File mainFile;
    private File messagesFile;
    private File discordFile;
    private FileConfiguration main;
    private FileConfiguration messages;
    private FileConfiguration discord;

    public ConfigManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads all files, writing bundled defaults on first run. */
    public void load() {
        File folder = plugin.getDataFolder();
        // A failed mkdirs is only logged. Loading continues, and the writes below may then fail.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getSLF4JLogger().warn("Could not create the plugin data folder at {}", folder);
        }

        mainFile = new File(folder, "config.yml");
        messagesFile = new File(folder, "messages.yml");
        discordFile = new File(folder, "discord.yml");

        saveDefaultIfAbsent("config.yml", mainFile);
        saveDefaultIfAbsent("messages.yml", messagesFile);
        saveDefaultIfAbsent("discord.yml", discordFile);

        reload();
    }

    /** Copies the bundled resource if the file does not exist yet; creates an empty file if it is not bundled. */
    private void saveDefaultIfAbsent(String resource, File target) {
        // An existing file is never overwritten, so edits made by the server owner survive
        // restarts.
        if (target.exists()) {
            return;
        }
        try {
            // saveResource throws IllegalArgumentException when the resource is not in the jar. An
            // empty file is created instead so there is still something on disk to load.
            plugin.saveResource(resource, false);
        } catch (IllegalArgumentException e) {
            plugin.getSLF4JLogger().warn("Bundled {} is missing from the jar; falling back to defaults.", resource);
            try {
                if (!target.createNewFile()) {
                    plugin.getSLF4JLogger().warn("Could not create {}", target);
                }
            } catch (IOException io) {
                plugin.getSLF4JLogger().warn("Could not create {}: {}", target, io.getMessage());
            }
        }
    }

    /** Persists {@code config.yml}. Returns false rather than throwing. */
    public boolean saveMain() {
        try {
            // Writes the in-memory configuration, including changes made since the last reload,
            // over the file on disk.
            main.save(mainFile);
            return true;
        } catch (IOException e) {
            plugin.getSLF4JLogger().warn("Could not save config.yml: {}", e.getMessage());
            return false;
        }
    }

    /** Reloads every file from disk. */
    public void reload() {
        // loadConfiguration returns an empty configuration for a missing or malformed file, so
        // getters fall back to their defaults. References taken earlier from main() and the others
        // keep the old data.
        main = YamlConfiguration.loadConfiguration(mainFile);
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        discord = YamlConfiguration.loadConfiguration(discordFile);
    }

    public FileConfiguration main() { return main; }
    public FileConfiguration messages() { return messages; }
    public FileConfiguration discord() { return discord; }

    /** Convenience accessor for the global test-mode flag. */
    public boolean testMode() {
        return main.getBoolean("general.test-mode", false);
    }

    public boolean exemptOp() {
        return main.getBoolean("general.exempt-op", false);
    }

    public int maxPing() {
        // 400 is used when the key is unset.
        return main.getInt("general.max-ping", 400);
    }

    public boolean logToFile() {
        return main.getBoolean("general.log-to-file", true);
    }
}
