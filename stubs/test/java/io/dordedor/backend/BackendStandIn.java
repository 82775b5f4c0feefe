// Stand-in for the dordeDor backend server, which cannot be had here: a small HTTP server on
// 127.0.0.1 that tests start in-process on a free port. It answers the app's requests from its
// data files in stubs/test/resources/backend and keeps what it received for the tests to read.
package io.dordedor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's HTTP calls from a loopback server that the constructor starts on a free port,
 * with categories and subscriptions read once from classpath resources under /backend. handle
 * answers 500 while failing is set, 404 for unknown paths and 400 when parsing or a lookup throws.
 * /authcode, /purchases and /viewed-results take plain JSON, while /api, /subscriptions and
 * /subscription-status take and return JSON wrapped as Base64 under "payload". Bodies are appended
 * to received under their path, or for /api under their requestType, before the reply is built.
 * submitQuery hands out ids from 101 upward, and the subscription expiration is the newest
 * purchaseTime in seconds plus 30 days.
 */
public class BackendStandIn {
    private static final long MONTH_SECONDS = 30L * 24 * 60 * 60;

    private final HttpServer server;
    private final JSONObject categories;
    private final JSONObject subscriptions;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> queries = new ConcurrentHashMap<>();
    private final AtomicInteger lastQueryId = new AtomicInteger(100);
    /** While set, every request is answered with status 500. */
    public volatile boolean failing;

    public BackendStandIn() throws IOException, JSONException {
        categories = new JSONObject(resource("categories.json"));
        subscriptions = new JSONObject(resource("subscriptions.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that the app's "backendUrl" setting points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What arrived at a path, or at /api under a requestType, oldest first. */
    public List<JSONObject> received(String pathOrRequestType) {
        List<JSONObject> list = received.get(pathOrRequestType);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (failing) {
                respond(exchange, 500, "{}");
                return;
            }
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            switch (path) {
                case "/authcode":
                case "/purchases":
                case "/viewed-results":
                    record(path, body);
                    respond(exchange, 200, "{\"result\":\"success\"}");
                    break;
                case "/api":
                    JSONObject request = decode(body);
                    record(request.getString("requestType"), request);
                    respond(exchange, 200, encode(api(request)));
                    break;
                case "/subscriptions":
                    record(path, decode(body));
                    respond(exchange, 200, encode(subscriptions));
                    break;
                case "/subscription-status":
                    JSONObject status = decode(body);
                    record(path, status);
                    respond(exchange, 200, encode(new JSONObject().put("expiration", expiration(status))));
                    break;
                default:
                    respond(exchange, 404, "{}");
            }
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, "{}");
        }
    }

    private JSONObject api(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("result", "success");
        switch (request.getString("requestType")) {
            case "getCategories":
                JSONObject site = categories.optJSONObject(request.getString("siteId"));
                JSONObject children = site == null ? null : site.optJSONObject(request.getString("categoryId"));
                return children == null ? new JSONObject() : children;
            case "submitQuery":
                int queryId = lastQueryId.incrementAndGet();
                queries.put(queryId, request);
                return reply.put("queryId", queryId);
            case "updateQuery":
                queries.put(request.getInt("queryId"), request);
                return reply.put("queryId", request.getInt("queryId"));
            case "sendFeedback":
                return request.optString("feedback").trim().isEmpty() ? new JSONObject().put("result", "failure") : reply;
            case "setActiveHours":
            case "updateRegistrationToken":
            case "deleteQuery":
                return reply;
            default:
                throw new JSONException("Unknown requestType");
        }
    }

    /** A month after the latest purchase, in seconds; 0 when there is none. */
    private static long expiration(JSONObject status) throws JSONException {
        JSONArray purchases = status.getJSONArray("purchases");
        long latest = -1;
        for (int i = 0; i < purchases.length(); i++) {
            latest = Math.max(latest, purchases.getJSONObject(i).getLong("purchaseTime") / 1000L);
        }
        return latest < 0 ? 0 : latest + MONTH_SECONDS;
    }

    private void record(String key, JSONObject body) {
        received.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(body);
    }

    private static JSONObject decode(JSONObject body) throws JSONException {
        return new JSONObject(new String(Base64.getDecoder().decode(body.getString("payload")), StandardCharsets.UTF_8));
    }

    private static String encode(JSONObject reply) throws JSONException {
        return new JSONObject().put("payload",
                Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8))).toString();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/" + name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
