package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's older exercise endpoint, POST /uni/v3/edu/check-exercises/getExercisesInfo
 * ({period, textbookVersion, textbook, kgnodes, isChapterTest}: the seed exercises of oldpractice.json
 * on the requested knowledge points, without their answer keys; no knowledge point 4001; with
 * pageIndex/onePageNum: that page of the set last handed out, the set and its marks kept). The set
 * handed out is kept per user: the correction socket's "doExercise" answers (an mku paper whose
 * sections carry only the answers) are marked against it in order, from the first one not yet marked.
 */
final class OldPracticeRoutes implements StandInServer.Routes {

    private static final String PATH = "/uni/v3/edu/check-exercises/getExercisesInfo";
    private static final Map<StandInServer, OldPracticeRoutes> BY_SERVER = new HashMap<>();

    private final JsonArray exercises;
    /** userId -> the exercises last handed out, in order (with their keys) */
    private final Map<String, List<JsonObject>> handedOut = new HashMap<>();
    /** userId -> how many of them are marked */
    private final Map<String, Integer> marked = new HashMap<>();

    OldPracticeRoutes(StandInServer server) throws Exception {
        try (InputStream in = OldPracticeRoutes.class.getResourceAsStream("/server/oldpractice.json")) {
            exercises = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("exercises");
        }
        synchronized (BY_SERVER) {
            BY_SERVER.put(server, this);
        }
    }

    static OldPracticeRoutes of(StandInServer rest) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(rest);
        }
    }

    @Override
    public synchronized JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!PATH.equals(path)) return null;
        if (userId == null) return StandInServer.envelope(401, "未登录", null);
        if (!"POST".equals(method) || body == null || !body.isJsonObject()) return StandInServer.envelope(4001, "参数错误", null);
        JsonObject b = body.getAsJsonObject();
        JsonArray kgnodes = b.has("kgnodes") && b.get("kgnodes").isJsonArray() ? b.getAsJsonArray("kgnodes") : new JsonArray();
        if (kgnodes.size() == 0) return StandInServer.envelope(4001, "缺少知识点", null);
        if (b.has("pageIndex")) return page(userId, b.get("pageIndex").getAsInt(), b.has("onePageNum") ? b.get("onePageNum").getAsInt() : 1);
        List<JsonObject> set = new ArrayList<>();
        JsonArray out = new JsonArray();
        for (JsonElement e : exercises) {
            JsonObject ex = e.getAsJsonObject();
            if (!kgnodes.contains(ex.get("kg"))) continue;
            set.add(ex);
            JsonObject shown = ex.deepCopy();
            shown.remove("answer");
            shown.remove("procedure");
            out.add(shown);
        }
        handedOut.put(userId, set);
        marked.put(userId, 0);
        JsonObject data = new JsonObject();
        data.add("exercises", out);
        return StandInServer.envelope(200, "", data);
    }

    /** A page of the set last handed out (pageIndex counts pages of onePageNum from 0); the set and its marks stay. */
    private JsonObject page(String userId, int pageIndex, int onePageNum) {
        List<JsonObject> set = handedOut.getOrDefault(userId, new ArrayList<>());
        JsonArray out = new JsonArray();
        for (int i = pageIndex * onePageNum; i >= 0 && i < set.size() && i < (pageIndex + 1) * onePageNum; i++) {
            JsonObject shown = set.get(i).deepCopy();
            shown.remove("answer");
            shown.remove("procedure");
            out.add(shown);
        }
        JsonObject data = new JsonObject();
        data.add("exercises", out);
        return StandInServer.envelope(200, "", data);
    }

    /**
     * The keys for the sections of a "doExercise" paper: the next exercises of the user's set not yet
     * marked, one per section ({stem, answer, procedure} as the socket's grading reads them); an
     * empty list when the user has none left.
     */
    synchronized List<JsonObject> nextKeys(String userId, int sections) {
        List<JsonObject> set = handedOut.getOrDefault(userId, new ArrayList<>());
        int from = marked.getOrDefault(userId, 0);
        List<JsonObject> keys = new ArrayList<>();
        for (int i = from; i < set.size() && keys.size() < sections; i++) {
            JsonObject ex = set.get(i);
            JsonObject key = new JsonObject();
            key.addProperty("stem", ex.get("TextDescription").getAsString());
            key.addProperty("answer", ex.get("answer").getAsString());
            key.add("procedure", ex.get("procedure"));
            keys.add(key);
        }
        marked.put(userId, from + keys.size());
        return keys;
    }
}
