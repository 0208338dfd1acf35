/*
 * Stand-in for the app's notification server, which can't be had here. Api.kt posts a
 * NotificationPayload to "user"; this answers a payload whose message is the user id: a new id when
 * the payload carries none or one it doesn't know, the same id when it knows it.
 * Start: java stubs/notify/NotificationServer.java [port]   (default 8080)
 */
package notify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationServer {
    private static final Pattern MESSAGE = Pattern.compile("\"message\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public NotificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user", this::registerUser);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void registerUser(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = MESSAGE.matcher(body);
        String id = matcher.find() ? matcher.group(1) : null;
        if (id == null || !users.contains(id)) {
            id = UUID.randomUUID().toString();
            users.add(id);
        }
        byte[] answer = ("{\"message\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new NotificationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Notification server on http://127.0.0.1:" + port + "/");
    }
}
