/*
 * Shows a draggable floating button over an activity; tapping it opens a feedback dialog that
 * includes a screenshot of the current screen. The constructor inflates the button's container and
 * clamps the button's bottom margin. show() defers to attachAndShow(), which adds the container to
 * the window once and then schedules updateLayout() to size the container and route touches to the
 * button. showFeedbackDialog() stores the screen capture in problemBitmap. On submit, a JSON
 * report is built from the two text fields, that bitmap, the arrays passed to the setters and the
 * optional QuizSession, and it is posted. One minute later the app's log directory is zipped on a
 * background executor and uploaded.
 */
package app.edu.floatmenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvirix.common.View.DragView;
import com.ralvirix.common.bean.ComAppInfo;

import lib.base.common.AppDialog;
import lib.base.common.user.AppInfo;
import app.image.ImageCodec;
import quiz.progress.QuizSession;
import app.ui.TipDialog;
import lib.base.common.util.CommonUtils;
import lib.core.common.util.ZipUtils;
import lib.base.net.http.ApiClient;

import app.res.StyleIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import base.app.util.ExecutorHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatMenu
{
    /**
     * Seven category labels, in this order: question, recognition, grading, answer, rendered
     * question stem, rendered answer, and other.
     */
    public static final String errorMessages[] = {"题目错误", "识别错误", "批改错误", "答案错误", "前台渲染题干错误", "前台渲染答案错误", "其它"};
    public final Activity activity;
    public final FrameLayout container;
    public final FrameLayout.LayoutParams containerParams;

    /**
     * May be null, as with the one-argument constructor. buildFeedbackJson() then adds only the
     * kguris entry to pageContext.
     */
    public final QuizSession practiceData;
    /**
     * Both arrays are supplied only through their setters and are read when the report is built.
     * Either one may still be null at that point.
     */
    public JSONArray practiceRecords, kgurisIds;
    /**
     * Written by each capture method, so it holds the most recent screenshot. buildFeedbackJson()
     * base64-encodes it as problemImg.
     */
    public Bitmap problemBitmap;
    public EditText problemTypeInput, detailsInput;
    public AppDialog dialog;
    /**
     * Set once the container has been added to the window, so that attachAndShow() never adds it a
     * second time.
     */
    public boolean contentAdded = false;

    public FloatMenu(Activity activity) {
        this(activity, null);
    }

    /**
     * Static accessor used by the anonymous API callback in submitFeedback() to reach the
     * activity.
     */
    public static Activity getActivity(FloatMenu floatMenu) {
        return floatMenu.activity;
    }

    public FloatMenu(Activity activity, QuizSession practiceData)
    {
        this.activity = activity;
        this.practiceData = practiceData;

        // Inflated with no parent, so the container is detached until attachAndShow() adds it to
        // the window.
        container = (FrameLayout)LayoutInflater.from(activity).inflate(LayoutIds.floatMenu, null);
        DragView floatView = container.findViewById(ViewIds.floatView);
        // Clamp the bottom margin so the floating icon stays within the lower part of the screen.
        try {
            ViewGroup.LayoutParams lp = floatView.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                float density = activity.getResources().getDisplayMetrics().density;
                int desiredBottom = (int) (60 * density + 0.5f);
                int earlyScreenH = activity.getResources().getDisplayMetrics().heightPixels;
                // Worked example: at density 2 the desired bottom is 120 px. On a 2000 px tall
                // screen the limit is 2000 × 0.45 − 120 = 780, so a bottom margin of 1000 is
                // reduced to 780. A limit of zero or less leaves the margin unchanged.
                int maxBottomMargin = (int) (earlyScreenH * 0.45f - desiredBottom);
                if (maxBottomMargin > 0 && flp.bottomMargin > maxBottomMargin) {
                    flp.bottomMargin = maxBottomMargin;
                    floatView.setLayoutParams(flp);
                }
            }
        } catch (Throwable e) {
            Log.w("LearnApp", "float bottomMargin clamp failed", e);
        }
        // The drag view reports taps through this callback, and onFloatClicked() turns them into
        // the feedback dialog.
        floatView.setOnClickCallback(this::onFloatClicked);

        // Starts at full display size. updateLayout() later replaces the width and gravity once
        // the container is attached.
        containerParams = new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }

    /**
     * Fits the container to its parent's width with bottom-end gravity, then routes touches to the
     * float view and logs layout diagnostics.
     */
    private void updateLayout()
    {
        ViewParent parent = container.getParent();
        // Before the parent has been measured, or when there is no parent view, the width is 0, so
        // the display width is used instead.
        int w = parent instanceof View ? ((View) parent).getWidth() : 0;
        if (w <= 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
        }

        // Right margin: the window's left offset or 24dp, whichever is larger.
        int leftInset = 0;
        try {
            // getCurrentWindowMetrics() exists only from API 30. On older devices leftInset stays
            // 0 and the 24dp minimum applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                leftInset = Math.max(0,
                        activity.getWindowManager().getCurrentWindowMetrics().getBounds().left);
            }
        } catch (Throwable e) {
            Log.w("LearnApp", "getCurrentWindowMetrics(left) failed", e);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds 24dp to pixels. At density 2.5 that is (int)(60 + 0.5) = 60, so a left offset of
        // 0 gives a 60 px gap.
        int rightGap = Math.max(leftInset, (int) (24 * density + 0.5f));

        ViewGroup.LayoutParams glp = container.getLayoutParams();
        if (glp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) glp;
            // The layout params are reassigned only when something differs, because
            // setLayoutParams requests another layout pass.
            boolean changed = flp.width != w || flp.rightMargin != rightGap
                    || flp.gravity != (Gravity.BOTTOM | Gravity.END);
            if (changed) {
                flp.width = w;
                flp.rightMargin = rightGap;
                flp.leftMargin = 0;
                flp.gravity = Gravity.BOTTOM | Gravity.END;
                container.setLayoutParams(flp);
            }
        }
        // Route touches on the container to the float view, with its hit rect clipped to the container.
        try {
            View contentView = container.findViewById(ViewIds.floatView);
            // The container must already be measured. With a zero width or height the clamped
            // rectangle would be empty and would catch no touches.
            if (contentView != null && container.getWidth() > 0 && container.getHeight() > 0) {
                Rect delegate = new Rect();
                contentView.getHitRect(delegate);
                // Whether the view extends past the container, for the log below.
                boolean clipped = contentView.getRight() > container.getWidth()
                        || contentView.getBottom() > container.getHeight()
                        || contentView.getLeft() < 0
                        || contentView.getTop() < 0;
                // Clamps the view's hit rectangle to the container bounds. For example, a rect of
                // (-10, 5, 130, 90) in a 120×80 container becomes (0, 5, 120, 80).
                delegate.left = Math.max(0, delegate.left);
                delegate.top = Math.max(0, delegate.top);
                delegate.right = Math.min(container.getWidth(), delegate.right);
                delegate.bottom = Math.min(container.getHeight(), delegate.bottom);
                container.setTouchDelegate(new TouchDelegate(delegate, contentView));
                Log.i("FLOATDIAG", "delegate=[" + delegate.left + "," + delegate.top + "," + delegate.right + "," + delegate.bottom
                        + "] view=" + contentView.getWidth() + "x" + contentView.getHeight()
                        + " clipped=" + clipped);
            }
        } catch (Throwable e) {
            Log.w("LearnApp", "setTouchDelegate failed", e);
        }

        // DIAGNOSTIC: report display width, density, visible frame, container size, float view size and its LayoutParams.
        try {
            android.graphics.Rect visible = new android.graphics.Rect();
            container.getWindowVisibleDisplayFrame(visible);
            View child = container.findViewById(ViewIds.floatView);
            Log.i("FLOATDIAG", "displayW=" + activity.getResources().getDisplayMetrics().widthPixels
                    + " densityDpi=" + activity.getResources().getDisplayMetrics().densityDpi
                    + " vis=" + visible
                    + " container=" + container.getWidth() + "x" + container.getHeight()
                    + " child=" + (child == null ? "null" : child.getWidth() + "x" + child.getHeight())
                    + " childLp=" + (child == null || child.getLayoutParams() == null ? "null"
                    : child.getLayoutParams().width + "x" + child.getLayoutParams().height));
        } catch (Throwable e) {
            Log.w("LearnApp", "FLOATDIAG failed", e);
        }
    }

    private void onFloatClicked(View v)
    {
        // Taps that CommonUtils.isFastClick() flags are dropped, so a quick second tap does not
        // rebuild the dialog.
        if(CommonUtils.isFastClick()) {
            return;
        }
        showFeedbackDialog();
    }

    private void onCancelClick(View v)
    {
        // The dialog is only dismissed; its fields and views are kept for the next
        // showFeedbackDialog().
        dialog.dismiss();
    }
    private void onSubmitClick(View v)
    {
        String problemType = problemTypeInput.getText() == null ? "" : problemTypeInput.getText().toString().trim();
        String details = detailsInput.getText() == null ? "" : detailsInput.getText().toString().trim();
        // At least one of the two fields must contain non-blank text. Otherwise a toast asks the
        // user to fill one in, and nothing is sent.
        if (problemType.isEmpty() && details.isEmpty()) {
            CommonUtils.showToast(activity, "请先填写问题类型或问题描述");
            return;
        }
        submitFeedback();
        dialog.dismiss();
        // A no-argument Handler posts to the looper of this click thread. The log zip and upload
        // start 60000 ms after submission, separately from the JSON report.
        new Handler().postDelayed(this::zipAndUpload, 60000L);
    }
    /**
     * Runs on the executor thread. If zipping throws IOException, the error is logged and no
     * upload starts. After an upload, cleanup of the files is left to LogUploadCallback.
     */
    private void uploadZipLog(String logDirPath, String zipFilePath) {
        try {
            ZipUtils.zipDirectory(logDirPath, zipFilePath);
            File file = new File(zipFilePath);
            ApiClient.upload(activity, "/uni/v3/edu/resources/upLoadAndroidResource", file, AppInfo.getAppName(activity), new LogUploadCallback(this, logDirPath, zipFilePath));
        } catch (IOException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    public void showFeedbackDialog() {
        // The dialog is built on first use and reused afterwards. An open dialog is dismissed
        // first, so the screenshot below is refreshed before it is shown again.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            dialog = new AppDialog(activity, StyleIds.styleRes);
            dialog.setContentView(LayoutIds.feedbackDialog);
            problemTypeInput = dialog.findViewById(ViewIds.problemTypeInput);
            detailsInput = dialog.findViewById(ViewIds.detailsInput);
            dialog.findViewById(ViewIds.cancelButton).setOnClickListener(this::onCancelClick);
            dialog.findViewById(ViewIds.submitButton).setOnClickListener(this::onSubmitClick);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // The window takes 70% of the screen in each dimension; for example, a 1080×1920
            // screen gives a 756×1344 dialog.
            layoutParams.width = (int)(CommonUtils.getScreenWidth(activity) * 0.7);
            layoutParams.height = (int)(CommonUtils.getScreenHeight(activity) * 0.7);
            dialog.getWindow().setAttributes(layoutParams);
        }

        ImageView image = dialog.findViewById(ViewIds.screenshotImage);
        // The capture happens before dialog.show(), so the screenshot shows the screen beneath the
        // dialog.
        image.setImageBitmap(captureScreen());
        dialog.show();
    }

    public final void zipAndUpload() {
        String destinationDir = activity.getDataDir().getAbsolutePath();
        // The zip sits in the app data directory and its name joins the app name and a formatted
        // timestamp. The log files are read from the log subfolder of that same directory.
        String targetZipPath = destinationDir + "/" + AppInfo.getAppName(activity) + "-" + CommonUtils.formatTime(System.currentTimeMillis()) + ".zip";

        // 获取日志文件的目录路径
        String directoryPath = String.format("%s/log", activity.getDataDir().getAbsolutePath());

        // 执行压缩和上传任务
        ExecutorHolder.getExecutor().submit(() -> {
            uploadZipLog(directoryPath, targetZipPath);
        });
    }
    public final Bitmap captureDrawingCache(View view) {
        view.setDrawingCacheEnabled(true);
        // The cache is copied into a new bitmap before caching is switched off, because disabling
        // the cache releases the bitmap that getDrawingCache() returned.
        problemBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return problemBitmap;
    }

    public Bitmap captureScreen() {

        View rootView = activity.getWindow().getDecorView().getRootView();
        // Also stores the plain snapshot in problemBitmap. The video branch below replaces it with
        // the merged image.
        Bitmap snapshot = captureDrawingCache(rootView);

        // The video branch applies only when the activity's class name equals this exact name.
        boolean isInVideo = "edu.zenveza.knowledgegraph.VideoActivity".equals(activity.getClass().getName());
        if (isInVideo) {
            // Looks up the player frame by resource name at run time. If the frame is missing, or
            // its first child is not a TextureView, the plain snapshot is returned.
            ViewGroup videoPanel = activity.findViewById(activity.getResources().getIdentifier("exo_content_frame", "id", activity.getPackageName()));
            View videoView = videoPanel == null ? null : videoPanel.getChildAt(0);

            if (videoView instanceof TextureView) {
                return mergeWithTexture((TextureView) videoView, rootView);
            }
        }

        return snapshot;
    }

    public Bitmap drawViewToBitmap(View view) {
        // The view must be laid out: Bitmap.createBitmap throws for a width or height of zero.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas drawingCanvas = new Canvas(image);
        view.draw(drawingCanvas);
        return image;
    }

    public Bitmap mergeWithTexture(TextureView textureView, View rootView) {
        // Returns null if either view is missing. captureScreen() never passes a null TextureView.
        if (textureView == null || rootView == null) return null;

        Bitmap videoFrame = textureView.getBitmap();

        rootView.setDrawingCacheEnabled(true);
        Bitmap rootViewBitmap = drawViewToBitmap(rootView);

        Bitmap combinedBitmap = Bitmap.createBitmap(rootViewBitmap.getWidth(), rootViewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mergeCanvas = new Canvas(combinedBitmap);
        Paint drawPaint = new Paint();

        // The video frame is drawn first at the top-left corner, and the root view is drawn over
        // it, so the video shows wherever the root view's drawing is transparent. If getBitmap()
        // returns null, only the root view is drawn.
        if (videoFrame != null) {
            mergeCanvas.drawBitmap(videoFrame, 0, 0, drawPaint);
        }
        mergeCanvas.drawBitmap(rootViewBitmap, 0, 0, drawPaint);

        problemBitmap = combinedBitmap;
        return combinedBitmap;
    }

    public void hide()
    {
        container.setVisibility(View.GONE);
    }

    public void destroy() {
        // Clearing the reference makes the next showFeedbackDialog() build a fresh dialog.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        if (container != null && container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        }
        if (activity != null) {
            // Besides hiding the floating container, this also hides the activity's whole decor
            // view.
            View dv = activity.getWindow().getDecorView();
            dv.setVisibility(View.GONE);
        }
    }
    public void setContainerVisible(boolean visible) {
        if(visible) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }
    /**
     * Never returns null. If a put throws JSONException, the object is returned with whatever was
     * added before the exception, and pageContext may be missing.
     */
    public final JSONObject buildFeedbackJson() {
        final JSONObject json = new JSONObject();
        JSONObject pageContext = new JSONObject();
        try {
            // Stores the Editable objects themselves rather than strings; they are written out as
            // text when the JSON is serialized.
            json.put("problemType", problemTypeInput.getText());
            json.put("details", detailsInput.getText());
            json.put("versionName", ComAppInfo.versionName);
            json.put("versionNum", ComAppInfo.versionCode);
            json.put("problemImg", ImageCodec.bitmapToBase64(problemBitmap));
            pageContext.put("kguris", kgurisIds);

            if(practiceData != null) {
                pageContext.put("correctinput", practiceData.getSummary());
                // The practicedata and globalindex entries are added only when practice records
                // were set through setPracticeRecords().
                if(practiceRecords != null) {
                    pageContext.put("practicedata", practiceRecords);
                    pageContext.put("globalindex", practiceData.getScore());
                }

                pageContext.put("pageindex", practiceData.getScore());
                //section index
                pageContext.put("sectionindex", practiceData.getTotal());
                pageContext.put("visiondata", practiceData.getCourse());

                // imgurls comes from getLabels() when that list is non-empty. Otherwise it comes
                // from getHistory().
                List<String> imgurls = practiceData.getLabels();
                if (imgurls != null && imgurls.size() > 0) {
                    pageContext.put("imgurls", practiceData.getLabels());
                }

                else {
                    pageContext.put("imgurls", practiceData.getHistory());
                }

                JSONObject correctData = new JSONObject();
                Map<Integer, Map<Integer, JSONObject>> correctJsons = practiceData.getCorrectJsons();
                // Flattens the two-level map into one object with running string keys. For
                // example, {0:{0:a,1:b},1:{0:c}} becomes {"0":a,"1":b,"2":c}. Both levels are read
                // by consecutive integer keys from 0 to size − 1.
                int id = 0;
                for (int i = 0; i < correctJsons.size(); i++) {
                    Map<Integer, JSONObject> correcObjs = correctJsons.get(i);
                    for (int j = 0; j < correcObjs.size(); j++) {
                        correctData.put(String.valueOf(id++), correcObjs.get(j));
                    }
                }
                pageContext.put("correctdata", correctData);
            }

            json.put("pageContext", pageContext);
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
        return json;
    }
    public final void submitFeedback() {

        // The report carries the screenshot taken when the dialog was last opened, together with
        // the current contents of the text fields.
        final JSONObject json = buildFeedbackJson();

        if(json == null){
            return;
        }
        Log.e("问题反馈", json.toString());

        ApiClient.post(activity, "/uni/v3/edu/feedbacks", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                CommonUtils.showToast(getActivity(FloatMenu.this), "问题反馈成功");
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // An error code of -1 shows a TipDialog, switched to the UI thread. Any other
                // failure shows a toast and logs the error message.
                if (code == -1) {
                    getActivity(FloatMenu.this).runOnUiThread(() -> showTip());
                } else {
                    CommonUtils.showToast(getActivity(FloatMenu.this), "问题反馈失败");
                    Log.e("问题反馈", "请求发送失败: " + errorMessage);
                }
            }
            private void showTip() { new TipDialog(getActivity(FloatMenu.this));}
        });
    }
    public void setKgurisIds(JSONArray kgurisIds) {
        this.kgurisIds = kgurisIds;
    }
    public void setPracticeRecords(JSONArray practiceRecords) {
        this.practiceRecords = practiceRecords;
    }

    public void show()
    {
        // Attach through the decor view's message queue instead of synchronously, when the decor view exists.
        try {
            // Does nothing once the activity is finishing or destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Window w = activity.getWindow();
            View decor = w == null ? null : w.getDecorView();
            if (decor != null) {
                // Runs attachAndShow() from the decor view's message queue after the current work.
                // If there is no decor view, or the lookup throws, it runs immediately instead.
                decor.post(this::attachAndShow);
                return;
            }
        } catch (Throwable e) {
            Log.w("LearnApp", "FloatMenu.show defer failed", e);
        }
        attachAndShow();
    }

    public final void attachAndShow()
    {
        // Checks again at run time, because the activity may have finished while the posted call
        // was waiting. Any exception from the check also skips attaching.
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        // Adding the same container a second time would throw, because it would already have a
        // parent. Later calls therefore only make it visible again.
        if(!contentAdded){
            activity.getWindow().addContentView(container, containerParams);
            contentAdded = true;
            // Once attached, fit the layout to the parent after the next layout pass.
            container.post(this::updateLayout);
        }
        container.setVisibility(View.VISIBLE);
    }
}
