package com.torvetro.anticheat.violation;

import java.util.UUID;

/**
 * An immutable snapshot of a single flag, captured at the moment the check fired. Alerts, Discord
 * notifications, and storage all read from this so they describe the same event.
 */
public record Violation(
        UUID playerId,
        String playerName,
        String checkId,
        String checkName,
        /** The check's violation level immediately after this flag was added. */
        double violationLevel,
        /** Free-form diagnostic detail, e.g. "speed=0.412 limit=0.284". */
        String details,
        int ping,
        double tps,
        long timestamp
) {

    public int roundedVl() {
        // Rounds down, so 4.9 shows as 4 in alerts, punishments and reasons.
        return (int) Math.floor(violationLevel);
    }
}
