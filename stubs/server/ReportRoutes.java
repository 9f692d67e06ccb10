package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's evaluation-report endpoints: an evaluation's score (-1 until the
 * correction has finished: report.json's scoredAfterPolls asks that many times first), its
 * correction records, its questions' difficulty, the knowledge points or chapters it covered,
 * their mastery (the share of right answers on each point's questions), the study time of weak
 * points and a study schedule, and the upload of a report PDF (answered with a download link).
 * Only the evaluation's own user may read it. Seeded from report.json beside this file.
 */
final class ReportRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";
    private static final String EVALUATIONS = BASE + "/evaluations/";
    private static final String SCHEDULE = BASE + "/learning-schedule/evaluation/";

    private final StandInServer server;
    private final Map<String, JsonObject> evaluations = new HashMap<>();
    /** Score requests still to be answered with -1, per evaluation. */
    private final Map<String, Integer> pollsLeft = new HashMap<>();
    private final List<JsonObject> schedules = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    ReportRoutes(StandInServer server) throws Exception {
        this.server = server;
        try (InputStream in = ReportRoutes.class.getResourceAsStream("/server/report.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("evaluations")) {
                JsonObject ev = e.getAsJsonObject();
                evaluations.put(ev.get("id").getAsString(), ev);
                pollsLeft.put(ev.get("id").getAsString(), ev.get("scoredAfterPolls").getAsInt());
            }
        }
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if ("POST".equals(method) && path.equals(BASE + "/resources/upLoadAndroidResource")) {
            return uploadReport(body.getAsJsonObject(), userId);
        }
        if ("GET".equals(method) && path.equals(BASE + "/evaluations")) {
            return score(body != null && body.isJsonObject() ? text(body.getAsJsonObject(), "evaluationId") : "", userId);
        }
        if ("POST".equals(method) && path.equals(BASE + "/evaluations/topics-detail")) {
            return topicsDetail(body.getAsJsonObject(), userId);
        }
        if ("POST".equals(method) && path.equals(BASE + "/evaluations/kg-name")) {
            JsonObject b = body.getAsJsonObject();
            JsonObject ev = own(text(b, "evaluationId"), userId);
            if (ev == null) return refused(text(b, "evaluationId"));
            boolean chapters = b.has("needChapters") && b.get("needChapters").getAsBoolean();
            JsonArray result = new JsonArray();
            for (JsonElement e : ev.getAsJsonArray(chapters ? "chapters" : "kgPoints")) {
                JsonObject name = new JsonObject();
                name.addProperty("kgName", text(e.getAsJsonObject(), "name"));
                result.add(name);
            }
            JsonObject data = new JsonObject();
            data.add("result", result);
            return StandInServer.envelope(200, "", data);
        }
        if ("GET".equals(method) && path.startsWith(EVALUATIONS)) {
            String[] parts = path.substring(EVALUATIONS.length()).split("/");
            // other /evaluations/... paths (the count) belong to other features
            if (parts.length != 3) return null;
            JsonObject ev = own(parts[0], userId);
            if (ev == null) return refused(parts[0]);
            if (parts.length == 3 && parts[1].equals("exercises") && parts[2].equals("correction-records")) {
                return correctionRecords(ev);
            }
            if (parts.length == 3 && parts[1].equals("aggregations") && parts[2].equals("kg-points-mastery-degree")) {
                return mastery(ev, false);
            }
            if (parts.length == 3 && parts[1].equals("aggregations") && parts[2].equals("chapters-mastery-degree")) {
                return mastery(ev, true);
            }
            return null;
        }
        if ("POST".equals(method) && path.startsWith(SCHEDULE)) {
            String[] parts = path.substring(SCHEDULE.length()).split("/");
            JsonObject ev = own(parts[0], userId);
            if (ev == null) return refused(parts[0]);
            if (parts.length == 3 && parts[1].equals("learning-duration")) {
                return learningDuration(ev, body.getAsJsonArray());
            }
            if (parts.length == 1) {
                return schedule(ev, body.getAsJsonObject(), userId);
            }
        }
        return null;
    }

    private JsonObject own(String evaluationId, String userId) {
        JsonObject ev = evaluations.get(evaluationId);
        return ev != null && ev.get("userId").getAsString().equals(userId) ? ev : null;
    }

    /** Another user's evaluation is refused; one this store doesn't hold is left to the practice routes. */
    private JsonObject refused(String evaluationId) {
        return evaluations.containsKey(evaluationId)
                ? StandInServer.envelope(4003, "无权查看该测评", null)
                : null;
    }

    private JsonObject score(String evaluationId, String userId) {
        JsonObject ev = own(evaluationId, userId);
        if (ev == null) return refused(evaluationId);
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "userId", "subject", "period", "textbookVersion", "textbook", "createdDate", "duration", "capacity"}) {
            item.add(key, ev.get(key));
        }
        int left = pollsLeft.get(evaluationId);
        if (left > 0) pollsLeft.put(evaluationId, left - 1);
        item.addProperty("score", left > 0 ? -1 : ev.get("score").getAsInt());
        JsonArray kg = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray("kgPoints")) kg.add(text(e.getAsJsonObject(), "uri"));
        JsonArray ch = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray("chapters")) ch.add(text(e.getAsJsonObject(), "uri"));
        item.add("kgPoints", kg);
        item.add("chapters", ch);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", 1);
        return StandInServer.envelope(200, "", data);
    }

    private JsonObject correctionRecords(JsonObject ev) {
        JsonArray records = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray("exercises")) {
            JsonObject section = new JsonObject();
            section.addProperty("matchresult", text(e.getAsJsonObject(), "matchresult"));
            JsonObject result = new JsonObject();
            result.add("sectionjson", section);
            JsonObject content = new JsonObject();
            content.add("correctResultJson", result);
            JsonObject record = new JsonObject();
            record.addProperty("exerciseId", text(e.getAsJsonObject(), "exerciseId"));
            record.add("content", content);
            records.add(record);
        }
        return StandInServer.envelope(200, "", records);
    }

    /** Difficulty of the asked exercises that belong to one of the user's evaluations. */
    private JsonObject topicsDetail(JsonObject body, String userId) {
        JsonArray ids = body.has("exerciseIds") ? body.getAsJsonArray("exerciseIds") : new JsonArray();
        if (ids.size() == 0) return StandInServer.envelope(4001, "exerciseIds 不能为空", null);
        JsonArray result = new JsonArray();
        for (JsonElement id : ids) {
            for (JsonObject ev : evaluations.values()) {
                if (!ev.get("userId").getAsString().equals(userId)) continue;
                for (JsonElement e : ev.getAsJsonArray("exercises")) {
                    if (text(e.getAsJsonObject(), "exerciseId").equals(id.getAsString())) {
                        JsonObject oid = new JsonObject();
                        oid.addProperty("$oid", id.getAsString());
                        JsonObject item = new JsonObject();
                        item.add("_id", oid);
                        item.addProperty("difficultLevel", text(e.getAsJsonObject(), "difficultLevel"));
                        result.add(item);
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        return StandInServer.envelope(200, "", data);
    }

    /** Each point's (or chapter's) share of right answers, as "NN%"; nation mastery 75%. */
    private JsonObject mastery(JsonObject ev, boolean chapters) {
        JsonArray degrees = new JsonArray();
        JsonArray points = ev.getAsJsonArray("kgPoints");
        for (JsonElement e : chapters ? ev.getAsJsonArray("chapters") : points) {
            JsonObject place = e.getAsJsonObject();
            int right = 0;
            int total = 0;
            for (JsonElement p : points) {
                JsonObject point = p.getAsJsonObject();
                if (chapters ? text(point, "chapter").equals(text(place, "uri")) : point == place) {
                    right += point.get("right").getAsInt();
                    total += point.get("total").getAsInt();
                }
            }
            JsonObject degree = new JsonObject();
            degree.addProperty("name", text(place, "name"));
            degree.addProperty("uri", text(place, "uri"));
            degree.addProperty("testerMastery", (total == 0 ? 0 : Math.round(100f * right / total)) + "%");
            degree.addProperty("nationMastery", "75%");
            degrees.add(degree);
        }
        JsonObject data = new JsonObject();
        data.add("masteryDegrees", degrees);
        data.addProperty("userId", ev.get("userId").getAsString());
        return StandInServer.envelope(200, "", data);
    }

    /** Seconds to study the given weak places: 30 min for each, less the share already mastered. */
    private JsonObject learningDuration(JsonObject ev, JsonArray uris) {
        if (uris == null || uris.size() == 0) return StandInServer.envelope(4001, "没有薄弱点", null);
        int seconds = 0;
        for (JsonElement uri : uris) {
            for (JsonElement p : ev.getAsJsonArray("kgPoints")) {
                JsonObject point = p.getAsJsonObject();
                if (text(point, "uri").equals(uri.getAsString()) || text(point, "chapter").equals(uri.getAsString())) {
                    int total = point.get("total").getAsInt();
                    float mastered = total == 0 ? 0 : (float) point.get("right").getAsInt() / total;
                    seconds += Math.round(1800 * (1 - mastered));
                }
            }
        }
        return StandInServer.envelope(200, "", new com.google.gson.JsonPrimitive(seconds));
    }

    private JsonObject schedule(JsonObject ev, JsonObject body, String userId) {
        JsonArray days = body.has("days") ? body.getAsJsonArray("days") : new JsonArray();
        if (days.size() == 0) return StandInServer.envelope(4001, "请选择学习日期", null);
        for (JsonElement d : days) {
            int day = d.getAsInt();
            if (day < 1 || day > 7) return StandInServer.envelope(4001, "学习日期无效", null);
        }
        int minutes = body.has("timeMinutes") ? body.get("timeMinutes").getAsInt() : 0;
        if (minutes < 30 || minutes > 240) return StandInServer.envelope(4001, "学习时长无效", null);
        String uriType = text(body, "uriType");
        if (!uriType.equals("chapters") && !uriType.equals("kgPoints")) return StandInServer.envelope(4001, "uriType 无效", null);
        JsonObject stored = body.deepCopy();
        stored.addProperty("evaluationId", ev.get("id").getAsString());
        stored.addProperty("userId", userId);
        stored.addProperty("id", "sch-" + (schedules.size() + 1));
        schedules.add(stored);
        return StandInServer.envelope(200, "", stored);
    }

    /** A report PDF (a .pdf part that starts as a PDF does); other uploads belong to other features. */
    private JsonObject uploadReport(JsonObject body, String userId) {
        JsonObject file = null;
        JsonArray parts = body.has("parts") ? body.getAsJsonArray("parts") : new JsonArray();
        for (JsonElement part : parts) {
            if (part.getAsJsonObject().has("filename")) file = part.getAsJsonObject();
        }
        if (file == null || !file.get("filename").getAsString().toLowerCase().endsWith(".pdf")) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(file.get("data").getAsString());
        if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            return StandInServer.envelope(4303, "文件已损坏", null);
        }
        byte[] key = new byte[12];
        random.nextBytes(key);
        String link = server.url() + "/reports/" + Base64.getUrlEncoder().withoutPadding().encodeToString(key) + ".pdf";
        JsonObject stored = new JsonObject();
        stored.addProperty("userId", userId);
        stored.addProperty("filename", file.get("filename").getAsString());
        stored.addProperty("size", data.length);
        stored.addProperty("link", link);
        reports.add(stored);
        JsonObject reply = new JsonObject();
        // the backend answers the link as a JSON string inside the text
        reply.addProperty("result", "\"" + link + "\"");
        return StandInServer.envelope(200, "", reply);
    }

    /** The stored reports (the tests look up the link a QR code carries). */
    synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
