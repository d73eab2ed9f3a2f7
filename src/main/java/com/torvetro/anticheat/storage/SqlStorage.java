/*
 * Persists violation, punishment, address and saved violation-level history through a HikariCP
 * pool on SQLite or MySQL, picked by storage.type. initialise builds the pool, creates the tables
 * and only then sets the volatile available flag. Each read and write method checks that flag
 * first and returns nothing, zero, an empty list or null when it is false. Writes go through
 * execute and reads through query, which borrow one pooled connection per call, bind parameters
 * through a lambda and log any SQLException instead of throwing it. The SQL dialect is re-read
 * from config in autoIncrement and recordAddress.
 */
package com.torvetro.anticheat.storage;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Persistent history store backed by HikariCP, against SQLite (default, single
 * file, zero setup) or MySQL (for networks sharing one database).
 *
 * <h2>Fault tolerance</h2>
 * Storage failure must never affect detection. If the connection pool cannot be
 * created or a query fails, methods return empty results and the failure is
 * logged, while detection keeps running.
 */
public final class SqlStorage implements Storage {

    private final AntiCheatPlugin plugin;
    /**
     * Null until initialise gets a pool built; close checks for null, so it can run before start
     * or after a failed start.
     */
    private HikariDataSource dataSource;
    /**
     * Volatile so that a change made by initialise or close on one thread is seen by storage calls
     * running on other threads.
     */
    private volatile boolean available;

    public SqlStorage(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialise() {
        FileConfiguration config = plugin.configs().main();
        // Lower-cased, so "MySQL" also selects MySQL; any value other than mysql falls back to
        // SQLite, e.g. "postgres" builds a SQLite pool named LunarAC-postgres.
        String type = config.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        try {
            HikariConfig hikari = new HikariConfig();
            hikari.setPoolName("LunarAC-" + type);
            if (type.equals("mysql")) {
                configureMySql(hikari, config);
            } else {
                configureSqlite(hikari);
            }
            // Waits up to 10 s for a pooled connection; the init-fail timeout makes the
            // HikariDataSource constructor try a first connection and throw if none arrives in 10
            // s, which the catch turns into the unavailable state.
            hikari.setConnectionTimeout(10_000L);
            hikari.setInitializationFailTimeout(10_000L);
            this.dataSource = new HikariDataSource(hikari);
            // Tables are created before available turns true, so no write can run against a schema
            // that does not exist yet.
            createTables();
            this.available = true;
            plugin.getSLF4JLogger().info("Storage ready ({}).", type);
            return true;
        } catch (Exception ex) {
            // Also clears available; the null check in close covers a failure thrown before the
            // pool existed.
            close(); // a pool opened before the failure
            plugin.getSLF4JLogger().warn("Storage failed to start ({}): {}. Detection continues, but violation history, /ac logs and /ac alts will be unavailable.",
                    type, ex.getMessage());
            this.available = false;
            return false;
        }
    }

    private void configureSqlite(HikariConfig hikari) {
        // An absolute path keeps the JDBC URL independent of the server's working directory.
        File file = new File(plugin.getDataFolder(), "data.db");
        hikari.setDriverClassName("org.sqlite.JDBC");
        hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        // SQLite is single-writer; one connection avoids needless lock contention.
        hikari.setMaximumPoolSize(1);
    }

    private void configureMySql(HikariConfig hikari, FileConfiguration config) {
        String host = config.getString("storage.mysql.host", "");
        // Port defaults to 3306 and the pool to 6 connections; host, database, user and password
        // default to empty strings.
        int port = config.getInt("storage.mysql.port", 3306);
        String database = config.getString("storage.mysql.database", "");
        hikari.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8");
        hikari.setUsername(config.getString("storage.mysql.user", ""));
        hikari.setPassword(config.getString("storage.mysql.password", ""));
        hikari.setMaximumPoolSize(config.getInt("storage.mysql.pool-size", 6));
    }

    private void createTables() throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The DDL is written with SQLite's key syntax and replace swaps in the dialect from
            // autoIncrement, so MySQL gets AUTO_INCREMENT while SQLite keeps the text unchanged.
            statement.executeUpdate(("CREATE TABLE IF NOT EXISTS violations ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uuid VARCHAR(36) NOT NULL,"
                    + " name VARCHAR(16) NOT NULL,"
                    + " check_id VARCHAR(32) NOT NULL,"
                    + " vl DOUBLE NOT NULL,"
                    + " details VARCHAR(255),"
                    + " ping INT,"
                    + " created_at BIGINT NOT NULL)").replace("INTEGER PRIMARY KEY AUTOINCREMENT", autoIncrement()));
            statement.executeUpdate(("CREATE TABLE IF NOT EXISTS punishments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uuid VARCHAR(36) NOT NULL,"
                    + " name VARCHAR(16) NOT NULL,"
                    + " ip VARCHAR(45),"
                    + " type VARCHAR(16) NOT NULL,"
                    + " reason VARCHAR(255),"
                    + " check_id VARCHAR(32),"
                    + " vl DOUBLE,"
                    + " staff VARCHAR(32),"
                    + " created_at BIGINT NOT NULL,"
                    + " expires_at BIGINT NOT NULL,"
                    + " active TINYINT NOT NULL DEFAULT 1)").replace("INTEGER PRIMARY KEY AUTOINCREMENT", autoIncrement()));
            // The (uuid, ip) key allows one row per account per address; recordAddress's upsert
            // conflicts on exactly this pair.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS addresses ("
                    + "uuid VARCHAR(36) NOT NULL,"
                    + " name VARCHAR(16) NOT NULL,"
                    + " ip VARCHAR(45) NOT NULL,"
                    + " last_seen BIGINT NOT NULL,"
                    + " PRIMARY KEY (uuid, ip))");
            // One stored level per check per player, keyed by (uuid, check_id).
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS violation_levels ("
                    + "uuid VARCHAR(36) NOT NULL,"
                    + " check_id VARCHAR(32) NOT NULL,"
                    + " vl DOUBLE NOT NULL,"
                    + " updated_at BIGINT NOT NULL,"
                    + " PRIMARY KEY (uuid, check_id))");
            // A plain index on IP lets the alt lookup use an index rather than a
            // full table scan; the PRIMARY KEY (uuid, ip) does not help an IP-led predicate.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_violations_uuid ON violations (uuid)");
            // The per-uuid indexes serve the WHERE uuid = ? lookups used by the logs, counts and
            // punishment reads.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_punishments_uuid ON punishments (uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_addresses_ip ON addresses (ip)");
        }
    }

    /**
     * Re-reads the config instead of reusing the type seen in initialise, so the dialect follows
     * storage.type as it is now.
     */
    private String autoIncrement() {
        String type = plugin.configs().main().getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        return type.equals("mysql") ? "INTEGER PRIMARY KEY AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void close() {
        // The flag is cleared before the pool closes, so callers that check it stop issuing new
        // statements.
        available = false;
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // -------------------------------------------------------------------- writes

    @Override
    public void recordViolation(StorageRecords.ViolationRow row) {
        if (!available) {
            return;
        }
        // Details are cut to the 255-character column width before binding.
        execute("INSERT INTO violations (uuid, name, check_id, vl, details, ping, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)", statement -> {
            statement.setString(1, row.playerId().toString());
            statement.setString(2, row.playerName());
            statement.setString(3, row.checkId());
            statement.setDouble(4, row.vl());
            statement.setString(5, truncate(row.details(), 255));
            statement.setInt(6, row.ping());
            statement.setLong(7, row.createdAt());
        });
    }

    @Override
    public void recordPunishment(StorageRecords.PunishmentRow row) {
        if (!available) {
            return;
        }
        // active is written as the literal 1, so every inserted punishment starts active whatever
        // row.active() holds.
        execute("INSERT INTO punishments (uuid, name, ip, type, reason, check_id, vl, staff, created_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)", statement -> {
            statement.setString(1, row.playerId().toString());
            statement.setString(2, row.playerName());
            statement.setString(3, row.address());
            statement.setString(4, row.type());
            statement.setString(5, truncate(row.reason(), 255));
            statement.setString(6, row.checkId());
            statement.setDouble(7, row.vl());
            statement.setString(8, row.staff());
            statement.setLong(9, row.createdAt());
            statement.setLong(10, row.expiresAt());
        });
    }

    @Override
    public void recordAddress(UUID playerId, String playerName, String address) {
        // Null addresses and the literal string "unknown" are not stored.
        if (!available || address == null || address.equals("unknown")) {
            return;
        }
        // MySQL has no ON CONFLICT clause; use its own upsert syntax there.
        String upsert = plugin.configs().main().getString("storage.type", "sqlite").equalsIgnoreCase("mysql")
                ? "ON DUPLICATE KEY UPDATE last_seen = VALUES(last_seen), name = VALUES(name)"
                : "ON CONFLICT(uuid, ip) DO UPDATE SET last_seen = excluded.last_seen, name = excluded.name";
        // A repeat sighting of the same uuid and ip updates last_seen and name in place; e.g. a
        // renamed account keeps one row per address, now carrying the new name.
        execute("INSERT INTO addresses (uuid, name, ip, last_seen) VALUES (?, ?, ?, ?) " + upsert,
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, playerName);
                    statement.setString(3, address);
                    // The timestamp comes from this server's clock at write time, not from the
                    // caller.
                    statement.setLong(4, System.currentTimeMillis());
                });
    }

    @Override
    public void pardon(UUID playerId) {
        if (!available) {
            return;
        }
        // Only rows still active are flipped to 0; the punishments stay in the table as history.
        execute("UPDATE punishments SET active = 0 WHERE uuid = ? AND active = 1", statement -> statement.setString(1, playerId.toString()));
    }

    @Override
    public void saveViolationLevels(UUID playerId, Map<String, Double> levels) {
        if (!available) {
            return;
        }
        // Replace the player's stored levels with the current set. A level that
        // has decayed to zero gets no row, so stale levels don't linger.
        execute("DELETE FROM violation_levels WHERE uuid = ?", statement -> statement.setString(1, playerId.toString()));
        // With an empty map the delete alone leaves the player with no stored levels.
        if (levels.isEmpty()) {
            return;
        }
        // One timestamp is shared by every row of this save, so loadViolationLevels reads back one
        // save time.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Double> entry : levels.entrySet()) {
            // Null and non-positive levels are skipped; e.g. {speed=3.5, fly=0.0} stores only the
            // speed row.
            if (entry.getValue() == null || entry.getValue() <= 0) {
                continue;
            }
            // Each insert borrows its own connection; a failed insert is logged and the loop goes
            // on with the rest.
            execute("INSERT INTO violation_levels (uuid, check_id, vl, updated_at) VALUES (?, ?, ?, ?)", statement -> {
                statement.setString(1, playerId.toString());
                statement.setString(2, entry.getKey());
                statement.setDouble(3, entry.getValue());
                statement.setLong(4, now);
            });
        }
    }

    @Override
    public StoredLevels loadViolationLevels(UUID playerId) {
        if (!available) {
            return StoredLevels.empty();
        }
        Map<String, Double> levels = new HashMap<>();
        // A one-element array lets the lambda update the value; it ends as the newest updated_at
        // among the rows, or 0 when there are none.
        long[] savedAt = {0};
        query("SELECT check_id, vl, updated_at FROM violation_levels WHERE uuid = ?", statement -> statement.setString(1, playerId.toString()), rows -> {
            while (rows.next()) {
                levels.put(rows.getString("check_id"), rows.getDouble("vl"));
                savedAt[0] = Math.max(savedAt[0], rows.getLong("updated_at"));
            }
        });
        return new StoredLevels(levels, savedAt[0]);
    }

    // --------------------------------------------------------------------- reads

    @Override
    public List<StorageRecords.ViolationRow> recentViolations(UUID playerId, int limit, int offset) {
        List<StorageRecords.ViolationRow> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        // LIMIT and OFFSET page backwards from the newest; e.g. limit 10, offset 20 returns the
        // 21st to 30th most recent violations.
        query("SELECT uuid, name, check_id, vl, details, ping, created_at FROM violations WHERE uuid = ? ORDER BY created_at DESC LIMIT ? OFFSET ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setInt(2, limit);
                    statement.setInt(3, offset);
                }, rows -> {
                    while (rows.next()) {
                        result.add(new StorageRecords.ViolationRow(
                                UUID.fromString(rows.getString("uuid")),
                                rows.getString("name"),
                                rows.getString("check_id"),
                                rows.getDouble("vl"),
                                rows.getString("details"),
                                rows.getInt("ping"),
                                rows.getLong("created_at")));
                    }
                });
        return result;
    }

    @Override
    public int countViolations(UUID playerId) {
        if (!available) {
            return 0;
        }
        // Stays 0 if the row is missing or the read fails, since query logs rather than throws.
        int[] count = {0};
        query("SELECT COUNT(*) AS total FROM violations WHERE uuid = ?", statement -> statement.setString(1, playerId.toString()), rows -> {
            if (rows.next()) {
                count[0] = rows.getInt("total");
            }
        });
        return count[0];
    }

    @Override
    public List<StorageRecords.AltRow> findAlts(UUID playerId) {
        List<StorageRecords.AltRow> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        // The subquery gathers every address recorded for the player; the outer query returns all
        // other accounts' rows on those addresses, one row per account and shared address, so an
        // account sharing two addresses appears twice.
        query("SELECT a.uuid, a.name, a.ip, a.last_seen FROM addresses a "
                        + "WHERE a.ip IN (SELECT ip FROM addresses WHERE uuid = ?) AND a.uuid <> ? "
                        + "ORDER BY a.last_seen DESC",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, playerId.toString());
                }, rows -> {
                    while (rows.next()) {
                        result.add(new StorageRecords.AltRow(
                                UUID.fromString(rows.getString("uuid")),
                                rows.getString("name"),
                                rows.getString("ip"),
                                rows.getLong("last_seen")));
                    }
                });
        return result;
    }

    @Override
    public List<String> addressesOf(UUID playerId) {
        List<String> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        query("SELECT ip FROM addresses WHERE uuid = ?", statement -> statement.setString(1, playerId.toString()), rows -> {
            while (rows.next()) {
                result.add(rows.getString("ip"));
            }
        });
        return result;
    }

    @Override
    public List<StorageRecords.PunishmentRow> activePunishments(UUID playerId) {
        List<StorageRecords.PunishmentRow> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        // Columns are read by name below, so the SELECT * column order does not matter.
        query("SELECT * FROM punishments WHERE uuid = ? AND active = 1 ORDER BY created_at DESC",
                statement -> statement.setString(1, playerId.toString()), rows -> {
                    while (rows.next()) {
                        result.add(new StorageRecords.PunishmentRow(
                                UUID.fromString(rows.getString("uuid")),
                                rows.getString("name"),
                                rows.getString("ip"),
                                rows.getString("type"),
                                rows.getString("reason"),
                                rows.getString("check_id"),
                                rows.getDouble("vl"),
                                rows.getString("staff"),
                                rows.getLong("created_at"),
                                rows.getLong("expires_at"),
                                rows.getInt("active") == 1));
                    }
                });
        return result;
    }

    @Override
    public List<StorageRecords.PunishmentRow> bannedAlts(UUID playerId) {
        List<StorageRecords.PunishmentRow> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        // Follows player to their addresses, to every account seen on them, to those accounts'
        // active BAN or IPBAN rows; expires_at 0 counts as permanent, otherwise the expiry must
        // still be in the future.
        query("SELECT p.* FROM punishments p "
                        + "WHERE p.active = 1 AND p.type IN ('BAN', 'IPBAN') "
                        + "AND p.uuid <> ? "
                        + "AND p.uuid IN ( "
                        + "  SELECT a2.uuid FROM addresses a2 "
                        + "  WHERE a2.ip IN ( "
                        + "    SELECT a1.ip FROM addresses a1 WHERE a1.uuid = ? "
                        + "  )) AND (p.expires_at = 0 OR p.expires_at > ?) "
                        + "ORDER BY p.created_at DESC",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, playerId.toString());
                    // The current time is bound at call time, so a ban that expired a moment ago
                    // is already excluded.
                    statement.setLong(3, System.currentTimeMillis());
                }, rows -> {
                    while (rows.next()) {
                        result.add(new StorageRecords.PunishmentRow(
                                UUID.fromString(rows.getString("uuid")),
                                rows.getString("name"),
                                rows.getString("ip"),
                                rows.getString("type"),
                                rows.getString("reason"),
                                rows.getString("check_id"),
                                rows.getDouble("vl"),
                                rows.getString("staff"),
                                rows.getLong("created_at"),
                                rows.getLong("expires_at"),
                                rows.getInt("active") == 1));
                    }
                });
        return result;
    }

    @Override
    public List<CheckStat> statsSince(long sinceMillis) {
        List<CheckStat> result = new ArrayList<>();
        if (!available) {
            return result;
        }
        // Counts all violations and distinct players per check since the cutoff; e.g. five flags
        // from two players give CheckStat(id, 5, 2).
        query("SELECT check_id, COUNT(*) AS total, COUNT(DISTINCT uuid) AS players "
                        + "FROM violations WHERE created_at >= ? GROUP BY check_id ORDER BY total DESC",
                statement -> statement.setLong(1, sinceMillis), rows -> {
                    while (rows.next()) {
                        result.add(new CheckStat(rows.getString("check_id"),
                                rows.getInt("total"), rows.getInt("players")));
                    }
                });
        return result;
    }

    @Override
    public UUID lookupPlayerId(String name) {
        if (!available) {
            return null;
        }
        UUID[] found = {null};
        // Names are resolved only from the addresses table, case-insensitively; if several
        // accounts used the name, the one with the latest last_seen wins.
        query("SELECT uuid FROM addresses WHERE LOWER(name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1",
                statement -> statement.setString(1, name), rows -> {
                    if (rows.next()) {
                        found[0] = UUID.fromString(rows.getString("uuid"));
                    }
                });
        return found[0];
    }

    // ----------------------------------------------------------------- jdbc glue

    /** Runs a write statement, swallowing (but logging) any failure. */
    private void execute(String sql, StatementBinder binder) {
        // Try-with-resources returns the connection to the pool after each call, and an
        // SQLException thrown by the binder is caught here too.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            statement.executeUpdate();
        } catch (SQLException ex) {
            // Only SQLException is caught and only its message is logged; the caller sees no sign
            // of the failure.
            plugin.getSLF4JLogger().warn("Storage write failed: {}", ex.getMessage());
        }
    }

    /** Runs a read statement and hands the result set to the reader, swallowing (but logging) failure. */
    private void query(String sql, StatementBinder binder, ResultReader reader) {
        // The reader runs while the result set is still open, so it must consume every row it
        // needs before returning.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet rows = statement.executeQuery()) {
                reader.read(rows);
            }
        } catch (SQLException ex) {
            plugin.getSLF4JLogger().warn("Storage read failed: {}", ex.getMessage());
        }
    }

    /**
     * Null passes through so nullable columns stay NULL; e.g. a 300-character value becomes its
     * first 255 UTF-16 characters.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return null;
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * bind may throw SQLException, which lets the lambdas call PreparedStatement setters directly
     * and leaves the handling to execute and query.
     */
    @FunctionalInterface
    private interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    @FunctionalInterface
    private interface ResultReader {
        void read(ResultSet rows) throws SQLException;
    }
}
