package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Stand-in for the backend's class, attendance and textbook endpoints, seeded from classes.json:
 * POST /app/mathAppCenterApi with cmd "classInfo" (getClassList, getClassUserInfo) and
 * "cmdClassCheck" (getList, add, getExcel), and GET /uni/v3/edu/supported-books (the books of the
 * period asked for). An attendance export is a CSV file served from a file host of its own (the
 * backend's download host, which takes no token), at an unguessable link.
 */
final class ClassesRoutes implements StandInServer.Routes {

    private final List<JsonObject> classes = new ArrayList<>();
    private final List<JsonObject> members = new ArrayList<>();
    private final List<JsonObject> checks = new ArrayList<>();
    /** The supported books of each school period, by the period's name the app asks with (小学). */
    private final Map<String, JsonArray> supportedBooks = new ConcurrentHashMap<>();
    private int nextCheckId = 1;

    /** Export files by path on the file host. */
    private final Map<String, byte[]> exports = new ConcurrentHashMap<>();
    private HttpsServer fileHost;

    ClassesRoutes(StandInServer server) throws IOException {
        try (InputStream in = ClassesRoutes.class.getResourceAsStream("/server/classes.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("classes")) classes.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("members")) members.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("checks")) {
                checks.add(e.getAsJsonObject());
                nextCheckId = Math.max(nextCheckId, e.getAsJsonObject().get("id").getAsInt() + 1);
            }
            for (Map.Entry<String, JsonElement> period : seed.getAsJsonObject("books").entrySet()) {
                supportedBooks.put(period.getKey(), buildSupportedBooks(period.getValue().getAsJsonObject()));
            }
        }
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if ("GET".equals(method) && "/uni/v3/edu/supported-books".equals(path)) {
            // the books of the period asked for; none for a period without books
            JsonArray books = body.isJsonObject() ? supportedBooks.get(str(body.getAsJsonObject(), "period")) : null;
            return StandInServer.envelope(200, "", books == null ? new JsonArray() : books.deepCopy());
        }
        if (!"POST".equals(method) || !"/app/mathAppCenterApi".equals(path) || !body.isJsonObject()) return null;
        JsonObject request = body.getAsJsonObject();
        JsonObject content = request.has("content") && request.get("content").isJsonObject()
                ? request.getAsJsonObject("content") : new JsonObject();
        String cmd = str(content, "cmd");
        if (!"classInfo".equals(cmd) && !"cmdClassCheck".equals(cmd)) return null;
        // The envelope names the user the request acts for; it must be the signed-in one.
        if (!userId.equals(str(request, "userid"))) {
            return refuse("用户信息不一致，请重新登录");
        }
        String type = str(content, "type");
        if ("classInfo".equals(cmd)) {
            switch (type) {
                case "getClassList":
                    return classList(userId, content);
                case "getClassUserInfo":
                    return classUsers(userId, content);
                default:
                    return refuse("未知的操作: " + type);
            }
        }
        switch (type) {
            case "getList":
                return checkList(userId, content);
            case "add":
                return checkIn(userId, content);
            case "getExcel":
                return exportExcel(userId, content);
            default:
                return refuse("未知的操作: " + type);
        }
    }

    private JsonObject classList(String userId, JsonObject content) {
        if (!userId.equals(str(content, "userid"))) {
            return refuse("无权查看其他用户的班级");
        }
        JsonArray data = new JsonArray();
        for (JsonObject c : classes) {
            int id = c.get("id").getAsInt();
            if (member(id, userId) == null) continue;
            JsonObject info = c.deepCopy();
            info.addProperty("num", students(id).size());
            JsonObject creator = member(id, str(c, "createUserId"));
            info.addProperty("createName", creator == null ? "" : str(creator, "userName"));
            data.add(info);
        }
        return ok(data);
    }

    private JsonObject classUsers(String userId, JsonObject content) {
        Integer classId = classId(content);
        if (classId == null || member(classId, userId) == null) {
            return refuse("你不是该班级的成员");
        }
        boolean teachers = content.has("isteacher") && content.get("isteacher").getAsInt() == 1;
        JsonArray data = new JsonArray();
        for (JsonObject m : members) {
            if (m.get("classInfoId").getAsString().equals(String.valueOf(classId))
                    && (m.get("isTeacher").getAsInt() == 1) == teachers) {
                JsonObject user = m.deepCopy();
                user.addProperty("isJoin", 1);
                data.add(user);
            }
        }
        return ok(data);
    }

    private JsonObject checkList(String userId, JsonObject content) {
        Integer classId = classId(content);
        JsonObject refusal = teacherCheck(classId, userId);
        if (refusal != null) return refusal;
        String date = str(content, "time");
        if (parseDate(date) == null) return refuse("日期格式错误");
        JsonArray data = new JsonArray();
        for (JsonObject student : students(classId)) {
            data.add(studentCheck(classId, student, date));
        }
        return ok(data);
    }

    /** Checks a student in for the day, or takes back the check-in the day already has. */
    private JsonObject checkIn(String userId, JsonObject content) {
        Integer classId = classId(content);
        JsonObject refusal = teacherCheck(classId, userId);
        if (refusal != null) return refusal;
        String studentId = str(content, "userid");
        JsonObject student = member(classId, studentId);
        if (student == null || student.get("isTeacher").getAsInt() == 1) {
            return refuse("该学生不在本班级");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String date = content.has("checktime") ? str(content, "checktime") : today;
        Date day = parseDate(date);
        if (day == null) return refuse("日期格式错误");
        if (date.compareTo(today) > 0) return refuse("不能为以后的日期签到");
        JsonObject record = null;
        if (content.has("id")) {
            record = findCheck(content.get("id").getAsInt());
            if (record == null || !str(record, "userId").equals(studentId)
                    || !str(record, "classInfoId").equals(String.valueOf(classId)) || !str(record, "date").equals(date)) {
                return refuse("考勤记录不存在");
            }
        } else {
            record = findCheck(classId, studentId, date);
        }
        if (record == null) {
            record = new JsonObject();
            record.addProperty("id", nextCheckId++);
            record.addProperty("classInfoId", String.valueOf(classId));
            record.addProperty("userId", studentId);
            record.addProperty("date", date);
            record.addProperty("isCheckIn", 1);
            record.addProperty("checkInTime", "");
            checks.add(record);
        }
        if (record.get("isCheckIn").getAsInt() == 0) {
            record.addProperty("isCheckIn", 1);
            record.addProperty("checkInTime", "");
        } else {
            record.addProperty("isCheckIn", 0);
            record.addProperty("checkInTime", date + " " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", record.get("id").getAsInt());
        data.addProperty("isCheck", record.get("isCheckIn").getAsInt());
        data.addProperty("checkTime", str(record, "checkInTime"));
        return ok(data);
    }

    private JsonObject exportExcel(String userId, JsonObject content) {
        Integer classId = classId(content);
        JsonObject refusal = teacherCheck(classId, userId);
        if (refusal != null) return refusal;
        String begin = str(content, "begintime");
        String end = str(content, "endtime");
        Date from = parseDate(begin);
        Date to = parseDate(end);
        if (from == null || to == null) return refuse("日期格式错误");
        if (from.after(to)) return refuse("开始日期不能晚于结束日期");
        StringBuilder csv = new StringBuilder("\uFEFF姓名,日期,状态,签到时间\n");
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        while (!day.getTime().after(to)) {
            String date = format.format(day.getTime());
            for (JsonObject student : students(classId)) {
                JsonObject check = studentCheck(classId, student, date);
                boolean attended = check.get("isCheckIn").getAsInt() == 0;
                csv.append(str(student, "userName")).append(',').append(date).append(',')
                        .append(attended ? "已签到" : "未签到").append(',')
                        .append(str(check, "checkInTime")).append('\n');
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        String path = "/exports/" + UUID.randomUUID().toString().replace("-", "")
                + "/attendance_" + classId + "_" + begin + "_" + end + ".csv";
        exports.put(path, csv.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("data", fileHostUrl() + path);
        return wrap(200, data);
    }

    private JsonObject studentCheck(int classId, JsonObject student, String date) {
        JsonObject record = findCheck(classId, str(student, "userId"), date);
        JsonObject info = new JsonObject();
        info.addProperty("id", student.get("id").getAsInt());
        info.addProperty("classInfoId", String.valueOf(classId));
        info.addProperty("userId", str(student, "userId"));
        info.addProperty("userName", str(student, "userName"));
        info.addProperty("checkId", record == null ? -1 : record.get("id").getAsInt());
        info.addProperty("isCheckIn", record == null ? 1 : record.get("isCheckIn").getAsInt());
        info.addProperty("checkInTime", record == null ? "" : str(record, "checkInTime"));
        return info;
    }

    private JsonObject teacherCheck(Integer classId, String userId) {
        if (classId == null) return refuse("班级不存在");
        JsonObject me = member(classId, userId);
        if (me == null || me.get("isTeacher").getAsInt() != 1) {
            return refuse("只有本班老师可以管理考勤");
        }
        return null;
    }

    private JsonObject member(int classId, String userId) {
        for (JsonObject m : members) {
            if (m.get("classInfoId").getAsString().equals(String.valueOf(classId)) && str(m, "userId").equals(userId)) {
                return m;
            }
        }
        return null;
    }

    private List<JsonObject> students(int classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : members) {
            if (m.get("classInfoId").getAsString().equals(String.valueOf(classId)) && m.get("isTeacher").getAsInt() == 0) {
                list.add(m);
            }
        }
        return list;
    }

    private JsonObject findCheck(int id) {
        for (JsonObject c : checks) {
            if (c.get("id").getAsInt() == id) return c;
        }
        return null;
    }

    private JsonObject findCheck(int classId, String userId, String date) {
        for (JsonObject c : checks) {
            if (str(c, "classInfoId").equals(String.valueOf(classId)) && str(c, "userId").equals(userId)
                    && str(c, "date").equals(date)) {
                return c;
            }
        }
        return null;
    }

    /** The class named by "classid" (a number or its text), null when there is no such class. */
    private Integer classId(JsonObject content) {
        try {
            int id = Integer.parseInt(str(content, "classid"));
            for (JsonObject c : classes) {
                if (c.get("id").getAsInt() == id) return id;
            }
        } catch (NumberFormatException ignored) {
            // no class
        }
        return null;
    }

    /**
     * A period's supported books as the app's ResourceIndex reads them: subject > grade > edition >
     * book, each book's value the path period/subject/grade/edition/book.
     */
    private static JsonArray buildSupportedBooks(JsonObject books) {
        JsonArray supported = new JsonArray();
        for (JsonElement s : books.getAsJsonArray("subjects")) {
            JsonObject subject = s.getAsJsonObject();
            JsonArray volumes = new JsonArray();
            for (JsonElement g : subject.getAsJsonArray("grades")) {
                JsonArray units = new JsonArray();
                for (JsonElement e : books.getAsJsonArray("editions")) {
                    JsonArray lessons = new JsonArray();
                    for (JsonElement b : subject.getAsJsonArray("books")) {
                        JsonObject lesson = new JsonObject();
                        lesson.addProperty("key", b.getAsString());
                        lesson.addProperty("value", String.join("/", books.get("period").getAsString(), subject.get("name").getAsString(),
                                g.getAsString(), e.getAsString(), b.getAsString()));
                        lessons.add(lesson);
                    }
                    JsonObject unit = new JsonObject();
                    unit.addProperty("name", e.getAsString());
                    unit.add("lessons", lessons);
                    units.add(unit);
                }
                JsonObject volume = new JsonObject();
                volume.addProperty("name", g.getAsString());
                volume.add("units", units);
                volumes.add(volume);
            }
            JsonObject node = new JsonObject();
            node.addProperty("name", subject.get("name").getAsString());
            node.add("volumes", volumes);
            supported.add(node);
        }
        return supported;
    }

    /** The download host, started on first use with the server's own certificate. */
    private synchronized String fileHostUrl() {
        if (fileHost == null) {
            try {
                fileHost = StandInServer.startHttps(0, this::serveFile);
            } catch (Exception e) {
                throw new IllegalStateException("file host can't start", e);
            }
        }
        return "https://127.0.0.1:" + fileHost.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes = "GET".equals(exchange.getRequestMethod()) ? exports.get(exchange.getRequestURI().getPath()) : null;
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Date parseDate(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok(JsonArray data) {
        JsonObject content = new JsonObject();
        content.add("data", data);
        return wrap(200, content);
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject content = new JsonObject();
        content.add("data", data);
        return wrap(200, content);
    }

    private static JsonObject refuse(String cause) {
        JsonObject content = new JsonObject();
        content.addProperty("cause", cause);
        return wrap(500, content);
    }

    /** The app-centre answer {resultcode, content}, inside the server's envelope. */
    private static JsonObject wrap(int resultCode, JsonObject content) {
        JsonObject reply = StandInServer.envelope(200, "", null);
        reply.addProperty("resultcode", resultCode);
        reply.add("content", content);
        return reply;
    }
}
