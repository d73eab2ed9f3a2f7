package com.torvetro.anticheat.protection.antivpn;

import com.torvetro.anticheat.AntiCheatPlugin;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VPN/proxy detection for logins. Queries a configurable provider ({@code proxycheck} by default,
 * or {@code ip-api}) and rejects addresses that look like proxies, and optionally hosting/ASN
 * ranges or business connections.
 */
public final class VpnService {

    private final AntiCheatPlugin plugin;

    /**
     * Caches one provider result per exact address string until expiresAt (epoch millis).
     */
    private record CacheEntry(VpnProvider.Result result, long expiresAt) {
        boolean expired() { return System.currentTimeMillis() > expiresAt; }
    }
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private HttpClient http;
    private VpnProvider provider;

    public VpnService(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Build the HTTP client and provider from config. Call on startup and reload. */
    public void reload() {
        cache.clear();
        // When disabled, provider is cleared so rejectionReason allows everyone until the next
        // reload.
        if (!this.enabled()) {
            this.provider = null;
            return;
        }
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(this.timeoutMs()))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        String name = plugin.configs().main().getString("antivpn.provider", "proxycheck").toLowerCase(Locale.ROOT);
        String key = plugin.configs().main().getString("antivpn.api-key", "");
        String url = plugin.configs().main().getString("antivpn.api-url", ""); // blank: the provider's own
        // Any unrecognised provider name falls back to proxycheck. The API key is passed only to
        // proxycheck.
        this.provider = switch (name) {
            case "ip-api", "ipapi" -> new IpApiProvider(this.http, url, this.timeoutMs());
            default -> new ProxyCheckProvider(this.http, key, url, this.timeoutMs());
        };
        plugin.getSLF4JLogger().info("Anti-VPN enabled using {}.", this.provider.id());
    }

    public boolean enabled() {
        return plugin.configs().main().getBoolean("antivpn.enabled", false);
    }

    /**
     * Returns a reason to reject this login, or {@code null} to allow it.
     */
    public String rejectionReason(UUID playerId, String address) {
        // The provider null check covers antivpn.enabled being switched on in config without a
        // reload.
        if (!this.enabled() || this.provider == null || address == null || address.isBlank()) {
            return null;
        }
        // Bypasses come before the lookup, so whitelisted and private addresses never cause a
        // network call.
        if (plugin.configs().main().getBoolean("antivpn.allow-vpn-users", false)) return null;
        if (this.isWhitelisted(playerId, address)) return null;
        if (this.isPrivate(address)) return null;

        VpnProvider.Result result = this.lookupCached(address);

        // A null result means the lookup failed with fail-open enabled.
        if (result == null || !result.flagged()) return null;

        // Proxies are always rejected. Hosting is rejected unless disabled, and business only when
        // enabled.
        boolean blockHosting = plugin.configs().main().getBoolean("antivpn.block-hosting-asn", true);
        boolean blockBusiness = plugin.configs().main().getBoolean("antivpn.block-business-ips", false);

        if (result.proxy()) return result.detail();
        if (result.hosting() && blockHosting) return result.detail();
        if (result.business() && blockBusiness) return result.detail();
        return null;
    }

    /** Returns the cached/resolved result, or null if the lookup failed and fail-open is enabled. */
    private VpnProvider.Result lookupCached(String address) {
        CacheEntry cached = this.cache.get(address);
        if (cached != null && !cached.expired()) return cached.result();

        try {
            VpnProvider.Result result = this.provider.lookup(address);
            // A successful result is cached for at least one hour, or for the configured TTL if
            // longer.
            this.cache.put(address, new CacheEntry(result, System.currentTimeMillis() + Duration.ofHours(this.cacheHours()).toMillis()));
            return result;
        } catch (Exception e) {
            plugin.getSLF4JLogger().warn("Anti-VPN lookup failed for {}: {}", address, e.getMessage());
            // During the 5-minute window the cached clean result is returned instead of null, so
            // the address is allowed without retrying.
            if (plugin.configs().main().getBoolean("antivpn.fail-open", true)) {
                // Cache a short-lived clean result so a failing API isn't queried on every join.
                this.cache.put(address, new CacheEntry(VpnProvider.Result.clean(),
                    System.currentTimeMillis() + Duration.ofMinutes(5).toMillis()));
                return null;
            }
            // Fail-closed: treat the unverifiable address as flagged so it gets rejected this join.
            return new VpnProvider.Result(true, false, false, "lookup failed (fail-closed)");
        }
    }

    private boolean isWhitelisted(UUID playerId, String address) {
        List<String> ips = plugin.configs().main().getStringList("antivpn.whitelist-ips");
        // Exact string match only: no CIDR ranges, and the UUID must be in lower-case dashed form.
        if (ips.contains(address)) return true;
        List<String> uuids = plugin.configs().main().getStringList("antivpn.whitelist-uuids");
        return playerId != null && uuids.contains(playerId.toString());
    }

    /** Skip obviously local/private addresses — nothing useful to look up. */
    private boolean isPrivate(String address) {
        return address.startsWith("127.") || address.startsWith("10.")
            || address.startsWith("192.168.") || address.startsWith("172.16.")
            || address.startsWith("172.17.") || address.startsWith("172.18.")
            || address.startsWith("172.19.") || address.matches("172\\.2\\d\\..*")
            || address.startsWith("172.30.") || address.startsWith("172.31.")
            || address.equals("localhost") || address.equals("0:0:0:0:0:0:0:1") || address.equals("::1");
    }

    private int timeoutMs() {
        return plugin.configs().main().getInt("antivpn.timeout-ms", 3000);
    }

    private int cacheHours() {
        // Floored at one hour; the default is 24.
        return Math.max(1, plugin.configs().main().getInt("antivpn.cache-ttl-hours", 24));
    }

    public void clearCache() {
        cache.clear();
    }
}
