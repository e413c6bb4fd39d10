// Stand-in for the ValteNor REST API (the real server can't be had): a small in-memory JSON store
// on 127.0.0.1 (JDK com.sun.net.httpserver, ephemeral port). Each path holds its reply object, an
// item path "sites/S1" holding {"site":{...}}. POST to a collection stores the body there under a
// new id ({"site":{...,"id"}}), PUT replaces it, DELETE forgets it; GET answers a stored path as
// stored, or pages the items stored below it (a request with page= always gets a page, maybe empty)
// as {"pagination":{page,pageCount,perPage,objectCount},"<last segment>":[...]}. A list with no
// items of its own, "teams/T1/sites", lists the "sites" items whose "teamID" is T1; a query value
// (teamID=T1) keeps the items whose field of that name differs out.
// Only tokens of the apps it holds are accepted (GET apps/{token} and the Authorization header),
// every other request gets 401. The SDK reaches it through BC_OPTION_API_BASE_URL = baseUrl().
// Firmware files (putFile) answer GET with their bytes and "Firmware-Header-Length".
package com.valtenor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class ApiServer {
    private final Map<String, String> store = new TreeMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> files = new TreeMap<>();
    private final Map<String, Integer> headerLengths = new TreeMap<>();
    private volatile String lastAuthorization;
    private HttpServer server;

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Holds an app: GET apps/{token} answers {"app": appJson}, and the token is accepted. */
    public synchronized ApiServer addApp(String token, String appJson) {
        tokens.add(token);
        return put("apps/" + token, "{\"app\":" + appJson + "}");
    }

    /** Holds a firmware file: GET path answers its bytes, its header length in "Firmware-Header-Length". */
    public synchronized ApiServer putFile(String path, byte[] file, int headerLength) {
        files.put(path, file);
        headerLengths.put(path, headerLength);
        return this;
    }

    public synchronized ApiServer put(String path, String json) { store.put(path, json); return this; }

    /** What a GET of path answers: the stored reply, or the page of the items below it (null when none). */
    public synchronized String get(String path) { return store.containsKey(path) ? store.get(path) : page(path, null); }

    /** "METHOD path?query" of every request received, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public String lastAuthorization() { return lastAuthorization; }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = ex.getRequestURI().getRawQuery(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        byte[] file;
        synchronized (this) {
            file = method.equals("GET") && tokens.contains(token(lastAuthorization)) ? files.get(path) : null;
            if (file != null) requests.add(method + " " + path + (query == null ? "" : "?" + query));
        }
        if (file != null) {
            ex.getResponseHeaders().set("Firmware-Header-Length", String.valueOf(headerLengths.get(path)));
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(file); }
            return;
        }
        int code; String reply;
        synchronized (this) {
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            if (!tokens.contains(token(lastAuthorization)) || (path.startsWith("apps/") && path.split("/").length == 2
                    && !tokens.contains(path.substring(5)) && !store.containsKey(path))) {
                code = 401; reply = "{\"message\":\"Unauthorized\"}";
            } else if (method.equals("GET")) {
                reply = store.containsKey(path) ? store.get(path) : page(path, query);
                code = reply == null ? 404 : 200;
            } else if (method.equals("POST")) {
                JsonObject item = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                String id = item.has("id") ? item.get("id").getAsString() : UUID.randomUUID().toString();
                item.addProperty("id", id);
                reply = wrap(path, item);
                store.put(path + "/" + id, reply);
                code = 201;
            } else if (method.equals("PUT")) {
                reply = wrap(path.substring(0, Math.max(0, path.lastIndexOf('/'))), JsonParser.parseString(body).getAsJsonObject());
                store.put(path, reply); code = 200;
            } else if (method.equals("DELETE")) {
                code = store.remove(path) == null ? 404 : 200; reply = "{}";
            } else {
                code = 405; reply = "{}";
            }
        }
        byte[] bytes = (reply == null ? "{\"message\":\"Not found\"}" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The app token of an Authorization header "ValteNor base64(token[:id:secret])". */
    private static String token(String authorization) {
        if (authorization == null || !authorization.startsWith("ValteNor ")) return null;
        try {
            return new String(Base64.getDecoder().decode(authorization.substring(9).trim()), StandardCharsets.UTF_8).split(":")[0];
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The items stored directly below path, one page of them; null when there are none and no page was asked. */
    private String page(String path, String query) {
        List<String> items = below(path, null, null, query);
        String[] seg = path.split("/");
        if (items.isEmpty() && seg.length >= 3) items = below(seg[seg.length - 1], singular(seg[seg.length - 3]) + "ID", seg[seg.length - 2], query);
        if (items.isEmpty() && param(query, "page", -1) < 0) return null;
        int page = Math.max(1, param(query, "page", 1)), perPage = Math.max(1, param(query, "perPage", 25));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) list.add(JsonParser.parseString(items.get(i)));
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("pageCount", Math.max(1, (items.size() + perPage - 1) / perPage));
        pagination.addProperty("perPage", perPage);
        pagination.addProperty("objectCount", items.size());
        JsonObject reply = new JsonObject();
        reply.add("pagination", pagination);
        reply.add(path.substring(path.lastIndexOf('/') + 1), list);
        return reply.toString();
    }

    /** The items stored directly below path (each reply object's single value), with field equal to value and matching the query's fields. */
    private List<String> below(String path, String field, String value, String query) {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, String> e : store.entrySet()) {
            if (!e.getKey().startsWith(path + "/") || e.getKey().indexOf('/', path.length() + 1) >= 0) continue;
            JsonObject item = JsonParser.parseString(e.getValue()).getAsJsonObject();
            if (item.size() == 1 && item.entrySet().iterator().next().getValue().isJsonObject()) item = item.entrySet().iterator().next().getValue().getAsJsonObject();
            boolean keep = field == null || (item.has(field) && item.get(field).getAsString().equals(value));
            if (query != null) for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2 && item.has(p[0]) && item.get(p[0]).isJsonPrimitive() && !item.get(p[0]).getAsString().equals(p[1])) keep = false;
            }
            if (keep) items.add(item.toString());
        }
        return items;
    }

    /** {"site": item} for collection "sites" (or ".../sites"). */
    private static String wrap(String collection, JsonObject item) {
        JsonObject reply = new JsonObject();
        reply.add(singular(collection.substring(collection.lastIndexOf('/') + 1)), item);
        return reply.toString();
    }

    private static String singular(String name) {
        return name.endsWith("ies") ? name.substring(0, name.length() - 3) + "y" : name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
    }

    private static int param(String query, String name, int fallback) {
        if (query != null) for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                try { return Integer.parseInt(kv.substring(name.length() + 1)); } catch (NumberFormatException e) { return fallback; }
            }
        }
        return fallback;
    }
}
