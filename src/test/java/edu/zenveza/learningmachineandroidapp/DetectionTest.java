/*
 * Runs the on-device detection calls of PythonModelUtil on a synthetic 640x480 photo and checks
 * the boxes, rectified page, blur scores and H5 OCR answer they return. setUp paints a grey desk,
 * a white page from (80,40) to (560,440), a pink mark, and two questions, each a row of black
 * dashes over a blue bar. Tests convert the bitmap to a three-channel OpenCV Mat and await the
 * first detection, which returns nothing usable until the models are ready. Boxes are compared by
 * their top-left and bottom-right corners within 3 px.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.GraphicsMode;

/** On-device detection with the models App loads at start (the plain stand-in models in assets),
 *  called as the crop screens call it on a photo. */
@RunWith(SharedNativeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectionTest {

    /**
     * A new bitmap for each test instance, since one test repaints it entirely grey.
     */
    private final Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        assertTrue(OpenCVLoader.initDebug());
        // a white page on a grey desk, with two questions: a printed line and a blue handwritten answer
        Canvas canvas = new Canvas(photo);
        // A grey desk around the white page gives the page edges for detectionPaper to find.
        canvas.drawColor(Color.rgb(130, 130, 130));
        fill(canvas, Color.WHITE, 80, 40, 560, 440);
        fill(canvas, Color.rgb(250, 120, 120), 500, 60, 540, 80);
        for (int top : new int[] {100, 260}) {
            // Dashes start at x = 120, 132, … while x < 400; the last starts at 396 and ends at
            // 404, which is the question boxes' right edge.
            for (int x = 120; x < 400; x += 12) fill(canvas, Color.BLACK, x, top, x + 8, top + 20);
            // The blue bar spans top+32 to top+48, so each question spans top to top+48: 100–148
            // and 260–308.
            fill(canvas, Color.rgb(20, 40, 200), 150, top + 32, 300, top + 48);
        }
    }

    @Test
    public void findsPageAndQuestionsOnPhoto() throws Exception {
        Mat mat = rgb(photo);
        // Polled, because the first call can return null before detection yields a result.
        List<List<Point>> topics = await(() -> PythonModelUtil.detectionTopic(mat, 1));
        assertEquals(2, topics.size());
        assertBox(120, 100, 404, 148, topics.get(0));
        assertBox(120, 260, 404, 308, topics.get(1));

        // Each entry maps "printed" and "handwriting" to lists of four-corner boxes found inside
        // the given question box.
        List<Map<String, List<List<Point>>>> full = PythonModelUtil.detectionFull(mat, topics, -1);
        assertEquals(2, full.size());
        for (int i = 0; i < 2; i++) {
            List<Point> printed = full.get(i).get("printed").get(0);
            List<Point> handwriting = full.get(i).get("handwriting").get(0);
            // The printed line is the dash row, top to top+20; the second question is 160 px lower
            // (260 − 100).
            assertBox(120, 100 + 160 * i, 404, 120 + 160 * i, printed);
            assertBox(150, 132 + 160 * i, 300, 148 + 160 * i, handwriting);
        }
        // The JSON of the last detection run on this mat, with the two questions as regions of
        // page 0.
        JSONArray regions = PythonModelUtil.getLastDetectionJson(mat).getJSONArray("pages").getJSONObject(0).getJSONArray("regions");
        assertEquals(2, regions.length());
        assertEquals("topictext", regions.getJSONObject(1).getString("regiontype"));
        JSONArray lines = regions.getJSONObject(1).getJSONArray("lines");
        assertEquals(2, lines.length());
        // Line order within the region is printed first, then the handwritten answer.
        assertFalse(lines.getJSONObject(0).getBoolean("ishw"));
        assertTrue(lines.getJSONObject(1).getBoolean("ishw"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image goes in as Base64 PNG without line breaks; the reply wraps the parse result
        // under "data".
        JSONObject h5 = PythonModelUtil.doOcrForH5(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), 1);
        assertEquals(200, h5.getInt("code"));
        assertEquals(2, h5.getJSONObject("data").getInt("topicCount"));
        assertTrue(h5.getJSONObject("data").getJSONObject("parseResult").getJSONArray("pages").length() == 1);
    }

    @Test
    public void cropsAndRectifiesThePage() {
        Mat mat = rgb(photo);
        Map<String, Object> paper = await(() -> PythonModelUtil.detectionPaper(mat, 1));
        List<Point> page = (List<Point>) paper.get("point");
        assertBox(80, 40, 560, 440, page);
        Mat rectified = (Mat) paper.get("rectifyImage");
        // The rectified page is about the page's own size: 560 − 80 = 480 wide and 440 − 40 = 400
        // tall.
        assertEquals(480, rectified.width(), 3);
        assertEquals(400, rectified.height(), 3);
        // the pink mark, in the rectified image's BGR order
        double[] pink = rectified.get(30, 440);
        assertEquals(120, pink[0], 2);
        // The mark was painted red 250 and blue 120, so channel 0 (blue) reads 120 and channel 2
        // (red) reads 250.
        assertEquals(250, pink[2], 2);
    }

    @Test
    public void scoresSharpAndBlurredPhotos() {
        Mat sharp = rgb(photo);
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(sharp, blurred, new Size(21, 21), 6);
        // The sharp photo must score more than ten times the blurred one.
        assertTrue(PythonModelUtil.getBlurryScore(sharp) > 10 * PythonModelUtil.getBlurryScore(blurred));
        assertFalse(PythonModelUtil.isBlurryImage(sharp, 1));
        assertTrue(PythonModelUtil.isBlurryImage(blurred, 1));
        // The first question's box, so the per-region score is measured on the dashes and the blue
        // bar.
        List<Point> question = List.of(new Point(120, 100), new Point(404, 100), new Point(404, 148), new Point(120, 148));
        assertTrue(PythonModelUtil.getBlurryScore(sharp, question) > PythonModelUtil.getBlurryScore(blurred, question));
    }

    @Test
    public void photoWithoutPageOrQuestionsFindsNothing() {
        Canvas canvas = new Canvas(photo);
        // Covers the page and both questions, leaving a flat grey image.
        canvas.drawColor(Color.rgb(128, 128, 128));
        Mat mat = rgb(photo);
        // All three conditions are polled together, so the wait ends only once detection runs and
        // finds neither a page nor a question.
        await(() -> PythonModelUtil.isBlurryImage(mat) >= 0 && PythonModelUtil.detectionPaper(mat, 0) == null
                && PythonModelUtil.detectionTopic(mat, 0) == null ? "" : null);
    }

    @Test
    public void h5ImageThatIsNoPictureIsRefused() throws Exception {
        // Valid Base64 of bytes that are no image, so decoding fails and the reply carries code
        // -1.
        JSONObject h5 = PythonModelUtil.doOcrForH5(Base64.encodeToString("not a picture".getBytes(), Base64.NO_WRAP), 1);
        assertEquals(-1, h5.getInt("code"));
        assertEquals("ocr error: 图片解析失败", h5.getString("message"));
    }

    private static Mat rgb(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat mat = new Mat();
        Imgproc.cvtColor(rgba, mat, 1);
        return mat;
    }

    private static void fill(Canvas canvas, int color, int l, int t, int r, int b) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(l, t, r, b, paint);
    }

    private static void assertBox(double l, double t, double r, double b, List<Point> box) {
        // The box's text is passed as the failure message, so a mismatch shows all four corners.
        String got = box.toString();
        // Corner 0 is the top-left and corner 2 the bottom-right; corners 1 and 3 are not checked.
        assertEquals(got, l, box.get(0).x, 3);
        assertEquals(got, t, box.get(0).y, 3);
        assertEquals(got, r, box.get(2).x, 3);
        assertEquals(got, b, box.get(2).y, 3);
    }
}
