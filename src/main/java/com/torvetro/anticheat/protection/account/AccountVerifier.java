package com.torvetro.anticheat.protection.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvetro.anticheat.AntiCheatPlugin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Premium (paid Mojang account) verification for logins. When {@code account.enabled} is on, a
 * joining name is checked against Mojang's servers; players whose name does not belong to a premium
 * account are rejected unless {@code account.allow-cracked-accounts} is true (the default — set it
 * to false to require premium accounts).
 */
public final class AccountVerifier {

    /**
     * Settings are read from the main config on every call, so changes take effect without a
     * reload.
     */
    private final AntiCheatPlugin plugin;

    public AccountVerifier(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * known=false caches "no premium account"; premiumId is then null. expiresAt is epoch millis.
     */
    private record CacheEntry(UUID premiumId, boolean known, long expiresAt) {
        boolean expired() { return System.currentTimeMillis() > expiresAt; }
    }
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private HttpClient http;

    /**
     * The HTTP client is built only here, so this must run before the first lookup. It also drops
     * all cached answers.
     */
    public void reload() {
        cache.clear();
        http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMs()))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    public boolean enabled() {
        return plugin.configs().main().getBoolean("account.enabled", false);
    }

    /**
     * Returns a reason to reject this login, or {@code null} to allow it.
     * @param playerId UUID reported at login (offline-mode clients arrive as UUID v3)
     * @param name joining username
     */
    public String rejectionReason(UUID playerId, String name) {
        if (!enabled()) return null;
        // Default true = cracked accounts allowed.
        if (plugin.configs().main().getBoolean("account.allow-cracked-accounts", true)) return null;
        // The allowlist is checked before the UUID v3 test, so allowlisted names get in even from
        // offline-mode clients.
        if (isAllowlisted(name)) return null;

        // Offline-mode client assigns a version-3 UUID — a strong cracked-account signal.
        if (playerId != null && playerId.version() == 3) {
            return "offline-mode account (UUID v3)";
        }

        // The network lookup comes after the v3 test, so offline-mode clients are rejected without
        // calling Mojang.
        CacheEntry entry = resolvePremium(name);
        if (entry == null) {
            // Could not verify with Mojang — fail open by default.
            return plugin.configs().main().getBoolean("account.fail-open", true)
                ? null : "could not verify account with Mojang";
        }
        if (!entry.known()) return "no premium account exists with this name";
        // If Mojang's id was not 32 characters, premiumId is null and any non-null playerId is
        // rejected here.
        if (playerId != null && !playerId.equals(entry.premiumId())) {
            return "name does not belong to this account";
        }
        return null;
    }

    private CacheEntry resolvePremium(String name) {
        // Lower-cased key makes the cache case-insensitive: "Steve" and "steve" share one entry.
        String key = name.toLowerCase(Locale.ROOT);
        CacheEntry cached = cache.get(key);
        if (cached != null && !cached.expired()) return cached;

        // A custom base URL must end with "/", because the encoded name is appended directly.
        String base = plugin.configs().main().getString("account.api-url", ""); // blank: Mojang's own
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create((base.isBlank()
                    ? "https://api.mojang.com/users/profiles/minecraft/" : base) + URLEncoder.encode(name, StandardCharsets.UTF_8)))
                .timeout(Duration.ofMillis(timeoutMs()))
                .header("User-Agent", "LunarAntiCheat")
                .GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());

            // 204 and 404 both mean no such account; this negative answer is cached for the full
            // TTL.
            if (response.statusCode() == 204 || response.statusCode() == 404) {
                return cache(key, new CacheEntry(null, false, expiry()));
            }
            if (response.statusCode() == 429) {
                // Rate-limited — treat as unknown rather than blocking; don't cache.
                plugin.getSLF4JLogger().warn("Mojang rate-limited the account lookup; allowing this login through.");
                return null;
            }
            // Other statuses return null without caching, so the next login retries.
            if (response.statusCode() != 200) return null;

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!root.has("id")) return null;
            UUID premiumId = parseDashless(root.get("id").getAsString());
            return cache(key, new CacheEntry(premiumId, true, expiry()));
        } catch (Exception e) {
            plugin.getSLF4JLogger().warn("Mojang lookup failed for {}: {}", name, e.getMessage());
            return null;
        }
    }

    private CacheEntry cache(String key, CacheEntry entry) {
        cache.put(key, entry);
        return entry;
    }

    /** Mojang returns UUIDs without dashes: {@code 8-4-4-4-12}. */
    static UUID parseDashless(String raw) {
        // Example: "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef".
        if (raw == null || raw.length() != 32) return null;
        return UUID.fromString(raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-"
            + raw.substring(12, 16) + "-" + raw.substring(16, 20) + "-" + raw.substring(20));
    }

    private boolean isAllowlisted(String name) {
        for (String allowed : plugin.configs().main().getStringList("account.allowlist")) {
            if (allowed.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * TTL is floored at one hour, so 0 or negative values act as 1. The default of 6 gives now +
     * 21,600,000 ms.
     */
    private long expiry() {
        return System.currentTimeMillis() + Duration.ofHours(Math.max(1,
            plugin.configs().main().getInt("account.cache-ttl-hours", 6))).toMillis();
    }

    /**
     * The same value bounds both the connect timeout and each request.
     */
    private int timeoutMs() {
        return plugin.configs().main().getInt("account.timeout-ms", 3000);
    }

    public void clearCache() {
        cache.clear();
    }
}
