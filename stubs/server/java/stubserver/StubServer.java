/*
 * Stand-in for the app's own servers (the fitness backend and the consult server), for runs and
 * tests on this machine: one small HTTP server on the JDK's com.sun.net.httpserver, with its data in
 * memory plus the seed file stubs/server/seed.json. Each *Routes class answers the paths of one part
 * of the app. Run it with: mvn -q test-compile exec:java (see README.md).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request: its path parameters ({name} in the route), query parameters, headers and JSON body. */
    public static class Request {
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, List<String>> headers;
        public final JsonObject body;

        Request(String method, Map<String, List<String>> headers, JsonObject body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) return h.getValue().get(0);
            }
            return null;
        }

        public String string(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
        }
    }

    /** An answer with a status other than 200. */
    public static class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        /** Returns the JSON body (any Gson-serialisable object) or a Reply. */
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    public final JsonObject seed;
    public final FitnessRoutes fitness;
    public final ConsultUserRoutes consult;
    public final DayRoutes days;
    public final PaymentRoutes payment;
    public final MessageRoutes messages;

    /** Consult accounts by user id: a JSON object of the account, its session and what the app saved. */
    public final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    private final AtomicLong lastUserId = new AtomicLong();

    public StubServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(seedFile()), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        fitness = new FitnessRoutes(this);
        consult = new ConsultUserRoutes(this);
        days = new DayRoutes(this);
        payment = new PaymentRoutes(this);
        messages = new MessageRoutes(this);
    }

    private static String seedFile() {
        return Files.exists(Paths.get("stubs/server/seed.json")) ? "stubs/server/seed.json" : "seed.json";
    }

    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app's ApiUrls.setBaseUrl takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject json = new JsonObject();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                json = JsonParser.parseString(text).getAsJsonObject();
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders(), json);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            Route found = null;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(request.method) && m.matches()) {
                    for (int i = 0; i < route.names.size(); i++) {
                        request.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                    }
                    found = route;
                    break;
                }
            }
            if (found == null) {
                status = 404;
                body = error("No such path: " + request.method + " " + path);
            } else {
                body = found.handler.handle(request);
                if (body instanceof Reply) {
                    status = ((Reply) body).status;
                    body = ((Reply) body).body;
                }
            }
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/jpeg" : body instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new consult account with its id ("user_id"), email and a session ("token", "session_name", "session_id"). */
    public JsonObject newUser(String email) {
        JsonObject user = new JsonObject();
        long id = lastUserId.incrementAndGet();
        user.addProperty("user_id", id);
        user.addProperty("email", email);
        newSession(user);
        users.put(id, user);
        return user;
    }

    /** Starts a new session for the user: the app sends its token in the "token" header. */
    public void newSession(JsonObject user) {
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("session_name", "SESS" + user.get("user_id").getAsLong());
        user.addProperty("session_id", UUID.randomUUID().toString());
    }

    public JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (user.get("email").getAsString().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    public JsonObject user(String id) {
        return id == null ? null : users.get(Long.parseLong(id));
    }

    /** The user whose session token the request carries, or null: the app is then answered 403 (forbidden()). */
    public JsonObject signedIn(Request request) {
        String token = request.header("token");
        for (JsonObject user : users.values()) {
            if (user.get("token").getAsString().equals(token)) return user;
        }
        return null;
    }

    /** The signed-in user if the id (a path or body field) is theirs, else null. */
    public JsonObject signedIn(Request request, String userId) {
        JsonObject user = signedIn(request);
        return user != null && user.get("user_id").getAsString().equals(userId) ? user : null;
    }

    public static Reply forbidden() {
        return new Reply(403, error("Your session has expired. Please log in again."));
    }

    public static Map<String, Object> error(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        return map;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer(port).start();
        System.out.println("Stub server at " + server.baseUrl());
    }
}
