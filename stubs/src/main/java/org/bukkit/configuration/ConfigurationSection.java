// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection (a class here): values by dotted path,
// with Bukkit's typed getters (a missing or wrongly typed value gives the default).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public synchronized Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    public synchronized Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }
    public boolean contains(String path) { return get(path) != null; }
    /**
     * This stub has no defaults, so a missing path gives null, where Bukkit's get(path) would fall
     * back to a value set with addDefault.
     */
    public Object get(String path) { return get(path, null); }
    /**
     * An empty path looks up the key "" here, while Bukkit's get returns the section itself.
     */
    public synchronized Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) return v instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
        return v == null ? def : v;
    }

    /** Sets a value (null removes it); maps become sections, as in Bukkit. */
    public synchronized void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(map.get(head) instanceof ConfigurationSection)) {
                if (value == null) return;
                map.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = new ConfigurationSection();
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            map.put(path, s);
        } else if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path, def); return v != null ? v.toString() : def; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
        return out;
    }
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
