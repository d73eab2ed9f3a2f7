package com.torvetro.anticheat.storage;

import java.util.UUID;

/**
 * Plain value rows returned by / passed to {@link Storage}. Kept as records so
 * callers don't depend on JDBC types.
 */
public final class StorageRecords {

    /**
     * This class only holds the nested records and is never instantiated. Times in these rows are
     * epoch millis, and an expiresAt of 0 means no expiry, as bannedAlts treats it.
     */
    private StorageRecords() {
    }

    /** One violation, as shown in {@code /ac logs}. */
    public record ViolationRow(UUID playerId,
                               String playerName,
                               String checkId,
                               double vl,
                               String details,
                               int ping,
                               long createdAt) {
    }

    /** One punishment, as recorded in history. */
    public record PunishmentRow(UUID playerId,
                                String playerName,
                                String address,
                                String type,
                                String reason,
                                String checkId,
                                double vl,
                                String staff,
                                long createdAt,
                                long expiresAt,
                                boolean active) {
    }

    /**
     * A linked account discovered by {@code /ac alts}: a different account seen
     * sharing the target's IP.
     */
    public record AltRow(UUID playerId,
                         String playerName,
                         String address,
                         long lastSeen) {
    }
}
