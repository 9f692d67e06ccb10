/*
 * Routes each request by splitting the path after the base into segments. Per-evaluation paths
 * first load the evaluation from the shared store and refuse an unknown id or another user's; the
 * count, kg-name and topics-detail segments are not handled here and give null. Exercises are
 * handed out one per call from the store's seed list, skipping those already given and those
 * outside the evaluation's points or chapters. Grading builds one correction record per answer,
 * with blank verdicts, key steps, knowledge nodes and a layout, stores it under its evaluation
 * exercise id, and then has the store score the evaluation. Explanation pictures come from a
 * second HTTPS host started on first use.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's practice and evaluation endpoints: POST /evaluations (a new
 * evaluation over the requested knowledge points), POST /evaluations/{id}/exercises (the next
 * exercise, one at a time, an empty list when none is left), POST and GET
 * /evaluations/{id}/exercises/correction-records (answers graded against the answer keys of
 * practice.json), PUT /evaluations/{id} (state), GET /evaluations?evaluationId= (score) and
 * POST /study-report/exercise-records. The evaluations live in the server's one store
 * ({@link Evaluations}), which the report reads too. The wrong book is WrongbookRoutes'.
 */
final class PracticeRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";

    private final Evaluations store;
    private final JsonArray exercises;
    private HttpsServer analysisHost;

    PracticeRoutes(StandInServer server) {
        store = server.evaluations;
        exercises = store.practiceExercises;
    }

    @Override
    public synchronized JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!path.startsWith(BASE + "/evaluations") && !path.equals(BASE + "/study-report/exercise-records")) {
            return null;
        }
        if (userId == null) return StandInServer.envelope(401, "未登录", null);
        String p = path.substring(BASE.length());
        String[] seg = p.split("/");
        if ("POST".equals(method) && p.equals("/evaluations")) return create(body.getAsJsonObject(), userId);
        if ("GET".equals(method) && p.equals("/evaluations") && body != null && body.isJsonObject()
                && body.getAsJsonObject().has("evaluationId")) return list(body.getAsJsonObject().get("evaluationId").getAsString(), userId);
        if (seg.length >= 3 && seg[1].equals("evaluations") && !seg[2].equals("count") && !seg[2].equals("kg-name")
                && !seg[2].equals("topics-detail")) {
            JsonObject ev = store.get(seg[2]);
            if (ev == null) return StandInServer.envelope(4004, "测评不存在", null);
            if (!ev.get("userId").getAsString().equals(userId)) return StandInServer.envelope(4003, "不是你的测评", null);
            if (seg.length == 3 && "PUT".equals(method)) {
                JsonObject b = body.getAsJsonObject();
                if (b.has("state")) ev.addProperty("state", b.get("state").getAsString());
                return StandInServer.envelope(200, "", ev);
            }
            if (seg.length == 4 && seg[3].equals("exercises") && "POST".equals(method)) return nextExercise(ev);
            if (seg.length == 5 && seg[3].equals("exercises") && seg[4].equals("correction-records")) {
                if ("POST".equals(method)) return grade(ev, body);
                if ("GET".equals(method)) return corrections(ev, body);
            }
            return null;
        }
        if (p.equals("/study-report/exercise-records") && "POST".equals(method)) {
            JsonObject b = body.getAsJsonObject();
            if (!b.has("businessType") || !b.has("kgUri")) return StandInServer.envelope(4001, "参数错误", null);
            return StandInServer.envelope(200, "", new JsonObject());
        }
        return null;
    }

    private JsonObject create(JsonObject b, String userId) {
        if (!b.has("capacity") || b.get("capacity").getAsInt() <= 0) return StandInServer.envelope(4001, "题量不正确", null);
        JsonArray kgPoints = b.has("kgPoints") ? b.getAsJsonArray("kgPoints") : new JsonArray();
        JsonArray chapters = b.has("chapters") ? b.getAsJsonArray("chapters") : new JsonArray();
        JsonObject ev = new JsonObject();
        ev.addProperty("userId", userId);
        for (String k : new String[]{"category", "capacity", "independent", "subject", "period", "textbook", "textbookVersion"}) {
            if (b.has(k)) ev.add(k, b.get(k));
        }
        ev.add("chapters", chapters);
        ev.add("kgPoints", kgPoints);
        ev.addProperty("score", -1);
        ev.addProperty("createdDate", System.currentTimeMillis());
        ev.addProperty("state", "started");
        return StandInServer.envelope(200, "", store.add(ev));
    }

    /** The next seed exercise the evaluation covers, up to its capacity. */
    private JsonObject nextExercise(JsonObject ev) {
        List<JsonObject> given = store.handedOut(ev.get("id").getAsString());
        JsonArray out = new JsonArray();
        if (given.size() < ev.get("capacity").getAsInt()) {
            for (JsonElement e : exercises) {
                JsonObject x = e.getAsJsonObject();
                boolean taken = given.stream().anyMatch(g -> g.get("exerciseId").getAsString().equals(x.get("id").getAsString()));
                if (taken || !covers(ev, x.get("kg").getAsString())) continue;
                JsonObject item = store.handOut(ev, x);
                JsonObject info = new JsonObject();
                for (String k : new String[]{"id", "stemType", "topicType", "procedureId", "procedureNo", "textDescription", "htmlUrl", "difficultLevel", "kgUris"}) {
                    info.add(k, x.get(k));
                }
                info.add("subject", ev.get("subject"));
                item.add("exerciseInfo", info);
                out.add(item);
                break;
            }
        }
        return StandInServer.envelope(200, "", out);
    }

    /** A practice on knowledge points draws from those points; one without, from its chapters. */
    private boolean covers(JsonObject ev, String kg) {
        String scope = ev.getAsJsonArray("kgPoints").size() > 0 ? "kgPoints" : "chapters";
        for (JsonElement e : ev.getAsJsonArray(scope)) {
            if (!e.isJsonNull() && kg.equals(e.getAsString())) return true;
        }
        return false;
    }

    /** Grades each posted answer against its exercise's key; a record for an exercise not handed out is refused. */
    private JsonObject grade(JsonObject ev, JsonElement body) {
        if (body == null || !body.isJsonArray() || body.getAsJsonArray().size() == 0) return StandInServer.envelope(4001, "没有答案", null);
        List<JsonObject> given = store.handedOut(ev.get("id").getAsString());
        Map<String, JsonObject> graded = store.graded(ev.get("id").getAsString());
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            String eeId = a.has("evaluationExerciseId") ? a.get("evaluationExerciseId").getAsString() : "";
            JsonObject item = given.stream().filter(g -> g.get("id").getAsString().equals(eeId)).findFirst().orElse(null);
            if (item == null) return StandInServer.envelope(4004, "该题不在本次测评中", null);
            JsonObject key = store.exercise(item.get("exerciseId").getAsString());
            // a fill-in key holds one answer a blank; each blank is graded on its own (answerresult.userstepresult)
            JsonArray keys = key.get("answer").isJsonArray() ? key.getAsJsonArray("answer") : new JsonArray();
            if (keys.size() == 0) keys.add(key.get("answer"));
            JsonArray blanks = new JsonArray();
            int right = 0, empty = 0;
            JsonArray texts = a.has("textAnswers") ? a.getAsJsonArray("textAnswers") : new JsonArray();
            for (int i = 0; i < keys.size(); i++) {
                String answer = i < texts.size() && !texts.get(i).isJsonNull() ? texts.get(i).getAsString().trim() : "";
                String verdict = answer.isEmpty() ? "ERROR_NOANSWER" : answer.equalsIgnoreCase(keys.get(i).getAsString()) ? "OK" : "ERROR";
                if (verdict.equals("OK")) right++;
                if (answer.isEmpty()) empty++;
                JsonObject blank = new JsonObject();
                blank.addProperty("userstepmatch", verdict);
                blanks.add(blank);
            }
            String match = empty == keys.size() ? "ERROR_NOANSWER" : right == keys.size() ? "OK" : "ERROR";
            if (a.has("imageAnswer")) match = pictureVerdict(a.get("imageAnswer").getAsString());
            JsonObject section = new JsonObject();
            section.addProperty("sectionindex", 0);
            section.addProperty("matchresult", match);
            if (key.get("answer").isJsonArray()) {
                JsonObject answerResult = new JsonObject();
                answerResult.add("userstepresult", blanks);
                section.add("answerresult", answerResult);
            }
            // solveprocedure.procedures[0]: the key's answer and its solution steps by name
            JsonObject first = new JsonObject();
            first.add("answer", key.get("answer"));
            JsonArray steps = new JsonArray();
            for (JsonElement step : key.getAsJsonArray("procedure")) {
                JsonObject n = new JsonObject();
                n.addProperty("name", step.getAsString());
                steps.add(n);
            }
            first.add("step", steps);
            JsonArray procedures = new JsonArray();
            procedures.add(first);
            JsonObject procedure = new JsonObject();
            procedure.add("procedures", procedures);
            // the explanation picture, on the analysis host, for an exercise whose key names one
            String analysis = key.get("answerurl").getAsString();
            procedure.addProperty("answerurl", analysis.isEmpty() ? "" : analysisHostUrl() + "/" + analysis);
            section.add("solveprocedure", procedure);
            JsonArray nodes = new JsonArray();
            for (JsonElement k : key.getAsJsonArray("kgUris")) {
                JsonObject n = new JsonObject();
                n.addProperty("nodeType", "kg");
                n.addProperty("ruleUri", k.getAsJsonObject().get("uri").getAsString());
                nodes.add(n);
            }
            section.add("nodes", nodes);
            JsonObject result = new JsonObject();
            result.add("sectionjson", section);
            JsonObject content = new JsonObject();
            content.add("correctResultJson", result);
            // the page layout the app restores its session from: one suite holding this answer's section
            JsonArray sections = new JsonArray();
            sections.add(section);
            content.add("layoutjson", CorrectionRoutes.layout(sections));
            content.addProperty("finished", true);
            JsonObject rec = a.deepCopy();
            rec.addProperty("id", "cr-" + eeId);
            rec.add("exerciseId", item.get("exerciseId"));
            rec.add("content", content);
            graded.put(eeId, rec);
        }
        store.score(ev);
        return StandInServer.envelope(200, "", new JsonObject());
    }

    /**
     * A handwritten or photographed answer: the stand-in reads no handwriting, so a picture that
     * cannot be decoded is a recognition failure, a blank one is no answer, and one with writing
     * on it is not graded (DOUBT_NOSUPPORT: the student compares it with the solution shown).
     */
    private static String pictureVerdict(String base64) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(base64)));
            if (image == null) return "DOUBT_VISION_RESULT_ERROR";
            int first = image.getRGB(0, 0);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if (image.getRGB(x, y) != first) return "DOUBT_NOSUPPORT";
                }
            }
            return "ERROR_NOANSWER";
        } catch (IllegalArgumentException | java.io.IOException e) {
            return "DOUBT_VISION_RESULT_ERROR";
        }
    }

    /** The host of the explanation pictures, started on first use with the server's own certificate. */
    private String analysisHostUrl() {
        if (analysisHost == null) {
            try {
                analysisHost = StandInServer.startHttps(0, this::serveAnalysis);
            } catch (Exception e) {
                throw new IllegalStateException("analysis host can't start", e);
            }
        }
        return "https://127.0.0.1:" + analysisHost.getAddress().getPort();
    }

    /** An explanation picture a seed key names: a plain placeholder (one solid shape), as PNG. */
    private void serveAnalysis(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean named = false;
        for (JsonElement e : exercises) named |= path.equals(e.getAsJsonObject().get("answerurl").getAsString());
        if (!named || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 120);
        g.setColor(new Color(0x56, 0x8B, 0xF1));
        g.fillRect(20, 20, 200, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JsonObject corrections(JsonObject ev, JsonElement query) {
        Map<String, JsonObject> graded = store.graded(ev.get("id").getAsString());
        String only = query != null && query.isJsonObject() && query.getAsJsonObject().has("evaluationExerciseIds")
                ? query.getAsJsonObject().get("evaluationExerciseIds").getAsString() : "";
        JsonArray out = new JsonArray();
        for (JsonObject r : graded.values()) {
            if (only.isEmpty() || only.equals(r.get("evaluationExerciseId").getAsString())) out.add(r);
        }
        return StandInServer.envelope(200, "", out);
    }

    /** The evaluation asked for (none when unknown); another user's is refused. */
    private JsonObject list(String evaluationId, String userId) {
        JsonObject page = new JsonObject();
        JsonArray items = new JsonArray();
        JsonObject ev = store.get(evaluationId);
        if (ev != null && !ev.get("userId").getAsString().equals(userId)) return StandInServer.envelope(4003, "无权查看该测评", null);
        if (ev != null) items.add(ev);
        page.addProperty("total", items.size());
        page.add("items", items);
        return StandInServer.envelope(200, "", page);
    }

}
