/*
 * Looks up one IP address on a proxycheck-style HTTP endpoint and turns the JSON reply into a
 * VpnProvider.Result. The constructor fixes the client, key, base URL and timeout once. lookup
 * builds a GET URL, sends it and throws on any non-200 code or non-"ok" status, so the caller
 * picks fail-open or fail-closed. It then reads the object stored under the queried address.
 */
package com.torvetro.anticheat.protection.antivpn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** proxycheck.io provider. Optional API key (omitted from the request when blank). */
public final class ProxyCheckProvider implements VpnProvider {

    private final HttpClient http;
    private final String apiKey;
    private final String baseUrl;
    private final int timeoutMs;

    public ProxyCheckProvider(HttpClient http, String apiKey, String baseUrl, int timeoutMs) {
        this.http = http;
        // A null key becomes empty and whitespace is trimmed, so lookup's isEmpty check alone
        // decides whether the key parameter is sent.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? "https://proxycheck.io/v2/" : baseUrl;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String id() {
        return "proxycheck";
    }

    @Override
    public Result lookup(String address) throws Exception {
        StringBuilder url = new StringBuilder(this.baseUrl)
            .append(URLEncoder.encode(address, StandardCharsets.UTF_8))
            .append("?vpn=1&asn=1");
        if (!this.apiKey.isEmpty()) {
            url.append("&key=").append(URLEncoder.encode(this.apiKey, StandardCharsets.UTF_8));
        }

        HttpRequest request = HttpRequest.newBuilder(URI.create(url.toString()))
            .timeout(Duration.ofMillis(this.timeoutMs))
            .header("User-Agent", "LunarAntiCheat")
            .GET().build();

        HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("proxycheck returned HTTP " + response.statusCode());
        }

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        // A missing status becomes empty, which fails the "ok" check below and throws.
        String status = root.has("status") ? root.get("status").getAsString() : "";
        if (!status.equalsIgnoreCase("ok")) {
            throw new IllegalStateException("proxycheck status: " + status
                + (root.has("message") ? " - " + root.get("message").getAsString() : ""));
        }

        // An address with no object entry in the reply counts as clean, not as an error.
        if (!root.has(address) || !root.get(address).isJsonObject()) {
            return Result.clean();
        }
        JsonObject entry = root.getAsJsonObject(address);
        boolean proxy = entry.has("proxy") && entry.get("proxy").getAsString().equalsIgnoreCase("yes");
        String type = entry.has("type") ? entry.get("type").getAsString() : "";
        boolean hosting = type.equalsIgnoreCase("hosting") || type.equalsIgnoreCase("compromised server");
        boolean business = type.equalsIgnoreCase("business");

        // With proxy "yes" and no type, this returns a proxy-flagged Result whose detail is
        // "proxy".
        if (!proxy && !hosting && !business) return Result.clean();
        return new Result(proxy, hosting, business, type.isEmpty() ? "proxy" : type);
    }
}
