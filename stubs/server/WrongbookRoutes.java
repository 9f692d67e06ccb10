package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The wrong-question book's endpoints on the backend stand-in: the wrong-book label lists
 * (POST /labels/data: the common labels of wrongbook.json and the user's own, grouped by type as
 * {typename, data:[{id, labelname, typename, iscommon}]}), a user's own labels (/labels/add,
 * /labels/delete: only the user's own, never a common one), and the wrong book itself
 * (POST /wrong-books/tie stores each question - a readable picture and its labels - and answers
 * the new ids, keeping each picture at a link (imgpath); GET /wrong-books?page&size&subject&period
 * &<labels> lists the user's entries that carry the labels asked for, as {items:[...]} without
 * their pictures' data; GET /wrong-books/{id} answers one entry as the correction screen reads a
 * record - the question of the correction it came from (CorrectionRoutes), or its picture alone;
 * DELETE /wrong-books removes the user's own entries). An entry saved without a suitesessionid
 * gets one of its own, which no correction holds, so it answers its picture alone.
 * State is kept per user; the pictures are served by CorrectionRoutes' image host.
 */
final class WrongbookRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";
    private static final Set<String> PERIODS = Set.of("primary", "middle", "high");

    private final List<String> subjects = new ArrayList<>();
    private final Map<String, List<String>> commonLabels = new LinkedHashMap<>();
    private final List<String> customTypes = new ArrayList<>();
    /** Labels users made: id -> {id, labelname, typename, subject, period, userId}. */
    private final Map<String, JsonObject> ownLabels = new LinkedHashMap<>();
    private final StandInServer server;
    /** Wrong-book entries: id -> the entry as posted, with userId, subject and period. */
    final Map<String, JsonObject> wrongBooks = new LinkedHashMap<>();
    private int nextId = 1;

    WrongbookRoutes(StandInServer server) throws Exception {
        this.server = server;
        JsonObject seed;
        try (InputStream in = WrongbookRoutes.class.getResourceAsStream("/server/wrongbook.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement s : seed.getAsJsonArray("subjects")) subjects.add(s.getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("commonLabels").entrySet()) {
            List<String> names = new ArrayList<>();
            for (JsonElement n : e.getValue().getAsJsonArray()) names.add(n.getAsString());
            commonLabels.put(e.getKey(), names);
        }
        for (JsonElement t : seed.getAsJsonArray("customTypes")) customTypes.add(t.getAsString());
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!body.isJsonObject()) return null;
        JsonObject b = body.getAsJsonObject();
        switch (method + " " + path) {
            case "POST " + BASE + "/labels/data":
                return labels(b, userId);
            case "POST " + BASE + "/labels/add":
                return addLabel(b, userId);
            case "POST " + BASE + "/labels/delete":
                return deleteLabels(b, userId);
            case "POST " + BASE + "/wrong-books/tie":
                return tie(b, userId);
            case "DELETE " + BASE + "/wrong-books":
                return delete(b, userId);
            case "GET " + BASE + "/wrong-books":
                return list(b, userId);
            default:
                return "GET".equals(method) && path.startsWith(BASE + "/wrong-books/") ? one(path.substring(BASE.length() + 13), userId) : null;
        }
    }

    private static String text(JsonObject b, String name) {
        return b.has(name) && !b.get(name).isJsonNull() ? b.get(name).getAsString() : "";
    }

    /** A refusal, or null when the subject and period are ones the book keeps. */
    private JsonObject checkPlace(String subject, String period) {
        if (subject.isEmpty()) return StandInServer.envelope(4001, "科目不能为空", null);
        if (!subjects.contains(subject)) return StandInServer.envelope(4004, "不支持的科目: " + subject, null);
        if (!PERIODS.contains(period)) return StandInServer.envelope(4001, "学段不正确", null);
        return null;
    }

    private JsonObject labels(JsonObject b, String userId) {
        if (!"wrongBook".equals(text(b, "labeltype"))) return StandInServer.envelope(4001, "标签类型不正确", null);
        String subject = text(b, "subject");
        String period = text(b, "period");
        JsonObject refused = checkPlace(subject, period);
        if (refused != null) return refused;
        String only = text(b, "typename");
        JsonArray result = new JsonArray();
        for (Map.Entry<String, List<String>> e : commonLabels.entrySet()) {
            String type = e.getKey();
            if (!only.isEmpty() && !"all".equals(only) && !only.equals(type)) continue;
            JsonArray data = new JsonArray();
            int i = 0;
            for (String name : e.getValue()) {
                data.add(label("common-" + type + "-" + (i++), name, type, true));
            }
            for (JsonObject own : ownLabels.values()) {
                if (own.get("userId").getAsString().equals(userId) && type.equals(own.get("typename").getAsString())
                        && subject.equals(own.get("subject").getAsString()) && period.equals(own.get("period").getAsString())) {
                    data.add(label(own.get("id").getAsString(), own.get("labelname").getAsString(), type, false));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("typename", type);
            group.add("data", data);
            result.add(group);
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return StandInServer.envelope(200, "", reply);
    }

    private static JsonObject label(String id, String name, String type, boolean common) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("labelname", name);
        item.addProperty("typename", type);
        item.addProperty("labeltype", "wrongBook");
        item.addProperty("iscommon", common);
        return item;
    }

    private JsonObject addLabel(JsonObject b, String userId) {
        String subject = text(b, "subject");
        String period = text(b, "period");
        JsonObject refused = checkPlace(subject, period);
        if (refused != null) return refused;
        String name = text(b, "labelname").trim();
        String type = text(b, "typename");
        if (!name.matches("^[a-zA-Z0-9\u4E00-\u9FA5]{1,32}$")) return StandInServer.envelope(4001, "标签名称不正确", null);
        if (!customTypes.contains(type)) return StandInServer.envelope(4001, "该类型不能自定义标签", null);
        boolean taken = commonLabels.getOrDefault(type, List.of()).contains(name);
        for (JsonObject own : ownLabels.values()) {
            taken |= own.get("userId").getAsString().equals(userId) && own.get("typename").getAsString().equals(type)
                    && own.get("labelname").getAsString().equals(name) && own.get("subject").getAsString().equals(subject);
        }
        if (taken) return StandInServer.envelope(4009, "已有相同标签", null);
        String id = "label-" + (nextId++);
        JsonObject own = new JsonObject();
        own.addProperty("id", id);
        own.addProperty("labelname", name);
        own.addProperty("typename", type);
        own.addProperty("subject", subject);
        own.addProperty("period", period);
        own.addProperty("userId", userId);
        ownLabels.put(id, own);
        return StandInServer.envelope(200, "", label(id, name, type, false));
    }

    private JsonObject deleteLabels(JsonObject b, String userId) {
        if (!b.has("id") || !b.get("id").isJsonArray() || b.getAsJsonArray("id").size() == 0) {
            return StandInServer.envelope(4001, "标签不能为空", null);
        }
        for (JsonElement id : b.getAsJsonArray("id")) {
            JsonObject own = ownLabels.get(id.getAsString());
            if (own == null || !own.get("userId").getAsString().equals(userId)) {
                return StandInServer.envelope(4003, "只能删除自己的标签", null);
            }
        }
        for (JsonElement id : b.getAsJsonArray("id")) ownLabels.remove(id.getAsString());
        return StandInServer.envelope(200, "", new JsonObject());
    }

    private JsonObject tie(JsonObject b, String userId) {
        if (!userId.equals(text(b, "studentuserid"))) return StandInServer.envelope(4003, "不能为其他用户添加错题", null);
        String subject = text(b, "subject");
        String period = text(b, "period");
        JsonObject refused = checkPlace(subject, period);
        if (refused != null) return refused;
        if (!b.has("wrongbooks") || b.getAsJsonArray("wrongbooks").size() == 0) {
            return StandInServer.envelope(4001, "没有要添加的题目", null);
        }
        for (JsonElement e : b.getAsJsonArray("wrongbooks")) {
            if (!readablePicture(text(e.getAsJsonObject(), "base64"))) {
                return StandInServer.envelope(4005, "题目图片无法识别", null);
            }
        }
        JsonArray ids = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("wrongbooks")) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            String id = "wb-" + (nextId++);
            entry.addProperty("id", id);
            // one saved without a session (the wrong-book crop page's) gets one of its own
            if (text(entry, "suitesessionid").isEmpty()) entry.addProperty("suitesessionid", "wb-session-" + id);
            entry.addProperty("userId", userId);
            entry.addProperty("subject", subject);
            entry.addProperty("period", period);
            entry.addProperty("createtime", String.valueOf(System.currentTimeMillis()));
            entry.addProperty("imgpath", CorrectionRoutes.of(server).link(picture(text(entry, "base64"))));
            wrongBooks.put(id, entry);
            ids.add(id);
        }
        JsonObject reply = new JsonObject();
        reply.add("result", ids);
        return StandInServer.envelope(200, "", reply);
    }

    private static byte[] picture(String base64) {
        return Base64.getMimeDecoder().decode(base64.replaceFirst("^data:[^,]*,", ""));
    }

    /** A JPEG or PNG in base64 (with or without a data: prefix). */
    private static boolean readablePicture(String base64) {
        byte[] image;
        try {
            image = picture(base64);
        } catch (IllegalArgumentException e) {
            return false;
        }
        boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        return jpeg || png;
    }

    /** The user's entries of a subject and period that carry every label asked for (errorReason=...). */
    private JsonObject list(JsonObject query, String userId) {
        int size = query.has("size") ? query.get("size").getAsInt() : 100;
        int skip = (query.has("page") ? query.get("page").getAsInt() : 0) * size;
        JsonArray items = new JsonArray();
        for (JsonObject entry : wrongBooks.values()) {
            boolean match = entry.get("userId").getAsString().equals(userId);
            for (Map.Entry<String, JsonElement> q : query.entrySet()) {
                if (Set.of("page", "size").contains(q.getKey()) || q.getValue().getAsString().isEmpty()) continue;
                // the app asks for errorsource as errorSource, knowledgemodule as knowledgeModule, ...
                match &= q.getValue().getAsString().equals(text(entry, q.getKey().toLowerCase()));
            }
            if (!match || skip-- > 0 || items.size() >= size) continue;
            JsonObject item = entry.deepCopy();
            item.remove("base64");
            item.remove("notracebase64");
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return StandInServer.envelope(200, "", reply);
    }

    /** One of the user's entries as a correction record: its correction's question, or its picture as the only one. */
    private JsonObject one(String id, String userId) {
        JsonObject entry = wrongBooks.get(id);
        if (entry == null) return StandInServer.envelope(4004, "错题不存在", null);
        if (!entry.get("userId").getAsString().equals(userId)) return StandInServer.envelope(4003, "无权查看该错题", null);
        String session = text(entry, "suitesessionid");
        JsonObject data = session.isEmpty() ? null
                : CorrectionRoutes.of(server).question(userId, session, Integer.parseInt(text(entry, "sectionindex")));
        if (data == null) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(picture(text(entry, "base64"))));
            } catch (IOException e) {
                return StandInServer.envelope(4005, "题目图片无法识别", null);
            }
            JsonArray loc = new JsonArray();
            for (int v : new int[] {0, 0, image.getWidth(), image.getHeight()}) loc.add(v);
            JsonObject section = JsonParser.parseString("{\"sectionindex\":0,\"stem\":{\"text\":\"\"},\"type\":{\"content\":\"fill\"},\"answer\":[{\"askanswer\":[]}]}").getAsJsonObject();
            section.add("sectionloc", loc);
            JsonObject sectionjson = new JsonObject();
            sectionjson.addProperty("sectionindex", 0);
            sectionjson.add("sectionloc", loc);
            JsonArray sections = new JsonArray();
            sections.add(section);
            data = new JsonObject();
            data.add("layoutjson", CorrectionRoutes.layout(sections));
            data.add("originalimgpaths", new JsonArray());
            data.getAsJsonArray("originalimgpaths").add(entry.get("imgpath"));
            data.add("drawOKERROR", new JsonArray());
            data.add("sectionjson", sectionjson);
        }
        data.addProperty("id", id);
        data.addProperty("suitesessionid", session);
        data.addProperty("sectionindex", text(entry, "sectionindex"));
        return StandInServer.envelope(200, "", data);
    }

    private JsonObject delete(JsonObject b, String userId) {
        if (!b.has("ids") || b.getAsJsonArray("ids").size() == 0) return StandInServer.envelope(4001, "错题不能为空", null);
        for (JsonElement id : b.getAsJsonArray("ids")) {
            JsonObject entry = id.isJsonNull() ? null : wrongBooks.get(id.getAsString());
            if (entry == null || !entry.get("userId").getAsString().equals(userId)) {
                return StandInServer.envelope(4004, "错题不存在", null);
            }
        }
        for (JsonElement id : b.getAsJsonArray("ids")) wrongBooks.remove(id.getAsString());
        return StandInServer.envelope(200, "", new JsonObject());
    }
}
