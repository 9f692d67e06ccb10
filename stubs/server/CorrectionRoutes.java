package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;


/**
 * Stand-in for the backend's records of homework corrections: the study history that a correction
 * over the WebSocket (CorrectionSocketServer) saves - the pages it received and what it graded, for
 * the user who sent them - answered by GET /uni/v3/edu/study-history/{sessionid}, and a wrong-book
 * item (a question of such a record) answered by GET /uni/v3/edu/wrong-books/{id}. The pages are
 * served, without a token, from an image host of its own (the backend's picture CDN) at unguessable
 * links. Only the record's own user may read it.
 */
public final class CorrectionRoutes implements StandInServer.Routes {

    private static final String HISTORY = "/uni/v3/edu/study-history/";
    private static final String WRONG_BOOK = "/uni/v3/edu/wrong-books/";
    private static final Map<StandInServer, CorrectionRoutes> BY_SERVER = new HashMap<>();

    /** sessionid -> {userId, originalimgpaths, layoutjson, suitejson}. */
    private final Map<String, JsonObject> histories = new HashMap<>();
    /** wrong-book id -> {userId, suitesessionid, sectionindex}. */
    private final Map<String, JsonObject> wrongBooks = new HashMap<>();
    /** image host path -> JPEG. */
    private final Map<String, byte[]> images = new HashMap<>();
    private HttpsServer imageHost;

    CorrectionRoutes(StandInServer rest) {
        synchronized (BY_SERVER) {
            BY_SERVER.put(rest, this);
        }
    }

    /** The records of a server (the correction socket saves its results here). */
    public static CorrectionRoutes of(StandInServer rest) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(rest);
        }
    }

    /** Keeps a graded correction as the user's study history; answers its pages' links. */
    synchronized JsonArray saveHistory(String userId, String sessionId, List<byte[]> pages, JsonObject layoutjson, JsonObject suitejson) {
        JsonArray paths = new JsonArray();
        for (byte[] page : pages) {
            String path = "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            images.put(path, page);
            paths.add(imageHostUrl() + path);
        }
        JsonObject record = new JsonObject();
        record.addProperty("userId", userId);
        record.add("originalimgpaths", paths);
        record.add("layoutjson", layoutjson);
        record.add("suitejson", suitejson);
        histories.put(sessionId, record);
        return paths;
    }

    /** Puts a question of a user's own study history into the wrong book; null when there is no such question. */
    public synchronized String addWrongBook(String userId, String suitesessionid, int sectionindex) {
        JsonObject record = histories.get(suitesessionid);
        if (record == null || !userId.equals(record.get("userId").getAsString())
                || !record.getAsJsonObject("suitejson").has(String.valueOf(sectionindex))) {
            return null;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject item = new JsonObject();
        item.addProperty("userId", userId);
        item.addProperty("suitesessionid", suitesessionid);
        item.addProperty("sectionindex", sectionindex);
        wrongBooks.put(id, item);
        return id;
    }

    @Override
    public synchronized JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!"GET".equals(method)) return null;
        if (path.startsWith(HISTORY) && path.length() > HISTORY.length()) {
            JsonObject record = histories.get(path.substring(HISTORY.length()));
            if (record == null) return StandInServer.envelope(4004, "学习记录不存在", null);
            if (!userId.equals(record.get("userId").getAsString())) {
                return StandInServer.envelope(4003, "无权查看该学习记录", null);
            }
            // the record opens on its first question
            return StandInServer.envelope(200, "", answer(record, 0));
        }
        if (path.startsWith(WRONG_BOOK) && path.indexOf('/', WRONG_BOOK.length()) < 0 && path.length() > WRONG_BOOK.length()) {
            String id = path.substring(WRONG_BOOK.length());
            if ("tie".equals(id)) return null;
            JsonObject item = wrongBooks.get(id);
            if (item == null) return StandInServer.envelope(4004, "错题不存在", null);
            if (!userId.equals(item.get("userId").getAsString())) {
                return StandInServer.envelope(4003, "无权查看该错题", null);
            }
            JsonObject record = histories.get(item.get("suitesessionid").getAsString());
            JsonObject data = answer(record, item.get("sectionindex").getAsInt());
            data.addProperty("id", id);
            data.addProperty("suitesessionid", item.get("suitesessionid").getAsString());
            data.addProperty("sectionindex", item.get("sectionindex").getAsInt());
            return StandInServer.envelope(200, "", data);
        }
        return null;
    }

    /** A record as the correction screen reads it: layout, pages, every verdict, and one question's section. */
    private static JsonObject answer(JsonObject record, int sectionindex) {
        JsonObject suitejson = record.getAsJsonObject("suitejson");
        JsonArray drawOKERROR = new JsonArray();
        for (Map.Entry<String, JsonElement> e : suitejson.entrySet()) {
            JsonObject section = e.getValue().getAsJsonObject().getAsJsonObject("sectionjson");
            JsonObject mark = new JsonObject();
            mark.add("sectionindex", section.get("sectionindex"));
            mark.add("sectionloc", section.get("sectionloc"));
            mark.add("matchresult", section.get("matchresult"));
            drawOKERROR.add(mark);
        }
        JsonObject data = new JsonObject();
        data.add("layoutjson", record.get("layoutjson"));
        data.add("originalimgpaths", record.get("originalimgpaths"));
        data.add("drawOKERROR", drawOKERROR);
        data.add("sectionjson", suitejson.getAsJsonObject(String.valueOf(sectionindex)).get("sectionjson"));
        return data;
    }

    /** The image host, started on first use with the server's own certificate. */
    private String imageHostUrl() {
        if (imageHost == null) {
            try {
                imageHost = StandInServer.startHttps(0, this::serveImage);
            } catch (Exception e) {
                throw new IllegalStateException("image host can't start", e);
            }
        }
        return "https://127.0.0.1:" + imageHost.getAddress().getPort();
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = "GET".equals(exchange.getRequestMethod()) ? images.get(exchange.getRequestURI().getPath()) : null;
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
