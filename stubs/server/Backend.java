/*
 * Every request body is read whole. Paths under /images/ serve stored picture bytes by uid, and
 * every other path loses its consumer prefix and is routed under the server's lock. Login and the
 * two hub uploads need no token; any other endpoint looks up the authToken field, with its name
 * matched in any case, in the sessions map and answers a failure when that token is unknown. A
 * null route answer becomes an empty 404, a byte array goes out as octet-stream, and anything else
 * goes out as its JSON text. Changes are written into the parsed data objects and the in-memory
 * lists, and reset parses the file again and clears them all.
 */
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
    /** What the VirtualHub has uploaded. */
    public Hub hub;
    /** Cooler pictures and orders the retailers sent. */
    public final List<JsonObject> coolerImages = new ArrayList<>();
    public final List<JsonObject> orders = new ArrayList<>();
    /** Saved outlet surveys, in the order received. */
    public final List<JsonObject> surveys = new ArrayList<>();
    /** Outlet visits (scene sessions) by session uid, and the scene pictures by image uid. */
    public final Map<String, JsonObject> visits = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();

    public Backend(int port) throws IOException {
        hub = new Hub(this);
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
        visits.clear();
        surveys.clear();
        coolerImages.clear();
        orders.clear();
        hub.clear();
        images.clear();
    }

    public synchronized JsonObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            byte[] image = images.get(path.substring(8).replace(".jpg", ""));
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (image != null) {
                    out.write(image);
                }
            }
            return;
        }
        String endpoint = path.replaceFirst("^/controllers/consumer(V2)?/", "");
        Object answer;
        synchronized (this) {
            Request request = new Request(exchange.getRequestHeaders().getFirst("Content-Type"), body, exchange.getRequestURI().getRawQuery());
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
            case "/Controllers/DataUpload2.ashx":
                return hub.dataUpload(request.body);
            case "/Controllers/DeviceRawData.ashx":
                return hub.rawData(request);
        }
        JsonObject user = user(request);
        if (user == null) {
            return failure(TOKEN_NOT_VALID);
        }
        switch (endpoint) {
            case "user/profile":
            case "user/home":
                return profile(user);
            case "user/update":
                return userUpdate(user, request);
            case "user/removeProfilePicture":
                user.addProperty("profileImageURL", "");
                return success("Profile picture removed");
            case "user/badgeList":
                return badgeList(user);
            case "info/getLeaderBoard":
                return leaderBoard();
            case "oosSku/detail":
                return oosSkuDetail(request.field("outletCode"));
            case "coolerImage/save":
                return coolerImageSave(user, request);
            case "order/add":
                return orderAdd(user, request);
            case "order/list":
                return orderList(request.field("outletId"));
            case "info/coolerStatus":
                return coolerStatus(request.field("outletId"));
            case "points/list":
                return pointsList(user);
            case "outlet/list":
                return outletList(request);
            case "location/search":
                return locationSearch(request);
            case "upload/locationImage":
                return uploadLocationImage(request);
            case "location/images":
                return locationImages(request.field("locationId"));
            case "survey/question":
                return surveyQuestion();
            case "survey/save":
                return surveySave(user, request);
            case "eddystoneURLPromotion/GetAll":
                return promotions(request, false);
            case "eddystoneURLPromotion/GetActive":
                return promotions(request, true);
            case "eddystoneURLPromotion/Activate":
                return activate(request, true);
            case "eddystoneURLPromotion/Deactivate":
                return activate(request, false);
            case "eddystoneURLPromotion/ChangeText":
                return changeText(request);
            case "eddystoneURLPromotion/Redeem":
                return redeem(request);
            case "scene/types":
                return sceneTypes();
            case "scene/startSession":
                return startSession(request);
            case "scene/uploadImage":
                return uploadSceneImage(request);
            case "scene/endSession":
                return endSession(request);
            case "scene/result":
                return sceneResult(request);
            case "scene/sessionResult":
                return sessionResult(request);
            default:
                return null;
        }
    }

    /** The text the app takes for a session that has ended. */
    static final String TOKEN_NOT_VALID = "Token not valid";

    static JsonObject success(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("status", true);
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

    /** A failed answer; the scene services say so in "status", the others in "success". */
    static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("status", false);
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

    /** The entry of the data file's list whose field has the value, or null. */
    public synchronized JsonObject find(String list, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject outlet(String locationId) {
        return find("outlets", "locationId", locationId);
    }

    /** Keeps the picture; the main one becomes the outlet's logo, the others join its pictures. */
    private JsonObject uploadLocationImage(Request request) {
        JsonObject outlet = outlet(request.field("locationId"));
        byte[] image = request.files.get("file");
        if (outlet == null || image == null) {
            return failure(outlet == null ? "Outlet not found" : "No image");
        }
        String imageUid = UUID.randomUUID().toString();
        images.put(imageUid, image);
        String imageUrl = url() + "/images/" + imageUid + ".jpg";
        if ("true".equals(request.field("isMainImage"))) {
            outlet.addProperty("locationLogoUrl", imageUrl);
        } else {
            if (!outlet.has("locationImages")) {
                outlet.add("locationImages", new JsonArray());
            }
            JsonObject picture = new JsonObject();
            picture.addProperty("locationImageUrl", imageUrl);
            outlet.getAsJsonArray("locationImages").add(picture);
        }
        return locationImages(request.field("locationId"));
    }

    private JsonObject locationImages(String locationId) {
        JsonObject outlet = outlet(locationId);
        if (outlet == null) {
            return failure("Outlet not found");
        }
        JsonObject answer = success("");
        answer.add("locationImages", outlet.has("locationImages") ? outlet.getAsJsonArray("locationImages") : new JsonArray());
        return answer;
    }

    private JsonObject surveyQuestion() {
        JsonObject answer = data.getAsJsonObject("survey").deepCopy();
        answer.addProperty("success", true);
        return answer;
    }

    /** Keeps the survey with its fields, the user who sent it and the names of its pictures. */
    private JsonObject surveySave(JsonObject user, Request request) {
        if (outlet(request.field("locationId")) == null) {
            return failure("Outlet not found");
        }
        JsonObject survey = new JsonObject();
        for (Map.Entry<String, String> field : request.fields.entrySet()) {
            if (!field.getKey().equalsIgnoreCase("authToken")) {
                survey.addProperty(field.getKey(), field.getValue());
            }
        }
        survey.addProperty("userName", user.get("userName").getAsString());
        JsonArray pictures = new JsonArray();
        for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
            String imageUid = UUID.randomUUID().toString();
            images.put(imageUid, file.getValue());
            pictures.add(file.getKey());
        }
        survey.add("pictures", pictures);
        surveys.add(survey);
        return success("Survey saved");
    }

    private JsonObject promotion(String promotionId) {
        return find("promotions", "EddystonePromotionId", promotionId);
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new java.util.Date());
    }

    /**
     * The outlet's promotions (or only its active one). Each carries its preview URL and history
     * counts under both names the app reads them by.
     */
    private JsonObject promotions(Request request, boolean activeOnly) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("promotions")) {
            JsonObject promotion = element.getAsJsonObject().deepCopy();
            if (promotion.get("OutletId").getAsString().equals(request.field("OutletId")) && (!activeOnly || promotion.get("IsActive").getAsBoolean())) {
                promotion.addProperty("EddystonepreviewURL", promotion.get("EddystonePromotionPreviewURL").getAsString());
                for (JsonElement day : promotion.getAsJsonArray("RedemptionHistory")) {
                    day.getAsJsonObject().addProperty("NotificationCount", day.getAsJsonObject().get("CountNotified").getAsString());
                    day.getAsJsonObject().addProperty("RedeemedCount", day.getAsJsonObject().get("CountRedeemed").getAsString());
                }
                list.add(promotion);
            }
        }
        JsonObject answer = success("");
        answer.add("EddystonePromotion", list);
        return answer;
    }

    /** Activation makes the promotion the outlet's only active one, for the hours given (-1: all day). */
    private JsonObject activate(Request request, boolean active) {
        JsonObject promotion = promotion(request.field("EddystonePromotionId"));
        if (promotion == null || !promotion.get("OutletId").getAsString().equals(request.field("OutletId"))) {
            return status(false, "Promotion not found");
        }
        if (promotion.get("IsActive").getAsBoolean() == active) {
            return status(false, active ? "Promotion is already active" : "Promotion is not active");
        }
        if (active) {
            for (JsonElement other : data.getAsJsonArray("promotions")) {
                if (other.getAsJsonObject().get("OutletId").getAsString().equals(request.field("OutletId"))) {
                    other.getAsJsonObject().addProperty("IsActive", false);
                }
            }
            promotion.addProperty("ActiveOn", now());
            promotion.addProperty("DatePreviousActivation", now());
            promotion.addProperty("StartTime", (int) number(request.field("StartTime"), -1));
            promotion.addProperty("EndTime", (int) number(request.field("EndTime"), -1));
        } else {
            promotion.addProperty("DatePreviousDeActivation", now());
        }
        promotion.addProperty("IsActive", active);
        return status(true, active ? "Promotion activated" : "Promotion deactivated");
    }

    private static JsonObject status(boolean success, String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("status", status);
        return answer;
    }

    private JsonObject changeText(Request request) {
        JsonObject promotion = promotion(request.field("EddystonePromotionId"));
        String text = request.field("text");
        if (promotion == null || !promotion.get("IsEditable").getAsBoolean()) {
            return failure(promotion == null ? "Promotion not found" : "Promotion can not be edited");
        }
        if (text == null || text.trim().isEmpty() || text.length() > 64) {
            return failure("Text must have 1 to 64 characters");
        }
        promotion.addProperty("Title", text);
        return success("Promotion text changed");
    }

    /** Redeeming by bar code counts one redemption for today on the outlet's active promotion. */
    private JsonObject redeem(Request request) {
        for (JsonElement element : data.getAsJsonArray("promotions")) {
            JsonObject promotion = element.getAsJsonObject();
            if (promotion.get("OutletId").getAsString().equals(request.field("OutletId"))
                    && promotion.get("BarCodeId").getAsString().equals(request.field("BarCodeId"))) {
                if (!promotion.get("IsActive").getAsBoolean()) {
                    return status(false, "Promotion is not active");
                }
                promotion.addProperty("CountRedeemed", String.valueOf(Integer.parseInt(promotion.get("CountRedeemed").getAsString()) + 1));
                return status(true, "Promotion redeemed");
            }
        }
        return status(false, "Unknown promotion code");
    }

    private String storeImage(byte[] image) {
        String imageUid = UUID.randomUUID().toString();
        images.put(imageUid, image);
        return url() + "/images/" + imageUid + ".jpg";
    }

    private JsonObject userUpdate(JsonObject user, Request request) {
        if (request.files.containsKey("file")) {
            user.addProperty("profileImageURL", storeImage(request.files.get("file")));
        }
        for (String name : new String[]{"firstName", "lastName"}) {
            String value = request.field(name);
            if (value != null) {
                if (value.trim().isEmpty()) {
                    return failure("Name can not be empty");
                }
                user.addProperty(name, value.trim());
            }
        }
        return success("Profile updated");
    }

    private JsonObject badgeList(JsonObject user) {
        JsonObject answer = success("");
        answer.add("records", data.getAsJsonObject("badges").getAsJsonArray(user.get("isRetailer").getAsBoolean() ? "retailer" : "employee"));
        return answer;
    }

    /** The retailers by points, most first. */
    private JsonObject leaderBoard() {
        List<JsonObject> retailers = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("isRetailer").getAsBoolean()) {
                JsonObject leader = new JsonObject();
                leader.addProperty("name", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
                leader.addProperty("points", user.get("totalPoints").getAsInt());
                retailers.add(leader);
            }
        }
        retailers.sort(Comparator.comparingInt(leader -> -leader.get("points").getAsInt()));
        JsonArray board = new JsonArray();
        retailers.forEach(board::add);
        JsonObject answer = success("");
        answer.add("data", board);
        return answer;
    }

    /** The outlet's products that have run out. */
    private JsonObject oosSkuDetail(String outletCode) {
        JsonArray outOfStock = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("stock")) {
            JsonObject product = element.getAsJsonObject();
            if (product.get("outletCode").getAsString().equals(outletCode) && product.get("quantity").getAsInt() == 0) {
                outOfStock.add(product);
            }
        }
        JsonObject stockDetail = new JsonObject();
        stockDetail.add("outOfStock", outOfStock);
        JsonObject answer = success("");
        answer.add("stockDetail", stockDetail);
        return answer;
    }

    private JsonObject coolerImageSave(JsonObject user, Request request) {
        if (!request.files.containsKey("image")) {
            return failure("No image");
        }
        JsonObject picture = new JsonObject();
        picture.addProperty("outletId", request.field("outletId"));
        picture.addProperty("userName", user.get("userName").getAsString());
        picture.addProperty("imageUrl", storeImage(request.files.get("image")));
        coolerImages.add(picture);
        return success("Cooler image saved");
    }

    private JsonObject orderAdd(JsonObject user, Request request) {
        JsonArray items = new com.google.gson.JsonParser().parse(request.field("items")).getAsJsonArray();
        int quantity = 0;
        for (JsonElement item : items) {
            quantity += item.getAsJsonObject().get("quantity").getAsInt();
        }
        if (items.size() == 0 || quantity <= 0) {
            return failure("An order needs a quantity");
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orders.size() + 1);
        order.addProperty("outletId", request.field("outletId"));
        order.addProperty("userName", user.get("userName").getAsString());
        order.addProperty("quantity", quantity);
        order.addProperty("status", "Placed");
        order.add("items", items);
        orders.add(order);
        JsonObject answer = success("Order " + order.get("orderId").getAsInt() + " placed");
        answer.addProperty("orderId", order.get("orderId").getAsInt());
        return answer;
    }

    private JsonObject orderList(String outletId) {
        JsonArray list = new JsonArray();
        for (JsonObject order : orders) {
            if (order.get("outletId").getAsString().equals(outletId)) {
                list.add(order);
            }
        }
        JsonObject answer = success("");
        answer.add("orders", list);
        return answer;
    }

    /** Each cooler of the outlet as the hub last saw it: door state and signal from its last ping. */
    private JsonObject coolerStatus(String outletId) {
        JsonArray coolers = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("coolers")) {
            JsonObject cooler = element.getAsJsonObject();
            if (!cooler.get("outletId").getAsString().equals(outletId)) {
                continue;
            }
            JsonObject last = null;
            for (JsonObject ping : hub.pings) {
                if (ping.get("mac").getAsString().equals(cooler.get("mac").getAsString())
                        && (last == null || ping.get("lastSeen").getAsLong() >= last.get("lastSeen").getAsLong())) {
                    last = ping;
                }
            }
            JsonObject status = new JsonObject();
            status.addProperty("serialNumber", cooler.get("serialNumber").getAsString());
            status.addProperty("status", last == null ? "Not seen" : (last.get("advertisement").getAsInt() & 4) != 0 ? "Door open" : "Door closed");
            status.addProperty("lastSeen", last == null ? "never" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                    .format(new java.util.Date(last.get("lastSeen").getAsLong() * 1000)));
            status.addProperty("signal", last == null ? 0 : last.get("rssi").getAsInt());
            coolers.add(status);
        }
        JsonObject answer = success("");
        answer.add("coolers", coolers);
        return answer;
    }

    private JsonObject pointsList(JsonObject user) {
        JsonObject answer = success("");
        JsonObject points = data.getAsJsonObject("points");
        String userName = user.get("userName").getAsString();
        answer.add("records", points.has(userName) ? points.getAsJsonArray(userName) : new JsonArray());
        return answer;
    }

    private JsonObject sceneTypes() {
        JsonObject answer = success("");
        answer.add("sceneType", data.getAsJsonArray("sceneTypes"));
        return answer;
    }

    private JsonObject startSession(Request request) {
        JsonObject visit = new JsonObject();
        for (String field : new String[]{"sessionUid", "sessionStartTime", "outletCode", "visitDate", "localTimezone", "latitude", "longitude", "attributes"}) {
            visit.addProperty(field, request.field(field));
        }
        visit.add("scenes", new JsonObject());
        visits.put(request.field("sessionUid"), visit);
        return success("Session started");
    }

    private JsonObject endSession(Request request) {
        JsonObject visit = visits.get(request.field("sessionUid"));
        if (visit == null) {
            return failure("Session not found");
        }
        visit.addProperty("sessionEndTime", request.field("sessionEndTime"));
        visit.addProperty("aborted", request.field("aborted"));
        visit.addProperty("totalImagesClicked", (int) number(request.field("totalImagesClicked"), 0));
        return success("Session ended");
    }

    /** Stores the picture under its scene and recounts the scene's facings from its pictures. */
    private JsonObject uploadSceneImage(Request request) {
        JsonObject visit = visits.get(request.field("sessionUid"));
        byte[] image = request.files.get("imageFile");
        if (visit == null || image == null) {
            return failure(visit == null ? "Session not found" : "No image");
        }
        JsonObject scenes = visit.getAsJsonObject("scenes");
        String sceneUid = request.field("sceneUid");
        if (!scenes.has(sceneUid)) {
            JsonObject scene = new JsonObject();
            scene.addProperty("sceneTypeId", request.field("sceneTypeId"));
            scene.addProperty("sceneType", sceneTypeName(request.field("sceneTypeId")));
            scene.add("images", new JsonArray());
            scene.add("counts", new JsonObject());
            scenes.add(sceneUid, scene);
        }
        JsonObject scene = scenes.getAsJsonObject(sceneUid);
        String imageUid = request.field("imageUid");
        images.put(imageUid, image);
        JsonObject picture = new JsonObject();
        picture.addProperty("originalImageUrl", url() + "/images/" + imageUid + ".jpg");
        picture.addProperty("processedImageUrl", url() + "/images/" + imageUid + ".jpg");
        picture.addProperty("captureTime", System.currentTimeMillis());
        scene.getAsJsonArray("images").add(picture);
        String sku = recognise(image);
        JsonObject counts = scene.getAsJsonObject("counts");
        counts.addProperty(sku, counts.has(sku) ? counts.get(sku).getAsInt() + 1 : 1);
        return success("Image uploaded");
    }

    private String sceneTypeName(String sceneTypeId) {
        for (JsonElement type : data.getAsJsonArray("sceneTypes")) {
            if (type.getAsJsonObject().get("SceneId").getAsString().equals(sceneTypeId)) {
                return type.getAsJsonObject().get("SceneTypeName").getAsString();
            }
        }
        return "";
    }

    /** The product whose colour is nearest the picture's mean colour. */
    String recognise(byte[] image) {
        long red = 0, green = 0, blue = 0, count = 1;
        try {
            java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
            count = (long) picture.getWidth() * picture.getHeight();
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int rgb = picture.getRGB(x, y);
                    red += (rgb >> 16) & 0xFF;
                    green += (rgb >> 8) & 0xFF;
                    blue += rgb & 0xFF;
                }
            }
        } catch (Exception e) {
            count = 1;
        }
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonArray color = element.getAsJsonObject().getAsJsonArray("color");
            double distance = Math.pow(red / count - color.get(0).getAsInt(), 2) + Math.pow(green / count - color.get(1).getAsInt(), 2)
                    + Math.pow(blue / count - color.get(2).getAsInt(), 2);
            if (distance < best) {
                best = distance;
                nearest = element.getAsJsonObject().get("sku").getAsString();
            }
        }
        return nearest;
    }

    /** Facings for counts by sku, in the app's form. */
    private JsonArray facings(JsonObject counts) {
        JsonArray facings = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            String sku = product.get("sku").getAsString();
            if (counts.has(sku)) {
                JsonObject facing = new JsonObject();
                facing.addProperty("name", product.get("name").getAsString());
                facing.addProperty("ProductId", sku);
                facing.addProperty("sku", sku);
                facing.addProperty("type", product.get("type").getAsString());
                facing.addProperty("category", product.get("category").getAsString());
                facing.addProperty("count", String.valueOf(counts.get(sku).getAsInt()));
                facing.addProperty("productImageUrl", "");
                facings.add(facing);
            }
        }
        return facings;
    }

    private JsonObject sceneResult(Request request) {
        JsonObject visit = visits.get(request.field("sessionUid"));
        JsonObject scene = visit == null ? null : visit.getAsJsonObject("scenes").getAsJsonObject(request.field("sceneUid"));
        if (scene == null) {
            return failure("Scene not uploaded yet");
        }
        JsonObject result = new JsonObject();
        result.addProperty("sceneUid", request.field("sceneUid"));
        result.addProperty("sceneType", scene.get("sceneType").getAsString());
        result.add("facing", facings(scene.getAsJsonObject("counts")));
        result.add("sceneImages", scene.getAsJsonArray("images"));
        JsonObject answer = success("");
        answer.add("data", result);
        return answer;
    }

    /** The visit's facings over all its scenes. */
    private JsonObject sessionResult(Request request) {
        JsonObject visit = visits.get(request.field("sessionUid"));
        if (visit == null) {
            return failure("Session not found");
        }
        JsonObject counts = new JsonObject();
        JsonArray pictures = new JsonArray();
        for (Map.Entry<String, JsonElement> scene : visit.getAsJsonObject("scenes").entrySet()) {
            for (Map.Entry<String, JsonElement> count : scene.getValue().getAsJsonObject().getAsJsonObject("counts").entrySet()) {
                counts.addProperty(count.getKey(), (counts.has(count.getKey()) ? counts.get(count.getKey()).getAsInt() : 0) + count.getValue().getAsInt());
            }
            pictures.addAll(scene.getValue().getAsJsonObject().getAsJsonArray("images"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("sessionUid", request.field("sessionUid"));
        result.addProperty("scenesUploaded", String.valueOf(visit.getAsJsonObject("scenes").size()));
        result.addProperty("scenesProcessed", String.valueOf(visit.getAsJsonObject("scenes").size()));
        result.add("facing", facings(counts));
        result.add("sceneImages", pictures);
        JsonObject answer = success("");
        answer.add("data", result);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A request's fields (query string, URL-encoded form or multipart), its files and raw body. */
    static class Request {
        final byte[] body;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(String contentType, byte[] body, String query) throws IOException {
            this.body = body;
            if (query != null) {
                decodeForm(query);
            }
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, StandardCharsets.UTF_8));
            } else if (contentType != null && contentType.startsWith("multipart/")) {
                decodeMultipart(contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        private void decodeForm(String form) throws IOException {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }

        /** Each part: headers, a blank line, its content; a part with a file name is a file. */
        private void decodeMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) {
                    files.put(name.group(1), bytes);
                } else {
                    fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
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
