/*
 * Shows a photo taken from a file path or from BitmapCache, scales it to fit the crop view, and
 * runs the PythonModelUtil detectors on background threads to draw topic and answer boxes on a
 * transparent overlay. Work starts only after both the bitmap is ready and the window first gains
 * focus, and it runs once; rotating builds a new bitmap and mat and calls manipulatePicture again.
 * Background results reach the UI thread as MyHandler messages, which reveal the menus and set the
 * selected-topic count. Points are kept in image pixels for the detectors and in view pixels for
 * the overlay: they are multiplied by finalMatrixSize and shifted by the centering offset of the
 * displayed bitmap, and the reverse when reading edited boxes back. Saving pushes the bitmap, and
 * the detection JSON where there is one, into BitmapCache, then either returns to CameraActivity
 * for another page or opens a correction screen.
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
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.camera.Components.CropBoxSurfaceView;
import com.ralvirix.camera.crop.view.CropImageView;
import com.ralvirix.common.CommonData.Discipline;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil;

import com.bumptech.glide.Glide;

import lib.base.common.AppDialog;
import app.image.BitmapCache;
import app.image.MatrixCache;
import app.ui.TipDialog;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;

import app.core.res.R;
import base.app.util.ExecutorHolder;
import app.edu.floatmenu.FloatMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Also acts as the overlay's SelectionListener: pitchUp and unselected switch the delete icon
 * between its selected and normal images.
 */
public class CropActivity extends AppCompatActivity implements ComponentCallbacks2, CropBoxSurfaceView.SelectionListener {

    private final String TAG = CropActivity.class.getSimpleName();
    // 裁剪框
    public ImageView iv_addSelection;
    public ImageView iv_deleteSelection;
    public ImageView iv_rotate_button;
    /**
     * Set to this in onCreate and passed to Glide when the loading animation is shown.
     */
    private Context context;
    private Dialog dialog;
    private CropImageView cropImageView;
    private TextView tv_selected_topic;
    /**
     * cropLineSurfaceView：画点、线
     *
     */
    private CropBoxSurfaceView cropLineSurfaceView;
    /**
     * The scaled bitmap on screen; its width and height fix the centering offset used by every
     * view-to-image conversion.
     */
    private Bitmap bitmap;
    private ImageView saveButton;
    private LinearLayout menuLayout;
    private ImageView cancelSaveButton;
    private ImageView img_back;
    private LinearLayout rotateButton;
    /**
     * imgWait：图片加载图
     */
    private ImageView imgWait;
    /**
     * 裁剪线绘制完成
     */
    private boolean lineDrawOk = false;
    /**
     * 是否直接画题框
     */
    public boolean needDraw;
    /**
     * Unscaled source image; a rotation replaces it, and save hands it on as is when needDraw is
     * false.
     */
    private Bitmap originalBitmap;
    /**
     * Volatile flags; each one can become true first, so maybeManipulatePicture needs both before
     * it starts.
     */
    private volatile boolean bitmapReady = false;
    private volatile boolean viewLaidOut = false;
    /**
     * Set to null in onDestroy, so background tasks copy it to a local and check it before
     * sending.
     */
    public MyHandler handler;
    /**
     * Replaced by the "flag" extra, which may be null; every comparison calls equals on the
     * constant, so a null value matches nothing.
     */
    private String flag = "";
    private String type;
    private float degrees = 0;
    /**
     * Image matrix read by the detectors, either taken from MatrixCache or built by editPhoto
     * after a rotation.
     */
    private Mat mat;
    /**
     * True only once editPhoto has made the mat; editPhoto and onDestroy call release() only while
     * this is true.
     */
    private boolean matOwned = false;
    /**
     * True while originalBitmap is the one taken from BitmapCache.
     */
    private boolean originalCached = false;
    private JSONObject visionJson = null;
    /**
     * Ratio of displayed pixels to original pixels, at most 1.0; confirmUpdateClickedMethod
     * divides by it to get back to image pixels.
     */
    private double finalMatrixSize;
    /**
     * Number of topics reported as selected; message 2 sets it, adding a box raises it by one, and
     * deleting one lowers it without going below zero.
     */
    private int pitchOnTopic = 0;
    /**
     * Made on the first message 2 and reused afterwards.
     */
    private FloatMenu floatMenu = null;
    /**
     * Passed on to FastCorrectActivity only when not empty.
     */
    private String primaryBundle = null;

    /**
     * onClickListener：点击监听事件
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.save) {
                // save runs only when isFastClick returns false, so a second tap close behind the
                // first is dropped.
                if (!CommonUtils.isFastClick()) {
                    // The loading GIF stays on screen until handler message 3 hides it.
                    imgWait.setVisibility(View.VISIBLE);
                    Glide.with(context).asGif().override(300, 300).load(R.drawable.loading).centerCrop().into(imgWait);
                    save();
                }
            } else if (id == R.id.cancelSave) {
                // The cancel button asks for confirmation before retaking, while the back image
                // closes the screen at once.
                goBack(false);
            } else if (id == R.id.img_back) {
                goBack(true);
            } else if (id == R.id.iv_rotate_button) {
                rotatePhoto();
            } else if (id == R.id.iv_deleteSelection) {
                deleteCilckedMethod();
            } else if (id == R.id.iv_addSelection) {
                addCilckedMethod();
            }
        }
    };

    /**
     * 检测试卷并返回题目个数
     * @param mat Mat对象（原图）
     * @param finalMatrixSize 原图放缩到系统处理的倍数
     * @return 返回试卷中题目数量
     */
    private int checkMatTopic(Mat mat, double finalMatrixSize) {
        // Returns the number of topics detected, which manipulatePicture passes on in message 2;
        // it is 0 when mat is null or detection returns null.
        int result = 0;
        if (mat != null) {
            // 试卷题目个数检测
            List<List<Point>> topicOcrPointsList = PythonModelUtil.detectionTopic(mat, 1);
            if (topicOcrPointsList == null) {
                // The stored results restart empty, so a save hands on only the boxes added by hand.
                PythonModelUtil.detectionFull(mat, new ArrayList<>(), -1);
                // Gives the overlay the bitmap's bounds with no boxes, so the user can still add
                // boxes by hand.
                initCropBoxView();
                return result;
            }
            result = topicOcrPointsList.size();
            // Makes a deep copy because showDrawFrame scales and offsets points in place, while
            // detectionFull needs the original points in image pixels.
            List<List<Point>> copyTopicOcrPointsList = new ArrayList<>();
            for (List<Point> topicOcrPoints : topicOcrPointsList) {
                List<Point> copyTopicOcrPoints = new ArrayList<>();
                for (Point topicOcrPoint : topicOcrPoints) {
                    copyTopicOcrPoints.add(new Point(topicOcrPoint.x, topicOcrPoint.y));
                }
                copyTopicOcrPointsList.add(copyTopicOcrPoints);
            }
            // Moves the copy into displayed-bitmap pixels; for example a 2000-px-wide image shown
            // 1000 px wide gives 0.5, so x = 400 becomes 200 before showDrawFrame adds the
            // centering offset.
            if (finalMatrixSize != 1) {
                for ( List<Point> topicOcrPoints : copyTopicOcrPointsList) {
                    for (Point ocrPoint : topicOcrPoints) {
                        ocrPoint.x *= finalMatrixSize;
                        ocrPoint.y *= finalMatrixSize;
                    }
                }
            }
            // 绘制试卷题目边框
            showDrawFrame(copyTopicOcrPointsList);
            // 完整切图检测
            detectionFull(mat, topicOcrPointsList, finalMatrixSize);
        }
        return result;
    }

    /**
     * 完整切图及检测
     * @param mat Mat对象（原图）
     * @param topicOcrPointsList 试卷个题目的OCR点列表
     * @param finalMatrixSize 原图放缩到系统处理的倍数
     */
    private void detectionFull(Mat mat, List<List<Point>> topicOcrPointsList, double finalMatrixSize) {
        // 切图、检测
        List<Map<String, List<List<Point>>>> fullModels = PythonModelUtil.detectionFull(mat, topicOcrPointsList, -1);
        // With no result the overlay keeps the topic boxes and shows no answers.
        if (fullModels == null) {
            return;
        }
        // 按图片缩放比例同步OCR坐标
        for (Map<String, List<List<Point>>> fullModel : fullModels) {
            List<String> labels = new ArrayList<>(fullModel.keySet());
            for (String label : labels) {
                List<List<Point>> ocrPointsList = fullModel.get(label);
                if (!ocrPointsList.isEmpty()) {
                    for (List<Point> ocrPoints : ocrPointsList) {
                        for (Point ocrPoint : ocrPoints) {
                            ocrPoint.x *= finalMatrixSize;
                            ocrPoint.y *= finalMatrixSize;
                        }
                    }
                }
            }
        }
        // 绘制OCR
        showFullDrawFrame(fullModels, -1);
    }

    /**
     * Static with a weak reference, so queued messages don't keep a closed activity alive;
     * messages whose activity is gone are dropped.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<CropActivity> content;

        private MyHandler(CropActivity content) {
            // Bound to the main looper, so handleMessage may touch views even though the messages
            // are sent from executor threads.
            super(content.getMainLooper());
            this.content = new WeakReference<>(content);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CropActivity content = this.content.get();
            if (content != null) {
                switch (msg.what) {
                    // Message 0 only builds a TipDialog; nothing in this activity sends it.
                    case 0:
                        new TipDialog(content);
                        break;
                    // Sent after a scan, so menuLayout appears only when detection actually ran.
                    case 1:
                        content.menuLayout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // obj is the boxed Integer count from manipulatePicture, turned into text
                        // and parsed back.
                        String tipString = String.valueOf(msg.obj);
                        try {
                            // If parsing fails the error is logged and pitchOnTopic keeps its old
                            // value, but the label still shows the text.
                            content.pitchOnTopic = Integer.valueOf(tipString);
                        } catch (Exception e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                        content.tv_selected_topic.setText(content.getSpannableString(tipString));
                        content.saveButton.setVisibility(View.VISIBLE);
                        content.cancelSaveButton.setVisibility(View.VISIBLE);
                        // 裁剪线绘制成功后才出现的菜单
                        content.img_back.setVisibility(View.VISIBLE);
                        if (!AppConfig.hideRotateButton) {
                            content.iv_rotate_button.setVisibility(View.VISIBLE);
                        }
                        // 作文批改或直接画题框时，不显示旋转按钮
                        if (CameraActivity.TYPE_ARTICLE_CORRECT.equals(content.flag) || content.needDraw) {
                            content.rotateButton.setVisibility(View.INVISIBLE);
                        } else {
                            if (Discipline.getPeriod().equals("middle")) {
                                content.rotateButton.setVisibility(View.VISIBLE);
                            }
                            if (Discipline.getPeriod().equals("primary")) {
                                if (AppConfig.primaryRotateEnabled) {
                                    content.rotateButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // 浮动菜单
                        if (content.floatMenu == null) {
                            content.floatMenu = new FloatMenu(content);
                            content.floatMenu.show();
                        } else {
                            content.floatMenu.show();
                        }
                        break;
                    // Hides the loading image shown by a save tap.
                    case 3:
                        content.imgWait.setVisibility(View.GONE);
                        break;
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getData must run before initView, because initView reads needDraw and initBitmap reads
        // the intent; the handler is made first so background work can report back.
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        setContentView(R.layout.activity_crop);
        handler = new MyHandler(this);
        context = this;
        getData();
        initView();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * 检测图层
     * @param mat Mat对象（原图）
     * @param finalMatrixSize 原图放缩到系统处理的倍数
     * @return 检测结果json对象，mat为空时返回null
     */
    private JSONObject checkMatFull(Mat mat, double finalMatrixSize) {
        if (mat == null) {
            return null;
        }
        // 试卷检测
        JSONObject fullJsonObject = PythonModelUtil.detectionResultParseForPrimary(mat);
        // A rerun (after a rotation) replaces this page's earlier result: the saved pages keep one each.
        List<JSONObject> jsonList = BitmapCache.getJsonList();
        // Keeps one JSON entry per saved bitmap: with 2 bitmaps saved and 3 entries left from an
        // earlier run of this page, one is removed before the new one is added, leaving 3.
        while (jsonList.size() > BitmapCache.getBitmapList().size()) {
            jsonList.remove(jsonList.size() - 1);
        }
        BitmapCache.addJson(fullJsonObject);
        return fullJsonObject;
    }


    /**
     * 根据文件路径获取图片
     */
    private void initBitmap() {
        // An empty path selects the cached bitmap; any other value is decoded from that file.
        String path;
        path = getIntent().getStringExtra("imagePath");
        if ("".equals(path)) {
            // With a "type" extra both the bitmap and the mat come from the caches; without one
            // mat stays null, so manipulatePicture skips detection.
            if (getIntent().hasExtra("type")) {
                originalBitmap = BitmapCache.getCurrentBitmap();
                originalCached = true;
                mat = MatrixCache.getMatrix();
                // Not owned: editPhoto must not call release() on this mat.
                matOwned = false;
            } else {
                mat = null;
                matOwned = false;
            }
            // Ready at once, but maybeManipulatePicture still waits for viewLaidOut.
            bitmapReady = true;
            maybeManipulatePicture();
        } else {
            // Decoding runs on the executor, and the result is applied on the UI thread only if
            // the activity is still alive.
            ExecutorHolder.getExecutor().execute(() -> {
                // If decoding returns null, manipulatePicture returns early, and because
                // lineDrawOk is already true it is not tried again.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                runOnUiThread(() -> {
                    if (!isFinishing() && !this.isDestroyed()) {
                        originalBitmap = bitmap;
                        bitmapReady = true;
                        maybeManipulatePicture();
                    }
                });
            });
        }
    }

    /**
     * 初始化试题检测框
     */
    private void initCropBoxView() {
        // Called both from the detection thread and from addCilckedMethod on the UI thread, so the
        // view work is posted with runOnUiThread.
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                // Offset of a centered bitmap inside the view: a 1080x1600 view showing a
                // 1000x1500 bitmap gives (40, 50), and the bounds passed on are (40, 50) to (1040,
                // 1550).
                double viewPointX = (cropImageView.getWidth() - this.bitmap.getWidth()) / 2.0;
                double viewPointY = (cropImageView.getHeight() - this.bitmap.getHeight()) / 2.0;
                Point topLeftOcrPoint = new Point(viewPointX, viewPointY);
                Point bottomRightOcrPoint = new Point(viewPointX + this.bitmap.getWidth(), viewPointY + this.bitmap.getHeight());
                cropLineSurfaceView.initView(
                        topLeftOcrPoint,
                        bottomRightOcrPoint,
                        (TextView) findViewById(R.id.textInfo)
                );
            } catch (Exception e1) {
                // Any failure, such as bitmap still being null, is logged and leaves the overlay
                // unchanged.
                Log.e("DaldeRa", "exception", e1);
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Runs before the views are looked up; in the cached case maybeManipulatePicture is called
        // here but does nothing, since viewLaidOut is still false.
        initBitmap();
        imgWait = findViewById(R.id.img_wait);
        img_back = findViewById(R.id.img_back);
        iv_rotate_button = findViewById(R.id.iv_rotate_button);
        tv_selected_topic = findViewById(R.id.tv_selected_topic);
        cropImageView = findViewById(R.id.cropImageView);
        iv_deleteSelection = findViewById(R.id.iv_deleteSelection);
        iv_addSelection = findViewById(R.id.iv_addSelection);

        cropImageView.setNeedDrawOther(needDraw);
        cropLineSurfaceView = findViewById(R.id.sfv_crop_boxes);
        // Draws the surface above the window with a transparent format, so the image shows through
        // beneath the boxes.
        cropLineSurfaceView.setZOrderOnTop(true);
        cropLineSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        LinearLayout scanMenu = findViewById(R.id.menuScan);
        saveButton = findViewById(R.id.save);
        menuLayout = findViewById(R.id.menuLayout);
        cancelSaveButton = findViewById(R.id.cancelSave);
        // In direct-draw mode the overlay and scan menu are hidden and save and cancel show at
        // once; save then takes the region cropped in cropImageView.
        if (needDraw) {
            saveButton.setVisibility(View.VISIBLE);
            cropLineSurfaceView.setVisibility(View.GONE);
            scanMenu.setVisibility(View.GONE);
            cancelSaveButton.setVisibility(View.VISIBLE);
        }
        rotateButton = findViewById(R.id.rotate_ll);
        saveButton.setOnClickListener(onClickListener);
        cancelSaveButton.setOnClickListener(onClickListener);
        iv_rotate_button.setOnClickListener(onClickListener);
        iv_deleteSelection.setOnClickListener(onClickListener);
        iv_addSelection.setOnClickListener(onClickListener);
        img_back.setOnClickListener(onClickListener);
        // Registers this activity so selection changes reach pitchUp and unselected.
        cropLineSurfaceView.setSelectionState(this);
    }

    /**
     * 显示图片切题框
     * @param topicOcrPointsList 单个试题的OCR点列表
     */
    private void showDrawFrame(final List<List<Point>> topicOcrPointsList) {
        // 判断该activity是否被销毁
        if (this.isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            try {
                double viewPointX = (cropImageView.getWidth() - this.bitmap.getWidth()) / 2.0;
                double viewPointY = (cropImageView.getHeight() - this.bitmap.getHeight()) / 2.0;
                for (List<Point> topicOcrPoints : topicOcrPointsList) {
                    for (Point ocrPoint : topicOcrPoints) {
                        // Shifts the points in place from bitmap pixels to view pixels;
                        // checkMatTopic passes its own copy, so its detector input is left
                        // untouched.
                        ocrPoint.x += viewPointX;
                        ocrPoint.y += viewPointY;
                    }
                }
                Point topLeftOcrPoint = new Point(viewPointX, viewPointY);
                Point bottomRightOcrPoint = new Point(viewPointX + this.bitmap.getWidth(), viewPointY + this.bitmap.getHeight());
                cropLineSurfaceView.setup(
                        topLeftOcrPoint,
                        bottomRightOcrPoint,
                        topicOcrPointsList,
                        (TextView) findViewById(R.id.textInfo)
                );
            } catch (Exception e1) {
                Log.e("DaldeRa", "exception", e1);
            }
        });
    }

    /**
     * Shifts answer points into view pixels and hands them to the overlay; index -1 replaces all
     * answers, and any other index updates that one topic.
     */
    private void showFullDrawFrame(List<Map<String, List<List<Point>>>> fullModels, int index) {
        // 判断activity是否被销毁
        if (isDestroyed()) {
            return;
        }

        runOnUiThread(() -> {
            try {
                double viewPointX = (cropImageView.getWidth() - this.bitmap.getWidth()) / 2.0;
                double viewPointY = (cropImageView.getHeight() - this.bitmap.getHeight()) / 2.0;
                for (Map<String, List<List<Point>>> fullModel : fullModels) {
                    List<String> labels = new ArrayList<>(fullModel.keySet());
                    for (int i = 0; i < labels.size(); i++) {
                        String label = labels.get(i);
                        List<List<Point>> ocrPointsList = fullModel.get(label);
                        for (List<Point> ocrPoints : ocrPointsList) {
                            for (Point ocrPoint : ocrPoints) {
                                ocrPoint.x += viewPointX;
                                ocrPoint.y += viewPointY;
                            }
                        }
                    }
                }
                if (index == -1) {
                    cropLineSurfaceView.setAnswers(fullModels);
                } else {
                    cropLineSurfaceView.updateAnswer(fullModels, index);
                }
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
        });
    }

    /**
     * 加载图片到界面并检测与识别
     */
    private void manipulatePicture() {
        try {
            // Needs the view's real size, which is why this runs only after the window has gained
            // focus.
            int boxWidth = this.cropImageView.getWidth();
            int boxHeight = this.cropImageView.getHeight();
            if (this.originalBitmap == null) {
                return;
            }
            Bitmap originalBitmap = this.originalBitmap;
            final int originalWidth = originalBitmap.getWidth();
            final int originalHeight = originalBitmap.getHeight();
            final double finalMatrixSize;
            // Scales down just enough to fit and never scales up: a 3000x4000 image in a 1080x1600
            // box gives min(0.36, 0.4) = 0.36, and an image smaller than the box keeps 1.0.
            if (originalWidth > boxWidth && originalHeight <= boxHeight) {
                finalMatrixSize = boxWidth / (originalWidth * 1.0);
            } else if (originalHeight > boxHeight && originalWidth <= boxWidth) {
                finalMatrixSize = boxHeight / (originalHeight * 1.0);
            } else if (originalWidth > boxWidth && originalHeight > boxHeight) {
                finalMatrixSize = Math.min(boxWidth / (originalWidth * 1.0), boxHeight / (originalHeight * 1.0));
            } else {
                finalMatrixSize = 1.0;
            }
            Matrix matrix;
            // At scale 1 there is no matrix, and the original bitmap is displayed as it is.
            if (finalMatrixSize != 1) {
                matrix = new Matrix();
                matrix.setScale((float) finalMatrixSize, (float) finalMatrixSize);
            } else {
                matrix = null;
            }
            ExecutorHolder.getExecutor().execute(() -> {
                // 图片处理
                final Bitmap imgZoomBmp = finalMatrixSize != 1 ? Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true) : originalBitmap;
                runOnUiThread(() -> {
                    if (!isFinishing() && !this.isDestroyed()) {
                        this.bitmap = imgZoomBmp;
                        // Only a scaled copy replaces BitmapCache's current bitmap; at scale 1 the
                        // cache is left as it was.
                        if (finalMatrixSize != 1) {
                            BitmapCache.setCurrentBitmap(this.bitmap);
                        }
                        if (this.bitmap != null && !this.bitmap.isRecycled()) {
                            cropImageView.setImageBitmap(this.bitmap);
                        }
                        if (!this.needDraw && !CameraActivity.TYPE_ARTICLE_CORRECT.equals(this.flag)) {
                            Toast.makeText(CropActivity.this, "请稍等一下，正在扫描中。。。", Toast.LENGTH_LONG).show();
                        }
                        // Stored before detection starts, because confirmUpdateClickedMethod reads
                        // it later to map edited boxes back.
                        CropActivity.this.finalMatrixSize = finalMatrixSize;
                        ExecutorHolder.getExecutor().execute(() -> {
                            int result = 0;
                            // Detection is skipped in direct-draw mode, in article mode and when
                            // there is no mat, so result stays 0.
                            if (!this.needDraw && this.mat != null && !CameraActivity.TYPE_ARTICLE_CORRECT.equals(this.flag)) {
                                // The primary period stores a full JSON result and draws nothing
                                // here; other periods draw topic boxes and report their count.
                                if (Discipline.getPeriod().equals("primary")) {
                                    checkMatFull(mat, finalMatrixSize);
                                } else {
                                    result = checkMatTopic(mat, finalMatrixSize);
                                }
                                // Copied to a local because onDestroy may set the field to null on
                                // the UI thread meanwhile.
                                Handler scanHandler = handler;
                                if (scanHandler != null) scanHandler.sendEmptyMessage(1);
                            }
                            Handler resultHandler = handler;
                            // Sent whether or not detection ran, so the save, cancel and back
                            // buttons always appear once this work ends.
                            if (resultHandler != null) resultHandler.sendMessage(resultHandler.obtainMessage(2, result));
                        });
                    }
                });
            });
        } catch (Exception e) {
            // Only exceptions from the synchronous part land here; failures inside the executor
            // tasks are not caught by this block.
            Log.e("DaldeRa", "exception", e);
            CommonUtils.showToast(CropActivity.this, e.getMessage());
        }
    }

    private void maybeManipulatePicture() {
        // lineDrawOk makes this run once; later focus changes do nothing, and a rotation calls
        // manipulatePicture directly.
        if (bitmapReady && viewLaidOut && !lineDrawOk) {
            lineDrawOk = true;
            manipulatePicture();
        }
    }

    /**
     * 图片缩放
     * @param bitmap bitmap
     * @param finalMatrixSize scale
     * @param degrees 角度
     * @return bitmap
     */
    private Bitmap resizeBitmap(Bitmap bitmap, float finalMatrixSize, float degrees) {
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(finalMatrixSize, finalMatrixSize);
        // 按指定角度旋转
        matrix.postRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 图片旋转，原图未在显示且非缓存图时回收原图
     * @param curImage 原图
     * @param degrees 角度
     * @return Bitmap
     */
    private Bitmap rotateBitmap(Bitmap curImage, float degrees) {
        Matrix matrix = new Matrix();
        // 按指定角度旋转
        matrix.postRotate(degrees, curImage.getWidth() / 2, curImage.getHeight() / 2);
        // 得到新的图片
        Bitmap tempBitmap = Bitmap.createBitmap(curImage, 0, 0, curImage.getWidth(), curImage.getHeight(), matrix, true);
        // The source is recycled only when it is neither on screen nor the cached bitmap; at scale
        // 1.0 bitmap and originalBitmap are the same object, so it survives.
        if (!curImage.isRecycled() && curImage != this.bitmap && !originalCached) {
            curImage.recycle();
        }
        return tempBitmap;


    }

    /**
     * 修改照片
     */
    private void editPhoto() {
        // Buttons stay hidden until the rerun detection sends message 2 again.
        iv_rotate_button.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        cancelSaveButton.setVisibility(View.INVISIBLE);
        img_back.setVisibility(View.INVISIBLE);
        Bitmap originalBitmap = this.originalBitmap;
        ExecutorHolder.getExecutor().execute(() -> {
            // Builds an RGB mat from the rotated bitmap off the UI thread and releases the
            // intermediate RGBA mat.
            Mat mat = new Mat();
            Utils.bitmapToMat(originalBitmap, mat);
            Mat matrix = new Mat();
            Imgproc.cvtColor(mat, matrix, Imgproc.COLOR_RGBA2RGB);
            mat.release();
            runOnUiThread(() -> {
                if (!isFinishing() && !this.isDestroyed()) {
                    // Drops the boxes of the old orientation before detection runs again.
                    cropLineSurfaceView.clearCanvas();
                    // Only a mat this activity created gets release(); one taken from MatrixCache is
                    // left to MatrixCache.releaseMatrix.
                    if (matOwned && this.mat != null) this.mat.release();
                    this.mat = matrix;
                    matOwned = true;
                    // Rescales and redetects the rotated image with the new mat.
                    manipulatePicture();
                }
            });
        });
    }

    /**
     * 旋转图片
     */
    private void rotatePhoto() {
        if (originalBitmap == null) {
            return;
        }
        // Disabled until the rotation is applied, so two rotations never run at once on the same
        // bitmap, which rotateBitmap may recycle.
        iv_rotate_button.setEnabled(false);
        Bitmap originalBitmap = this.originalBitmap;
        ExecutorHolder.getExecutor().execute(() -> {
            // Turns the image by 90 degrees on each tap.
            final Bitmap newBitmap = rotateBitmap(originalBitmap, 90);
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    this.originalBitmap = newBitmap;
                    // The rotated bitmap no longer comes from the cache, so a later rotation may
                    // recycle it.
                    originalCached = false;
                    this.iv_rotate_button.setEnabled(true);
                    editPhoto();
                }
            });
        });
    }

    /**
     * 获取数据
     */
    private void getData() {
        Intent intent = getIntent();
        // needDraw defaults to true when the extra is missing.
        needDraw = intent.getBooleanExtra("needDraw", true);
        flag = intent.getStringExtra("flag");
        type = intent.getStringExtra("type");
        primaryBundle = intent.getStringExtra("primaryBundle");
    }

    /**
     * 显示确认重拍dialog
     */
    private void showAlterDialog() {
        // 判断activity是否被销毁
        if (this.isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //创建dialog
                dialog = new AppDialog(CropActivity.this, R.style.CustomDialog);
                // Can't be dismissed by tapping outside; only the two buttons close it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_confirm);
                //初始化控件
                TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
                TextView confim = (TextView) dialog.findViewById(R.id.tv_confirm);
                //赋值
                title.setText("确认重拍吗？");
                cancel.setText("取消");
                confim.setText("确认");
                //设置点击事件
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_cancel) {
                            dialog.dismiss();
                        } else if (id == R.id.btn_confirm) {
                            dialog.dismiss();
                            // Confirming clears both caches and goes back to the camera.
                            goCameraActivity();
                        }
                    }
                };
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
                dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
                dialog.show();
            }
        });
    }

    /**
     * 返回拍照页面
     */
    private void goCameraActivity() {
        // Both caches are cleared before leaving, so the next capture starts empty.
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();

        // An avatar picked from the album just closes this screen; in every other case
        // CameraActivity is opened with uuid and flag, plus number when that extra was given.
        if (CameraActivity.TYPE_USER_HEAD_SCULPTURE.equals(this.flag) && "album".equals(this.type)) {
            finish();
        } else {
            String uuid;
            String number;
            if (getIntent().getStringExtra("number") != null) {
                Intent intent = new Intent(this, CameraActivity.class);
                uuid = getIntent().getStringExtra("uuid");
                String flagExtra = getIntent().getStringExtra("flag");
                intent.putExtra("uuid", uuid);
                intent.putExtra("flag", flagExtra);
                number = getIntent().getStringExtra("number");
                intent.putExtra("number", number);
                startActivity(intent);
                this.finish();
            } else {
                Intent intent = new Intent(this, CameraActivity.class);
                uuid = getIntent().getStringExtra("uuid");
                String flagExtra = getIntent().getStringExtra("flag");
                intent.putExtra("uuid", uuid);
                intent.putExtra("flag", flagExtra);
                startActivity(intent);
                this.finish();
            }
        }
    }

    /**
     * 取消裁剪并关闭当前页面
     */
    private void goMainActivity() {
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
        finish();
    }

    /**
     * 返回处理
     * @param fromBack 是否来自返回键
     */
    private void goBack(boolean fromBack) {
        // 来自返回键时直接关闭当前页面，否则弹出确认重拍对话框
        if (fromBack) {
            goMainActivity();
        } else {
            showAlterDialog();
        }
    }

    private void save() {
        Bitmap croppedImage;
        // Direct-draw mode saves the cropped region, compressed; otherwise the whole original
        // bitmap is saved.
        if (this.needDraw) {
            croppedImage = this.cropImageView.getCroppedImage();
            BitmapCache.addBitmap(BitmapCache.compressToLimit(croppedImage));
        } else {
            croppedImage = this.originalBitmap;
            BitmapCache.addBitmap(croppedImage);
        }
        // Multi-page mode returns to the camera for another page, with number "two", and skips the
        // JSON step.
        if (!AppConfig.singlePage) {
            Intent myIntent = new Intent(getApplicationContext(), CameraActivity.class);
            myIntent.putExtra("number", "two");
            startActivity(myIntent);
            this.finish();
            return;
        }
        try {
            // Outside the primary period the edited boxes are redetected and their JSON saved; in
            // the primary period checkMatFull has already stored the JSON.
            if (!needDraw && !Discipline.getPeriod().equals("primary")) {
                JSONObject result = confirmUpdateClickedMethod(null);
                if (result != null) {
                    BitmapCache.addJson(result);
                }
                PythonModelUtil.clearFullModels();
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
            // On failure the last saved bitmap is swapped for a compressed copy.
            BitmapCache.removeLastBitmap();
            Bitmap bitmapZip = BitmapCache.compressToLimit(croppedImage);
            BitmapCache.addBitmap(bitmapZip);
        }
        Intent intent;
        if (CameraActivity.TYPE_ARTICLE_CORRECT.equals(this.flag)) {
            intent = new Intent(this, ArticleCorrectActivity.class);
        } else {
            intent = new Intent(this, FastCorrectActivity.class);
            if (!TextUtils.isEmpty(primaryBundle)) {
                intent.putExtra("primaryBundle", primaryBundle);
            }
        }
        intent.putExtra("requestType", "camera");
        if ("camera".equals(this.type)) {
            String angle = getIntent().getStringExtra("angle");
            Log.e(this.TAG, String.valueOf(angle));
            int angles = Integer.valueOf(angle);
            Matrix matrix = new Matrix();
            Log.e(this.TAG, "裁剪偏移角度：" + angles);
            if (90 == (angles)) {
                matrix.setRotate(angles);
            } else if (180 == (angles)) {
                matrix.setRotate(angles);
            } else if (270 == (angles)) {
                matrix.setRotate(angles);
            }
        }
        // Always followed by finish, so this screen leaves the back stack.
        startActivity(intent);
        finish();
    }

    private SpannableString getSpannableString(String str) {
        String strNew = String.format("已选中%s题", str);
        SpannableString msp = new SpannableString(strNew);
        // Colors only the number: "已选中12题" gets the span from 3 to 5, covering "12".
        msp.setSpan(new ForegroundColorSpan(Color.parseColor("#568BF1")), 3, 3 + str.length(), 0);
        return msp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending messages and clears the field, so background tasks find null and skip
            // sending.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // A mat taken from MatrixCache is left for MatrixCache to release.
        if (matOwned && mat != null) mat.release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int flags = intent.getFlags();
        // An intent carrying Intent.FLAG_ACTIVITY_CLEAR_TOP closes this screen.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus gain marks the views as laid out; later gains reach
        // maybeManipulatePicture but do nothing.
        if (hasFocus) {
            viewLaidOut = true;
            maybeManipulatePicture();
        }
    }

    @Override
    public void pitchUp(int size) {
        // The size argument is ignored; any selection just lights up the delete icon.
        iv_deleteSelection.setSelected(true);
        iv_deleteSelection.setImageResource(R.mipmap.delete_selected);
    }

    @Override
    public void unselected() {
        iv_deleteSelection.setSelected(false);
        iv_deleteSelection.setImageResource(R.mipmap.delete_normal);
    }

    private void addCilckedMethod() {
        // Called on the UI thread, so runOnUiThread inside initCropBoxView resets the overlay
        // bounds at once, before the box is added.
        initCropBoxView();
        // Adds a 200x200 box centered in the overlay: on 1080x1600 its corners run from (440, 700)
        // to (640, 900).
        int cx = cropLineSurfaceView.getWidth() / 2;
        int cy = cropLineSurfaceView.getHeight() / 2;
        List<Point> ocrPoints = new ArrayList<>();
        ocrPoints.add(new Point(cx - 100, cy - 100));
        ocrPoints.add(new Point(cx + 100, cy - 100));
        ocrPoints.add(new Point(cx + 100, cy + 100));
        ocrPoints.add(new Point(cx - 100, cy + 100));
        cropLineSurfaceView.addTopicBox(ocrPoints);
        pitchOnTopic += 1;
        tv_selected_topic.setText(getSpannableString(String.valueOf(pitchOnTopic)));
    }

    private void deleteCilckedMethod() {
        // Null means no box was selected, so neither the model nor the count changes.
        Integer removePeaceNum = cropLineSurfaceView.deleteSelected();
        if (removePeaceNum == null) {
            return;
        }
        // 移除已修改的试题与模型
        PythonModelUtil.removeOneFullModel(removePeaceNum);
        int numberText = pitchOnTopic;
        if (numberText > 0) {
            numberText--;
            pitchOnTopic = numberText;
        }
        tv_selected_topic.setText(getSpannableString(String.valueOf(pitchOnTopic)));
    }

    // 删除题目框
    public void deleteCilckedMethod(View view) {
        // The View argument is unused; this overload gives the method a click-handler signature.
        deleteCilckedMethod();
    }

    public void addCilckedMethod(View view) {
        addCilckedMethod();
    }

    // 取消题目框选中状态
    public void cacleSelectedCilckedMethod(View view) {
        // Clears the overlay's box selection.
        cropLineSurfaceView.clearSelection();
    }

    // 更新已修改的题目
    public JSONObject confirmUpdateClickedMethod(View view) {
        // Clears the selection first, so no box is left in a selected state while the edits are
        // collected.
        this.cacleSelectedCilckedMethod(view);
        // Maps topic index to its edited box in view pixels.
        Map<Integer, List<Point>> changedTopicBox = cropLineSurfaceView.getChangedTopicBox();
        if (changedTopicBox != null && changedTopicBox.keySet().size() > 0) {
            double viewPointX = (cropImageView.getWidth() - this.bitmap.getWidth()) / 2.0;
            double viewPointY = (cropImageView.getHeight() - this.bitmap.getHeight()) / 2.0;
            List<Integer> mapKeys = new ArrayList<>(changedTopicBox.keySet());
            // Sorted so topics are rerun in ascending index order.
            Collections.sort(mapKeys);
            for (Integer topicIndex : mapKeys) {
                List<List<Point>> topicOcrPointsList = new ArrayList<>();
                List<Point> ocrPoints = changedTopicBox.get(topicIndex);
                List<Point> newOcrPoints = new ArrayList<>();
                for (Point point : ocrPoints) {
                    // Converts view pixels to image pixels: with offset 40 and scale 0.5, x = 240
                    // becomes (240 - 40) / 0.5 = 400.
                    double x = (point.x - viewPointX) / finalMatrixSize;
                    double y = (point.y - viewPointY) / finalMatrixSize;
                    newOcrPoints.add(new Point(x, y));
                }
                topicOcrPointsList.add(newOcrPoints);
                // Redetects only this topic, passing its index so the result belongs to that
                // topic.
                List<Map<String, List<List<Point>>>> fullModels = PythonModelUtil.detectionFull(mat, topicOcrPointsList, topicIndex);
                if (fullModels != null) {
                    // 按图片缩放比例同步OCR坐标
                    for (Map<String, List<List<Point>>> fullModel : fullModels) {
                        List<String> labels = new ArrayList<>(fullModel.keySet());
                        for (String label : labels) {
                            List<List<Point>> ocrPointsList = fullModel.get(label);
                            if (!ocrPointsList.isEmpty()) {
                                for (List<Point> oPoints : ocrPointsList) {
                                    for (Point ocrPoint : oPoints) {
                                        // Results come back in image pixels and are scaled in
                                        // place before showFullDrawFrame adds the offset.
                                        ocrPoint.x *= finalMatrixSize;
                                        ocrPoint.y *= finalMatrixSize;
                                    }
                                }
                            }
                        }
                    }
                    showFullDrawFrame(fullModels, topicIndex);
                }
            }
        }
        // The JSON of the latest detection on mat is returned whether or not any box changed; save
        // stores it in BitmapCache when not null.
        JSONObject objectJson = PythonModelUtil.getLastDetectionJson(mat);
        Log.e(TAG, "confirmUpdateClickedMethod: " + objectJson);
        return objectJson;
    }

    public void onBitmapSelect(Uri uri) {
        // Only logs the uri.
        Log.e("onBitmapSelect: ", uri.toString());
    }

    public void onScanFinish(Uri uri) {
        // Only logs the uri, with the same tag as onBitmapSelect.
        Log.e("onBitmapSelect: ", uri.toString());
    }
}
