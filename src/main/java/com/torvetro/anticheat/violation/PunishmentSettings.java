package com.torvetro.anticheat.violation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Resolved punishment for a single check. Supports a single-action mode and a tiered VL ladder so
 * servers can, for example, warn at 5 VL, kick at 15, and ban at 30 -- each tier able to run its
 * own custom command.
 */
public final class PunishmentSettings {

    /** One rung of the ladder: at or above {@code vl} the given action fires. */
    public record Tier(double vl, PunishmentAction action, String command) { }

    private final PunishmentAction mode;
    private final String command;
    private final List<Tier> tiers;

    private PunishmentSettings(PunishmentAction mode, String command, List<Tier> tiers) {
        this.mode = mode;
        this.command = command;
        // The tiers list is immutable after construction, so tiers() can hand it out directly.
        this.tiers = List.copyOf(tiers);
    }

    /** Shared fallback for checks with no {@code punishment:} block. */
    public static PunishmentSettings none() {
        return new PunishmentSettings(PunishmentAction.NONE, "", List.of());
    }

    public static PunishmentSettings from(ConfigurationSection section) {
        if (section == null) {
            return none();
        }
        // When mode is missing, the fallback passed is ALERT.
        PunishmentAction mode = PunishmentAction.parse(section.getString("mode"), PunishmentAction.ALERT);
        String command = section.getString("command", "");

        List<Tier> tiers = new ArrayList<>();
        for (Map<?, ?> raw : section.getMapList("tiers")) {
            Object rawVl = raw.get("vl");
            // Entries without a numeric vl are dropped. A vl written as quoted text such as "5" is
            // skipped.
            if (!(rawVl instanceof Number vlNumber)) {
                continue;
            }
            PunishmentAction action = PunishmentAction.parse(String.valueOf(raw.get("action")), PunishmentAction.ALERT);
            Object rawCommand = raw.get("command");
            tiers.add(new Tier(vlNumber.doubleValue(), action, rawCommand == null ? "" : String.valueOf(rawCommand)));
        }
        // Highest threshold first -- the loop in resolve() relies on this ordering.
        tiers.sort(Comparator.comparingDouble(Tier::vl).reversed());

        return new PunishmentSettings(mode, command, tiers);
    }

    public PunishmentAction mode() {
        return mode;
    }

    public String command() {
        return command;
    }

    public List<Tier> tiers() {
        return tiers;
    }

    /**
     * Resolve the tier that applies at {@code violationLevel}, or {@code null} if the check is not
     * yet due for any escalation. In non-tiered mode a single synthetic tier carrying the mode and
     * command is returned, regardless of VL.
     */
    public Tier resolve(double violationLevel) {
        if (mode != PunishmentAction.TIERED) {
            // Every non-tiered resolve yields a tier with vl 0, so the punished-tier ledger sees a
            // single key for that check.
            return new Tier(0, mode, command);
        }
        for (Tier tier : tiers) {
            // Tiers are sorted highest first, so the first match is the highest one reached. With
            // tiers 30, 15 and 5, a VL of 20 resolves to 15.
            if (violationLevel >= tier.vl()) {
                return tier;
            }
        }
        return null;
    }

    /**
     * The smallest tier threshold in a tiered ladder. Returns 0 when the mode is not tiered, and
     * {@link Double#MAX_VALUE} when a tiered ladder has no tiers.
     */
    public double firstThreshold() {
        if (mode != PunishmentAction.TIERED) {
            return 0;
        }
        // An empty ladder gives MAX_VALUE, a threshold no VL reaches.
        return tiers.stream().mapToDouble(Tier::vl).min().orElse(Double.MAX_VALUE);
    }
}
