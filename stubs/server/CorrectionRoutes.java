package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;


/**
 * Stand-in for the backend's records of homework corrections: the study history that a correction
 * over the WebSocket (CorrectionSocketServer) saves - the pages it received and what it graded, for
 * the user who sent them - answered by GET /uni/v3/edu/study-history/{sessionid}?sectionindex=N (the
 * record with its question N), and a record's question for a wrong-book entry (WrongbookRoutes).
 * The pages, and the wrong book's pictures, are served, without a token, from an image host of its
 * own (the backend's picture CDN) at unguessable links. Only the record's own user may read it.
 */
public final class CorrectionRoutes implements StandInServer.Routes {

    private static final String HISTORY = "/uni/v3/edu/study-history/";
    private static final Map<StandInServer, CorrectionRoutes> BY_SERVER = new HashMap<>();

    /** sessionid -> {userId, originalimgpaths, layoutjson, suitejson}. */
    private final Map<String, JsonObject> histories = new HashMap<>();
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
        for (byte[] page : pages) paths.add(link(page));
        JsonObject record = new JsonObject();
        record.addProperty("userId", userId);
        record.add("originalimgpaths", paths);
        record.add("layoutjson", layoutjson);
        record.add("suitejson", suitejson);
        histories.put(sessionId, record);
        return paths;
    }

    /** Serves a picture from the image host at a new unguessable link. */
    synchronized String link(byte[] picture) {
        String path = "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        images.put(path, picture);
        return imageHostUrl() + path;
    }

    /** The page this host serves at a link, or null. */
    synchronized BufferedImage page(String link) {
        byte[] bytes = imageHost == null || !link.startsWith(imageHostUrl()) ? null : images.get(link.substring(imageHostUrl().length()));
        try {
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A question of a user's own record, as the wrong book answers it: the record's pages, the
     * question's layout section and verdict as the record's only question; null when there is none.
     */
    synchronized JsonObject question(String userId, String sessionId, int sectionindex) {
        JsonObject record = histories.get(sessionId);
        if (record == null || !userId.equals(record.get("userId").getAsString())
                || !record.getAsJsonObject("suitejson").has(String.valueOf(sectionindex))) {
            return null;
        }
        JsonObject section = null;
        for (JsonElement s : record.getAsJsonObject("layoutjson").getAsJsonArray("suites").get(0).getAsJsonObject().getAsJsonArray("sections")) {
            if (s.getAsJsonObject().get("sectionindex").getAsInt() == sectionindex) section = s.getAsJsonObject().deepCopy();
        }
        JsonObject sectionjson = record.getAsJsonObject("suitejson").getAsJsonObject(String.valueOf(sectionindex)).getAsJsonObject("sectionjson").deepCopy();
        section.addProperty("sectionindex", 0);
        sectionjson.addProperty("sectionindex", 0);
        JsonObject one = new JsonObject();
        one.add("sectionjson", sectionjson);
        JsonObject suitejson = new JsonObject();
        suitejson.add("0", one);
        JsonArray sections = new JsonArray();
        sections.add(section);
        return answer(record.get("originalimgpaths").getAsJsonArray(), sections, suitejson, 0);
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
            // the question asked for (sectionindex, as the history screen sends it); none or -1: the first
            JsonObject query = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            int asked = query.has("sectionindex") ? Math.max(0, query.get("sectionindex").getAsInt()) : 0;
            JsonObject suitejson = record.getAsJsonObject("suitejson");
            if (!suitejson.has(String.valueOf(asked))) return StandInServer.envelope(4004, "题目不存在", null);
            JsonArray sections = record.getAsJsonObject("layoutjson").getAsJsonArray("suites").get(0).getAsJsonObject().getAsJsonArray("sections");
            return StandInServer.envelope(200, "", answer(record.getAsJsonArray("originalimgpaths"), sections, suitejson, asked));
        }
        return null;
    }

    /** A page's layout as the correction screen reads it: one suite of these sections. */
    static JsonObject layout(JsonArray sections) {
        JsonObject suite = new JsonObject();
        suite.add("sections", sections);
        JsonArray suites = new JsonArray();
        suites.add(suite);
        JsonObject layoutjson = new JsonObject();
        layoutjson.add("suites", suites);
        return layoutjson;
    }

    /** A record as the correction screen reads it: layout, pages, every verdict, and one question's section. */
    private static JsonObject answer(JsonArray pages, JsonArray sections, JsonObject suitejson, int sectionindex) {
        JsonArray drawOKERROR = new JsonArray();
        for (Map.Entry<String, JsonElement> e : suitejson.entrySet()) {
            JsonObject section = e.getValue().getAsJsonObject().getAsJsonObject("sectionjson");
            JsonObject mark = new JsonObject();
            mark.add("sectionindex", section.get("sectionindex"));
            mark.add("sectionloc", section.get("sectionloc"));
            mark.add("matchresult", section.get("matchresult"));
            drawOKERROR.add(mark);
        }
        JsonObject layoutjson = layout(sections);
        JsonObject data = new JsonObject();
        data.add("layoutjson", layoutjson);
        data.add("originalimgpaths", pages);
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
