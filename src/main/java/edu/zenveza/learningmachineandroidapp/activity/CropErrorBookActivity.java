/*
 * Shows a photographed or cached page and lets the user either crop one region (crop mode,
 * needDraw true) or pick question boxes that an on-device model detects (selection mode). Once the
 * views have their size, the image is scaled down to fit. Detection runs as a task on an executor
 * and posts its results to the UI thread, and MyHandler message codes show the controls. Box
 * points move between original-image pixels and view pixels through finalMatrixSize and the offset
 * that centres the bitmap. Saving stores bitmaps in BitmapCache and then either opens the
 * error-label dialog with the cut regions or hands over to CameraActivity.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import com.ralvirix.camera.Components.CropBoxErrorBookSurfaceView;
import com.ralvirix.camera.crop.view.CropImageView;
import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil;

import lib.base.common.AppDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import app.image.MatrixCache;
import app.image.RegionCropper;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import app.ui.TipDialog;
import lib.base.net.http.ApiClient;

import app.upload.ErrorBookListener;
import app.course.model.ImageBean;
import app.edu.floatmenu.FloatMenu;
import base.app.util.ExecutorHolder;
import app.wrongbook.ui.ErrorLabelDialog;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * 图像拍摄后，进入裁剪,选题状态
 */
public class CropErrorBookActivity extends AppCompatActivity implements ComponentCallbacks2, CropBoxErrorBookSurfaceView.SelectionListener, ErrorBookListener {
    private final String TAG = "CropErrorBookActivity";

    /**
     * Shows the displayed bitmap centred. Half of its width and height minus the bitmap's gives
     * the offset that every conversion between image and view coordinates adds or subtracts.
     */
    private CropImageView cropImageView;
    private Context context;
    /**
     * Full-resolution photo, decoded from a file path or taken from BitmapCache. Rotation, region
     * cropping and the vision upload all work from it, and rotation replaces it with a new object.
     */
    private Bitmap originalBitmap;
    /**
     * The bitmap actually displayed: originalBitmap itself when it already fits the view,
     * otherwise a downscaled copy that is also put into BitmapCache as the current bitmap.
     */
    private Bitmap bitmap;
    /**
     * Three-channel RGB copy of originalBitmap that is handed to the detection calls. It may be
     * the instance owned by MatrixCache, which editPhoto therefore avoids releasing.
     */
    private Mat mat;

    private LinearLayout menuLayout;
    private ImageView saveButton;

    /**
     * Transparent surface drawn above the image that holds the question boxes and reports taps
     * through SelectionListener. It is hidden in crop mode.
     */
    private CropBoxErrorBookSurfaceView cropLineSurfaceView;

    private ImageView backButton;

    /**
     * Layout around the rotate control. Message 2 shows it only in selection mode for the primary
     * and middle school stages.
     */
    private LinearLayout rotateButton;

    private TextView selectedTopicText;

    /**
     * true 时为裁剪模式，false 时为选题模式
     */
    public boolean needDraw;


    /**
     * Retake confirmation dialog, kept in a field so its button listener can dismiss it.
     */
    private Dialog dialog;

    private ErrorLabelDialog dialogShow;


    /**
     * Set after the first focus gain so the picture is scaled and detected once per activity
     * instance; rotation reruns the work through editPhoto instead.
     */
    private boolean lineDrawOk = false;
    /**
     * Capture purpose from the intent. It is compared with CameraActivity constants to skip
     * detection for article correction and to choose how a retake leaves the screen.
     */
    private String flag = "";
    /**
     * 旋转角度
     */
    private float degrees = 0;
    /**
     * 原图到显示图的缩放比例
     */
    private double finalMatrixSize;


    /**
     * 图片来源类型，如 album
     */
    private String type;
    /**
     * 删除按钮,删除多个选择的区域
     */
    public ImageView iv_deleteSelection;
    /**
     * 添加按钮,添加一个选题框
     */
    public ImageView iv_addSelection;

    private ImageView imgWait;

    private ImageView cancelSaveButton;
    private ImageView rotateImageButton;
    /**
     * Nulled in onDestroy. Background code copies it into a local before posting, so results that
     * arrive late send nothing.
     */
    public MyHandler handler;
    /**
     * 后端视觉识别返回的结果
     */
    private JSONObject visionJson = null;

    /**
     * Carries UI updates for background work onto the main looper. The codes are: 0 opens a tip
     * dialog, 1 shows the menu, 2 shows the action buttons and the float menu, 3 hides the wait
     * animation, 4 refreshes the selection counter. The weak reference lets the activity be
     * collected while messages are queued, and messages that arrive after that are dropped.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<CropErrorBookActivity> content;

        private MyHandler(CropErrorBookActivity cropRegionActivity) {
            super(cropRegionActivity.getMainLooper());
            content = new WeakReference<>(cropRegionActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CropErrorBookActivity cropRegionActivity = content.get();
            if (cropRegionActivity == null)
                return;
            switch (msg.what) {
                case 0:
                    new TipDialog(cropRegionActivity);
                    break;
                case 1:
                    cropRegionActivity.menuLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    cropRegionActivity.saveButton.setVisibility(View.VISIBLE);
                    cropRegionActivity.cancelSaveButton.setVisibility(View.VISIBLE);
                    cropRegionActivity.backButton.setVisibility(View.VISIBLE);
                    // Rotation is offered only in selection mode and only for the primary and
                    // middle school stages.
                    if (!cropRegionActivity.needDraw && (Discipline.getSchoolStage().equals("middle") || Discipline.getSchoolStage().equals("primary"))) {
                        cropRegionActivity.rotateButton.setVisibility(View.VISIBLE);
                    }
                    // The float menu is built on the first message 2 and only shown again on later
                    // ones, such as the message 2 that follows each rotation.
                    if (cropRegionActivity.floatMenu == null) {
                        cropRegionActivity.floatMenu = new FloatMenu(cropRegionActivity);
                        cropRegionActivity.floatMenu.show();
                    } else {
                        cropRegionActivity.floatMenu.show();
                    }
                    break;
                case 3:
                    cropRegionActivity.imgWait.setVisibility(View.GONE);
                    break;
                case 4:
                    // A count above zero marks the delete button as selected, which drives its
                    // highlighted state. The same count is written into the coloured label.
                    int i = cropRegionActivity.cropLineSurfaceView.getSelectionCount();
                    if (i > 0) {
                        cropRegionActivity.iv_deleteSelection.setSelected(true);
                    } else {
                        cropRegionActivity.iv_deleteSelection.setSelected(false);
                    }
                    cropRegionActivity.selectedTopicText.setText(cropRegionActivity.getSpannableString(String.valueOf(i)));
                    break;
            }
        }

    }

    /**
     * Shared by the six buttons wired in initView and dispatched on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ViewIds.save_button) {
                // isFastClick drops taps that come in too quickly, so a double tap does not run
                // save twice.
                if (CommonUtils.isFastClick()) {
                    return;
                }
                if (AppConfig.isErrorBookEnabled) {
                    // The loading animation starts only when no add is running. When an add is
                    // running, save shows a wait toast instead.
                    if (addErrorIng) {
                        imgWait.setVisibility(View.VISIBLE);
                        Glide.with(context).asGif().override(300, 300).load(DrawableIds.loading).centerCrop().into(imgWait);
                    }
                }
                save();
            } else if (id == ViewIds.cancel_save_button) {
                goBack(false);
            } else if (id == ViewIds.img_back) {
                goBack(true);
            } else if (id == ViewIds.iv_rotate_button) {
                // rotateBitmap may recycle the old bitmap, so originalBitmap has to be reassigned
                // before editPhoto rebuilds the Mat from it.
                originalBitmap = rotateBitmap(originalBitmap, 90);
                editPhoto();
            } else if (id == ViewIds.iv_delete_selection) {
                // Delete does nothing while no box is selected.
                if (cropLineSurfaceView.getSelectionCount() > 0) {
                    deleteCilckedMethod();
                }
            } else if (id == ViewIds.iv_add_selection) {
                // Boxes can only be added in selection mode, because in crop mode the surface is
                // hidden.
                if (!needDraw) {
                    addCilckedMethod();
                }

            }
        }
    };
    private String errorSubject;
    /**
     * True while no error-book add or vision request is in progress. addErrorBookMethod and
     * getPageMatInfo clear it while they run and set it back when they finish.
     */
    private boolean addErrorIng = true;
    private FloatMenu floatMenu = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        setContentView(LayoutIds.activity_crop_error_book);
        handler = new MyHandler(this);
        this.context = this;
        // Crop mode is the default when the caller passes no needDraw extra.
        needDraw = getIntent().getBooleanExtra("needDraw", true);
        flag = getIntent().getStringExtra("flag");
        type = getIntent().getStringExtra("type");
        errorSubject = getIntent().getStringExtra("errorSubject");
        // initView loads the bitmap and binds the views. The scaling waits for
        // onWindowFocusChanged, when cropImageView has been measured.
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing queued messages and nulling the field stops late background results from
            // touching the views of a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 根据是否需要显示线条，对于占位的view的布局与visible的属性进行布局，调用initBitmap（），并初始化surfaceview
     */
    private void initView() {
        initBitmap();
        imgWait = (ImageView) findViewById(ViewIds.img_wait);
        backButton = (ImageView) findViewById(ViewIds.img_back);
        rotateImageButton = (ImageView) findViewById(ViewIds.iv_rotate_button);
        if (AppConfig.hideRotateButton) {
            rotateImageButton.setVisibility(View.GONE);
        }
        selectedTopicText = (TextView) findViewById(ViewIds.tv_selected_topic);
        cropImageView = (CropImageView) findViewById(ViewIds.crop_image_view);
        iv_deleteSelection = (ImageView) findViewById(ViewIds.iv_delete_selection);
        iv_addSelection = (ImageView) findViewById(ViewIds.iv_add_selection);

        cropImageView.setNeedDrawOther(needDraw);
        cropLineSurfaceView = (CropBoxErrorBookSurfaceView) findViewById(ViewIds.crop_line_surface_view);
        // Placing the surface on top with a transparent pixel format leaves the photo visible
        // underneath the drawn boxes.
        cropLineSurfaceView.setZOrderOnTop(true);
        cropLineSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        LinearLayout operationLayout = (LinearLayout) findViewById(ViewIds.operation_layout);
        saveButton = (ImageView) findViewById(ViewIds.save_button);
        menuLayout = (LinearLayout) findViewById(ViewIds.menu_layout);
        cancelSaveButton = (ImageView) findViewById(ViewIds.cancel_save_button);


        // In crop mode save and cancel appear at once, and the selection surface and its
        // add/delete bar are removed. In selection mode the buttons wait for message 2.
        if (needDraw) {
            saveButton.setVisibility(View.VISIBLE);
            cropLineSurfaceView.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            cancelSaveButton.setVisibility(View.VISIBLE);
        }
        rotateButton = findViewById(ViewIds.rotate_layout);

        saveButton.setOnClickListener(onClickListener);
        cancelSaveButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        rotateImageButton.setOnClickListener(onClickListener);
        iv_deleteSelection.setOnClickListener(onClickListener);
        iv_addSelection.setOnClickListener(onClickListener);
        // The activity receives the surface's pitchUp and unselected callbacks, and both refresh
        // the counter through message 4.
        cropLineSurfaceView.setSelectionState(this);
    }

    /**
     * 在 surface 中心添加一个 400x300 的选题框
     */
    private void addCilckedMethod() {
        // initCropBoxView posts through runOnUiThread, which runs immediately when already on the
        // UI thread. From a click, the board bounds are therefore set before the box is added. The
        // box is 400 by 300 around the surface centre, with corners clockwise from top-left: on a
        // 1080x1920 surface they are (340,810), (740,810), (740,1110), (340,1110).
        initCropBoxView();
        int cenX = cropLineSurfaceView.getWidth() / 2;
        int cenY = cropLineSurfaceView.getHeight() / 2;
        List<Point> points = new ArrayList<Point>();
        points.add(new Point(cenX - 200, cenY - 150));
        points.add(new Point(cenX + 200, cenY - 150));
        points.add(new Point(cenX + 200, cenY + 150));
        points.add(new Point(cenX - 200, cenY + 150));
        cropLineSurfaceView.addTopicBox(points);
    }


    /**
     * 通过使用add区域方式，创建新的视图
     *
     */
    public void addCilckedMethod(View view) {
        // Takes a View so it can be bound as a click handler. It ignores the view and forwards to
        // the private overload.
        addCilckedMethod();
    }

    /**
     * 以删除选中题目
     * 题目选择计数与背景按钮样式
     */
    private void deleteCilckedMethod() {
        // Only the selection is removed, so the counter is reset to zero and the delete button is
        // unhighlighted here directly.
        cropLineSurfaceView.deleteSelected();
        selectedTopicText.setText(getSpannableString("0"));
        iv_deleteSelection.setSelected(false);
    }

    private SpannableString getSpannableString(String str) {
        // The prefix before the count is three characters, so the span starts at index 3 and
        // covers str.length() characters. For "12" the text has six characters and the span from 3
        // to 5 colours just the digits.
        String text = String.format("已选中%s题", str);
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#568BF1"));
        spannableString.setSpan(foregroundColorSpan, 3, 3 + str.length(), 0);
        return spannableString;
    }

    /**
     * Clears the surface selection. confirmUpdateClickedMethod calls it first so the changed boxes
     * are deselected before they are re-detected.
     */
    public void cacleSelectedCilckedMethod(View view) {
        cropLineSurfaceView.cancelSelection();
    }


    /**
     * Re-runs full detection for each box the user changed, in ascending key order, and then
     * returns the model's last detection JSON for mat. Each box moves from view to original pixels
     * by subtracting the centring offset and dividing by the scale. With offset (0,240) and scale
     * 0.36, the view point (360,960) becomes (1000,2000).
     */
    public JSONObject confirmUpdateClickedMethod(View view) {
        cacleSelectedCilckedMethod(view);
        // Keys are box indices on the surface. They go to the model and to setAnswerAt, so each
        // result replaces only its own entry.
        Map<Integer, List<Point>> topicBox = cropLineSurfaceView.getChangedTopicBox();
        if (topicBox != null && topicBox.keySet().size() > 0) {
            double originX = (cropImageView.getWidth() - bitmap.getWidth()) / 2.0;
            double originY = (cropImageView.getHeight() - bitmap.getHeight()) / 2.0;
            List<Integer> keys = new ArrayList<Integer>(topicBox.keySet());
            Collections.sort(keys);
            for (Integer key : keys) {
                List<List<Point>> pitchedOnTopicBoxList = new ArrayList<>();
                List<Point> cropPoints = topicBox.get(key);
                List<Point> realPoints = new ArrayList<>();
                for (Point point : cropPoints) {
                    realPoints.add(new Point((point.x - originX) / finalMatrixSize,
                            (point.y - originY) / finalMatrixSize));
                }
                pitchedOnTopicBoxList.add(realPoints);
                // Each call gets a list holding a single box, so the model handles the changed
                // boxes one at a time.
                List<Map<String, List<List<Point>>>> updatedResult = PythonModelUtil.detectionFull(mat, pitchedOnTopicBoxList, key);
                if (updatedResult != null) {
                    for (Map<String, List<List<Point>>> updatedSubjects : updatedResult) {
                        for (String subject : updatedSubjects.keySet()) {
                            List<List<Point>> updatedLoc = updatedSubjects.get(subject);
                            // Results are scaled back to displayed-bitmap pixels in place. The
                            // centring offset is added later by showFullDrawFrame on the UI
                            // thread.
                            if (!updatedLoc.isEmpty()) {
                                for (List<Point> item : updatedLoc) {
                                    for (Point point : item) {
                                        point.x *= finalMatrixSize;
                                        point.y *= finalMatrixSize;
                                    }
                                }
                            }
                        }
                    }
                    showFullDrawFrame(updatedResult, key);
                }
            }
        }
        // Reached even when no box changed, so the caller still receives the model's current JSON
        // for this Mat.
        JSONObject updatedJson = PythonModelUtil.getLastDetectionJson(mat);
        Log.e(TAG, "confirmUpdateClickedMethod: " + updatedJson);
        return updatedJson;
    }


    /**
     * 读取原图：路径为空时从缓存取图和 Mat，否则按路径解码；
     * Mat 为空时由原图转换得到
     */
    private void initBitmap() {
        // An empty imagePath means the caller left the image in the caches. With a type extra,
        // both the bitmap and the Mat come from them; without one, mat is cleared and
        // originalBitmap stays unset.
        String imagePath = getIntent().getStringExtra("imagePath");
        if ("".equals(imagePath)) {
            if (getIntent().hasExtra("type")) {
                originalBitmap = BitmapCache.getCurrentBitmap();
                mat = MatrixCache.getMatrix();
            } else {
                mat = null;
            }
        } else {
            originalBitmap = BitmapFactory.decodeFile(imagePath);
        }
        // bitmapToMat gives four-channel RGBA, which is converted to the three-channel RGB form
        // that the detection calls receive.
        if (null == mat && originalBitmap != null) {
            mat = new Mat();
            Utils.bitmapToMat(originalBitmap, mat);
            Mat stdMat = new Mat();
            Imgproc.cvtColor(mat, stdMat, Imgproc.COLOR_RGBA2RGB);
            mat = stdMat;
        }
    }


    public void onBitmapSelect(Uri uri) {
        Log.e("onBitmapSelect: ", uri.toString());
    }

    public void onScanFinish(Uri uri) {
        Log.e("onBitmapSelect: ", uri.toString());

    }

    /**
     * 旋转后重新生成 Mat 并处理图片
     */
    private void editPhoto() {
        // Hides the action buttons and clears the drawn boxes while the rotated image is rescaled
        // and re-detected. Message 2 from manipulatePicture shows the buttons again.
        rotateButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        cancelSaveButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        cropLineSurfaceView.clearCanvas();
        Mat mat = new Mat();
        Utils.bitmapToMat(originalBitmap, mat);
        Mat stdMat = new Mat();
        Imgproc.cvtColor(mat, stdMat, Imgproc.COLOR_RGBA2RGB);
        // The temporary RGBA Mat holds native memory and is released as soon as the RGB copy
        // exists.
        mat.release();
        Mat oldMat = this.mat;
        this.mat = stdMat;
        // The previous Mat is released unless it is the one MatrixCache owns. That one is freed by
        // releaseMatrix in goErrorBookActivity and goCameraActivity.
        if (oldMat != null && oldMat != MatrixCache.getMatrix()) {
            oldMat.release();
        }
        manipulatePicture();
    }

    /**
     * 首次获得焦点时（视图已有尺寸）处理图片并开始检测
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Views have no size during onCreate, so the first focus gain is the earliest point at
            // which cropImageView's width and height are known. Later focus changes, such as after
            // a dialog closes, do nothing.
            if (!lineDrawOk) {
                manipulatePicture();
                lineDrawOk = true;
            }
        }
    }

    /**
     * Scales originalBitmap down to fit cropImageView, keeping its aspect ratio and never
     * enlarging it. It records the factor in finalMatrixSize and then starts detection on the
     * executor.
     */
    private void manipulatePicture() {
        try {
            int viewWidth = cropImageView.getWidth();
            int viewHeight = cropImageView.getHeight();
            int bitMapWidth = originalBitmap.getWidth();
            int bitMapHeight = originalBitmap.getHeight();
            Matrix matrix = new Matrix();
            double sizeMatrix = 1;

            // 图片超出视图时按视图尺寸等比缩小
            if (bitMapWidth > viewWidth && bitMapHeight <= viewHeight) {
                sizeMatrix = viewWidth * 1.0 / bitMapWidth;
            } else if (bitMapHeight > viewHeight && bitMapWidth <= viewWidth) {
                sizeMatrix = viewHeight * 1.0 / bitMapHeight;
            } else if (bitMapWidth > viewWidth && bitMapHeight > viewHeight) {
                double sp1 = viewWidth * 1.0 / bitMapWidth;
                double sp2 = viewHeight * 1.0 / bitMapHeight;
                sizeMatrix = sp1 < sp2 ? sp1 : sp2;
            }
            // An image that already fits is shown as it is, so bitmap and originalBitmap are then
            // the same object.
            if (sizeMatrix != 1) {
                matrix.setScale((float) sizeMatrix, (float) sizeMatrix);
                bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
                        matrix, true);
                BitmapCache.setCurrentBitmap(bitmap);
            } else {
                bitmap = originalBitmap;
            }
            cropImageView.setImageBitmap(bitmap);
            // Written before the task is queued, so the background code and later conversions use
            // the scale that matches the displayed bitmap.
            finalMatrixSize = sizeMatrix;

            ExecutorHolder.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Detection runs only in selection mode, only with a Mat, and not for article
                    // correction. The primary stage uses model section 0 and other stages use 1.
                    // Message 2 is posted whether or not detection ran, so the buttons appear
                    // either way.
                    if ((!needDraw) && mat != null && !CameraActivity.TYPE_ARTICLE_CORRECT.equals(flag)) {
                        if (Discipline.getSchoolStage().equals("primary")) {
                            count = checkMatTopic(mat, finalMatrixSize, 0);
                        } else {
                            count = checkMatTopic(mat, finalMatrixSize, 1);
                        }
                        Handler currentHandler = handler;
                        if (currentHandler != null) {
                            currentHandler.sendEmptyMessage(1);
                        }
                    }
                    Handler currentHandler = handler;
                    if (currentHandler != null) {
                        currentHandler.sendMessage(currentHandler.obtainMessage(2, Integer.valueOf(count)));
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while scaling is logged and shown as a toast with the exception's
            // message.
            Log.e("DaldeRa", "exception", e);
            CommonUtils.showToast(this, e.getMessage());
        }
    }

    /**
     * 将检测结果平移到视图坐标后交给 surface 绘制，targetIndex 为 -1 时全部替换
     *
     * @param showList
     */
    private void showFullDrawFrame(List<Map<String, List<List<Point>>>> showList, int targetIndex) {
        // Skipped after destroy. Points are shifted in place by the centring offset, so the
        // caller's lists end up in view coordinates.
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                double originX = (cropImageView.getWidth() - bitmap.getWidth()) / 2.0;
                double originY = (cropImageView.getHeight() - bitmap.getHeight()) / 2.0;
                for (Map<String, List<List<Point>>> item : showList) {
                    List<String> item_keys = new ArrayList<>(item.keySet());
                    for (int i = 0; i < item_keys.size(); i++) {
                        List<List<Point>> loc = item.get(item_keys.get(i));
                        for (List<Point> list : loc) {
                            for (Point point : list) {
                                point.x += originX;
                                point.y += originY;
                            }
                        }
                    }
                }
                if (targetIndex == -1) {
                    cropLineSurfaceView.setAnswers(showList);
                } else {
                    cropLineSurfaceView.setAnswerAt(showList, targetIndex);
                }
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
        });
    }


    /**
     * Runs the topic model on the calling thread and returns the box count. Boxes are copied
     * before scaling so the model's own lists stay unchanged. They are only scaled here;
     * showDrawFrame adds the centring offset on the UI thread.
     */
    private int checkMatTopic(Mat mat, double finalMatrixSize, int section) {
        int result = 0;
        if (mat != null) {
            List<List<Point>> tempList = PythonModelUtil.detectionTopic(mat, section);
            if (tempList == null) { //检测失败,显示整图选框供手动选题
                initCropBoxView();
                return 0;
            }
            List<List<Point>> cloneList = new ArrayList<List<Point>>();
            for (List<Point> item : tempList) {
                List<Point> clone = new ArrayList<>();
                for (Point point : item) {
                    clone.add(new Point(point.x, point.y));
                }
                cloneList.add(clone);
            }
            if (finalMatrixSize != 1) {
                for (List<Point> item : cloneList) {
                    for (Point point : item) {
                        point.x *= finalMatrixSize;
                        point.y *= finalMatrixSize;
                    }
                }
            }
            showDrawFrame(cloneList);
            Log.d(TAG, "tempList   " + cloneList.size());
            result = cloneList.size();
        }
        return result;
    }

    /**
     * Runs the primary-stage full parse on the Mat and also stores the result in BitmapCache.
     * Returns null when mat is null.
     */
    private JSONObject checkMatFull(Mat mat, double finalMatrixSize) {
        JSONObject result = null;
        if (mat != null) {
            result = PythonModelUtil.detectionResultParseForPrimary(mat);
            BitmapCache.addJson(result);
        }
        return result;
    }

    /**
     * 将题目框平移到视图坐标后初始化 surface 的选框
     *
     * @param tempList
     */
    private void showDrawFrame(List<List<Point>> tempList) {
        // Skipped after destroy. The corners of the displayed bitmap in view coordinates are
        // passed as the board bounds, together with the shifted boxes and the crop info label.
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                double originX = (cropImageView.getWidth() - bitmap.getWidth()) / 2.0;
                double originY = (cropImageView.getHeight() - bitmap.getHeight()) / 2.0;
                for (List<Point> item : tempList) {
                    for (Point point : item) {
                        point.x += originX;
                        point.y += originY;
                    }
                }
                Point leftUp = new Point(originX, originY);
                Point rightBottom = new Point(originX + bitmap.getWidth(), originY + bitmap.getHeight());
                cropLineSurfaceView.initBoard(leftUp, rightBottom, tempList, findViewById(ViewIds.tv_crop_info));
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
        });
    }

    /**
     * Parses the vision response: each suite may hold sections, and each section may hold a
     * sectionloc. Sections with no sectionloc or with fewer than four values are skipped, and
     * getInt truncates fractions. Values are taken as original pixels and scaled:
     * [100,200,500,400] at 0.36 gives corners (36,72), (180,72), (180,144), (36,144).
     */
    private void drawFrameFromBackend(JSONArray result) {
        try {
            List<List<Point>> sections = new ArrayList<>();
            for (int idx = 0; idx < result.length(); idx++) {
                JSONObject item = result.getJSONObject(idx);
                if (item.has("sections")) {
                    JSONArray propSections = item.getJSONArray("sections");
                    for (int propIdx = 0; propIdx < propSections.length(); propIdx++) {
                        List<Point> loc = new ArrayList<>();
                        JSONObject propItem = propSections.getJSONObject(propIdx);
                        if (propItem.has("sectionloc")) {
                            JSONArray sectionLoc = propItem.getJSONArray("sectionloc");
                            // sectionloc 为 [left, top, right, bottom]，转成顺时针四个角点
                            if (sectionLoc.length() >= 4) {
                                loc.add(new Point(sectionLoc.getInt(0), sectionLoc.getInt(1)));
                                loc.add(new Point(sectionLoc.getInt(2), sectionLoc.getInt(1)));
                                loc.add(new Point(sectionLoc.getInt(2), sectionLoc.getInt(3)));
                                loc.add(new Point(sectionLoc.getInt(0), sectionLoc.getInt(3)));
                            }
                        }
                        if (loc.size() > 0) {
                            sections.add(loc);
                        }
                    }
                }
            }
            if (finalMatrixSize != 1.0f) {
                for (List<Point> item : sections) {
                    for (Point point : item) {
                        point.x *= finalMatrixSize;
                        point.y *= finalMatrixSize;
                    }
                }
            }
            int sectionCount = sections.size();
            showDrawFrame(sections);
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * true leaves straight for the error book screen; false asks for retake confirmation first.
     */
    private void goBack(boolean goToBookHome) {
        if (goToBookHome) {
            goErrorBookActivity();
        } else {
            showAlterDialog();
        }
    }

    private void goErrorBookActivity() {
        // Cached bitmaps and the cached Mat are freed before finishing, so the image memory is
        // released along with this screen.
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
        finish();
    }

    private void goCameraActivity() {
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
        // A head photo picked from the album simply finishes. Every other path reopens the camera
        // with uuid, flag and errorSubject, and adds number when the caller supplied it.
        if (CameraActivity.TYPE_USER_HEAD_SCULPTURE.equals(flag) && "album".equals(type)) {
            finish();
        } else {
            if (getIntent().getStringExtra("number") != null) {
                Intent intent = new Intent(this, CameraActivity.class);
                String flagExtra = getIntent().getStringExtra("flag");
                intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                intent.putExtra("flag", flagExtra);
                intent.putExtra("errorSubject", errorSubject);
                String num = getIntent().getStringExtra("number");
                intent.putExtra("number", num);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, CameraActivity.class);
                String flagExtra = getIntent().getStringExtra("flag");
                intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                intent.putExtra("flag", flagExtra);
                intent.putExtra("errorSubject", errorSubject);
                startActivity(intent);
                finish();
            }
        }
    }

    private void showAlterDialog() {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so back presses and outside touches do not close it; one of the
                // two buttons has to be tapped.
                dialog = new AppDialog(CropErrorBookActivity.this, StyleIds.DIALOG_STYLE);
                 {
                    dialog.setCancelable(false);
                    dialog.setContentView(LayoutIds.dialog_confirm_crop);
                    TextView tipText = (TextView) dialog.findViewById(ViewIds.tv_dialog_message);
                    TextView cancelText = (TextView) dialog.findViewById(ViewIds.tv_dialog_cancel);
                    TextView okText = (TextView) dialog.findViewById(ViewIds.tv_dialog_confirm);
                    tipText.setText("确认重拍吗？");
                    cancelText.setText("取消");
                    okText.setText("确认");
                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            if (id == ViewIds.btn_dialog_cancel) {
                                dialog.dismiss();
                            } else if (id == ViewIds.btn_dialog_confirm) {
                                // Confirming the retake dismisses the dialog first, then frees the
                                // caches and leaves through goCameraActivity.
                                dialog.dismiss();
                                goCameraActivity();
                            }
                        }
                    };
                    dialog.findViewById(ViewIds.btn_dialog_cancel).setOnClickListener(listener);
                    dialog.findViewById(ViewIds.btn_dialog_confirm).setOnClickListener(listener);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable tip with the given text. The button and the close icon both do
     * nothing but dismiss it.
     */
    private void errorDialogShow(String text) {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                Dialog dialog = new AppDialog(CropErrorBookActivity.this, StyleIds.DIALOG_STYLE);
                 {
                    dialog.setContentView(LayoutIds.dialog_error_tip);
                    dialog.setCancelable(false);
                    dialog.findViewById(ViewIds.tv_dialog_message).setVisibility(View.VISIBLE);
                    ((TextView) dialog.findViewById(ViewIds.tv_dialog_message)).setText(text);
                    ((TextView) dialog.findViewById(ViewIds.tv_dialog_button)).setText("返回");
                    ((ImageView) dialog.findViewById(ViewIds.iv_dialog_icon)).setImageResource(DrawableIds.ic_dialog_tip);
                    View.OnClickListener listener = v -> dialog.dismiss();
                    dialog.findViewById(ViewIds.btn_dialog_button).setOnClickListener(listener);
                    dialog.findViewById(ViewIds.iv_dialog_close).setOnClickListener(listener);
                    dialog.show();
                }
            } catch (Exception e) {
                Log.w("DaldeRa", "swallowed Exception", e);
            }
        });
    }

    /**
     * Sets the surface bounds to the displayed bitmap without adding boxes. It runs when detection
     * returns null, so the user can add boxes by hand, and before each manual add.
     */
    private void initCropBoxView() {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                double originX = (cropImageView.getWidth() - bitmap.getWidth()) / 2.0;
                double originY = (cropImageView.getHeight() - bitmap.getHeight()) / 2.0;
                Point leftUp = new Point(originX, originY);
                Point rightBottom = new Point(originX + bitmap.getWidth(), originY + bitmap.getHeight());
                cropLineSurfaceView.setupView(leftUp, rightBottom, findViewById(ViewIds.tv_crop_info));
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
        });
    }

    /**
     * Crop mode stores the compressed cropped region. Selection mode stores the whole
     * originalBitmap, from which the selected regions are cut later.
     */
    private void save() {
        if (needDraw) {
            BitmapCache.addBitmap(BitmapCache.compressToLimit(cropImageView.getCroppedImage()));
        } else {
            BitmapCache.addBitmap(originalBitmap);
        }
        // In the camera flow the add starts only when no add is running. Outside that flow the
        // screen hands over to CameraActivity with number "two" and finishes.
        if (AppConfig.isCameraFlow) {
            if (AppConfig.isErrorBookEnabled) {
                if (addErrorIng) {
                    addErrorBookMethod();
                } else {
                    CommonUtils.showToast(this,"错题加入中，请稍等");
                }

            }
        } else {
            Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
            intent.putExtra("number", "two");
            startActivity(intent);
            finish();
        }
    }

    private void addErrorBookMethod() {
        // addErrorIng stays false while this method runs and is set to true again at its end.
        addErrorIng = false;
        // Selected boxes are copied before conversion so the surface's own points keep their view
        // coordinates.
        LinkedHashSet<List<Point>> onTapErrorBookBox = cropLineSurfaceView.getPitchOnTopicBoxList();
        if (onTapErrorBookBox != null && onTapErrorBookBox.size() != 0) {
            List<List<Point>> ocrPointLists = new ArrayList<>();
            for (List<Point> item : onTapErrorBookBox) {
                List<Point> temp = new ArrayList<>();
                for (Point x : item) {
                    temp.add(new Point(x.x, x.y));
                }
                ocrPointLists.add(temp);
            }
            // Conversion to original pixels: subtract the centring offset, then divide by the
            // scale unless it is 1.
            double originX = (cropImageView.getWidth() - bitmap.getWidth()) / 2.0;
            double originY = (cropImageView.getHeight() - bitmap.getHeight()) / 2.0;
            for (List<Point> points : ocrPointLists) {
                for (Point point : points) {
                    point.x -= originX;
                    point.y -= originY;
                }
            }
            if (finalMatrixSize != 1) {
                for (List<Point> points : ocrPointLists) {
                    for (Point point : points) {
                        point.x = point.x / finalMatrixSize;
                        point.y = point.y / finalMatrixSize;
                    }
                }
            }
            // Regions are cut from the full-resolution originalBitmap, not from the scaled display
            // copy.
            List<Bitmap> cropimages = RegionCropper.cropRegions(ocrPointLists, originalBitmap);
            List<ImageBean> dataList = new ArrayList<>();
            if (cropimages != null) {
                for (int idx = 0; idx < cropimages.size(); idx++) {
                    ImageBean item = new ImageBean();
                    Bitmap image = cropimages.get(idx);
                    // title carries the base64 text with newlines removed. colors holds left, top,
                    // right and bottom, taken from corners 0 and 2 and truncated to int;
                    // addCilckedMethod and drawFrameFromBackend create those corners as top-left
                    // and bottom-right.
                    item.title = ImageCodec.bitmapToBase64(image).replaceAll("\\n", "");
                    item.bitmap = image;
                    List<Point> loc = ocrPointLists.get(idx);
                    if (loc != null && loc.size() >= 4) {
                        Point leftUp = loc.get(0), rightBottom = loc.get(2);
                        item.colors = new int[]{(int) leftUp.x, (int) leftUp.y, (int) rightBottom.x, (int) rightBottom.y};
                    }
                    dataList.add(item);
                }
            }
            dialogShow = new ErrorLabelDialog();
            // The stored vision response, if getPageMatInfo saved one, is passed along with the
            // regions.
            dialogShow.showWithData(this, dataList, visionJson, imgWait, "crop", errorSubject);

        } else {
            // With no box selected, crop mode sends BitmapCache's bitmap list without vision data,
            // and selection mode shows an error tip instead.
            if (needDraw) {
                List<Bitmap> cropimages = BitmapCache.getBitmapList();
                List<ImageBean> dataList = new ArrayList<>();
                if (cropimages != null) {
                    for (int idx = 0; idx < cropimages.size(); idx++) {
                        ImageBean item = new ImageBean();
                        Bitmap image = cropimages.get(idx);
                        item.title = ImageCodec.bitmapToBase64(image).replaceAll("\\n", "");
                        item.bitmap = image;
                        dataList.add(item);
                    }
                }
                dialogShow = new ErrorLabelDialog();
                dialogShow.showWithData(this, dataList, null, imgWait, "crop", errorSubject);
            } else {
                errorDialogShow("当前未选中任何题目,请点击选中题目,再进行下一步操作");
            }
            // Message 3 hides the loading animation started by the save click; in the other branch
            // imgWait is handed to the dialog.
            handler.sendEmptyMessage(3);
        }
        addErrorIng =true;
    }

    @Override
    public void pitchUp(int count) {
        // Both selection callbacks ignore their argument and refresh the counter and the delete
        // button from the surface's current count, via message 4 on the main looper.
        handler.sendEmptyMessage(4);
    }

    @Override
    public void unselected() {
        handler.sendEmptyMessage(4);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the activity's default onKeyDown handling is
        // skipped for every key.
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "a Test is onNewIntent()........");
        super.onNewIntent(intent);
        // A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP finishes this screen instead of reusing it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }


    /**
     * Scales by rate, then rotates by degrees about half the source size. createBitmap sizes the
     * result to the transformed bounds and leaves the source untouched.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, float rate, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        matrix.postRotate(degrees, (bitmap.getWidth()) / 2, (bitmap.getHeight()) / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // The bitmap is rotated about its centre with filtering. createBitmap sizes the result to
        // the rotated bounds, so a 3000x4000 input comes back 4000x3000. The input is recycled
        // unless BitmapCache still holds it, so callers must replace their reference with the result.
        matrix.postRotate(degrees, (bitmap.getWidth()) / 2, (bitmap.getHeight()) / 2);
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap != BitmapCache.getCurrentBitmap()) {
            bitmap.recycle();
        }
        return tempBitmap;
    }

    /**
     * Uploads originalBitmap as base64 to the vision service with the discipline fixed to math and
     * the school stage set to 1 for primary or 2 otherwise, plus the slice JSON when one is given.
     * The busy state and loading animation are set on the UI thread while the request is built on
     * the calling thread.
     */
    private void getPageMatInfo(JSONObject result) {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            addErrorIng = false;
            Toast.makeText(context, "正在检测图片中的题目信息，请稍候", Toast.LENGTH_LONG).show();
            imgWait.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().override(300, 300).load(DrawableIds.loading).centerCrop().into(imgWait);
        });
        try {
            JSONObject body = new JSONObject();
            body.put("imageBase64", ImageCodec.bitmapToBase64(originalBitmap).replaceAll("\\n", ""));
            body.put("discipline", "math");
            body.put("schoolstage", Discipline.getSchoolStage().equals("primary") ? 1 : 2);
            if (result != null)
                body.put("sliceinfojson", result);

            // Both callbacks set addErrorIng back before the destroy check, so the flag is
            // restored even when the screen is gone. A failure asks the user to add boxes by hand.
            ApiClient.post(context, "/uni/v3/edu/perceive/vision", body, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String errorMessage) {
                    addErrorIng = true;
                    Log.e(TAG, "onFailure: " + errorMessage);
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        CommonUtils.showToast(CropErrorBookActivity.this, "请手动增加题目选取");
                        imgWait.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onSuccess(Object response) {
                    addErrorIng = true;
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> imgWait.setVisibility(View.GONE));
                    if (response instanceof JSONObject) {
                        JSONObject result = (JSONObject) response;
                        Log.e(TAG, "onResponse: " + result.toString());
                        // The response is kept in visionJson for addErrorBookMethod, and its
                        // suites are drawn as boxes.
                        visionJson = result;
                        try {
                            if (result.has("suites"))
                                drawFrameFromBackend(result.getJSONArray("suites"));
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    @Override
    public void onErrorBookSaved() {
    }

    /**
     * Message 3 hides the wait animation so the user can try again.
     */
    @Override
    public void onErrorBookAddFailed() {
        CommonUtils.showToast(this, "加入失败，请稍后再试");
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onErrorBookNetworkError() {
        // Message 0 opens the tip dialog.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
