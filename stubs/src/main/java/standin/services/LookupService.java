// Stand-in on loopback for the login lookups: Mojang's profile by name, proxycheck's and ip-api's address checks.
package standin.services;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LookupService implements AutoCloseable {

    private final HttpServer http;
    private final Map<String, UUID> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> kinds = new ConcurrentHashMap<>();
    private final AtomicInteger lookups = new AtomicInteger();

    private LookupService() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/users/profiles/minecraft/", ex -> answer(ex, profile(tail(ex))));
        http.createContext("/v2/", ex -> answer(ex, proxycheck(tail(ex))));
        http.createContext("/json/", ex -> answer(ex, ipApi(tail(ex))));
        http.start();
    }

    public static LookupService start() {
        try {
            return new LookupService();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://127.0.0.1:port, to which /users/profiles/minecraft/, /v2/ or /json/ is added. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void addAccount(String name, UUID id) {
        accounts.put(name.toLowerCase(Locale.ROOT), id);
        names.put(name.toLowerCase(Locale.ROOT), name);
    }

    /** @param kind vpn, hosting, business or clean (an address never added is clean) */
    public void addAddress(String ip, String kind) { kinds.put(ip, kind); }

    /** Lookups answered so far, of every kind. */
    public int lookups() { return lookups.get(); }

    @Override
    public void close() { http.stop(0); }

    private static String tail(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        return URLDecoder.decode(path.substring(ex.getHttpContext().getPath().length()), StandardCharsets.UTF_8);
    }

    private JsonObject profile(String name) {
        UUID id = accounts.get(name.toLowerCase(Locale.ROOT));
        if (id == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString().replace("-", ""));
        o.addProperty("name", names.get(name.toLowerCase(Locale.ROOT)));
        return o;
    }

    private JsonObject proxycheck(String ip) {
        String kind = kinds.getOrDefault(ip, "clean");
        JsonObject entry = new JsonObject();
        entry.addProperty("proxy", kind.equals("vpn") ? "yes" : "no");
        entry.addProperty("type", switch (kind) {
            case "vpn" -> "VPN";
            case "hosting" -> "Hosting";
            case "business" -> "Business";
            default -> "Residential";
        });
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add(ip, entry);
        return o;
    }

    private JsonObject ipApi(String ip) {
        String kind = kinds.getOrDefault(ip, "clean");
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("proxy", kind.equals("vpn"));
        o.addProperty("hosting", kind.equals("hosting"));
        return o;
    }

    /** 200 with the body, or 204 when there is none. */
    private void answer(HttpExchange ex, JsonObject body) throws IOException {
        lookups.incrementAndGet();
        if (body == null) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
