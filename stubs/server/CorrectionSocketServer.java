package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the backend's homework-correction WebSocket
 * (ws://host:8041/uni/v3/edu/ws/homeworks/correct/photo?token=...). A "correct" request is graded
 * from what it carries: the page's questions come from its first paper's sliceinfojson (the on-device detector's
 * sections, each with the answer read from the page), the answer keys from correction.json for the
 * request's papertype. Replies are {type:"result", data:{socketstatuscode...}} staged 100201 (picture
 * received), 100202 (layout), 100206 (final, with every section's verdict and steps); refusals are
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
        int width;
        int height;
        try {
            byte[] jpeg = Base64.getMimeDecoder().decode(req.get("base64img").getAsString());
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            width = image.getWidth();
            height = image.getHeight();
        } catch (Exception e) {
            conn.send(result(status(100401, "图片无法读取", true)).toString());
            return;
        }
        conn.send(result(status(100201, null, false)).toString());
        String papertype = req.has("papertype") ? req.get("papertype").getAsString() : "";
        JsonObject material = materials.getAsJsonObject(papertype);
        // The client lifts only base64img/imagetype/filename/papertype of the first paper to the top
        // level; that paper's sliceinfojson stays inside the copied "papers" array.
        JsonObject slices = null;
        if (req.has("papers") && req.getAsJsonArray("papers").size() > 0) {
            JsonObject first = req.getAsJsonArray("papers").get(0).getAsJsonObject();
            if (first.has("sliceinfojson")) slices = first.getAsJsonObject("sliceinfojson");
        }
        JsonArray detected = new JsonArray();
        if (slices != null && slices.has("sections")) {
            detected = slices.getAsJsonArray("sections");
        }
        if (material == null || detected.size() == 0) {
            JsonObject failed = status(material == null ? 100404 : 100402, material == null ? "不在支持批改的范围内" : "无有效识别内容", true);
            conn.send(failure(failed).toString());
            return;
        }
        // the app names its picture after its correction session: <sessionid>.jpg
        String filename = req.has("filename") ? req.get("filename").getAsString() : "";
        String sessionId = filename.endsWith(".jpg") ? filename.substring(0, filename.length() - 4) : filename;
        JsonArray keys = material.getAsJsonArray("sections");
        JsonArray sections = new JsonArray();
        JsonObject suitejson = new JsonObject();
        int n = Math.min(detected.size(), keys.size());
        for (int i = 0; i < n; i++) {
            JsonObject key = keys.get(i).getAsJsonObject();
            JsonObject found = detected.get(i).getAsJsonObject();
            String userAnswer = found.has("useranswer") ? found.get("useranswer").getAsString().trim() : "";
            JsonArray loc = new JsonArray();
            loc.add(0);
            loc.add(height * i / n);
            loc.add(width);
            loc.add(height * (i + 1) / n);
            grade(sections, suitejson, i, key, key.get("stem").getAsString(), userAnswer, loc, sessionId);
        }
        JsonObject suite = new JsonObject();
        suite.add("sections", sections);
        JsonArray suites = new JsonArray();
        suites.add(suite);
        JsonObject layoutjson = new JsonObject();
        layoutjson.add("suites", suites);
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

    /** One question marked against its key: its layout section and its verdict with the key's solution steps. */
    private static void grade(JsonArray sections, JsonObject suitejson, int i, JsonObject key, String stemText, String userAnswer, JsonArray loc, String sessionId) {
        JsonObject section = new JsonObject();
        section.addProperty("sectionindex", i);
        section.add("sectionloc", loc);
        JsonObject stem = new JsonObject();
        stem.addProperty("text", stemText);
        section.add("stem", stem);
        JsonObject stemType = new JsonObject();
        stemType.addProperty("content", "fill");
        section.add("type", stemType);
        JsonArray answers = new JsonArray();
        JsonObject answer = new JsonObject();
        answer.addProperty("useranswer", userAnswer);
        answers.add(answer);
        section.add("answer", answers);
        sections.add(section);

        JsonObject procedure = new JsonObject();
        JsonArray steps = new JsonArray();
        for (JsonElement step : key.getAsJsonArray("procedure")) {
            JsonObject s = new JsonObject();
            s.addProperty("content", step.getAsString());
            steps.add(s);
        }
        procedure.add("procedures", steps);
        procedure.addProperty("answer", key.get("answer").getAsString());
        JsonObject sectionjson = new JsonObject();
        sectionjson.addProperty("sessionid", sessionId);
        sectionjson.addProperty("sectionindex", i);
        sectionjson.add("solveprocedure", procedure);
        sectionjson.addProperty("matchresult", userAnswer.isEmpty() ? "ERROR_NOANSWER"
                : userAnswer.equals(key.get("answer").getAsString()) ? "OK" : "ERROR");
        sectionjson.add("sectionloc", loc);
        JsonObject wrap = new JsonObject();
        wrap.add("sectionjson", sectionjson);
        suitejson.add(String.valueOf(i), wrap);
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
        int marked = 0;
        for (int i = 0; i < held.size(); i++) {
            if (!held.get(i).isJsonObject()) continue;
            JsonObject found = held.get(i).getAsJsonObject();
            String stemText = found.has("stem") ? found.getAsJsonObject("stem").get("text").getAsString().trim() : "";
            JsonObject key = keyFor(stemText);
            if (key == null) continue;
            String userAnswer = "";
            if (found.has("answer") && found.getAsJsonArray("answer").size() > 0) {
                JsonObject a = found.getAsJsonArray("answer").get(0).getAsJsonObject();
                if (a.has("useranswer")) userAnswer = a.get("useranswer").getAsString().trim();
            }
            JsonArray loc = found.has("sectionloc") ? found.getAsJsonArray("sectionloc") : new JsonArray();
            grade(sections, suitejson, marked++, key, stemText, userAnswer, loc, "");
        }
        if (marked == 0) {
            conn.send(failure(status(100404, "不在支持批改的范围内", true)).toString());
            return;
        }
        JsonObject suite = new JsonObject();
        suite.add("sections", sections);
        JsonArray suites = new JsonArray();
        suites.add(suite);
        JsonObject layoutjson = new JsonObject();
        layoutjson.add("suites", suites);
        JsonArray paths = req.has("originalimgpath") ? req.getAsJsonArray("originalimgpath") : new JsonArray();
        sendMarked(conn, layoutjson, suitejson, paths);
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
            grade(sections, suitejson, i, keys.get(i), keys.get(i).get("stem").getAsString(), userAnswer.toString(), new JsonArray(), "");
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
        JsonObject suite = new JsonObject();
        suite.add("sections", sections);
        JsonArray suites = new JsonArray();
        suites.add(suite);
        JsonObject layoutjson = new JsonObject();
        layoutjson.add("suites", suites);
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

    /** A failed correction: the client reads it as resultcode 500 with content {cause, socketstatuscode, finish}. */
    private static JsonObject failure(JsonObject content) {
        JsonObject msg = error(0, content.get("cause").getAsString());
        msg.add("data", content);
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
