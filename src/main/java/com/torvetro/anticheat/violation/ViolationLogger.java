/*
 * Collects violation lines in a bounded in-memory queue and writes them in batches to a per-day
 * file in the plugin's logs folder. Lines are only queued when file logging is enabled in the
 * config, and each gets a timestamp. Adding lines and taking a snapshot in flush share the
 * object's lock, but the disk write happens outside it. The first flush on a new date prunes old
 * files before writing. If the folder cannot be created or the write fails, a warning is logged
 * and that batch is lost.
 */
package com.torvetro.anticheat.violation;

import com.torvetro.anticheat.AntiCheatPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Buffers violation lines in memory and appends them to a dated text file whenever
 * {@link #flush()} is called.
 */
public final class ViolationLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    private final AntiCheatPlugin plugin;
    private final Deque<String> buffer = new ArrayDeque<>();
    /**
     * Starts null, so the first flush always runs prune.
     */
    private LocalDate currentDate;

    public ViolationLogger(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void log(String line) {
        if (!plugin.configs().logToFile()) {
            return;
        }
        // The check runs before the add, so the queue settles at 10,001 lines: 10,001 → drop one →
        // 10,000 → add one → 10,001.
        if (buffer.size() > 10_000) {
            buffer.pollFirst(); // cap the buffer by dropping the oldest line
        }
        buffer.addLast("[" + LocalDateTime.now().format(TIME) + "] " + line);
    }

    public void logViolation(Violation violation) {
        log(String.format(Locale.ROOT, "VIOLATION %s failed %s vl=%d ping=%dms tps=%.1f %s",
                violation.playerName(), violation.checkName(), violation.roundedVl(),
                violation.ping(), violation.tps(), violation.details()));
    }

    /**
     * Appends buffered lines to today's log file, pruning old files when the date changes.
     */
    public void flush() {
        List<String> pending;
        synchronized (this) {
            if (buffer.isEmpty()) {
                return;
            }
            // Copying and then clearing under the lock lets slow file I/O proceed without blocking
            // log callers.
            pending = new ArrayList<>(buffer);
            buffer.clear();
        }
        try {
            File folder = new File(plugin.getDataFolder(), "logs");
            if (!folder.exists() && !folder.mkdirs()) {
                plugin.getSLF4JLogger().warn("Could not write violation log: cannot create {}", folder);
                return;
            }
            LocalDate today = LocalDate.now();
            if (!today.equals(currentDate)) {
                currentDate = today;
                prune(folder);
            }
            Path file = folder.toPath().resolve("violations-" + today + ".log");
            // CREATE plus APPEND means every flush on the same day adds to a single file.
            Files.write(file, pending,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getSLF4JLogger().warn("Could not write violation log: {}", e.getMessage());
        }
    }

    private void prune(File folder) {
        int keepDays = plugin.configs().main().getInt("general.log-retention-days", 30);
        // A zero or negative retention setting turns pruning off.
        if (keepDays <= 0) {
            return;
        }
        // Age comes from the file's modification time, not the date in its name. The long literal
        // prevents int overflow, since 30 days is 2,592,000,000 ms.
        long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;
        File[] files = folder.listFiles((dir, name) -> name.startsWith("violations-") && name.endsWith(".log"));
        // listFiles returns null when the folder cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.lastModified() < cutoff && !file.delete()) {
                plugin.getSLF4JLogger().warn("Could not delete old log {}", file.getName());
            }
        }
    }
}
