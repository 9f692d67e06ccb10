package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the backend's homework-correction WebSocket
 * (wss://host:8041/uni/v3/edu/ws/homeworks/correct/photo?token=...). A "correct" request is graded
 * from what it carries: the page's questions are the question regions of its first paper's
 * sliceinfojson (the on-device detector's pages/regions), each at the box the detector gave, the
 * answer keys those of correction.json for the request's papertype, in order (for a primary paper,
 * schoolstage "primary", the papertype is the chosen book's path, primary/subject/grade/edition/book;
 * a primary page of any other papertype is recognised but not corrected: 100405, sent as
 * {resultcode: 500, content: {socketstatuscode, cause, finish}}). No print or
 * handwriting is read: a box without writing is ERROR_NOANSWER, one with writing DOUBT_NOSUPPORT.
 * Replies are {type:"result", data:{socketstatuscode...}} staged 100201 (picture received), 100202
 * (layout), 100206 (final, with every section's verdict and steps); refusals are
 * {type:"error", code, message}: 401 for an unknown token, 4022 when the user's daily quota is used
 * up. "ping" is answered with "pong"; a finish message closes the link. A graded correction is kept
 * as the user's study history (CorrectionRoutes).
 */
public final class CorrectionSocketServer extends WebSocketServer {

    static final String PATH = "/uni/v3/edu/ws/homeworks/correct/photo";

    private final StandInServer rest;
    private final JsonObject materials;
    private final int dailyQuota;
    /** Corrections made today: userId -> count. */
    private final Map<String, Integer> used = new HashMap<>();
    private final Map<WebSocket, String> users = new HashMap<>();

    public CorrectionSocketServer(StandInServer rest, int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        this.rest = rest;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StandInServer.serverTls()));
        try (InputStream in = CorrectionSocketServer.class.getResourceAsStream("/server/correction.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            materials = seed.getAsJsonObject("materials");
            dailyQuota = seed.getAsJsonObject("quota").get("default").getAsInt();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("quota").getAsJsonObject("used").entrySet()) {
                used.put(e.getKey(), e.getValue().getAsInt());
            }
        }
    }

    /** Marks a user's quota for today as used up (or sets the count). */
    public synchronized void setUsed(String userId, int count) {
        used.put(userId, count);
    }

    public synchronized void resetQuota() {
        used.clear();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String token = null;
        if (uri.getQuery() != null) {
            for (String kv : uri.getQuery().split("&")) {
                if (kv.startsWith("token=")) token = kv.substring(6);
            }
        }
        String userId = token == null ? null : rest.userIdForToken(token);
        if (!PATH.equals(uri.getPath()) || userId == null) {
            conn.send(error(401, "登录已过期，请重新登录").toString());
            conn.close(1008, "unauthorized");
            return;
        }
        synchronized (this) {
            users.put(conn, userId);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject req;
        try {
            req = JsonParser.parseString(message).getAsJsonObject();
        } catch (Exception e) {
            conn.send(error(400, "请求格式错误").toString());
            return;
        }
        if (req.has("content") && req.getAsJsonObject("content").has("finish")) {
            conn.close(1000, "finished");
            return;
        }
        String type = req.has("type") ? req.get("type").getAsString() : "";
        if ("ping".equals(type)) {
            conn.send("{\"type\":\"pong\"}");
            return;
        }
        if (!"correct".equals(type)) {
            conn.send(error(400, "未知的消息类型").toString());
            return;
        }
        String userId;
        synchronized (this) {
            userId = users.get(conn);
            int count = used.getOrDefault(userId, 0);
            if (count >= dailyQuota) {
                conn.send(error(4022, "今日批改次数已用完").toString());
                return;
            }
            used.put(userId, count + 1);
        }
        // the older practice screen's answers: an mku paper whose sections name no stem (the app's
        // sender drops its subcmd "doExercise")
        if (req.has("mku") && req.has("suites") && !namesStems(req.getAsJsonArray("suites"))) {
            doExercise(conn, req, userId);
            return;
        }
        if (req.has("mku") && req.has("suites")) {
            recorrect(conn, req);
            return;
        }
        correct(conn, req, userId);
    }

    private void correct(WebSocket conn, JsonObject req, String userId) {
        BufferedImage image = null;
        try {
            byte[] jpeg = Base64.getMimeDecoder().decode(req.get("base64img").getAsString());
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (Exception e) {
            // no picture sent, or not base64: image stays null
        }
        if (image == null) {
            conn.send(result(status(100401, "图片无法读取", true)).toString());
            return;
        }
        conn.send(result(status(100201, null, false)).toString());
        String papertype = req.has("papertype") ? req.get("papertype").getAsString() : "";
        JsonObject material = materials.getAsJsonObject(papertype);
        // The client lifts only base64img/imagetype/filename/papertype of the first paper to the top
        // level; that paper's sliceinfojson (the detector's {pages:[{pageloc, regions}]}) stays
        // inside the copied "papers" array.
        JsonArray questions = questionRegions(req);
        boolean primary = req.has("schoolstage") && "primary".equals(req.get("schoolstage").getAsString());
        JsonObject refused = material == null && !primary ? status(100404, "不在支持批改的范围内", true)
                : questions.size() == 0 ? status(100402, "无有效识别内容", true) : null;
        if (refused != null) {
            conn.send(failure(refused).toString());
            return;
        }
        if (material == null) {
            // a primary page is recognised, but its papertype is none of the supported books
            conn.send(finished(status(100405, "识别成功，但不在支持批改的教材范围内", true)).toString());
            return;
        }
        // the app names its picture after its correction session: <sessionid>.jpg
        String filename = req.has("filename") ? req.get("filename").getAsString() : "";
        String sessionId = filename.endsWith(".jpg") ? filename.substring(0, filename.length() - 4) : filename;
        JsonArray keys = material.getAsJsonArray("sections");
        JsonArray sections = new JsonArray();
        JsonObject suitejson = new JsonObject();
        int n = Math.min(questions.size(), keys.size());
        for (int i = 0; i < n; i++) {
            JsonObject key = keys.get(i).getAsJsonObject();
            JsonObject region = questions.get(i).getAsJsonObject();
            JsonArray loc = box(region.getAsJsonArray("regionloc"));
            // no print or handwriting is read: a box with writing in it is left ungraded
            String verdict = hasWriting(region) || hasInk(image, loc) ? "DOUBT_NOSUPPORT" : "ERROR_NOANSWER";
            grade(sections, suitejson, i, key, key.get("stem").getAsString(), answerRows(new JsonArray()), verdict, loc, sessionId);
        }
        JsonObject layoutjson = CorrectionRoutes.layout(sections);
        // the graded correction becomes the user's study history, with every page it received
        // (their stored links are the originalimgpath the app keeps)
        List<byte[]> pages = new ArrayList<>();
        for (JsonElement paper : req.getAsJsonArray("papers")) {
            JsonObject p = paper.getAsJsonObject();
            if (p.has("base64img")) pages.add(Base64.getMimeDecoder().decode(p.get("base64img").getAsString()));
        }
        JsonArray paths = CorrectionRoutes.of(rest).saveHistory(userId, sessionId, pages, layoutjson, suitejson);
        sendMarked(conn, layoutjson, suitejson, paths);
    }

    /** The question regions ("topictext") the detector found on the first paper's page, in its order. */
    private static JsonArray questionRegions(JsonObject req) {
        JsonArray questions = new JsonArray();
        if (!req.has("papers") || req.getAsJsonArray("papers").size() == 0) return questions;
        JsonObject first = req.getAsJsonArray("papers").get(0).getAsJsonObject();
        if (!first.has("sliceinfojson") || !first.getAsJsonObject("sliceinfojson").has("pages")) return questions;
        for (JsonElement page : first.getAsJsonObject("sliceinfojson").getAsJsonArray("pages")) {
            if (!page.getAsJsonObject().has("regions")) continue;
            for (JsonElement region : page.getAsJsonObject().getAsJsonArray("regions")) {
                JsonObject r = region.getAsJsonObject();
                if ("topictext".equals(r.has("regiontype") ? r.get("regiontype").getAsString() : "") && r.has("regionloc")) questions.add(r);
            }
        }
        return questions;
    }

    /** A detector's corner list [[x, y], ...] as the box [left, top, right, bottom] the app marks. */
    private static JsonArray box(JsonArray corners) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = 0, b = 0;
        for (JsonElement c : corners) {
            int x = c.getAsJsonArray().get(0).getAsInt(), y = c.getAsJsonArray().get(1).getAsInt();
            l = Math.min(l, x);
            t = Math.min(t, y);
            r = Math.max(r, x);
            b = Math.max(b, y);
        }
        JsonArray loc = new JsonArray();
        loc.add(l);
        loc.add(t);
        loc.add(r);
        loc.add(b);
        return loc;
    }

    /** The detector found handwriting in the question: a handwritten line or an answer box. */
    private static boolean hasWriting(JsonObject region) {
        if (region.has("hwanswer") && region.getAsJsonArray("hwanswer").size() > 0) return true;
        if (!region.has("lines")) return false;
        for (JsonElement line : region.getAsJsonArray("lines")) {
            if (line.getAsJsonObject().has("ishw") && line.getAsJsonObject().get("ishw").getAsBoolean()) return true;
        }
        return false;
    }

    /** Answer-coloured (blue) ink on the page inside the box [left, top, right, bottom]. */
    private static boolean hasInk(BufferedImage page, JsonArray loc) {
        if (page == null || loc.size() < 4) return false;
        int inked = 0;
        for (int y = Math.max(0, loc.get(1).getAsInt()); y < Math.min(page.getHeight(), loc.get(3).getAsInt()); y++) {
            for (int x = Math.max(0, loc.get(0).getAsInt()); x < Math.min(page.getWidth(), loc.get(2).getAsInt()); x++) {
                int rgb = page.getRGB(x, y);
                int red = rgb >> 16 & 0xff, green = rgb >> 8 & 0xff, blue = rgb & 0xff;
                if (blue > 120 && blue > red + 60 && blue > green + 60) inked++;
            }
        }
        return inked >= 20;
    }

    /** The page layout (100202), then the last message with the marked suites (100206). */
    private void sendMarked(WebSocket conn, JsonObject layoutjson, JsonObject suitejson, JsonArray paths) {
        JsonObject layout = status(100202, null, false);
        layout.add("layoutjson", layoutjson);
        layout.add("originalimgpath", paths);
        conn.send(result(layout).toString());
        JsonObject last = status(100206, null, true);
        last.add("layoutjson", layoutjson);
        last.add("suitejson", suitejson);
        last.add("originalimgpath", paths);
        conn.send(result(last).toString());
    }

    /**
     * One question with its verdict: its layout section (stem, the key's figure, the answer rows as
     * askanswer) and its sectionjson with the key's solution (procedures[].step[].name: the stem,
     * then the steps).
     */
    private static void grade(JsonArray sections, JsonObject suitejson, int i, JsonObject key, String stemText, JsonArray answers, String verdict, JsonArray loc, String sessionId) {
        JsonObject section = new JsonObject();
        section.addProperty("sectionindex", i);
        section.add("sectionloc", loc);
        JsonObject stem = new JsonObject();
        stem.addProperty("text", stemText);
        if (key.has("figure")) stem.add("figure", key.get("figure"));
        section.add("stem", stem);
        JsonObject stemType = new JsonObject();
        stemType.addProperty("content", "fill");
        section.add("type", stemType);
        section.add("answer", answers);
        sections.add(section);

        JsonArray steps = new JsonArray();
        steps.add(step(stemText));
        for (JsonElement s : key.getAsJsonArray("procedure")) steps.add(step(s.getAsString()));
        JsonObject solution = new JsonObject();
        solution.add("step", steps);
        solution.add("answer", key.get("answer"));
        JsonArray procedures = new JsonArray();
        procedures.add(solution);
        JsonObject procedure = new JsonObject();
        procedure.add("procedures", procedures);
        procedure.addProperty("answer", key.get("answer").getAsString());
        JsonObject sectionjson = new JsonObject();
        sectionjson.addProperty("sessionid", sessionId);
        sectionjson.addProperty("sectionindex", i);
        sectionjson.add("solveprocedure", procedure);
        sectionjson.addProperty("matchresult", verdict);
        sectionjson.add("sectionloc", loc);
        JsonObject wrap = new JsonObject();
        wrap.add("sectionjson", sectionjson);
        suitejson.add(String.valueOf(i), wrap);
    }

    private static JsonObject step(String name) {
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        return s;
    }

    /** A typed answer against its key: none typed is no answer. */
    private static String verdict(String typed, JsonObject key) {
        return typed.isEmpty() ? "ERROR_NOANSWER" : typed.equals(key.get("answer").getAsString()) ? "OK" : "ERROR";
    }

    /** The texts typed in a section's answer rows (askanswer), joined by ','. */
    private static String typed(JsonObject section) {
        StringBuilder typed = new StringBuilder();
        if (!section.has("answer")) return "";
        for (JsonElement row : section.getAsJsonArray("answer")) {
            if (!row.isJsonObject() || !row.getAsJsonObject().has("askanswer")) continue;
            for (JsonElement ask : row.getAsJsonObject().getAsJsonArray("askanswer")) {
                String text = ask.getAsJsonObject().has("text") ? ask.getAsJsonObject().get("text").getAsString().trim() : "";
                if (text.isEmpty()) continue;
                if (typed.length() > 0) typed.append(',');
                typed.append(text);
            }
        }
        return typed.toString();
    }

    /**
     * A re-correction ("mku"): no picture, the page's layout as the app holds it (the stems perhaps
     * edited by the user); each section is marked against the key whose stem it carries.
     */
    private void recorrect(WebSocket conn, JsonObject req) {
        conn.send(result(status(100201, null, false)).toString());
        JsonArray sections = new JsonArray();
        JsonObject suitejson = new JsonObject();
        JsonArray held = req.getAsJsonArray("suites").get(0).getAsJsonObject().getAsJsonArray("sections");
        JsonArray paths = req.has("originalimgpath") ? req.getAsJsonArray("originalimgpath") : new JsonArray();
        BufferedImage page = paths.size() > 0 ? CorrectionRoutes.of(rest).page(paths.get(0).getAsString()) : null;
        int marked = 0;
        for (int i = 0; i < held.size(); i++) {
            if (!held.get(i).isJsonObject()) continue;
            JsonObject found = held.get(i).getAsJsonObject();
            String stemText = found.has("stem") ? found.getAsJsonObject("stem").get("text").getAsString().trim() : "";
            JsonObject key = keyFor(stemText);
            if (key == null) continue;
            JsonArray loc = found.has("sectionloc") ? found.getAsJsonArray("sectionloc") : new JsonArray();
            // a question with nothing typed is read from the page again, as the first correction did
            String typed = typed(found);
            String verdict = !typed.isEmpty() ? verdict(typed, key) : hasInk(page, loc) ? "DOUBT_NOSUPPORT" : "ERROR_NOANSWER";
            JsonArray answers = found.has("answer") ? found.getAsJsonArray("answer") : answerRows(new JsonArray());
            grade(sections, suitejson, marked++, key, stemText, answers, verdict, loc, "");
        }
        if (marked == 0) {
            conn.send(failure(status(100404, "不在支持批改的范围内", true)).toString());
            return;
        }
        JsonObject layoutjson = CorrectionRoutes.layout(sections);
        sendMarked(conn, layoutjson, suitejson, paths);
    }

    /** A section's answer rows as the app edits them: one row whose askanswer holds what was read. */
    private static JsonArray answerRows(JsonArray askanswer) {
        JsonObject row = new JsonObject();
        row.add("askanswer", askanswer);
        JsonArray rows = new JsonArray();
        rows.add(row);
        return rows;
    }

    private static boolean namesStems(JsonArray suites) {
        for (JsonElement suite : suites) {
            if (!suite.isJsonObject() || !suite.getAsJsonObject().has("sections")) continue;
            for (JsonElement section : suite.getAsJsonObject().getAsJsonArray("sections")) {
                if (section.isJsonObject() && section.getAsJsonObject().has("stem")) return true;
            }
        }
        return false;
    }

    /**
     * The older practice screen's answers ("doExercise": an mku paper whose sections carry only the
     * answers, askanswer texts): marked in order against the exercises the user was handed by
     * OldPracticeRoutes and not marked yet; none left is 100404.
     */
    private void doExercise(WebSocket conn, JsonObject req, String userId) {
        JsonArray held = new JsonArray();
        for (JsonElement suite : req.getAsJsonArray("suites")) {
            if (suite.isJsonObject() && suite.getAsJsonObject().has("sections")) held.addAll(suite.getAsJsonObject().getAsJsonArray("sections"));
        }
        OldPracticeRoutes exercises = OldPracticeRoutes.of(rest);
        List<JsonObject> keys = exercises == null ? new ArrayList<>() : exercises.nextKeys(userId, held.size());
        if (keys.isEmpty()) {
            conn.send(failure(status(100404, "不在支持批改的范围内", true)).toString());
            return;
        }
        conn.send(result(status(100201, null, false)).toString());
        JsonArray sections = new JsonArray();
        JsonObject suitejson = new JsonObject();
        for (int i = 0; i < keys.size(); i++) {
            StringBuilder userAnswer = new StringBuilder();
            JsonObject found = held.get(i).getAsJsonObject();
            if (found.has("answer") && found.getAsJsonArray("answer").size() > 0) {
                JsonObject a = found.getAsJsonArray("answer").get(0).getAsJsonObject();
                if (a.has("askanswer")) {
                    for (JsonElement ask : a.getAsJsonArray("askanswer")) {
                        if (userAnswer.length() > 0) userAnswer.append(',');
                        // a choice comes as 选项 and its letter
                        userAnswer.append(ask.getAsJsonObject().get("text").getAsString().trim().replaceFirst("^选项", ""));
                    }
                }
            }
            JsonArray answers = found.has("answer") ? found.getAsJsonArray("answer") : answerRows(new JsonArray());
            grade(sections, suitejson, i, keys.get(i), keys.get(i).get("stem").getAsString(), answers, verdict(userAnswer.toString(), keys.get(i)), new JsonArray(), "");
            // the older screen reads the solution as procedures[0] = {answer, step: [{name}]}
            JsonObject solution = new JsonObject();
            solution.addProperty("answer", keys.get(i).get("answer").getAsString());
            JsonArray steps = new JsonArray();
            for (JsonElement step : keys.get(i).getAsJsonArray("procedure")) {
                JsonObject s = new JsonObject();
                s.addProperty("name", step.getAsString());
                steps.add(s);
            }
            solution.add("step", steps);
            JsonArray procedures = new JsonArray();
            procedures.add(solution);
            JsonObject solve = new JsonObject();
            solve.add("procedures", procedures);
            solve.addProperty("answer", keys.get(i).get("answer").getAsString());
            suitejson.getAsJsonObject(String.valueOf(i)).getAsJsonObject("sectionjson").add("solveprocedure", solve);
        }
        JsonObject layoutjson = CorrectionRoutes.layout(sections);
        JsonObject last = status(100206, null, true);
        last.add("layoutjson", layoutjson);
        last.add("suitejson", suitejson);
        last.add("originalimgpath", new JsonArray());
        conn.send(result(last).toString());
    }

    /** The answer key of a stem, from any teaching material held. */
    private JsonObject keyFor(String stemText) {
        for (Map.Entry<String, JsonElement> m : materials.entrySet()) {
            for (JsonElement k : m.getValue().getAsJsonObject().getAsJsonArray("sections")) {
                if (k.getAsJsonObject().get("stem").getAsString().equals(stemText)) return k.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject status(int code, String cause, boolean finish) {
        JsonObject data = new JsonObject();
        data.addProperty("socketstatuscode", code);
        if (cause != null) data.addProperty("cause", cause);
        if (finish) data.addProperty("finish", true);
        return data;
    }

    private static JsonObject result(JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "result");
        msg.add("data", data);
        return msg;
    }

    /** A failed correction: the client reads it as resultcode 500 with content {cause} (the status beside it as data). */
    private static JsonObject failure(JsonObject content) {
        JsonObject msg = error(0, content.get("cause").getAsString());
        msg.add("data", content);
        return msg;
    }

    /**
     * A correction that finished unsuccessfully, in the envelope the client passes on as it is:
     * resultcode 500 with content {socketstatuscode, cause, finish}, whose code the app acts on.
     */
    private static JsonObject finished(JsonObject content) {
        JsonObject msg = new JsonObject();
        msg.addProperty("resultcode", "500");
        msg.add("content", content);
        return msg;
    }

    private static JsonObject error(int code, String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "error");
        msg.addProperty("code", code);
        msg.addProperty("message", message);
        return msg;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            users.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
