/*
 * Loads kg.json once when built, adds each seed user to the server's user map, then answers
 * requests by matching method and path: textbook lists by path prefix, the rest by exact string,
 * and anything unmatched gives null. A place is looked up among every textbook's nodes by ruleUri
 * first and then in the flat knowledge list. Points below a place are found by scanning that list
 * again for each parent. Mastery and evaluation counts are read from the server's shared
 * Evaluations store.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend's knowledge-graph endpoints (textbook lists, a place's knowledge
 * graph, courseware, a chapter's words and the sync-study right, seeded from kg.json beside this
 * file; the user's mastery and evaluation count from the evaluation store, {@link Evaluations}).
 */
final class KgRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";

    private final JsonObject seed;
    /** Knowledge points in seed order, each with its parent (a textbook place or another point). */
    private final JsonArray knowledge;
    private final Evaluations store;

    KgRoutes(StandInServer server) throws Exception {
        store = server.evaluations;
        try (InputStream in = KgRoutes.class.getResourceAsStream("/server/kg.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        knowledge = seed.getAsJsonArray("knowledge");
        for (JsonElement user : seed.getAsJsonArray("users")) {
            server.usersById.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject());
        }
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if ("GET".equals(method) && path.startsWith(BASE + "/textbooks/")) {
            JsonObject period = seed.getAsJsonObject("textbooks").getAsJsonObject(path.substring((BASE + "/textbooks/").length()));
            if (period == null) return StandInServer.envelope(4004, "该学段暂无教材", null);
            return StandInServer.envelope(200, "", period);
        }
        switch (method + " " + path) {
            case "POST " + BASE + "/kg/present-node":
                return presentNode(body.getAsJsonObject());
            case "POST " + BASE + "/kg/personal-courseware":
                return courseware(body.getAsJsonObject());
            case "POST " + BASE + "/kg/personal-mastery":
                return mastery(body.getAsJsonObject(), userId);
            case "POST " + BASE + "/chapters/words":
                return words(body.getAsJsonObject());
            case "GET " + BASE + "/evaluations/count": {
                JsonObject data = new JsonObject();
                data.addProperty("count", store.ofUser(userId).size());
                return StandInServer.envelope(200, "", data);
            }
            case "POST " + BASE + "/sync/auth":
                return syncAuth(body.getAsJsonObject(), userId);
            case "POST " + BASE + "/kg/personal-kno-order":
                return knowledgeOrder(body.getAsJsonObject());
            default:
                return null;
        }
    }

    /** The place (level 1) and its knowledge points below it, depth first, down to layers levels. */
    private JsonObject presentNode(JsonObject body) {
        String uri = text(body, "uri");
        JsonObject place = findPlace(uri);
        if (place == null) return StandInServer.envelope(4004, "没有找到该知识点", null);
        int layers = body.has("layers") ? body.get("layers").getAsInt() : 2;
        JsonArray nodes = new JsonArray();
        nodes.add(node(nodes.size() + 1, place.get("name").getAsString(), uri, 1));
        addChildren(nodes, uri, 2, layers + 1);
        JsonObject data = new JsonObject();
        data.add("nodes", nodes);
        return StandInServer.envelope(200, "", data);
    }

    private void addChildren(JsonArray nodes, String parent, int level, int maxLevel) {
        if (level > maxLevel) return;
        for (JsonElement e : knowledge) {
            JsonObject point = e.getAsJsonObject();
            if (!parent.equals(point.get("parent").getAsString())) continue;
            String uri = point.get("uri").getAsString();
            nodes.add(node(nodes.size() + 1, point.get("name").getAsString(), uri, level));
            addChildren(nodes, uri, level + 1, maxLevel);
        }
    }

    private static JsonObject node(int id, String name, String uri, int level) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("ruleUri", uri);
        attribute.addProperty("uri", uri);
        attribute.addProperty("level", level);
        JsonObject node = new JsonObject();
        node.addProperty("id", id);
        node.addProperty("name", name);
        node.add("attribute", attribute);
        return node;
    }

    /**
     * Where a knowledge point sits in the textbook of the given press (its name or its
     * globalversion, as the app's screens send one or the other): its grade, chapter and
     * section; a point that no section of that textbook holds is answered with a message.
     */
    private JsonObject knowledgeOrder(JsonObject body) {
        String target = text(body, "superioruri");
        String section = target;
        JsonObject point = findPoint(section);
        while (point != null) {
            section = point.get("parent").getAsString();
            point = findPoint(section);
        }
        String press = text(body, "pressname");
        for (String period : seed.getAsJsonObject("textbooks").keySet()) {
            JsonObject subjects = seed.getAsJsonObject("textbooks").getAsJsonObject(period);
            for (String name : subjects.keySet()) {
                for (JsonElement book : subjects.getAsJsonObject(name).getAsJsonArray("data")) {
                    if (!text(book.getAsJsonObject(), "press").equals(press)
                            && !text(book.getAsJsonObject(), "globalversion").equals(press)) continue;
                    String grade = null;
                    String chapter = null;
                    for (JsonElement n : book.getAsJsonObject().getAsJsonArray("nodes")) {
                        JsonObject node = n.getAsJsonObject();
                        int level = node.get("level").getAsInt();
                        String uri = node.getAsJsonObject("attribute").get("uri").getAsString();
                        if (level == 2) grade = node.get("name").getAsString();
                        if (level == 3) chapter = uri;
                        if (level == 4 && uri.equals(section) && !section.equals(target)) {
                            JsonObject data = new JsonObject();
                            data.addProperty("grade", grade);
                            data.addProperty("chapter", chapter);
                            data.addProperty("selectedJoint", section);
                            data.addProperty("targeturi", target);
                            return StandInServer.envelope(200, "", data);
                        }
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", "根据该知识点获取图谱位置失败!");
        return StandInServer.envelope(200, "", data);
    }

    /** A textbook node or knowledge point named by uri, or null. */
    private JsonObject findPlace(String uri) {
        if (uri == null) return null;
        for (String period : seed.getAsJsonObject("textbooks").keySet()) {
            JsonObject subjects = seed.getAsJsonObject("textbooks").getAsJsonObject(period);
            for (String subject : subjects.keySet()) {
                for (JsonElement book : subjects.getAsJsonObject(subject).getAsJsonArray("data")) {
                    for (JsonElement n : book.getAsJsonObject().getAsJsonArray("nodes")) {
                        JsonObject attribute = n.getAsJsonObject().getAsJsonObject("attribute");
                        if (uri.equals(attribute.get("ruleUri").getAsString())) return n.getAsJsonObject();
                    }
                }
            }
        }
        return findPoint(uri);
    }

    /** The name of a textbook place or knowledge point, or null (the report names an evaluation's places with it). */
    String placeName(String uri) {
        JsonObject place = findPlace(uri);
        return place == null ? null : place.get("name").getAsString();
    }

    private JsonObject findPoint(String uri) {
        for (JsonElement e : knowledge) {
            if (e.getAsJsonObject().get("uri").getAsString().equals(uri)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The courseware of the first node asked for; a place without its own courseware has none.
     * Its videos are the media host's (VideoRoutes), each group's "data" their urls.
     */
    private JsonObject courseware(JsonObject body) {
        JsonArray kgnodes = body.getAsJsonArray("kgnodes");
        String uri = kgnodes == null || kgnodes.isEmpty() || kgnodes.get(0).isJsonNull() ? null : kgnodes.get(0).getAsString();
        if (findPlace(uri) == null) return StandInServer.envelope(4004, "没有找到该知识点", null);
        JsonObject stored = seed.getAsJsonObject("courseware").getAsJsonObject(uri);
        JsonArray videos = new JsonArray();
        for (JsonElement g : stored == null ? new JsonArray() : stored.getAsJsonArray("videos")) {
            JsonObject group = new JsonObject();
            group.add("labelName", g.getAsJsonObject().get("labelName"));
            JsonArray urls = new JsonArray();
            for (JsonElement v : g.getAsJsonObject().getAsJsonArray("data")) {
                JsonObject one = new JsonObject();
                one.addProperty("url", VideoRoutes.mediaUrl(v.getAsJsonObject().get("video").getAsString()));
                urls.add(one);
            }
            group.add("data", urls);
            videos.add(group);
        }
        JsonObject data = new JsonObject();
        data.addProperty("uri", uri);
        data.addProperty("hasExercises", stored != null && stored.get("hasExercises").getAsBoolean());
        data.add("videos", videos);
        data.add("cards", new JsonArray());
        data.addProperty("kgContent", stored == null ? "" : stored.get("kgContent").getAsString());
        return StandInServer.envelope(200, "", data);
    }

    /**
     * Mastery of each node asked for: the share of credit in the graded records of the user's
     * evaluations on the node or any point below it, as "NN%"; a node with no graded record on
     * it is left out (not diagnosed).
     */
    private JsonObject mastery(JsonObject body, String userId) {
        JsonArray kgNode = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("kgnodes")) {
            String uri = e.getAsString();
            List<String> covered = new ArrayList<>();
            covered.add(uri);
            collect(uri, covered);
            float mastery = store.mastery(store.ofUser(userId), covered.toArray(new String[0]));
            if (mastery < 0) continue;
            JsonObject one = new JsonObject();
            one.addProperty("uri", uri);
            one.addProperty("averMastery", Math.round(100f * mastery) + "%");
            kgNode.add(one);
        }
        JsonObject statistics = new JsonObject();
        statistics.add("kgNode", kgNode);
        JsonObject data = new JsonObject();
        data.add("studyStatistics", statistics);
        return StandInServer.envelope(200, "", data);
    }

    private void collect(String parent, List<String> into) {
        for (JsonElement e : knowledge) {
            JsonObject point = e.getAsJsonObject();
            if (parent.equals(point.get("parent").getAsString())) {
                into.add(point.get("uri").getAsString());
                collect(point.get("uri").getAsString(), into);
            }
        }
    }

    private JsonObject words(JsonObject body) {
        JsonArray out = new JsonArray();
        for (JsonElement chapter : body.getAsJsonArray("chapters")) {
            if (chapter.isJsonNull()) continue;
            JsonArray list = seed.getAsJsonObject("words").getAsJsonArray(chapter.getAsString());
            if (list == null) continue;
            for (JsonElement w : list) {
                JsonObject word = new JsonObject();
                word.addProperty("word", w.getAsString());
                out.add(word);
            }
        }
        return StandInServer.envelope(200, "", out);
    }

    /** Refuses (4021) a user without the right to the service. */
    private JsonObject syncAuth(JsonObject body, String userId) {
        String type = text(body, "type");
        JsonArray rights = seed.getAsJsonObject("syncRights").getAsJsonArray(userId);
        boolean allowed = false;
        if (rights != null && type != null) {
            for (JsonElement r : rights) {
                if (type.equals(r.getAsString())) allowed = true;
            }
        }
        if (!allowed) return StandInServer.envelope(4021, "未开通同步学习权限", null);
        if (text(body, "uri") == null || findPoint(text(body, "uri")) == null) {
            return StandInServer.envelope(4004, "没有找到该知识点", null);
        }
        return StandInServer.envelope(200, "", new JsonObject());
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }
}
