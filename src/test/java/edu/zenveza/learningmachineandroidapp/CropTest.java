package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.camera.Components.CropBoxSurfaceView;

import edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil;
import edu.zenveza.learningmachineandroidapp.activity.ArticleCorrectActivity;
import edu.zenveza.learningmachineandroidapp.activity.CameraActivity;
import edu.zenveza.learningmachineandroidapp.activity.CropActivity;
import edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity;

import app.image.BitmapCache;
import app.image.MatrixCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Homework and essay photos from the home's entries: the camera's shot opens the learning crop
 *  screen, which scans it for questions with the stand-in models and goes on to correction. */
@RunWith(SharedNativeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class CropTest {

    @After
    public void tearDown() {
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
    }

    @Test
    public void homeworkBoxesEditedAndSentToCorrection() {
        CropActivity crop = shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO);
        TextView count = crop.findViewById(R.id.tv_selected_topic);
        await(() -> "已选中2题".equals(count.getText().toString()) ? "" : null);
        CropBoxSurfaceView boxes = crop.findViewById(R.id.sfv_crop_boxes);
        // the 640x480 photo is shown unscaled, centred in the 1280x736 image area
        assertBox(440, 228, 724, 276, boxes.getTopicBoxList().get(0));
        assertBox(440, 388, 724, 436, boxes.getTopicBoxList().get(1));
        // shown as the boxes place it: unscaled
        float[] shown = new float[9];
        ((ImageView) crop.findViewById(R.id.cropImageView)).getImageMatrix().getValues(shown);
        assertEquals(1f, shown[0], 0.01f);
        assertEquals(View.VISIBLE, crop.findViewById(R.id.menuLayout).getVisibility());
        // the first question's one-line box made taller by a finger's small steps, none alone past the minimum height
        drag(boxes, 720, 272, 0, 60, 6);
        assertBox(440, 228, 724, 336, boxes.getTopicBoxList().get(0));

        crop.findViewById(R.id.iv_addSelection).performClick();
        assertEquals("已选中3题", count.getText().toString());
        assertBox(540, 268, 740, 468, boxes.getTopicBoxList().get(2));
        drag(boxes, 640, 368, -10, -10);
        assertBox(530, 258, 730, 458, boxes.getTopicBoxList().get(2));
        drag(boxes, 725, 453, 20, 20);
        assertBox(530, 258, 750, 478, boxes.getTopicBoxList().get(2));
        drag(boxes, 640, 368, 0, 0);
        crop.findViewById(R.id.iv_deleteSelection).performClick();
        assertEquals("已选中2题", count.getText().toString());
        assertEquals(2, boxes.getTopicBoxList().size());

        crop.findViewById(R.id.iv_rotate_button).performClick();
        ImageView photo = crop.findViewById(R.id.cropImageView);
        await(() -> photo.getDrawable().getIntrinsicWidth() == 480 ? "" : null);
        await(() -> crop.findViewById(R.id.save).getVisibility() == View.VISIBLE ? "" : null);
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save).performClick();

        Intent correct = awaitStarted(FastCorrectActivity.class);
        assertEquals("camera", correct.getStringExtra("requestType"));
        // the turned photo and its scan are the page sent for correction
        assertEquals(480, BitmapCache.getBitmapList().get(0).getWidth());
        assertEquals(1, BitmapCache.getBitmapList().size());
        assertEquals(1, BitmapCache.getJsonList().size());
        assertTrue(BitmapCache.getJsonList().get(0).has("pages"));
    }

    @Test
    public void movedAddedAndDeletedBoxesAreAllSent() throws Exception {
        CropActivity crop = shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO);
        TextView count = crop.findViewById(R.id.tv_selected_topic);
        await(() -> "已选中2题".equals(count.getText().toString()) ? "" : null);
        CropBoxSurfaceView boxes = crop.findViewById(R.id.sfv_crop_boxes);
        // the second question's box moved down, a box added, then the first question's box deleted
        drag(boxes, 500, 412, 0, 20);
        crop.findViewById(R.id.iv_addSelection).performClick();
        drag(boxes, 450, 240, 0, 0);
        crop.findViewById(R.id.iv_deleteSelection).performClick();
        assertEquals("已选中2题", count.getText().toString());
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save).performClick();
        awaitStarted(FastCorrectActivity.class);
        // the page's regions (in photo pixels): the moved box where it was moved to, and the added one
        JSONArray regions = BitmapCache.getJsonList().get(0).getJSONArray("pages").getJSONObject(0).getJSONArray("regions");
        assertEquals(2, regions.length());
        assertEquals("[[120,280],[404,280],[404,328],[120,328]]", regions.getJSONObject(0).getJSONArray("regionloc").toString());
        assertEquals("[[220,140],[420,140],[420,340],[220,340]]", regions.getJSONObject(1).getJSONArray("regionloc").toString());
    }

    @Test
    public void boxAddedOnAPageWhereNothingWasFoundIsTheOnlyRegionSent() throws Exception {
        // an earlier page saved
        CropActivity first = shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO);
        await(() -> first.findViewById(R.id.save).getVisibility() == View.VISIBLE ? "" : null);
        MineSteps.resetFastClick();
        first.findViewById(R.id.save).performClick();
        awaitStarted(FastCorrectActivity.class);
        // a blank page: nothing found, a box added by hand
        CropActivity crop = shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, TestSupport.page(new int[0]));
        await(() -> crop.findViewById(R.id.save).getVisibility() == View.VISIBLE ? "" : null);
        crop.findViewById(R.id.iv_addSelection).performClick();
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save).performClick();
        awaitStarted(FastCorrectActivity.class);
        List<org.json.JSONObject> sent = BitmapCache.getJsonList();
        JSONArray regions = sent.get(sent.size() - 1).getJSONArray("pages").getJSONObject(0).getJSONArray("regions");
        assertEquals(1, regions.length());
        assertEquals("[[220,140],[420,140],[420,340],[220,340]]", regions.getJSONObject(0).getJSONArray("regionloc").toString());
    }

    @Test
    public void albumPhotoIsScannedForQuestions() throws Exception {
        CameraActivity camera = camera(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO);
        File picture = new File(camera.getCacheDir(), "page.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        TestSupport.page().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Files.write(picture.toPath(), jpeg.toByteArray());
        Robolectric.setupContentProvider(CameraTest.MediaImages.class, "media");
        CameraTest.MediaImages.path = picture.getPath();
        camera.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        TextView count = crop().findViewById(R.id.tv_selected_topic);
        await(() -> "已选中2题".equals(count.getText().toString()) ? "" : null);
    }

    @Test
    public void essayCroppedAndSentToEssayCorrection() {
        CropActivity crop = shoot(R.id.btn_entry_essay_correct, CameraActivity.TYPE_ARTICLE_CORRECT);
        // cropping by hand, save shows from the start: wait for the back button the scaled photo's message 2 brings
        await(() -> crop.findViewById(R.id.img_back).getVisibility() == View.VISIBLE ? "" : null);
        assertEquals(View.GONE, crop.findViewById(R.id.sfv_crop_boxes).getVisibility());
        assertEquals(View.INVISIBLE, crop.findViewById(R.id.rotate_ll).getVisibility());
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save).performClick();

        Intent correct = awaitStarted(ArticleCorrectActivity.class);
        assertEquals("camera", correct.getStringExtra("requestType"));
        assertEquals(1, BitmapCache.getBitmapList().size());
        assertTrue(BitmapCache.getJsonList().isEmpty());
    }

    @Test
    public void retakeAsksAndReturnsToTheCamera() {
        CropActivity crop = shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO);
        await(() -> crop.findViewById(R.id.cancelSave).getVisibility() == View.VISIBLE ? "" : null);
        crop.findViewById(R.id.cancelSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认重拍吗？", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();

        assertEquals(CameraActivity.TYPE_NORMAL_PHOTO, awaitStarted(CameraActivity.class).getStringExtra("flag"));
        assertTrue(BitmapCache.getBitmapList().isEmpty());
        assertTrue(crop.isFinishing());
    }

    /** Signs in, taps the home entry, takes the camera's shot of a page with two questions and opens
     *  the crop screen the camera starts. */
    private static CropActivity shoot(int entry, String flag) {
        return shoot(entry, flag, TestSupport.page());
    }

    /** The same with the page given (FastCorrectTest's homework pages). */
    static CropActivity shoot(int entry, String flag, Bitmap page) {
        return photograph(camera(entry, flag), page);
    }

    /** Signs in and taps the home entry: the camera screen it opens. */
    private static CameraActivity camera(int entry, String flag) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.login(main);
        main.get().findViewById(entry).performClick();
        Intent open = awaitStarted(CameraActivity.class);
        assertEquals(flag, open.getStringExtra("flag"));
        return camera(open);
    }

    /** The camera screen of that intent, once the models App loads at start are ready. */
    private static CameraActivity camera(Intent open) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        assertTrue(OpenCVLoader.initDebug());
        await(() -> PythonModelUtil.detectionTopic(rgb(TestSupport.page()), 1));
        return camera;
    }

    /** The camera the intent opens takes its shot of the page; ends on the crop screen it starts. */
    static CropActivity photograph(Intent open, Bitmap page) {
        return photograph(camera(open), page);
    }

    private static CropActivity photograph(CameraActivity camera, Bitmap page) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        camera.savePicture(jpeg.toByteArray());
        return crop();
    }

    /** The crop screen the camera started, on screen. */
    private static CropActivity crop() {
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, awaitStarted(CropActivity.class)).setup();
        crop.windowFocusChanged(true);
        return crop.get();
    }

    private static Mat rgb(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat mat = new Mat();
        Imgproc.cvtColor(rgba, mat, 1);
        return mat;
    }

    /** A finger put down at (x, y), moved by (dx, dy) and lifted. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        drag(view, x, y, dx, dy, 1);
    }

    /** The same, moved in that many even steps. */
    private static void drag(View view, float x, float y, float dx, float dy, int steps) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void assertBox(double l, double t, double r, double b, List<Point> box) {
        assertEquals(l, box.get(0).x, 4);
        assertEquals(t, box.get(0).y, 4);
        assertEquals(r, box.get(2).x, 4);
        assertEquals(b, box.get(2).y, 4);
    }
}
