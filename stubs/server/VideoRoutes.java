package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * The backend's study-video endpoints: where a user left off (video-read-position per knowledge
 * point or special resource, video-read-press per video), the watch records that move them
 * (video-records), the learning situation (the videos a user played), a special resource's
 * videos, and the learning-record upload that refuses a user without the service's right (4021).
 * The lesson videos themselves are tiny MP4s made by TinyVideo, served without a token from a
 * media host of its own (the backend's video CDN). Seed: video.json beside this file.
 */
public final class VideoRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";
    private static final String SYNC_VIDEO = "syncVideo";
    private static final String SPECIAL_VIDEO = "specialVideo";

    private static VideoRoutes current;

    private final JsonObject seed;
    private final Map<String, byte[]> media = new HashMap<>();
    private final HttpsServer mediaHost;
    /** userId -> (videoType|kgUri or specialSourceId) -> the row last watched, server position. */
    private final Map<String, Map<String, Integer>> positions = new HashMap<>();
    /** userId -> videoUrl -> the last watch record {lastSchedule, finishReading, totalSeconds, readingTime}. */
    private final Map<String, Map<String, JsonObject>> presses = new HashMap<>();
    /** userId -> the video urls the user played, in order, each once. */
    private final Map<String, List<String>> played = new HashMap<>();
    /** userId -> the learning records taken ({type, resource}). */
    private final Map<String, List<JsonObject>> uploads = new HashMap<>();

    VideoRoutes(StandInServer server) throws Exception {
        try (InputStream in = VideoRoutes.class.getResourceAsStream("/server/video.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            server.usersById.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject());
        }
        int fps = seed.get("fps").getAsInt();
        for (Map.Entry<String, JsonElement> video : seed.getAsJsonObject("videos").entrySet()) {
            media.put("/media/" + video.getKey(), TinyVideo.mp4(video.getValue().getAsInt(), fps));
        }
        mediaHost = StandInServer.startHttps(0, this::serveMedia);
        for (JsonElement e : seed.getAsJsonArray("watched")) {
            JsonObject w = e.getAsJsonObject();
            String userId = w.get("userId").getAsString();
            positions.computeIfAbsent(userId, k -> new HashMap<>())
                    .put(w.get("videoType").getAsString() + "|" + w.get("kgUri").getAsString(), w.get("position").getAsInt());
            JsonObject press = new JsonObject();
            press.addProperty("lastSchedule", w.get("lastSchedule").getAsInt());
            press.addProperty("finishReading", false);
            presses.computeIfAbsent(userId, k -> new HashMap<>()).put(mediaHostUrl() + "/media/" + w.get("video").getAsString(), press);
        }
        current = this;
    }

    /** The address at which the media host serves one of the seeded videos. */
    public static String mediaUrl(String file) {
        return current.mediaHostUrl() + "/media/" + file;
    }

    private String mediaHostUrl() {
        return "https://127.0.0.1:" + mediaHost.getAddress().getPort();
    }

    /** The user's last watch record of a video, or null. */
    public static JsonObject watchRecord(String userId, String videoUrl) {
        synchronized (current) {
            JsonObject record = current.presses.getOrDefault(userId, new HashMap<>()).get(videoUrl);
            return record == null ? null : record.deepCopy();
        }
    }

    /** The videos the user played, as the learning situation holds them. */
    public static List<String> playedVideos(String userId) {
        synchronized (current) {
            return new ArrayList<>(current.played.getOrDefault(userId, new ArrayList<>()));
        }
    }

    /** The learning records the user's app uploaded and the server took. */
    public static List<JsonObject> learningRecords(String userId) {
        synchronized (current) {
            return new ArrayList<>(current.uploads.getOrDefault(userId, new ArrayList<>()));
        }
    }

    @Override
    public synchronized JsonObject route(String method, String path, JsonElement body, String userId) {
        if ("GET".equals(method) && path.startsWith(BASE + "/special-resources/") && path.endsWith("/videos")) {
            String id = path.substring((BASE + "/special-resources/").length(), path.length() - "/videos".length());
            return specialVideos(id, body.getAsJsonObject());
        }
        switch (method + " " + path) {
            case "GET " + BASE + "/study-report/video-read-position":
                return readPosition(body.getAsJsonObject(), userId);
            case "GET " + BASE + "/study-report/video-read-press":
                return readPress(body.getAsJsonObject(), userId);
            case "POST " + BASE + "/study-report/video-records":
                return record(body.getAsJsonObject(), userId);
            case "POST " + BASE + "/learning-situation/record":
                return situation(body.getAsJsonObject(), userId);
            case "POST " + BASE + "/learning-records/uploads":
                return upload(body.getAsJsonObject(), userId);
            default:
                return null;
        }
    }

    /** The key of a user's place in a knowledge point's or special resource's video list, or null. */
    private static String placeKey(JsonObject q) {
        String type = text(q, "videoType");
        if (SYNC_VIDEO.equals(type)) {
            String kgUri = text(q, "kgUri");
            return kgUri == null || kgUri.isEmpty() ? null : type + "|" + kgUri;
        }
        if (SPECIAL_VIDEO.equals(type)) {
            String id = text(q, "specialSourceId");
            return id == null || id.isEmpty() ? null : type + "|" + id;
        }
        return null;
    }

    private JsonObject readPosition(JsonObject q, String userId) {
        if (!SYNC_VIDEO.equals(text(q, "videoType")) && !SPECIAL_VIDEO.equals(text(q, "videoType"))) {
            return StandInServer.envelope(4002, "视频类型错误", null);
        }
        JsonObject data = new JsonObject();
        String key = placeKey(q);
        Integer position = key == null ? null : positions.getOrDefault(userId, new HashMap<>()).get(key);
        if (position != null) data.addProperty("position", position);
        return StandInServer.envelope(200, "", data);
    }

    private JsonObject readPress(JsonObject q, String userId) {
        String url = text(q, "videoUrl");
        if (url == null || url.isEmpty()) return StandInServer.envelope(4002, "缺少视频地址", null);
        JsonObject data = new JsonObject();
        JsonObject press = presses.getOrDefault(userId, new HashMap<>()).get(url);
        // A video watched to its end starts again from the beginning.
        boolean finished = press != null && press.get("finishReading").getAsBoolean();
        data.addProperty("lastPress", press == null || finished ? 0 : press.get("lastSchedule").getAsInt());
        return StandInServer.envelope(200, "", data);
    }

    private JsonObject record(JsonObject b, String userId) {
        String url = text(b, "videoUrl");
        if (url == null || url.isEmpty()) return StandInServer.envelope(4002, "缺少视频地址", null);
        String key = placeKey(b);
        if (key == null) return StandInServer.envelope(4002, "缺少知识点或专题资源", null);
        int position = b.has("position") ? b.get("position").getAsInt() : -1;
        long lastSchedule = b.has("lastSchedule") ? b.get("lastSchedule").getAsLong() : -1;
        if (position < 0 || lastSchedule < 0) return StandInServer.envelope(4002, "观看记录不完整", null);
        positions.computeIfAbsent(userId, k -> new HashMap<>()).put(key, position);
        JsonObject press = presses.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(url, k -> new JsonObject());
        long readingTime = press.has("readingTime") ? press.get("readingTime").getAsLong() : 0;
        press.addProperty("lastSchedule", lastSchedule);
        press.addProperty("finishReading", b.has("finishReading") && b.get("finishReading").getAsBoolean());
        if (b.has("totalSeconds")) press.addProperty("totalSeconds", b.get("totalSeconds").getAsInt());
        press.addProperty("readingTime", readingTime + (b.has("curReadingTime") ? b.get("curReadingTime").getAsLong() : 0));
        return StandInServer.envelope(200, "", new JsonObject());
    }

    private JsonObject situation(JsonObject b, String userId) {
        JsonArray urls = b.has("videourl") && b.get("videourl").isJsonArray() ? b.getAsJsonArray("videourl") : null;
        if (urls == null || urls.size() == 0) return StandInServer.envelope(4002, "没有观看的视频", null);
        List<String> list = played.computeIfAbsent(userId, k -> new ArrayList<>());
        for (JsonElement url : urls) {
            if (!list.contains(url.getAsString())) list.add(url.getAsString());
        }
        return StandInServer.envelope(200, "", new JsonObject());
    }

    private JsonObject upload(JsonObject b, String userId) {
        String type = text(b, "type");
        JsonArray rights = seed.getAsJsonObject("learnRights").getAsJsonArray(userId);
        boolean allowed = false;
        if (rights != null && type != null) {
            for (JsonElement r : rights) {
                if (type.equals(r.getAsString())) allowed = true;
            }
        }
        if (!allowed) return StandInServer.envelope(4021, "未开通同步学习权限", null);
        String resource = text(b, "resource");
        if (resource == null || !media.containsKey(mediaPath(resource))) {
            return StandInServer.envelope(4004, "学习资源不存在", null);
        }
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        record.addProperty("resource", resource);
        uploads.computeIfAbsent(userId, k -> new ArrayList<>()).add(record);
        return StandInServer.envelope(200, "", new JsonObject());
    }

    private JsonObject specialVideos(String id, JsonObject q) {
        JsonObject resource = seed.getAsJsonObject("specialResources").getAsJsonObject(id);
        if (resource == null) return StandInServer.envelope(4004, "专题资源不存在", null);
        JsonArray list = new JsonArray();
        // The resource's videos for the asked subject and period only.
        if (resource.get("subject").getAsString().equals(text(q, "subject"))
                && resource.get("period").getAsString().equals(text(q, "period"))) {
            for (JsonElement e : resource.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                String file = v.remove("video").getAsString();
                v.addProperty("fileUrl", mediaUrl(file));
                v.addProperty("video", mediaUrl(file));
                v.addProperty("fromId", Long.parseLong(id));
                v.addProperty("subject", resource.get("subject").getAsString());
                v.addProperty("period", resource.get("period").getAsString());
                list.add(v);
            }
        }
        JsonObject data = new JsonObject();
        data.add("specialVideos", list);
        return StandInServer.envelope(200, "", data);
    }

    /** The media host's path of one of its own urls, or null for any other url. */
    private String mediaPath(String url) {
        String prefix = mediaHostUrl();
        return url.startsWith(prefix) ? url.substring(prefix.length()) : null;
    }

    /** Serves a video, whole or the byte range asked for. */
    private void serveMedia(HttpExchange exchange) throws IOException {
        byte[] bytes = "GET".equals(exchange.getRequestMethod()) ? media.get(exchange.getRequestURI().getPath()) : null;
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = bytes.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            // A suffix range such as bytes=-500 leaves parts[0] empty, so start is 0 and end is
            // 500, and bytes 0 through 500 are sent; under HTTP range requests the same header
            // asks for the last 500 bytes of the file instead.
            start = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(end, Integer.parseInt(parts[1]));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, start, end - start + 1);
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
