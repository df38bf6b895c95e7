// Stand-in for the project's Supabase-style backend (../shared/DESIGN.md section 3), rows in memory:
// anonymous sign-in, the tables under /rest/v1 with eq filters, and the four calls under /rest/v1/rpc
// that answer for the caller the bearer token names.
package standin.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {
    private static final List<String> TABLES = List.of("profiles", "friendships", "servers", "invites");

    private final Map<String, String> users = new ConcurrentHashMap<>(); // token -> user id
    private final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend();
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("[Backend] Listening on http://127.0.0.1:" + port);
    }

    private Backend() {
        for (String table : TABLES) {
            tables.put(table, new ArrayList<>());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the Authorization header is read; Supabase also requires an apikey header on
            // every request and rejects requests without it.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String caller = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7)) : null;
            System.out.println("[Backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                answer(exchange, path, body, caller);
            } catch (RuntimeException e) {
                error(exchange, 400, "Bad request: " + e.getMessage());
            }
        }
    }

    private synchronized void answer(HttpExchange exchange, String path, String body, String caller) throws IOException {
        if (path.equals("/auth/v1/signup") && exchange.getRequestMethod().equals("POST")) {
            signUp(exchange);
        } else if (path.startsWith("/rest/v1/rpc/")) {
            if (caller == null) {
                error(exchange, 401, "Sign in first: this call needs a user token");
            } else {
                rpc(exchange, path.substring("/rest/v1/rpc/".length()), caller);
            }
        } else if (path.startsWith("/rest/v1/") && tables.containsKey(path.substring(9))) {
            table(exchange, tables.get(path.substring(9)), body);
        } else {
            error(exchange, 404, "Not found: " + path);
        }
    }

    /**
     * The token is a random UUID that never expires; Supabase issues an expiring JWT along with a
     * refresh token.
     */
    private void signUp(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        String userId = UUID.randomUUID().toString();
        users.put(token, userId);
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.add("user", user);
        send(exchange, 200, answer);
    }

    private void table(HttpExchange exchange, List<JsonObject> rows, String body) throws IOException {
        Map<String, String> filters = filters(exchange.getRequestURI().getRawQuery());
        String prefer = String.valueOf(exchange.getRequestHeaders().getFirst("Prefer"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject row : rows) {
            if (matches(row, filters)) {
                matching.add(row);
            }
        }
        switch (exchange.getRequestMethod()) {
            case "GET" -> send(exchange, 200, array(matching));
            case "POST" -> {
                JsonElement parsed = JsonParser.parseString(body);
                JsonArray given = parsed.isJsonArray() ? parsed.getAsJsonArray() : array(List.of(parsed.getAsJsonObject()));
                List<JsonObject> written = new ArrayList<>();
                for (JsonElement element : given) {
                    JsonObject row = element.getAsJsonObject().deepCopy();
                    if (!row.has("id")) {
                        row.addProperty("id", UUID.randomUUID().toString());
                    }
                    JsonObject existing = rows.stream().filter(r -> r.get("id").equals(row.get("id"))).findFirst().orElse(null);
                    if (existing != null && !prefer.contains("resolution=merge-duplicates")) {
                        error(exchange, 409, "A row with id " + row.get("id").getAsString() + " already exists");
                        return;
                    }
                    if (existing != null) {
                        row.entrySet().forEach(field -> existing.add(field.getKey(), field.getValue()));
                        written.add(existing);
                    } else {
                        rows.add(row);
                        written.add(row);
                    }
                }
                answerRows(exchange, 201, prefer, written);
            }
            case "PATCH" -> {
                JsonObject changes = JsonParser.parseString(body).getAsJsonObject();
                for (JsonObject row : matching) {
                    changes.entrySet().forEach(field -> row.add(field.getKey(), field.getValue()));
                }
                answerRows(exchange, 200, prefer, matching);
            }
            case "DELETE" -> {
                rows.removeAll(matching);
                answerRows(exchange, 200, prefer, matching);
            }
            default -> error(exchange, 405, "Method not allowed");
        }
    }

    private void rpc(HttpExchange exchange, String function, String caller) throws IOException {
        JsonArray answer = new JsonArray();
        switch (function) {
            case "get_public_servers" -> {
                for (JsonObject server : tables.get("servers")) {
                    if ("public".equals(text(server, "visibility"))) {
                        answer.add(withHost(server));
                    }
                }
            }
            case "get_friend_servers" -> {
                Set<String> friends = friendsOf(caller);
                Set<String> invitedTo = new HashSet<>();
                for (JsonObject invite : tables.get("invites")) {
                    if (caller.equals(text(invite, "invitee_id")) && "accepted".equals(text(invite, "status"))) {
                        invitedTo.add(text(invite, "server_id"));
                    }
                }
                for (JsonObject server : tables.get("servers")) {
                    String visibility = text(server, "visibility");
                    boolean friendsServer = friends.contains(text(server, "host_id"))
                            && ("public".equals(visibility) || "friends_only".equals(visibility));
                    if (friendsServer || invitedTo.contains(text(server, "id"))) {
                        answer.add(withHost(server));
                    }
                }
            }
            case "get_pending_invites" -> {
                for (JsonObject invite : tables.get("invites")) {
                    if (caller.equals(text(invite, "invitee_id")) && "pending".equals(text(invite, "status"))) {
                        JsonObject row = new JsonObject();
                        row.addProperty("id", text(invite, "id"));
                        row.addProperty("inviter_name", text(byId("profiles", text(invite, "inviter_id")), "minecraft_name"));
                        row.addProperty("server_name", text(byId("servers", text(invite, "server_id")), "server_name"));
                        answer.add(row);
                    }
                }
            }
            case "get_friends" -> {
                for (String friend : friendsOf(caller)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", friend);
                    row.addProperty("minecraft_name", text(byId("profiles", friend), "minecraft_name"));
                    answer.add(row);
                }
            }
            default -> {
                error(exchange, 404, "No such function: " + function);
                return;
            }
        }
        send(exchange, 200, answer);
    }

    private Set<String> friendsOf(String user) {
        Set<String> friends = new HashSet<>();
        for (JsonObject friendship : tables.get("friendships")) {
            if (user.equals(text(friendship, "user_id"))) {
                friends.add(text(friendship, "friend_id"));
            } else if (user.equals(text(friendship, "friend_id"))) {
                friends.add(text(friendship, "user_id"));
            }
        }
        return friends;
    }

    private JsonObject withHost(JsonObject server) {
        JsonObject row = server.deepCopy();
        JsonObject host = new JsonObject();
        host.addProperty("minecraft_name", text(byId("profiles", text(server, "host_id")), "minecraft_name"));
        row.add("host", host);
        return row;
    }

    private JsonObject byId(String table, String id) {
        return tables.get(table).stream().filter(row -> row.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    private static String text(JsonObject row, String field) {
        return row != null && row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : null;
    }

    /**
     * Keeps only eq filters; other parameters such as select or order, and other operators, are
     * ignored, where PostgREST applies them.
     */
    private static Map<String, String> filters(String query) {
        Map<String, String> filters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf("=eq.");
                if (eq > 0) {
                    filters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 4), StandardCharsets.UTF_8));
                }
            }
        }
        return filters;
    }

    private static boolean matches(JsonObject row, Map<String, String> filters) {
        return filters.entrySet().stream().allMatch(filter -> filter.getValue().equals(text(row, filter.getKey())));
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    /**
     * Every write without return=representation gets 204 here, inserts included, which PostgREST
     * answers with 201 and an empty body.
     */
    private static void answerRows(HttpExchange exchange, int status, String prefer, List<JsonObject> rows) throws IOException {
        if (prefer.contains("return=representation")) {
            send(exchange, status, array(rows));
        } else {
            exchange.sendResponseHeaders(204, -1);
        }
    }

    /**
     * Error bodies hold only message; PostgREST errors also carry code, details and hint.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
