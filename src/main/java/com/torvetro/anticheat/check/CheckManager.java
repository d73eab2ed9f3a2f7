/*
 * Keeps every built-in check in one insertion-ordered map keyed by lower-cased id, and binds each
 * check to its config section. registerDefaults fills the map, and bindConfig must follow it;
 * bindConfig can run again on reload. It passes each check the section checks.<id>, or null when
 * that section is missing. Lookups ignore case, because both register and get lower the id with
 * Locale.ROOT. The remaining methods are read-only views and counts over the same map.
 */
package com.torvetro.anticheat.check;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.combat.AutoBlockCheck;
import com.torvetro.anticheat.check.combat.AutoClickerCheck;
import com.torvetro.anticheat.check.combat.CriticalsCheck;
import com.torvetro.anticheat.check.combat.HitBoxCheck;
import com.torvetro.anticheat.check.combat.KillAuraCheck;
import com.torvetro.anticheat.check.combat.NoHitDelayCheck;
import com.torvetro.anticheat.check.combat.ReachCheck;
import com.torvetro.anticheat.check.combat.VelocityCheck;
import com.torvetro.anticheat.check.movement.FlyCheck;
import com.torvetro.anticheat.check.movement.JesusCheck;
import com.torvetro.anticheat.check.movement.NoFallCheck;
import com.torvetro.anticheat.check.movement.NoSlowdownCheck;
import com.torvetro.anticheat.check.movement.PhaseCheck;
import com.torvetro.anticheat.check.movement.SpeedCheck;
import com.torvetro.anticheat.check.movement.StepCheck;
import com.torvetro.anticheat.check.movement.TimerCheck;
import com.torvetro.anticheat.check.packet.BadPacketsCheck;
import com.torvetro.anticheat.check.packet.FastBowCheck;
import com.torvetro.anticheat.check.packet.FastUseCheck;
import com.torvetro.anticheat.check.packet.InventoryMoveCheck;
import com.torvetro.anticheat.check.world.AirPlaceCheck;
import com.torvetro.anticheat.check.world.FastBreakCheck;
import com.torvetro.anticheat.check.world.FastPlaceCheck;
import com.torvetro.anticheat.check.world.GhostHandCheck;
import com.torvetro.anticheat.check.world.InteractRangeCheck;
import com.torvetro.anticheat.check.world.NukerCheck;
import com.torvetro.anticheat.check.world.ScaffoldCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Registry of every check that can run on this server.
 *
 * <p>Ids are stored in a {@link LinkedHashMap} so iteration order is stable and
 * matches registration order.
 */
public final class CheckManager {

    private final AntiCheatPlugin plugin;
    /**
     * Keys are lower-cased ids. LinkedHashMap keeps registration order, so all(), ids(),
     * byCategory and bindConfig walk checks as registerDefaults adds them: movement, combat,
     * world, then packet.
     */
    private final Map<String, Check> byId = new LinkedHashMap<>();

    public CheckManager(final AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Instantiates and registers every built-in check, grouped by category.
     */
    public void registerDefaults() {
        // Movement
        register(new FlyCheck(plugin));
        // The order of these calls sets iteration order everywhere. A second call to
        // registerDefaults throws on its very first register, since every id is already present.
        register(new SpeedCheck(plugin));
        register(new NoFallCheck(plugin));
        register(new StepCheck(plugin));
        register(new PhaseCheck(plugin));
        register(new TimerCheck(plugin));
        register(new NoSlowdownCheck(plugin));
        register(new JesusCheck(plugin));

        // Combat
        register(new ReachCheck(plugin));
        register(new KillAuraCheck(plugin));
        register(new AutoClickerCheck(plugin));
        register(new VelocityCheck(plugin));
        register(new HitBoxCheck(plugin));
        register(new NoHitDelayCheck(plugin));
        register(new CriticalsCheck(plugin));
        register(new AutoBlockCheck(plugin));

        // World
        register(new FastPlaceCheck(plugin));
        register(new NukerCheck(plugin));
        register(new FastBreakCheck(plugin));
        register(new ScaffoldCheck(plugin));
        register(new InteractRangeCheck(plugin));
        register(new AirPlaceCheck(plugin));
        register(new GhostHandCheck(plugin));

        // Packet
        register(new BadPacketsCheck(plugin));
        register(new InventoryMoveCheck(plugin));
        register(new FastUseCheck(plugin));
        register(new FastBowCheck(plugin));
    }

    /** Adds a check, failing loudly on a duplicate id rather than silently shadowing one. */
    public void register(final Check check) {
        // Locale.ROOT lowers the id the same way under any default locale, so "Reach" and "reach"
        // both become "reach" and count as duplicates.
        final String id = check.id().toLowerCase(Locale.ROOT);
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate check id: " + id);
        }
        byId.put(id, check);
    }

    public Check get(final String id) {
        // A null id returns null instead of throwing; an unknown id also returns null.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Check> all() {
        // A read-only live view of the map's values, so checks registered later also show up in
        // it.
        return Collections.unmodifiableCollection(byId.values());
    }

    public List<String> ids() {
        // A snapshot copy, unlike all(); later registrations do not change a list already
        // returned.
        return List.copyOf(byId.keySet());
    }

    public List<Check> byCategory(final CheckCategory category) {
        // Builds a new list on every call, in registration order; it is empty when no check has
        // the category.
        final List<Check> result = new ArrayList<>();
        for (final Check check : byId.values()) {
            if (check.category() == category) {
                result.add(check);
            }
        }
        return result;
    }

    public int enabledCount() {
        // Counts the enabled flags as they stand at call time; bind and enabled(boolean) can
        // change them later.
        int count = 0;
        for (final Check check : byId.values()) {
            if (check.enabled()) {
                count++;
            }
        }
        return count;
    }

    /** (Re)binds every check to its section of {@code config.yml}. Safe to call repeatedly. */
    public void bindConfig() {
        // root is null when config.yml has no checks section. Every check is then bound with null
        // and keeps the values it already holds.
        final ConfigurationSection root = plugin.configs().main().getConfigurationSection("checks");
        for (final Map.Entry<String, Check> entry : byId.entrySet()) {
            // The section is looked up by the lower-cased id used as the map key, so a missing
            // section gives that check null and leaves its current settings in place.
            final ConfigurationSection section = root == null ? null : root.getConfigurationSection(entry.getKey());
            entry.getValue().bind(section);
        }
    }
}
