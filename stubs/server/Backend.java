package server;

import com.google.gson.JsonArray;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
        }
        JsonObject user = user(request);
        if (user == null) {
            return failure(TOKEN_NOT_VALID);
        }
        switch (endpoint) {
            case "user/profile":
                return profile(user);
            case "outlet/list":
                return outletList(request);
            case "location/search":
                return locationSearch(request);
            default:
                return null;
        }
    }

    /** The text the app takes for a session that has ended. */
    static final String TOKEN_NOT_VALID = "Token not valid";

    static JsonObject success(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", message);
        return answer;
    }

    private JsonObject profile(JsonObject user) {
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.addProperty("success", true);
        return answer;
    }

    static double number(String text, double otherwise) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The outlets, each with its distance from the given point, nearest first. */
    private List<JsonObject> outletsFrom(double latitude, double longitude) {
        List<JsonObject> outlets = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("outlets")) {
            JsonObject outlet = element.getAsJsonObject().deepCopy();
            double km = distanceKm(latitude, longitude, outlet.get("latitude").getAsDouble(), outlet.get("longitude").getAsDouble());
            outlet.addProperty("distance", String.format(Locale.US, "%.2f Km", km));
            outlet.addProperty("km", km);
            outlets.add(outlet);
        }
        outlets.sort(Comparator.comparingDouble(o -> o.get("km").getAsDouble()));
        for (JsonObject outlet : outlets) {
            outlet.remove("km");
        }
        return outlets;
    }

    /** One page (from 1) of the list, in an array. */
    private JsonArray page(List<JsonObject> list, int pageNo) {
        int size = data.get("pageSize").getAsInt();
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * size; i >= 0 && i < list.size() && i < pageNo * size; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /** The outlet download: every outlet, nearest first, by page. */
    private JsonObject outletList(Request request) {
        List<JsonObject> outlets = outletsFrom(number(request.field("latitude"), 0), number(request.field("longitude"), 0));
        int pageNo = (int) number(request.field("pageNo"), 1);
        int size = data.get("pageSize").getAsInt();
        JsonObject answer = success("");
        answer.addProperty("totalRecord", outlets.size());
        answer.addProperty("pageCount", (outlets.size() + size - 1) / size);
        answer.add("locations", page(outlets, pageNo));
        return answer;
    }

    /** Nearest outlets by page, filtered by the one search field posted (if any). */
    private JsonObject locationSearch(Request request) {
        String[][] filters = {{"LocationName", "locationName"}, {"OutletCode", "locationCode"}, {"Address", "streetAddress"},
                {"PostalCode", "postalCode"}, {"SalesRep", "locationSalesRep"}};
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject outlet : outletsFrom(number(request.field("Latitude"), 0), number(request.field("Longitude"), 0))) {
            boolean matches = true;
            for (String[] filter : filters) {
                String wanted = request.field(filter[0]);
                if (wanted != null && !outlet.get(filter[1]).getAsString().toLowerCase(Locale.US).contains(wanted.toLowerCase(Locale.US))) {
                    matches = false;
                }
            }
            if (matches) {
                found.add(outlet);
            }
        }
        JsonObject answer = success("");
        answer.add("locations", page(found, (int) number(request.field("PageNo"), 1)));
        return answer;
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
