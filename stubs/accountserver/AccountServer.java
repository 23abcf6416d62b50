/*
 * Stand-in for the app's account server and its e-commerce cart page: a small HTTP server on this
 * machine (JDK com.sun.net.httpserver), users kept in memory.
 *  POST /api/register         UserData json                      -> user_data + session_token
 *  POST /api/login            {email, password(md5)}             -> user_data + session_token
 *  POST /api/forgot_password  {email}                            -> status
 *  POST /api/update           {session_token, user_data}         -> user_data (password unchanged)
 *  POST /api/logout           {session_token}                    -> status
 *  GET  /cart/<ean:qty;...>   plain cart page whose links send the commands WebViewCartActivity handles
 * Refusals answer HTTP 200 with status "ERROR" and an error message, as the app expects.
 * Start: java -cp <classes and gson jar> accountserver.AccountServer [port]   (default 8089)
 */
package accountserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    public static final int DEFAULT_PORT = 8089;
    /** Most of one product a cart takes; the page's + link alerts "out of stock" beyond it. */
    private static final int STOCK = 10;

    private static final Map<Integer, AccountServer> running = new HashMap<>();

    private final HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<>();     // e-mail (lower case) -> user
    private final Map<String, String> sessions = new HashMap<>();      // token -> e-mail

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Account server and cart page on http://localhost:" + port + "/api/ and /cart/");
    }

    /** Starts the server on port, or returns the one this process already runs there. */
    public static synchronized AccountServer start(int port) throws IOException {
        AccountServer accountServer = running.get(port);
        if (accountServer == null) {
            accountServer = new AccountServer(port);
            running.put(port, accountServer);
        }
        return accountServer;
    }

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/cart/", this::handleCart);
        server.start();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String action = exchange.getRequestURI().getPath().substring("/api/".length());
            synchronized (this) {
                switch (action) {
                    case "register": answer = register(body); break;
                    case "login": answer = login(body); break;
                    case "forgot_password": answer = forgotPassword(body); break;
                    case "update": answer = update(body); break;
                    case "logout": answer = logout(body); break;
                    default:
                        send(exchange, 404, "text/plain", "Unknown call " + action);
                        return;
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private JsonObject register(JsonObject user) {
        String email = key(string(user, "email"));
        if (email.isEmpty() || string(user, "password").isEmpty()) return error("Email and password are required");
        if (users.containsKey(email)) return error("Email already registered");
        JsonObject stored = user.deepCopy();
        users.put(email, stored);
        return session(email, stored);
    }

    private JsonObject login(JsonObject credentials) {
        String email = key(string(credentials, "email"));
        JsonObject user = users.get(email);
        if (user == null || !string(user, "password").equals(string(credentials, "password"))) {
            return error("Invalid credentials");
        }
        return session(email, user);
    }

    private JsonObject forgotPassword(JsonObject body) {
        String email = key(string(body, "email"));
        if (!users.containsKey(email)) return error("Unknown email");
        System.out.println("Password reset requested for " + email);
        return ok();
    }

    /** Changes every field sent but the password (the update screen has none). */
    private JsonObject update(JsonObject body) {
        String email = sessions.get(string(body, "session_token"));
        if (email == null) return error("Invalid session token");
        JsonObject changes = body.has("user_data") && body.get("user_data").isJsonObject()
                ? body.getAsJsonObject("user_data") : new JsonObject();
        String newEmail = changes.has("email") ? key(string(changes, "email")) : email;
        if (newEmail.isEmpty()) return error("Email is required");
        if (!newEmail.equals(email) && users.containsKey(newEmail)) return error("Email already registered");
        JsonObject user = users.remove(email);
        for (Map.Entry<String, JsonElement> field : changes.entrySet()) {
            if (!field.getKey().equals("password")) user.add(field.getKey(), field.getValue());
        }
        users.put(newEmail, user);
        for (Map.Entry<String, String> session : sessions.entrySet()) {
            if (session.getValue().equals(email)) session.setValue(newEmail);
        }
        JsonObject answer = ok();
        answer.add("user_data", withoutPassword(user));
        return answer;
    }

    private JsonObject logout(JsonObject body) {
        if (sessions.remove(string(body, "session_token")) == null) return error("Invalid session token");
        return ok();
    }

    private JsonObject session(String email, JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        JsonObject answer = ok();
        answer.add("user_data", withoutPassword(user));
        answer.addProperty("session_token", token);
        return answer;
    }

    private static JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ERROR");
        answer.addProperty("error", message);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** The cart page: one line per "ean:qty;" of the address, with links that send the app's cart commands. */
    private void handleCart(HttpExchange exchange) throws IOException {
        String items = exchange.getRequestURI().getPath().substring("/cart/".length());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Cart</title><script>"
                + "function change(ean,d){var q=document.getElementById('q'+ean),n=parseInt(q.textContent)+d;"
                + "if(n>" + STOCK + "){location.href='studiopro:outofstockAlert:Out-of-stock';return false;}"
                + "if(n>=1)q.textContent=n;return true;}</script></head><body><h1>Cart</h1>");
        int lines = 0;
        for (String item : items.split(";")) {
            String[] parts = item.split(":");
            if (parts.length != 2 || !parts[0].matches("[0-9]+") || !parts[1].matches("[0-9]+")) continue;
            String ean = parts[0];
            html.append("<p>").append(ean).append(" &times; <span id=\"q").append(ean).append("\">").append(parts[1]).append("</span> ")
                    .append("<a href=\"studiopro:removeQuantity:").append(ean).append("\" onclick=\"return change('").append(ean).append("',-1)\">-</a> ")
                    .append("<a href=\"studiopro:addQuantity:").append(ean).append("\" onclick=\"return change('").append(ean).append("',1)\">+</a> ")
                    .append("<a href=\"studiopro:removeItemFromCart:").append(ean).append("\">Remove</a> ")
                    .append("<a href=\"studiopro:goToRetailer:https:").append(ean).append(":www.example.com/product/").append(ean).append("\">Buy</a></p>");
            lines++;
        }
        if (lines == 0) html.append("<p>Your cart is empty</p>");
        html.append("<p><a href=\"studiopro:closeView\">Close</a></p></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
