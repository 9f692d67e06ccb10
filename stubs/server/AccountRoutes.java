package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The account endpoints of the backend stand-in: the user's own data (PUT /users/me), problem
 * feedback, the app's log uploads, and the identity command (cmd=userStatus) of
 * /app/mathAppCenterApi. Extra users for these jobs are seeded from account.json.
 */
final class AccountRoutes implements StandInServer.Routes {

    private static final int MAX_NICKNAME = 16;

    private final StandInServer server;
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private int nextFeedbackId = 1;

    AccountRoutes(StandInServer server) throws IOException {
        this.server = server;
        try (InputStream in = AccountRoutes.class.getResourceAsStream("/server/account.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement user : seed.getAsJsonArray("users")) {
                JsonObject u = user.getAsJsonObject();
                server.usersById.put(u.get("userId").getAsString(), u);
            }
        }
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        switch (method + " " + path) {
            case "PUT /uni/v3/edu/users/me":
                return updateUser(body.getAsJsonObject(), userId);
            case "POST /uni/v3/edu/feedbacks":
                return feedback(body.getAsJsonObject(), userId);
            case "POST /uni/v3/edu/resources/upLoadAndroidResource":
                return upload(body.getAsJsonObject(), userId);
            case "POST /app/mathAppCenterApi":
                return appCenter(body.getAsJsonObject(), userId);
            default:
                return null;
        }
    }

    private JsonObject updateUser(JsonObject body, String userId) {
        String nickname = text(body, "nickname");
        if (nickname.isEmpty()) {
            return StandInServer.envelope(4101, "昵称不能为空", null);
        }
        if (nickname.length() > MAX_NICKNAME) {
            return StandInServer.envelope(4102, "昵称不能超过" + MAX_NICKNAME + "个字", null);
        }
        JsonObject user = server.usersById.get(userId);
        user.addProperty("nickname", nickname);
        if (body.has("grade")) user.addProperty("grade", text(body, "grade"));
        if (body.has("className")) user.addProperty("className", text(body, "className"));
        return StandInServer.envelope(200, "", user);
    }

    private JsonObject feedback(JsonObject body, String userId) {
        if (text(body, "problemType").isEmpty() && text(body, "details").isEmpty()) {
            return StandInServer.envelope(4201, "请填写问题类型或问题描述", null);
        }
        JsonObject stored = body.deepCopy();
        stored.addProperty("id", nextFeedbackId++);
        stored.addProperty("userId", userId);
        stored.addProperty("createTime", System.currentTimeMillis());
        feedbacks.add(stored);
        JsonObject data = new JsonObject();
        data.addProperty("id", stored.get("id").getAsInt());
        return StandInServer.envelope(200, "", data);
    }

    /** A log upload: one zip file part, which must be a readable zip. */
    private JsonObject upload(JsonObject body, String userId) {
        JsonObject file = null;
        JsonArray parts = body.has("parts") ? body.getAsJsonArray("parts") : new JsonArray();
        for (JsonElement part : parts) {
            if (part.getAsJsonObject().has("filename")) file = part.getAsJsonObject();
        }
        if (file == null) {
            return StandInServer.envelope(4301, "没有上传文件", null);
        }
        String filename = file.get("filename").getAsString();
        byte[] data = Base64.getDecoder().decode(file.get("data").getAsString());
        if (!filename.endsWith(".zip")) {
            return StandInServer.envelope(4302, "只接受 zip 文件", null);
        }
        JsonArray entries = new JsonArray();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        } catch (IOException e) {
            return StandInServer.envelope(4303, "文件已损坏", null);
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("userId", userId);
        stored.addProperty("field", file.get("name").getAsString());
        stored.addProperty("filename", filename);
        stored.addProperty("size", data.length);
        stored.add("entries", entries);
        uploads.add(stored);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "/resources/android/" + userId + "/" + filename);
        return StandInServer.envelope(200, "", reply);
    }

    /** Only cmd=userStatus is the account's; other commands belong to other features. */
    private JsonObject appCenter(JsonObject body, String userId) {
        JsonObject content = body.has("content") && body.get("content").isJsonObject() ? body.getAsJsonObject("content") : null;
        if (content == null || !"userStatus".equals(text(content, "cmd"))) {
            return null;
        }
        if (!userId.equals(text(body, "userid")) || !userId.equals(text(content, "userid"))) {
            return appCenterReply(403, error("不能修改其他用户的身份"));
        }
        if (!"update".equals(text(content, "type"))) {
            return appCenterReply(400, error("不支持的操作"));
        }
        JsonArray status = content.has("status") && content.get("status").isJsonArray() ? content.getAsJsonArray("status") : new JsonArray();
        int identity = status.size() == 1 && status.get(0).isJsonPrimitive() ? status.get(0).getAsInt() : -1;
        if (identity < 1 || identity > 3) {
            return appCenterReply(400, error("身份无效"));
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("status", identity);
        JsonArray userStatus = new JsonArray();
        userStatus.add(entry);
        server.usersById.get(userId).add("userStatus", userStatus);
        JsonObject result = new JsonObject();
        result.addProperty("result", "success");
        result.add("userStatus", userStatus);
        return appCenterReply(200, result);
    }

    private static JsonObject error(String cause) {
        JsonObject error = new JsonObject();
        error.addProperty("cause", cause);
        return error;
    }

    /** The app centre's own envelope {resultcode, content}; code repeats it for the server's log. */
    private static JsonObject appCenterReply(int resultCode, JsonObject content) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", resultCode);
        reply.addProperty("resultcode", String.valueOf(resultCode));
        reply.add("content", content);
        return reply;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString().trim() : "";
    }
}
