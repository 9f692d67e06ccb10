package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend server, which can't be had here: HTTPS on 127.0.0.1, state in
 * memory seeded from seed.json beside this file. It also plays WeChat's open platform, which
 * issues the authorisation codes that the WeChat stand-in hands to the app.
 * Every answer is an envelope {code, message, data}; code 200 is success.
 */
public final class StandInServer {

    /** A feature's endpoints: answers a signed-in user's request, or null when the path isn't its own. */
    interface Routes {
        JsonObject route(String method, String path, JsonElement body, String userId);
    }

    private final HttpsServer https;
    private final List<Routes> features = new ArrayList<>();
    final Map<String, JsonObject> usersById = new HashMap<>();
    /** WeChat authorisation codes not used yet: code -> WeChat account. */
    private final Map<String, String> wechatCodes = new HashMap<>();
    /** Bind tickets of WeChat accounts with no user yet: ticket -> WeChat account. */
    private final Map<String, String> bindTickets = new HashMap<>();
    /** SMS codes sent and not used yet: phone -> code. */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Valid access tokens: token -> userId. */
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 20001;
    /** The one store of evaluations, their handed-out exercises and graded records, which every evaluation endpoint reads. */
    final Evaluations evaluations;
    /** The knowledge graph (the report names places from it). */
    final KgRoutes kg;

    /**
     * Starts on 127.0.0.1:port (0 picks a free port) with the key in the PKCS12 file that the
     * system property standin.keystore names (password changeit).
     */
    public StandInServer(int port) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/server/seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement user : seed.getAsJsonArray("users")) {
                JsonObject u = user.getAsJsonObject();
                usersById.put(u.get("userId").getAsString(), u);
            }
        }
        evaluations = new Evaluations();
        kg = new KgRoutes(this);
        // each feature's endpoints
        features.add(new ReportRoutes(this));
        features.add(new CameraRoutes(this));
        features.add(new AccountRoutes(this));
        features.add(new ClassesRoutes(this));
        features.add(kg);
        features.add(new VideoRoutes(this));
        features.add(new EssayRoutes(this));
        features.add(new PracticeRoutes(this));
        features.add(new CorrectionRoutes(this));
        features.add(new WrongbookRoutes(this));
        features.add(new OldPracticeRoutes(this));
        https = startHttps(port, this::handle);
    }

    /**
     * An HTTPS server on 127.0.0.1:port (0 picks a free port) serving handler, with the key in the
     * PKCS12 file that the system property standin.keystore names (password changeit).
     */
    static HttpsServer startHttps(int port, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** TLS with the key in the PKCS12 file that the system property standin.keystore names. */
    static SSLContext serverTls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public String url() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    /** The user an access token belongs to, or null (the correction WebSocket checks its token with it). */
    synchronized String userIdForToken(String token) {
        return tokens.get(token);
    }

    /** The SMS code last sent to a phone (what the phone would show). */
    public synchronized String smsCodeFor(String phone) {
        return smsCodes.get(phone);
    }

    /** Ends every session, as when tokens run out. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonElement body = readBody(exchange);
            // a GET's query parameters come to the routes as its body
            if ("GET".equals(method) && exchange.getRequestURI().getRawQuery() != null) {
                body = queryParameters(exchange.getRequestURI().getRawQuery());
            }
            synchronized (this) {
                reply = route(method, path, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            if (reply.get("code").getAsInt() == 401) status = 401;
            if (reply.get("code").getAsInt() == 404) status = 404;
        } catch (RuntimeException e) {
            reply = envelope(400, "请求格式错误", null);
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject queryParameters(String rawQuery) {
        JsonObject parameters = new JsonObject();
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            parameters.addProperty(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static JsonElement readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) return Multipart.parse(bytes, type);
            String text = new String(bytes, StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        }
    }

    private JsonObject route(String method, String path, JsonElement body, String authorization) {
        switch (method + " " + path) {
            case "POST /wechat/authorize":
                return wechatAuthorize(body.getAsJsonObject());
            case "POST /uni/v3/edu/auth/wechat-login":
                return wechatLogin(body.getAsJsonObject());
            case "POST /uni/v3/edu/auth/code":
                return sendSmsCode(body.getAsJsonObject());
            case "POST /uni/v3/edu/auth/wechat-bind":
                return wechatBind(body.getAsJsonObject());
            default:
                break;
        }
        String userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) {
            return envelope(401, "登录已过期，请重新登录", null);
        }
        switch (method + " " + path) {
            case "GET /uni/v3/edu/users/me":
                return envelope(200, "", usersById.get(userId));
            case "POST /uni/v3/edu/events":
                for (JsonElement e : body.getAsJsonArray()) events.add(e.getAsJsonObject());
                return envelope(200, "", new JsonObject());
            default:
                for (Routes feature : features) {
                    JsonObject reply = feature.route(method, path, body, userId);
                    if (reply != null) return reply;
                }
                return envelope(404, "接口不存在: " + path, null);
        }
    }

    private JsonObject wechatAuthorize(JsonObject body) {
        String code = newSecret();
        wechatCodes.put(code, body.get("openid").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return envelope(200, "", data);
    }

    private JsonObject wechatLogin(JsonObject body) {
        String openId = wechatCodes.remove(body.has("code") ? body.get("code").getAsString() : "");
        if (openId == null) {
            return envelope(4001, "微信授权码无效或已使用", null);
        }
        JsonObject user = findUser("wechatOpenId", openId);
        if (user == null) {
            String ticket = newSecret();
            bindTickets.put(ticket, openId);
            JsonObject data = new JsonObject();
            data.addProperty("bindTicket", ticket);
            return envelope(3004, "微信未绑定手机号", data);
        }
        JsonObject data = session(user);
        data.add("v2User", user);
        return envelope(200, "", data);
    }

    private JsonObject sendSmsCode(JsonObject body) {
        String phone = body.has("phoneNumber") ? body.get("phoneNumber").getAsString() : "";
        if (!phone.matches("1\\d{10}")) {
            return envelope(4002, "手机号格式不正确", null);
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        return envelope(200, "", new JsonObject());
    }

    private JsonObject wechatBind(JsonObject body) {
        String phone = body.get("phone").getAsString();
        String expected = smsCodes.get(phone);
        if (expected == null || !expected.equals(body.get("verifyCode").getAsString())) {
            return envelope(4003, "验证码错误", null);
        }
        String openId = bindTickets.remove(body.get("bindTicket").getAsString());
        if (openId == null) {
            return envelope(4004, "绑定已失效，请重新微信登录", null);
        }
        smsCodes.remove(phone);
        JsonObject user = findUser("phone", phone);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userId", String.valueOf(nextUserId++));
            user.addProperty("nickname", "");
            user.addProperty("phone", phone);
            user.addProperty("headPortrait", "");
            user.add("userStatus", new JsonArray());
            user.add("permissions", new JsonArray());
            usersById.put(user.get("userId").getAsString(), user);
        }
        user.addProperty("wechatOpenId", openId);
        return envelope(200, "", session(user));
    }

    private JsonObject findUser(String field, String value) {
        for (JsonObject user : usersById.values()) {
            if (user.has(field) && value.equals(user.get(field).getAsString())) return user;
        }
        return null;
    }

    private JsonObject session(JsonObject user) {
        String token = newSecret();
        tokens.put(token, user.get("userId").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        data.addProperty("refresh_token", newSecret());
        return data;
    }

    private String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (data != null) reply.add("data", data);
        return reply;
    }

    /** Runs the server alone: java server.StandInServer [port]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server at " + server.url());
    }
}
