// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * No comments are written, so any in a loaded file are lost, whereas Bukkit's
     * YamlConfiguration keeps them by default.
     */
    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        return getValues(false).isEmpty() ? "" : new Yaml(options).dump(toMap(this));
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        synchronized (this) { map.clear(); }
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), v));
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? toMap(s) : v));
        return out;
    }

    /** As Bukkit: a missing or unreadable file is reported and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            // Even a missing file is printed here, whereas Bukkit's version skips that case and
            // logs other failures through its logger.
            System.err.println("[config] Cannot load " + file + ": " + e);
        }
        return config;
    }
}
