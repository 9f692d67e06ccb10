package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's evaluation store, the one that every evaluation endpoint reads: the
 * evaluations users took (made by POST /evaluations, past ones seeded from report.json), the
 * exercises handed out in each, their graded records, and the exercises with their places and
 * difficulty (practice.json's, which the practice endpoints hand out, and report.json's, which
 * its past evaluations were taken on). Read it through {@link #get}, {@link #ofUser},
 * {@link #handedOut}, {@link #graded} and {@link #exercise}; {@link #credit} and {@link #on}
 * tell a record's credit and the places an exercise is on.
 */
final class Evaluations {

    /** The exercises the practice endpoints hand out (with their answer keys). */
    final JsonArray practiceExercises;
    private final Map<String, JsonObject> exercises = new HashMap<>();
    private final Map<String, JsonObject> evaluations = new LinkedHashMap<>();
    /** evaluationId -> exercises handed out, in order */
    private final Map<String, List<JsonObject>> handedOut = new HashMap<>();
    /** evaluationId -> graded records by evaluationExerciseId */
    private final Map<String, Map<String, JsonObject>> records = new HashMap<>();
    private int next = 1;

    Evaluations() throws IOException {
        practiceExercises = read("/server/practice.json").getAsJsonArray("exercises");
        JsonObject report = read("/server/report.json");
        for (JsonElement e : practiceExercises) exercises.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : report.getAsJsonArray("exercises")) exercises.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        // past evaluations: each record graded as the correction left it
        for (JsonElement e : report.getAsJsonArray("evaluations")) {
            JsonObject ev = e.getAsJsonObject().deepCopy();
            JsonArray graded = ev.remove("records").getAsJsonArray();
            add(ev);
            for (JsonElement r : graded) {
                JsonObject item = handOut(ev, exercise(r.getAsJsonObject().get("exerciseId").getAsString()));
                JsonObject section = new JsonObject();
                section.add("matchresult", r.getAsJsonObject().get("matchresult"));
                JsonObject result = new JsonObject();
                result.add("sectionjson", section);
                JsonObject content = new JsonObject();
                content.add("correctResultJson", result);
                JsonObject record = new JsonObject();
                record.addProperty("id", "cr-" + item.get("id").getAsString());
                record.add("evaluationExerciseId", item.get("id"));
                record.add("exerciseId", item.get("exerciseId"));
                record.add("content", content);
                graded(ev.get("id").getAsString()).put(item.get("id").getAsString(), record);
            }
            score(ev);
        }
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStream in = Evaluations.class.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Stores a new evaluation (one without an id gets the next "ev-N"); it starts with nothing handed out. */
    synchronized JsonObject add(JsonObject ev) {
        if (!ev.has("id")) ev.addProperty("id", "ev-" + (next++));
        String id = ev.get("id").getAsString();
        evaluations.put(id, ev);
        handedOut.put(id, new ArrayList<>());
        records.put(id, new LinkedHashMap<>());
        return ev;
    }

    /** The evaluation of that id, or null. */
    synchronized JsonObject get(String id) {
        return id == null ? null : evaluations.get(id);
    }

    /** A user's evaluations, oldest first. */
    synchronized List<JsonObject> ofUser(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ev : evaluations.values()) if (ev.get("userId").getAsString().equals(userId)) out.add(ev);
        return out;
    }

    /** Every evaluation of every user. */
    synchronized List<JsonObject> all() {
        return new ArrayList<>(evaluations.values());
    }

    /** The exercises handed out in an evaluation, in order. */
    synchronized List<JsonObject> handedOut(String evaluationId) {
        return handedOut.get(evaluationId);
    }

    /** An evaluation's graded records by evaluationExerciseId. */
    synchronized Map<String, JsonObject> graded(String evaluationId) {
        return records.get(evaluationId);
    }

    /** The exercise of that id (its places, difficulty and, for a practice one, its key), or null. */
    JsonObject exercise(String id) {
        return exercises.get(id);
    }

    /** The name of a knowledge point that an exercise names, or null. */
    String name(String uri) {
        for (JsonObject x : exercises.values()) {
            for (JsonElement k : x.getAsJsonArray("kgUris")) {
                if (k.getAsJsonObject().get("uri").getAsString().equals(uri)) return k.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    /** Hands an exercise out in an evaluation, as its next one. */
    synchronized JsonObject handOut(JsonObject ev, JsonObject x) {
        List<JsonObject> given = handedOut.get(ev.get("id").getAsString());
        JsonObject item = new JsonObject();
        item.addProperty("id", ev.get("id").getAsString() + "-" + (given.size() + 1));
        item.addProperty("evaluationId", ev.get("id").getAsString());
        item.addProperty("order", given.size() + 1);
        item.addProperty("exerciseId", x.get("id").getAsString());
        item.addProperty("createdDate", System.currentTimeMillis());
        given.add(item);
        return item;
    }

    /** The score is the share of credit over every handed-out exercise, once each is graded (-1 until then). */
    synchronized void score(JsonObject ev) {
        List<JsonObject> given = handedOut.get(ev.get("id").getAsString());
        Collection<JsonObject> graded = records.get(ev.get("id").getAsString()).values();
        if (given.isEmpty() || graded.size() < given.size()) return;
        float sum = 0;
        for (JsonObject r : graded) sum += credit(r);
        ev.addProperty("score", Math.round(100f * sum / given.size()));
    }

    /** A graded record's credit, as the report counts it: OK 1, OKANDERROR 0.5, anything else 0 (a "_GPT" mark aside). */
    static float credit(JsonObject record) {
        String match = record.getAsJsonObject("content").getAsJsonObject("correctResultJson")
                .getAsJsonObject("sectionjson").get("matchresult").getAsString().replace("_GPT", "");
        return match.equals("OK") ? 1 : match.equals("OKANDERROR") ? 0.5f : 0;
    }

    /** Whether an exercise is on a place: drawn from it, or one of its knowledge points. */
    static boolean on(JsonObject exercise, String place) {
        if (exercise == null) return false;
        if (exercise.get("kg").getAsString().equals(place)) return true;
        for (JsonElement k : exercise.getAsJsonArray("kgUris")) {
            if (k.getAsJsonObject().get("uri").getAsString().equals(place)) return true;
        }
        return false;
    }

    /**
     * The share of credit (0 to 1) in the given evaluations' graded records on one of the places,
     * or -1 when none of them is on one.
     */
    synchronized float mastery(Collection<JsonObject> of, String... places) {
        float sum = 0;
        int total = 0;
        for (JsonObject ev : of) {
            for (JsonObject r : records.get(ev.get("id").getAsString()).values()) {
                JsonObject x = exercise(r.get("exerciseId").getAsString());
                if (Arrays.stream(places).noneMatch(place -> on(x, place))) continue;
                sum += credit(r);
                total++;
            }
        }
        return total == 0 ? -1 : sum / total;
    }
}
