package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the backend's evaluation-report endpoints, over the server's one evaluation store
 * ({@link Evaluations}: the evaluations the practice screen made and report.json's past ones):
 * the difficulty of an evaluation's exercises, the knowledge points or chapters it covered,
 * their mastery (the share of credit in the graded records on each place: the user's own
 * in this evaluation, and every user's), the study time of weak places, a study schedule, and the
 * upload of a report PDF (answered with a download link). Only the evaluation's own user may
 * read it. The score and the graded records themselves are PracticeRoutes'.
 */
final class ReportRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";
    private static final String EVALUATIONS = BASE + "/evaluations/";
    private static final String SCHEDULE = BASE + "/learning-schedule/evaluation/";

    private final StandInServer server;
    private final Evaluations store;
    private final List<JsonObject> schedules = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    ReportRoutes(StandInServer server) {
        this.server = server;
        this.store = server.evaluations;
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if ("POST".equals(method) && path.equals(BASE + "/resources/upLoadAndroidResource")) {
            return uploadReport(body.getAsJsonObject(), userId);
        }
        if ("POST".equals(method) && path.equals(BASE + "/evaluations/topics-detail")) {
            return topicsDetail(body.getAsJsonObject(), userId);
        }
        if ("POST".equals(method) && path.equals(BASE + "/evaluations/kg-name")) {
            JsonObject b = body.getAsJsonObject();
            JsonObject ev = store.get(text(b, "evaluationId"));
            if (ev == null || !own(ev, userId)) return refused(ev);
            boolean chapters = b.has("needChapters") && b.get("needChapters").getAsBoolean();
            JsonArray result = new JsonArray();
            for (JsonElement uri : ev.getAsJsonArray(chapters ? "chapters" : "kgPoints")) {
                JsonObject name = new JsonObject();
                name.addProperty("kgName", name(uri.getAsString()));
                name.addProperty("uri", uri.getAsString());
                result.add(name);
            }
            JsonObject data = new JsonObject();
            data.add("result", result);
            return StandInServer.envelope(200, "", data);
        }
        if ("GET".equals(method) && path.startsWith(EVALUATIONS)) {
            String[] parts = path.substring(EVALUATIONS.length()).split("/");
            if (parts.length != 3 || !parts[1].equals("aggregations")) return null;
            JsonObject ev = store.get(parts[0]);
            if (ev == null || !own(ev, userId)) return refused(ev);
            if (parts[2].equals("kg-points-mastery-degree")) return mastery(ev, false);
            if (parts[2].equals("chapters-mastery-degree")) return mastery(ev, true);
            return null;
        }
        if ("POST".equals(method) && path.startsWith(SCHEDULE)) {
            String[] parts = path.substring(SCHEDULE.length()).split("/");
            JsonObject ev = store.get(parts[0]);
            if (ev == null || !own(ev, userId)) return refused(ev);
            if (parts.length == 3 && parts[1].equals("learning-duration")) {
                return learningDuration(ev, body.getAsJsonArray());
            }
            if (parts.length == 1) {
                return schedule(ev, body.getAsJsonObject(), userId);
            }
        }
        return null;
    }

    private static boolean own(JsonObject ev, String userId) {
        return ev.get("userId").getAsString().equals(userId);
    }

    /** An unknown evaluation (4004) or another user's (4003). */
    private static JsonObject refused(JsonObject ev) {
        return ev == null ? StandInServer.envelope(4004, "测评不存在", null) : StandInServer.envelope(4003, "无权查看该测评", null);
    }

    /** A place's name: an exercise's, else the knowledge graph's. */
    private String name(String uri) {
        String name = store.name(uri);
        if (name == null) name = server.kg.placeName(uri);
        return name == null ? uri : name;
    }

    /** Difficulty of the asked exercises that were handed out in one of the user's evaluations. */
    private JsonObject topicsDetail(JsonObject body, String userId) {
        JsonArray ids = body.has("exerciseIds") ? body.getAsJsonArray("exerciseIds") : new JsonArray();
        if (ids.size() == 0) return StandInServer.envelope(4001, "exerciseIds 不能为空", null);
        List<String> taken = new ArrayList<>();
        for (JsonObject ev : store.ofUser(userId)) {
            for (JsonObject item : store.handedOut(ev.get("id").getAsString())) taken.add(item.get("exerciseId").getAsString());
        }
        JsonArray result = new JsonArray();
        for (JsonElement id : ids) {
            if (!taken.contains(id.getAsString())) continue;
            JsonObject oid = new JsonObject();
            oid.addProperty("$oid", id.getAsString());
            JsonObject item = new JsonObject();
            item.add("_id", oid);
            item.add("difficultLevel", store.exercise(id.getAsString()).get("difficultLevel"));
            result.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        return StandInServer.envelope(200, "", data);
    }

    /**
     * Each knowledge point's (or chapter's) mastery, as "NN%": testerMastery from this
     * evaluation's graded records on it, nationMastery from every user's.
     */
    private JsonObject mastery(JsonObject ev, boolean chapters) {
        JsonArray degrees = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray(chapters ? "chapters" : "kgPoints")) {
            String uri = e.getAsString();
            JsonObject degree = new JsonObject();
            degree.addProperty("name", name(uri));
            degree.addProperty("uri", uri);
            degree.addProperty("testerMastery", percent(store.mastery(Collections.singletonList(ev), uri)));
            degree.addProperty("nationMastery", percent(store.mastery(store.all(), uri)));
            degrees.add(degree);
        }
        JsonObject data = new JsonObject();
        data.add("masteryDegrees", degrees);
        data.addProperty("evaluationId", ev.get("id").getAsString());
        data.addProperty("masteryDegreeType", chapters ? "chapters" : "kgPoints");
        data.addProperty("userId", ev.get("userId").getAsString());
        return StandInServer.envelope(200, "", data);
    }

    /** A share as "NN%"; a place without answers counts as 0%. */
    private static String percent(float share) {
        return Math.round(100 * Math.max(share, 0)) + "%";
    }

    /** Seconds to study the given weak places: 30 min for each, less the share of it this evaluation shows mastered. */
    private JsonObject learningDuration(JsonObject ev, JsonArray uris) {
        if (uris == null || uris.size() == 0) return StandInServer.envelope(4001, "没有薄弱点", null);
        int seconds = 0;
        for (JsonElement uri : uris) {
            seconds += Math.round(1800 * (1 - Math.max(store.mastery(Collections.singletonList(ev), uri.getAsString()), 0)));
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
        JsonObject reply = new JsonObject();
        // the backend answers the link as a JSON string inside the text
        reply.addProperty("result", "\"" + link + "\"");
        return StandInServer.envelope(200, "", reply);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
