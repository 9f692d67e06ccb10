package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.camera.Components.CropBoxErrorBookSurfaceView;

import edu.zenveza.learningmachineandroidapp.activity.CameraActivity;
import edu.zenveza.learningmachineandroidapp.activity.CropErrorBookActivity;
import edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity;
import edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity;

import app.exercise.editor.CorrectionFragment;
import app.exercise.editor.ExerciseEditFragment;
import app.image.BitmapCache;
import app.image.MatrixCache;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A wrong-book photo: the wrong book's 添加 opens the camera with its wrong-book flag, whose shot
 *  opens the wrong-book crop page; its picked questions get their labels in ErrorLabelDialog and
 *  are saved to the stand-in's wrong book, which the list shows. */
@RunWith(SharedNativeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class WrongbookTest {

    private ActivityController<FastCorrectActivity> correct;
    private ErrorBookActivity book;
    private int listed;

    @Before
    public void setUp() {
        MineSteps.resetFastClick();
    }

    @After
    public void tearDown() {
        // the live correction screen would keep taking the next test's socket messages
        if (correct != null) correct.pause().stop().destroy();
        StandInApp.correctionSocket.resetQuota();
        MineSteps.resetFastClick();
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
    }

    @Test
    public void pickedQuestionIsLabelledAndSaved() {
        CropErrorBookActivity crop = shoot();
        tapBox(crop, 0);
        // (the host's surface gives no canvas to draw on, so the count line is not redrawn here)
        assertEquals(1, ((CropBoxErrorBookSurfaceView) crop.findViewById(R.id.crop_line_surface_view)).getSelectionCount());
        Dialog labels = save(crop);
        assertEquals("题目数量:1/1", ((TextView) labels.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(4, pickReason(labels, 1));
        MineSteps.resetFastClick();
        labels.findViewById(R.id.tv_finish).performClick();

        await(() -> "加入错题成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertTrue(crop.isFinishing());
        // the wrong book lists it
        // its row opens the saved picture as the wrong-book mode's only question, on a session of its own
        FastCorrectTest.rows(book, listed + 1).scrollToPosition(listed);
        FastCorrectTest.rows(book, listed + 1).findViewHolderForAdapterPosition(listed).itemView.performClick();
        Intent open = awaitStarted(FastCorrectActivity.class);
        correct.pause().stop().destroy();
        correct = Robolectric.buildActivity(FastCorrectActivity.class, open).setup();
        FastCorrectActivity act = correct.get();
        ExerciseEditFragment edit = FastCorrectTest.child(act, ExerciseEditFragment.class);
        await(() -> edit.adapter != null && edit.adapter.getItemCount() > 0 ? "" : null);
        act.contentShowFragment.getView().findViewById(R.id.review_tab_result).performClick();
        assertTrue(FastCorrectTest.child(act, CorrectionFragment.class).isVisible());
    }

    @Test
    public void customReasonLeftEmptyLabelsNoQuestion() {
        CropErrorBookActivity crop = shoot();
        tapBox(crop, 0);
        tapBox(crop, 1);
        Dialog labels = save(crop);
        assertEquals("题目数量:1/2", ((TextView) labels.findViewById(R.id.tv_count)).getText().toString());
        // 自定义, the last reason, only opens its input box
        pickReason(labels, pickReason(labels, 0) - 1);
        MineSteps.resetFastClick();
        labels.findViewById(R.id.tv_next).performClick();
        MineSteps.resetFastClick();
        labels.findViewById(R.id.tv_finish).performClick();
        await(() -> "加入错题成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        RecyclerView rows = FastCorrectTest.rows(book, listed + 2);
        for (int i = listed; i < listed + 2; i++) {
            rows.scrollToPosition(i);
            rows.layout(0, 0, 1000, 1000);
            String shown = ((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.error_book_item_labels)).getText().toString();
            assertFalse(shown, shown.contains("自定义"));
        }
    }

    @Test
    public void nothingPickedIsRefused() {
        CropErrorBookActivity crop = shoot();
        Dialog tip = save(crop);
        assertEquals("当前未选中任何题目,请点击选中题目,再进行下一步操作",
                ((TextView) tip.findViewById(R.id.tv_dialog_message)).getText().toString());
    }

    /** From the home: a page corrected, a question saved to the wrong book, the review's 查看错题本
     *  and the wrong book's 添加; the camera takes a page with two questions and opens the crop page. */
    private CropErrorBookActivity shoot() {
        correct = FastCorrectTest.saved(CropTest.shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, TestSupport.page()));
        FastCorrectActivity act = correct.get();
        await(() -> act.warningText);
        FastCorrectTest.addToWrongBook(act, 0);
        act.findViewById(R.id.add_error_book_layout).performClick();
        book = Robolectric.buildActivity(ErrorBookActivity.class, awaitStarted(ErrorBookActivity.class)).setup().get();
        RecyclerView rows = book.findViewById(R.id.error_book_list);
        listed = await(() -> rows.getAdapter().getItemCount() > 0 ? rows.getAdapter().getItemCount() : null);
        book.findViewById(R.id.error_book_add).performClick();
        Intent open = awaitStarted(CameraActivity.class);
        assertEquals(CameraActivity.errorBookAddType, open.getStringExtra("flag"));
        return photograph(open);
    }

    /** The camera the wrong-book intent opens takes its shot of the two-question page; ends on the crop page it starts. */
    private static CropErrorBookActivity photograph(Intent open) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        TestSupport.page().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        camera.savePicture(jpeg.toByteArray());
        ActivityController<CropErrorBookActivity> crop = Robolectric.buildActivity(CropErrorBookActivity.class,
                awaitStarted(CropErrorBookActivity.class)).setup();
        crop.windowFocusChanged(true);
        CropBoxErrorBookSurfaceView boxes = crop.get().findViewById(R.id.crop_line_surface_view);
        await(() -> boxes.getTopicBoxList() != null && boxes.getTopicBoxList().size() == 2 ? "" : null);
        await(() -> crop.get().findViewById(R.id.save_button).getVisibility() == View.VISIBLE ? "" : null);
        return crop.get();
    }

    private static void tapBox(CropErrorBookActivity crop, int index) {
        CropBoxErrorBookSurfaceView boxes = crop.findViewById(R.id.crop_line_surface_view);
        List<Point> box = boxes.getTopicBoxList().get(index);
        float x = (float) (box.get(0).x + box.get(2).x) / 2, y = (float) (box.get(0).y + box.get(2).y) / 2;
        long now = SystemClock.uptimeMillis();
        boxes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        boxes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        boxes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(crop.getMainLooper()).idle();
    }

    /** Taps save and gives the dialog it opens. */
    private static Dialog save(CropErrorBookActivity crop) {
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save_button).performClick();
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
    }

    /** Picks the error reason at that position in a label dialog; gives how many it offered. */
    static int pickReason(Dialog labels, int position) {
        RecyclerView reasons = labels.findViewById(R.id.rv_error_reason);
        await(() -> reasons.getAdapter() != null && reasons.getAdapter().getItemCount() >= 4 ? "" : null);
        reasons.measure(0, 0);
        reasons.layout(0, 0, 1000, 100);
        reasons.findViewHolderForAdapterPosition(position).itemView.performClick();
        return reasons.getAdapter().getItemCount();
    }
}
