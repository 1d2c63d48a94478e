/*
 * Stand-in for the SDK's backend (the inbox server), for local runs and the tests; not the real
 * service. It keeps inbox messages per push token in memory:
 *   POST /inbox?token=T   body: one notification JSON object, added to T's inbox
 *   GET  /inbox?token=T   T's messages, as a JSON array in the order they were added
 *   GET  /media/<name>    the file <name> of the media folder
 * Start: java stubs/InboxServer.java [port, 8080] [media folder, ./media]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InboxServer {
    private final Map<String, List<String>> inboxes = new ConcurrentHashMap<>();
    private final Path mediaFolder;
    private final HttpServer server;

    /** Listens on this machine's loopback address; port 0 takes a free port. */
    public InboxServer(int port, Path mediaFolder) throws IOException {
        this.mediaFolder = mediaFolder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/inbox", this::inbox);
        server.createContext("/media/", this::media);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void inbox(HttpExchange exchange) throws IOException {
        String token = token(exchange.getRequestURI().getRawQuery());
        if (token == null) {
            send(exchange, 400, "token missing");
            return;
        }
        List<String> inbox = inboxes.computeIfAbsent(token, key -> new CopyOnWriteArrayList<>());
        switch (exchange.getRequestMethod()) {
            case "GET":
                send(exchange, 200, "[" + String.join(",", inbox) + "]");
                break;
            case "POST":
                String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!message.startsWith("{") || !message.endsWith("}")) {
                    send(exchange, 400, "one notification JSON object expected");
                    return;
                }
                inbox.add(message);
                send(exchange, 201, "");
                break;
            default:
                send(exchange, 405, "");
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = mediaFolder.resolve(exchange.getRequestURI().getPath().substring("/media/".length())).normalize();
        if (!file.startsWith(mediaFolder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "no such media");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String token(String query) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("token=")) {
                return URLDecoder.decode(pair.substring("token=".length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path media = Paths.get(args.length > 1 ? args[1] : "media");
        InboxServer server = new InboxServer(port, media);
        System.out.println("inbox stand-in on http://localhost:" + server.port() + "/inbox, media from " + server.mediaFolder);
    }
}
