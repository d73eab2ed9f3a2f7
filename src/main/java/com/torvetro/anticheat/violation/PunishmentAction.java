package com.torvetro.anticheat.violation;

import java.util.Locale;

/** What a punishment tier does. {@code TIERED} selects the VL ladder instead of one action. */
public enum PunishmentAction {
    NONE, ALERT, KICK, BAN, IPBAN, COMMAND, TIERED;

    /** Case-insensitive, ignoring dashes and underscores ({@code ip-ban}); {@code fallback} for null or unknown. */
    public static PunishmentAction parse(String text, PunishmentAction fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            // Dropping spaces, dashes and underscores makes "ip-ban", "IP_BAN" and "ip ban" all
            // IPBAN; a blank string falls to the catch.
            return valueOf(text.trim().replaceAll("[-_ ]", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
