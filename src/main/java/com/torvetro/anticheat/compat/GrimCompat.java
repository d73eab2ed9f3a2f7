package com.torvetro.anticheat.compat;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;

/**
 * Detects GrimAC and, depending on configuration, steps aside from the check categories it covers so that
 * the same player is not flagged twice by both plugins.
 *
 * <p>With {@code mode: auto} Grim is detected and our checks in the yielded categories are disabled at
 * runtime. The log says plainly what was changed.</p>
 *
 * <p>Everything outside the yielded categories keeps working: anti-VPN, cracked-account blocking,
 * alt tracking, Discord alerts, ban management and staff tools remain on.</p>
 */
public final class GrimCompat {

    /**
     * A plugin registered under any one of these names counts as Grim being present.
     */
    private static final String[] GRIM_NAMES = { "GrimAC", "Grim", "GrimAnticheat" };

    private final AntiCheatPlugin plugin;
    private boolean grimPresent;
    private final Set<CheckCategory> yielded = EnumSet.noneOf(CheckCategory.class);

    public GrimCompat(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Called after the checks have been registered. */
    public void apply() {
        // apply() can run more than once, so categories from an earlier call are dropped before
        // the config is read again.
        yielded.clear();
        grimPresent = detectGrim();

        String mode = plugin.configs().main().getString("compatibility.grim.mode", "auto").toLowerCase(Locale.ROOT);
        boolean yield = switch (mode) {
            case "on", "true" -> true; // YAML reads a plain on/off as a boolean
            case "off", "false" -> false;
            // Any other value, including the default "auto" and misspellings, yields only when
            // Grim was detected.
            default -> grimPresent;
        };

        if (!yield) {
            if (grimPresent) {
                plugin.getSLF4JLogger().warn("GrimAC is installed and compatibility.grim.mode is 'off'. Both plugins"
                        + " will check movement and combat, so expect duplicate alerts on the same player.");
            }
            return;
        }

        for (String raw : plugin.configs().main().getStringList("compatibility.grim.yield-categories")) {
            try {
                // Entries are trimmed and upper-cased, so " movement " matches MOVEMENT. A bad
                // entry is logged and skipped without stopping the others.
                yielded.add(CheckCategory.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getSLF4JLogger().warn("Unknown check category '{}' in compatibility.grim.yield-categories", raw);
            }
        }
        if (yielded.isEmpty()) {
            // Default when nothing valid is configured: movement and combat.
            yielded.add(CheckCategory.MOVEMENT);
            yielded.add(CheckCategory.COMBAT);
        }

        List<String> disabled = new ArrayList<>();
        for (Check check : plugin.checks().all()) {
            // Only checks that are still enabled are switched off and listed, so the log counts
            // what this call changed. Nothing here turns a check back on.
            if (yielded.contains(check.category()) && check.enabled()) {
                check.enabled(false);
                disabled.add(check.id());
            }
        }

        // Nothing is logged when no check changed, for example when every yielded check was
        // already off.
        if (!disabled.isEmpty()) {
            plugin.getSLF4JLogger().info("GrimAC detected - yielding {} to it and disabling {} of our checks: {}",
                    yielded, disabled.size(), String.join(", ", disabled));
            plugin.getSLF4JLogger().info("Still active here: anti-VPN, cracked-account blocking, alt tracking,"
                    + " Discord alerts, ban management and /ac mods.");
        }
    }

    private boolean detectGrim() {
        for (String name : GRIM_NAMES) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean grimPresent() { return grimPresent; }
    /**
     * Callers get an immutable copy and cannot alter the live set.
     */
    public Set<CheckCategory> yielded() { return Set.copyOf(yielded); }
}
