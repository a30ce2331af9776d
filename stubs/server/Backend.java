package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which can't be had here: a small server on 127.0.0.1 that keeps
 * its data in memory, loaded from data.json beside it, and computes every answer from that data and
 * the request. It serves the consumer API under /controllers/consumer/ and /controllers/consumerV2/.
 */
public class Backend {

    private final HttpServer httpServer;
    JsonObject data;
    /** Signed-in sessions: token to user. */
    final Map<String, JsonObject> sessions = new HashMap<>();

    public Backend(int port) throws IOException {
        reset();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    /** The server's base URL, as the app's setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** Back to the data file's contents, with no one signed in. */
    public synchronized void reset() {
        try (Reader reader = new InputStreamReader(Backend.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
    }

    public synchronized JsonObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.replaceFirst("^/controllers/consumer(V2)?/", "");
        Object answer;
        synchronized (this) {
            Request request = new Request(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            answer = route(endpoint, request);
        }
        byte[] bytes = answer == null ? new byte[0]
                : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer for an endpoint, or null when there is no such endpoint. */
    Object route(String endpoint, Request request) {
        switch (endpoint) {
            case "user/login":
                return login(request);
            default:
                return null;
        }
    }

    static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    /** The signed-in user of the request's token, or null. */
    JsonObject user(Request request) {
        String token = request.field("authToken");
        return token == null ? null : sessions.get(token);
    }

    private JsonObject login(Request request) {
        String userName = request.field("userName");
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("userName").getAsString().equalsIgnoreCase(userName)
                    && user.get("password").getAsString().equals(request.field("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                JsonObject answer = user.deepCopy();
                answer.remove("password");
                answer.addProperty("authToken", token);
                answer.addProperty("success", true);
                answer.addProperty("message", "Login successful");
                return answer;
            }
        }
        return failure("Invalid user name or password");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A request's form fields (URL-encoded) and its raw body. */
    static class Request {
        final byte[] body;
        final Map<String, String> fields = new HashMap<>();

        Request(String contentType, byte[] body) throws IOException {
            this.body = body;
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    }
                }
            }
        }

        /** A field, its name matched regardless of case (the app sends AuthToken and authToken). */
        String field(String name) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    /** Starts the server on the given port (default 8089) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend listening on " + backend.url());
    }
}
