package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's essay endpoints: essay correction of a photo
 * (POST /uni/v3/edu/decide/homeworks/essay/correct) under a daily quota per user, and generated
 * reading articles from a word list (POST /uni/v3/edu/generated-articles). No model: the essay is
 * scored plainly from the photo's ink (its lines of writing, how full and even they are), and an
 * article is Markdown built from the posted words. Seed (the quota, the corrections used today, a
 * user whose quota is used up) in essay.json beside this file.
 */
final class EssayRoutes implements StandInServer.Routes {

    private static final String BASE = "/uni/v3/edu";
    private static final String[] EN_SENTENCES = {
            "Today I learned the word **%s**.",
            "My friend used **%s** in a sentence.",
            "We read a short story about **%s**.",
            "The teacher wrote **%s** on the blackboard.",
            "I will remember **%s** tomorrow."};
    private static final String[] ZH_SENTENCES = {
            "今天我学会了“**%s**”。",
            "同桌用“**%s**”说了一句话。",
            "我们读到一个关于“**%s**”的小故事。",
            "老师在黑板上写下了“**%s**”。",
            "明天我还会记得“**%s**”。"};

    private final int dailyCorrections;
    /** Corrections each user has had on the day in usedOn. */
    private final Map<String, Integer> used = new HashMap<>();
    private LocalDate usedOn = LocalDate.now();

    EssayRoutes(StandInServer server) throws Exception {
        JsonObject seed;
        try (InputStream in = EssayRoutes.class.getResourceAsStream("/server/essay.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        dailyCorrections = seed.get("dailyCorrections").getAsInt();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("usedToday").entrySet()) {
            used.put(e.getKey(), e.getValue().getAsInt());
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            server.usersById.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject());
        }
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!"POST".equals(method) || !body.isJsonObject()) return null;
        switch (path) {
            case BASE + "/decide/homeworks/essay/correct":
                return correct(body.getAsJsonObject(), userId);
            case BASE + "/generated-articles":
                return article(body.getAsJsonObject());
            default:
                return null;
        }
    }

    private JsonObject correct(JsonObject body, String userId) {
        if (!LocalDate.now().equals(usedOn)) {
            used.clear();
            usedOn = LocalDate.now();
        }
        int count = used.getOrDefault(userId, 0);
        if (count >= dailyCorrections) {
            return StandInServer.envelope(4022, "今日批改次数已用完", null);
        }
        String type = body.has("essayType") ? body.get("essayType").getAsString() : "";
        if (!"chinese".equals(type) && !"english".equals(type)) {
            return StandInServer.envelope(4000, "作文类型不正确", null);
        }
        if (!body.has("schoolstage") || body.get("schoolstage").getAsInt() < 1 || body.get("schoolstage").getAsInt() > 2) {
            return StandInServer.envelope(4000, "学段不正确", null);
        }
        if (!body.has("imageBase64")) {
            return StandInServer.envelope(4000, "请上传作文图片", null);
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body.get("imageBase64").getAsString())));
        } catch (Exception e) {
            image = null;
        }
        if (image == null) {
            return StandInServer.envelope(4001, "作文图片无法读取", null);
        }
        List<int[]> lines = inkLines(image);
        if (lines.isEmpty()) {
            return StandInServer.envelope(4003, "未识别到作文内容，请重新拍摄", null);
        }
        String[] names = {"内容", "结构", "书写", "卷面"};
        int[] scores = scores(image, lines);
        int total = 0;
        StringBuilder dimensional = new StringBuilder();
        StringBuilder suggestions = new StringBuilder();
        String[] tips = {"适当增加篇幅，把事情写具体。", "注意段落安排，行距保持一致。",
                "书写时笔画清楚，字迹大小均匀。", "每行开头对齐，保持卷面整洁。"};
        for (int i = 0; i < names.length; i++) {
            total += scores[i];
            if (i > 0) dimensional.append(',');
            dimensional.append(names[i]).append(scores[i]);
            if (scores[i] < 80) {
                suggestions.append(suggestions.length() == 0 ? "" : "\n").append(names[i]).append("：").append(tips[i]);
            }
        }
        int score = Math.round(total / (float) names.length);
        String comment = "全文共" + lines.size() + "行。" + (score > 80 ? "内容充实，结构清晰，书写工整。"
                : score > 60 ? "整体基本合格，仍有提升空间。" : "篇幅较短或卷面不够整洁，需要继续努力。");
        used.put(userId, count + 1);
        JsonObject data = new JsonObject();
        data.addProperty("score", String.valueOf(score));
        data.addProperty("dimensionalScore", dimensional.toString());
        data.addProperty("comment", comment);
        data.addProperty("suggestions", suggestions.length() == 0 ? "继续保持！" : suggestions.toString());
        return StandInServer.envelope(200, "", data);
    }

    /** Rows of writing: runs of rows with dark pixels, as {top, bottom, left, right, ink}. */
    private static List<int[]> inkLines(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        List<int[]> lines = new ArrayList<>();
        int[] line = null;
        for (int y = 0; y < h; y++) {
            int ink = 0;
            int left = w;
            int right = -1;
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int grey = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
                if (grey < 128) {
                    ink++;
                    left = Math.min(left, x);
                    right = x;
                }
            }
            if (ink > 0) {
                if (line == null) {
                    line = new int[]{y, y, left, right, 0};
                    lines.add(line);
                }
                line[1] = y;
                line[2] = Math.min(line[2], left);
                line[3] = Math.max(line[3], right);
                line[4] += ink;
            } else {
                line = null;
            }
        }
        return lines;
    }

    /** 内容 from the number of lines, 结构 from how even the line spacing is, 书写 from the ink
     *  density in each line's box, 卷面 from how well the lines' left edges align. */
    private static int[] scores(BufferedImage image, List<int[]> lines) {
        int w = image.getWidth();
        int content = clamp(50 + lines.size() * 5);
        int structure = 60;
        if (lines.size() > 2) {
            double[] gaps = new double[lines.size() - 1];
            for (int i = 1; i < lines.size(); i++) gaps[i - 1] = lines.get(i)[0] - lines.get(i - 1)[0];
            structure = clamp(100 - (int) Math.round(spread(gaps) * 100));
        }
        double density = 0;
        double[] lefts = new double[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            int[] l = lines.get(i);
            density += l[4] / (double) ((l[1] - l[0] + 1) * (l[3] - l[2] + 1));
            lefts[i] = l[2];
        }
        density /= lines.size();
        int writing = clamp(100 - (int) Math.round(Math.abs(density - 0.35) * 150));
        double mean = 0;
        for (double l : lefts) mean += l;
        mean /= lefts.length;
        double sd = 0;
        for (double l : lefts) sd += (l - mean) * (l - mean);
        sd = Math.sqrt(sd / lefts.length);
        int page = clamp(100 - (int) Math.round(sd / w * 300));
        return new int[]{content, structure, writing, page};
    }

    /** Coefficient of variation. */
    private static double spread(double[] values) {
        double mean = 0;
        for (double v : values) mean += v;
        mean /= values.length;
        double sd = 0;
        for (double v : values) sd += (v - mean) * (v - mean);
        sd = Math.sqrt(sd / values.length);
        return mean == 0 ? 0 : sd / mean;
    }

    private static int clamp(int score) {
        return Math.max(40, Math.min(100, score));
    }

    private JsonObject article(JsonObject body) {
        JsonArray words = body.has("words") && body.get("words").isJsonArray() ? body.getAsJsonArray("words") : new JsonArray();
        if (words.size() == 0) {
            return StandInServer.envelope(4000, "单词列表不能为空", null);
        }
        if (words.size() > 30) {
            return StandInServer.envelope(4000, "每篇文章最多30个单词", null);
        }
        List<String> list = new ArrayList<>();
        for (JsonElement word : words) {
            String text = word.isJsonPrimitive() ? word.getAsString().trim() : "";
            if (text.isEmpty()) {
                return StandInServer.envelope(4000, "单词不能为空", null);
            }
            list.add(text);
        }
        int difficulty = body.has("difficulty") ? body.get("difficulty").getAsInt() : 1;
        if (difficulty < 1 || difficulty > 3) {
            return StandInServer.envelope(4000, "难度不正确", null);
        }
        int grade = body.has("grade") ? body.get("grade").getAsInt() : 0;
        boolean chinese = list.get(0).codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String[] sentences = chinese ? ZH_SENTENCES : EN_SENTENCES;
        StringBuilder md = new StringBuilder("# ").append(grade > 0 ? grade + "年级" : "").append("词汇短文\n\n");
        for (int i = 0; i < list.size(); i++) {
            md.append(String.format(sentences[i % sentences.length], list.get(i)));
            // a paragraph every five words
            md.append(i % 5 == 4 || i == list.size() - 1 ? "\n\n" : (chinese ? "" : " "));
        }
        md.append("---\n\n**本篇词汇：** ").append(String.join(chinese ? "、" : ", ", list)).append('\n');
        JsonObject data = new JsonObject();
        data.addProperty("originText", md.toString());
        data.addProperty("difficulty", difficulty);
        return StandInServer.envelope(200, "", data);
    }
}
