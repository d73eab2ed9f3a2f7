// Stand-in for a Discord webhook: HTTPS on loopback (certificate from Tls), records and prints each POST, answers
// 204 as Discord does, or 429 with Retry-After, or 404, as told.
package standin.services;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import standin.StandInServer;

public final class WebhookService implements AutoCloseable {
    /** One request as received: its path, the status answered and the body. */
    public record Post(String path, int status, String body) { }

    private final HttpsServer http;
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, LinkedBlockingQueue<String>> unread = new ConcurrentHashMap<>();
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();

    private WebhookService(HttpsServer http) { this.http = http; }

    /** Starts on 127.0.0.1 at a free port. */
    public static WebhookService start() {
        try {
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(Tls.server()));
            WebhookService service = new WebhookService(http);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The query string is ignored, so ?wait=true still gets an empty 204, unlike
                // Discord, which answers 200 with the created message.
                String[] answer = service.answers.getOrDefault(path, new String[] {"204", null});
                int status = Integer.parseInt(answer[0]);
                if (answer[1] != null) exchange.getResponseHeaders().add("Retry-After", answer[1]);
                StandInServer.print("[webhook] " + exchange.getRequestMethod() + " " + path + " -> " + status + " " + body);
                if ("POST".equals(exchange.getRequestMethod())) {
                    service.posts.add(new Post(path, status, body));
                    service.unread.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).add(body);
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            http.start();
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The https:// address of a path on this webhook. */
    public String url(String path) { return "https://127.0.0.1:" + http.getAddress().getPort() + path; }

    /** From now on answer POSTs to {@code path} with {@code status} (and a Retry-After header unless null). */
    public void answer(String path, int status, String retryAfter) { answers.put(path, new String[] {String.valueOf(status), retryAfter}); }

    /** Waits up to 10 s for the next body POSTed to {@code path} that was not read yet; null if none came. */
    public String next(String path) throws InterruptedException {
        return unread.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
    }

    /** Every POST so far, in order. */
    public List<Post> posts() { return List.copyOf(posts); }

    @Override public void close() { http.stop(0); }
}
