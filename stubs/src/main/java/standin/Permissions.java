// Stand-in host: permissions as Bukkit resolves them: explicit grants, then the descriptor's defaults
// (op / true / false / not op) with their children; an undefined permission belongs to ops.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

final class Permissions {
    private record Def(String byDefault, Map<String, Boolean> children) { }

    private final Map<String, Def> defs = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();

    /** Reads a `permissions:` map of a plugin descriptor. */
    void define(Object section) {
        if (!(section instanceof Map<?, ?> perms)) return;
        perms.forEach((name, body) -> {
            Map<?, ?> b = body instanceof Map<?, ?> m ? m : Map.of();
            Map<String, Boolean> children = new HashMap<>();
            if (b.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(key(k), !Boolean.FALSE.equals(v)));
            if (b.get("children") instanceof List<?> l) l.forEach(k -> children.put(key(k), true));
            String def = String.valueOf(b.containsKey("default") ? b.get("default") : "op").toLowerCase(Locale.ROOT).replaceAll("[ _]", "");
            defs.put(key(name), new Def(def, children));
        });
    }

    void set(Player player, String permission, boolean value) {
        grants.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>()).put(key(permission), value);
    }

    boolean has(Player player, String permission) {
        Boolean v = effective(player).get(key(permission));
        if (v != null) return v;
        return !defs.containsKey(key(permission)) && player.isOp();
    }

    private Map<String, Boolean> effective(Player player) {
        Map<String, Boolean> out = new HashMap<>();
        defs.forEach((name, def) -> { if (appliesByDefault(def.byDefault(), player.isOp())) apply(out, name, true, 0); });
        grants.getOrDefault(player.getUniqueId(), Map.of()).forEach((name, value) -> apply(out, name, value, 0));
        return out;
    }

    private void apply(Map<String, Boolean> out, String name, boolean value, int depth) {
        out.put(name, value);
        Def def = defs.get(name);
        if (def != null && depth < 16) def.children().forEach((child, same) -> apply(out, child, same == value, depth + 1));
    }

    private static boolean appliesByDefault(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> !op;
            // Every other spelling counts as op here, such as "t" or "f", which Bukkit reads as
            // true and false.
            default -> op;
        };
    }

    private static String key(Object name) { return String.valueOf(name).toLowerCase(Locale.ROOT); }
}
