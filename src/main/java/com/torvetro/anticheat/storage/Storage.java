package com.torvetro.anticheat.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contract for history persistence; the live implementation is
 * {@link SqlStorage}.
 *
 * <p>This layer only records history for the {@code /ac logs} and
 * {@code /ac alts} commands. When storage is unavailable detection continues;
 * only the history is offline.
 */
public interface Storage {

    /** Connects and creates tables. Returns false (without throwing) on failure. */
    boolean initialise();

    /** True once {@link #initialise()} succeeded. */
    boolean isAvailable();

    /**
     * After close, SqlStorage reports isAvailable() as false, and its methods return early or give
     * empty results.
     */
    void close();

    // -------------------------------------------------------------------- writes

    void recordViolation(StorageRecords.ViolationRow row);

    /**
     * SqlStorage stores every punishment as active, whatever row.active() holds. Only pardon()
     * clears it.
     */
    void recordPunishment(StorageRecords.PunishmentRow row);

    /** Records (or refreshes) an address seen on a player, for alt detection. */
    void recordAddress(UUID playerId, String playerName, String address);

    /** Marks all active punishments for a player as no longer active. */
    void pardon(UUID playerId);

    // ------------------------------------------------- persisted violation levels

    /**
     * Replaces a player's stored violation levels with {@code levels} and the
     * write time. Levels that are zero or below are not stored.
     */
    void saveViolationLevels(UUID playerId, Map<String, Double> levels);

    /** The levels last saved for a player, or an empty result if none / unavailable. */
    StoredLevels loadViolationLevels(UUID playerId);

    // --------------------------------------------------------------------- reads

    /** Most recent violations for a player, newest first. */
    List<StorageRecords.ViolationRow> recentViolations(UUID playerId, int limit, int offset);

    /** Total violation count for a player. */
    int countViolations(UUID playerId);

    /**
     * Accounts that share any recorded IP with {@code playerId}, excluding the
     * player themselves. Ordered most-recently-seen first.
     */
    List<StorageRecords.AltRow> findAlts(UUID playerId);

    /** The IPs recorded for a player. */
    List<String> addressesOf(UUID playerId);

    // -------------------------------------------------------- punishment reads

    /** The player's still-active punishments, newest first. */
    List<StorageRecords.PunishmentRow> activePunishments(UUID playerId);

    // --------------------------------------------- ban-evasion / alt punishment

    /**
     * Alts of {@code playerId} that carry a current active BAN or IPBAN.
     *
     * <p>The result excludes {@code playerId} themselves and skips expired
     * punishments (where {@code expires_at} is in the past).
     */
    List<StorageRecords.PunishmentRow> bannedAlts(UUID playerId);

    /**
     * Per-check violation counts since {@code sinceMillis}, ordered most-flagged
     * first.
     */
    List<CheckStat> statsSince(long sinceMillis);

    /** Aggregate for one check: how many violations, and from how many players. */
    record CheckStat(String checkId, int violations, int distinctPlayers) {
    }

    /**
     * Looks up the UUID of the last account recorded under {@code name}
     * (case-insensitive), or {@code null} if the name has never been seen.
     */
    UUID lookupPlayerId(String name);

    // ----------------------------------------------------------------- value rows

    /**
     * A saved set of violation levels.
     *
     * @param levels  check id to violation level, never {@code null}
     * @param savedAt when it was written, as epoch millis, or {@code 0} if the
     *                player has no saved levels
     */
    record StoredLevels(Map<String, Double> levels, long savedAt) {
        /**
         * Map.of() is immutable, so callers must not add to the levels of an empty result. Its
         * savedAt of 0 marks "nothing saved", the same as a player with no rows.
         */
        public static StoredLevels empty() {
            return new StoredLevels(Map.of(), 0L);
        }
    }
}
