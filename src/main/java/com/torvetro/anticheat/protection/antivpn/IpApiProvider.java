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

/** ip-api.com provider (free JSON endpoint, no key). */
public final class IpApiProvider implements VpnProvider {

    private final HttpClient http;
    private final String baseUrl;
    private final int timeoutMs;

    /** @param baseUrl lookup address the IP is appended to; blank for ip-api's own */
    public IpApiProvider(HttpClient http, String baseUrl, int timeoutMs) {
        this.http = http;
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? "http://ip-api.com/json/" : baseUrl;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String id() {
        return "ip-api";
    }

    @Override
    public Result lookup(String address) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(this.baseUrl
                + URLEncoder.encode(address, StandardCharsets.UTF_8) + "?fields=status,message,proxy,hosting"))
            .timeout(Duration.ofMillis(this.timeoutMs))
            .header("User-Agent", "LunarAntiCheat")
            .GET().build();

        HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("ip-api returned HTTP " + response.statusCode());
        }

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String status = root.has("status") ? root.get("status").getAsString() : "";
        if (!status.equalsIgnoreCase("success")) {
            throw new IllegalStateException("ip-api status: " + status
                + (root.has("message") ? " - " + root.get("message").getAsString() : ""));
        }

        boolean proxy = root.has("proxy") && root.get("proxy").getAsBoolean();
        boolean hosting = root.has("hosting") && root.get("hosting").getAsBoolean();
        if (!proxy && !hosting) return Result.clean();
        return new Result(proxy, hosting, false, proxy ? "proxy" : "hosting");
    }
}
