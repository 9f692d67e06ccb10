package app.course.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentHelper {


    public static class CommentInfo {
        public String score;
        public String message;
        public String completeness;
        public String overall;
        public boolean loaded = false;
        public int position = 0;
        public String note;
    }

    public CommentInfo comment;

    /**
     * 为缺失的字段填入默认提示文字
     */
    public CommentInfo fillDefaults(CommentInfo comment) {
        // A non-empty score keeps only its first run of digits, so "92分" becomes "92". Text
        // without digits counts as no score.
        if (!TextUtils.isEmpty(comment.score))
            comment.score = extractDigits(comment.score);
        if (TextUtils.isEmpty(comment.score))
            comment.score = "暂时没有评分哟~";


        // Each null or empty field gets placeholder text. The same object is changed and returned.
        if (TextUtils.isEmpty(comment.message))
            comment.message = "数据跑丢了，稍后再试";
        if (TextUtils.isEmpty(comment.completeness))
            comment.completeness = "暂无全维度的评价";
        if (TextUtils.isEmpty(comment.overall))
            comment.overall = "暂无总体的点评，请查看具体的批改建议！";

        return comment;
    }

    /**
     * 提取文字中的第一段数字，没有时返回空串
     */
    public final String extractDigits(String score) {
        String digits = null;
        try {
            String regEx = "[\\d]+";
            Pattern pat = Pattern.compile(regEx);
            Matcher mat = pat.matcher(score);

            // Only the first match is kept, so "8 of 10" gives "8".
            if (mat.find())
                digits = mat.group();
        } catch (Exception e) {
            Log.w("LessonKit", "swallowed Exception", e);
        }

        // A null score throws inside the try and is logged. Both that case and the no-digit case
        // return "", so no score is made up.
        return TextUtils.isEmpty(digits) ? "" : digits;

    }
}
