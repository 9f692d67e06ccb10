/*
 * Stamps grading marks onto a copy of a question image and returns it as a Base64 string with
 * newlines removed. Both render methods copy the source bitmap onto a new canvas, pick a mark or
 * red label from each status string, size it from answer-rectangle height, and place it against
 * the rectangle's right and bottom edges. scaleBitmapToHeight and scaleBitmapToBounds size the
 * drawable marks. An exception while drawing is logged, and the partly marked image is still
 * returned.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import app.res.DrawableIds;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class AnswerMarkRenderer {
    public Paint paint;
    public Context context;

    public AnswerMarkRenderer(Context context) {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        this.context = context;
    }

    /**
     * innerRect is read as [left, top, right, bottom]. A null bitmap yields an empty string
     * instead of an encoded image.
     */
    public String renderStatusMark(Bitmap small, JSONArray innerRect, String status) {
        if (small == null) return "";
        int smallWidth = small.getWidth();
        int smallHeight = small.getHeight();
        Bitmap b0 = Bitmap.createBitmap(smallWidth, smallHeight, small.getConfig());
        Canvas cas = new Canvas(b0);
        cas.drawBitmap(small, new Matrix(), null);
        try {
            innerRect.getInt(0);
            int innerRectT = innerRect.getInt(1);
            int innerRectR = innerRect.getInt(2);
            int innerRectB = innerRect.getInt(3);
            // t is a quarter of the rectangle height and sets the mark height; the text size is a
            // third of t, clamped to 20..40. Example: top 100 and bottom 400 give t 75 and text
            // size 25; a 60-pixel rectangle gives t 15 and text 5, raised to 20.
            float t = (innerRectB - innerRectT) / 4f;
            float textSize = t / 3.0f;
            if (textSize > 40) {
                textSize = 40;
            } else if (textSize < 20) {
                textSize = 20;
            }
            // The exact ERROR_NOANSWER and DOUBT_CORRECT_STEP_ERROR checks must run before the
            // broader ERROR and DOUBT prefix checks, which would otherwise catch them.
            if (status.startsWith("OK")) {
                Bitmap mark = BitmapFactory.decodeResource(context.getResources(), DrawableIds.correctMark);
                mark = scaleBitmapToHeight(t, mark);
                // The mark's right edge sits on the rectangle's right edge when the space to its
                // right is wider than the mark; otherwise it is pushed to the image's right edge.
                // Its bottom lines up with the rectangle bottom.
                float x = smallWidth - innerRectR > mark.getWidth() ? innerRectR : smallWidth;
                cas.drawBitmap(mark, x - mark.getWidth(), innerRectB - mark.getHeight(), null);
            } else if (status.equals("ERROR_NOANSWER")) {
                paint.setColor(Color.RED);
                paint.setTextSize(textSize);
                if ("primary".equals(Discipline.getPeriod())) {
                    String text = "请自行对比答案";
                    // This label's width is estimated as eight text-size units; the baseline is
                    // one text size above the rectangle bottom.
                    float x = smallWidth - innerRectR > 8 * textSize ? innerRectR : smallWidth;
                    cas.drawText(text, x - 8 * textSize, innerRectB - textSize, paint);
                } else {
                    String text = "此题未作答";
                    float x = smallWidth - innerRectR > text.length() * textSize ? innerRectR : smallWidth;
                    cas.drawText(text, x - text.length() * textSize, innerRectB - textSize, paint);
                }
            } else if (status.startsWith("ERROR")) {
                Bitmap mark = BitmapFactory.decodeResource(context.getResources(), DrawableIds.wrongMark);
                mark = scaleBitmapToHeight(t, mark);
                float x = smallWidth - innerRectR > mark.getWidth() ? innerRectR : smallWidth;
                cas.drawBitmap(mark, x - mark.getWidth(), innerRectB - mark.getHeight(), null);
            } else if ("DOUBT_CORRECT_STEP_ERROR".equals(status)) {
                paint.setColor(Color.RED);
                paint.setTextSize(textSize);
                String text = "请自行对比答案";
                float x = smallWidth - innerRectR > 8 * textSize ? innerRectR : smallWidth;
                cas.drawText(text, x - 8 * textSize, innerRectB - textSize, paint);
            } else if (status.startsWith("DOUBT")) {
                paint.setColor(Color.RED);
                paint.setTextSize(textSize);
                String text = "暂不支持批改";
                float x = smallWidth - innerRectR > text.length() * textSize ? innerRectR : smallWidth;
                cas.drawText(text, x - text.length() * textSize, innerRectB - textSize, paint);
            } else {
                // Any other status is treated as a message: the part before the first full-width
                // stop is drawn in red, but only if it holds a CJK ideograph, and it is anchored
                // to the rectangle's right edge with no image-edge fallback.
                String text = status.split("。")[0];
                if (containsChinese(text)) {
                    paint.setColor(Color.RED);
                    paint.setTextSize(textSize);
                    cas.drawText(text, innerRectR - text.length() * textSize, innerRectB - textSize, paint);
                }
            }

        } catch (Exception e) {
            Log.e("SampleTutor", "exception", e);
        }
        return ImageCodec.bitmapToBase64(b0).replaceAll("\\n", "");
    }

    /**
     * True as soon as one character falls in U+4E00..U+9FA5; an empty string gives false.
     */
    public final boolean containsChinese(String text) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(text);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Marks each rectangle with the status at the same index, so status must be at least as long
     * as rects; a shorter list throws inside the loop and stops drawing there. All marks share one
     * size taken from the average rectangle height.
     */
    public String renderStatusMarks(Bitmap small, List<JSONArray> rects, List<String> status, boolean shrink, boolean qianxi) {
        if (small == null) return "";
        int smallWidth = small.getWidth();
        int smallHeight = small.getHeight();
        Bitmap b0 = Bitmap.createBitmap(smallWidth, smallHeight, small.getConfig());
        Canvas cas = new Canvas(b0);
        cas.drawBitmap(small, new Matrix(), null);
        try {
            float tt = 0;
            // a malformed rect stops the summing; the heights gathered so far are kept
            try {
                for (int i = 0; i < rects.size(); i++) {
                    JSONArray r = rects.get(i);
                    int innerRectT = r.getInt(1);
                    int innerRectB = r.getInt(3);
                    tt = tt + innerRectB - innerRectT;
                }
            } catch (JSONException e) {
                Log.e("SampleTutor", "exception", e);
            }
            // An empty list falls back to 12. shrink divides by 4, and another division by 4
            // applies when the average exceeds 70% of the image height. Example: heights 300 and
            // 500 average 400; on a 500-pixel image 0.8 > 0.7, so the average becomes 100 and the
            // text size 33.3.
            float rectHeightAvg = rects.size() == 0 ? 12 : tt / rects.size();
            if (shrink) {
                rectHeightAvg = rectHeightAvg / 4;
            }
            if(rectHeightAvg / smallHeight > 0.7){
                rectHeightAvg = rectHeightAvg / 4;
            }
            float textSize = rectHeightAvg / 3.0f;
            if (textSize > 40) {
                textSize = 40;
            } else if (textSize < 20) {
                textSize = 20;
            }
            // The correct and wrong marks are scaled once and reused for every rectangle; the
            // doubt mark is scaled per rectangle, to its own bounds.
            Bitmap mark0 = BitmapFactory.decodeResource(context.getResources(), DrawableIds.correctMark);
            Bitmap mark1 = BitmapFactory.decodeResource(context.getResources(), DrawableIds.wrongMark);
            Bitmap mark2 = BitmapFactory.decodeResource(context.getResources(), DrawableIds.doubtMark);
            mark0 = scaleBitmapToHeight(rectHeightAvg, mark0);
            mark1 = scaleBitmapToHeight(rectHeightAvg, mark1);
            for (int i = 0; i < rects.size(); i++) {
                JSONArray r = rects.get(i);
                int innerRectL = r.getInt(0);
                int innerRectT = r.getInt(1);
                int innerRectR = r.getInt(2);
                int innerRectB = r.getInt(3);
                String s = status.get(i);
                if (s.startsWith("OK")) {
                    float x = smallWidth - innerRectR > mark0.getWidth() ? innerRectR : smallWidth;
                    // Only drawable marks clamp the bottom to the image height, so a rectangle
                    // running past the image still shows its mark at the image bottom.
                    innerRectB = innerRectB > smallHeight ? smallHeight : innerRectB;
                    cas.drawBitmap(mark0, x - mark0.getWidth(), innerRectB - mark0.getHeight(), null);
                } else if (s.equals("ERROR_NOANSWER")) {
                    paint.setColor(Color.RED);
                    paint.setTextSize(textSize);
                    if ("primary".equals(Discipline.getPeriod())) {
                        String text = "请自行对比答案";
                        float x = smallWidth - innerRectR > 8 * textSize ? innerRectR : smallWidth;
                        cas.drawText(text, x - 8 * textSize, innerRectB - textSize, paint);
                    } else {
                        String text = "此题未作答";
                        float x = smallWidth - innerRectR > text.length() * textSize ? innerRectR : smallWidth;
                        cas.drawText(text, x - text.length() * textSize, innerRectB - textSize, paint);
                    }
                } else if (s.startsWith("ERROR")) {
                    float x = smallWidth - innerRectR > mark1.getWidth() ? innerRectR : smallWidth;
                    innerRectB = innerRectB > smallHeight ? smallHeight : innerRectB;
                    cas.drawBitmap(mark1, x - mark1.getWidth(), innerRectB - mark1.getHeight(), null);
                } else if ("DOUBT_CORRECT_STEP_ERROR".equals(s)) {
                    paint.setColor(Color.RED);
                    paint.setTextSize(textSize);
                    String text = "请自行对比答案";
                    float x = smallWidth - innerRectR > 8 * textSize ? innerRectR : smallWidth;
                    cas.drawText(text, x - 8 * textSize, innerRectB - textSize, paint);
                } else if (s.startsWith("DOUBT")) {
                    // With qianxi set and shrink unset, the doubt graphic fills the whole
                    // rectangle; otherwise a red label is drawn, one text for exactly DOUBT or
                    // DOUBT_GPT and another for other DOUBT statuses.
                    if (!qianxi || shrink) {
                        paint.setColor(Color.RED);
                        paint.setTextSize(textSize);
                        if(s.equals("DOUBT") || s.equals("DOUBT_GPT")){
                            String text = "请查看详情";
                            float x = smallWidth - innerRectR > text.length() * textSize ? innerRectR : smallWidth;
                            cas.drawText(text, x - text.length() * textSize, innerRectB - textSize, paint);
                        }else{
                            String text = "暂不支持批改";
                            float x = smallWidth - innerRectR > text.length() * textSize ? innerRectR : smallWidth;
                            cas.drawText(text, x - text.length() * textSize, innerRectB - textSize, paint);
                        }
                    } else {
                        cas.drawBitmap(scaleBitmapToBounds(innerRectL, innerRectT, innerRectR, innerRectB, mark2), innerRectL, innerRectT, null);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SampleTutor", "exception", e);
        }
        return ImageCodec.bitmapToBase64(b0).replaceAll("\\n", "");
    }

    /**
     * Scales uniformly to the requested height, then caps the result at 80. Example: a 100-pixel
     * mark asked for 75 becomes 75 tall; asked for 200 it becomes 200, then 80, with the width
     * following the same ratio.
     */
    public final Bitmap scaleBitmapToHeight(float height, Bitmap bitmap1) {

        Matrix matrix = new Matrix();
        float k = height / bitmap1.getHeight();
        matrix.postScale(k, k);
        Bitmap newb = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
        // never taller than 80 pixels
        if(newb.getHeight() > 80){
            k = 80f / newb.getHeight();
            matrix.setScale(k, k);
            newb = Bitmap.createBitmap(newb, 0, 0, newb.getWidth(), newb.getHeight(), matrix, true);
        }
        return newb;
    }

    /**
     * Stretches each axis separately to exactly r - l by b - t, so the aspect ratio is not kept.
     */
    public final Bitmap scaleBitmapToBounds(int l, int t, int r, int b, Bitmap bitmap1) {

        Matrix matrix = new Matrix();
        float kx = (float) (r - l) / bitmap1.getWidth();
        float ky = (float) (b - t) / bitmap1.getHeight();

        matrix.postScale(kx, ky);
        return Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
    }
}
