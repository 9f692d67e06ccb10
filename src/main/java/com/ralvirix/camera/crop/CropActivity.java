/*
 * Shows a captured or cached photo in a crop view, lets the user rotate it in 90-degree steps, and
 * passes the cropped result on according to the caller's "flag" extra. initView takes the source
 * bitmap from a file path or from BitmapCache, narrows it to 90% of the screen width and hands it
 * to cropImageView. From then on the shared click listener drives confirm, back and rotate.
 * Confirm sends the crop to a head-portrait upload, a keyed cache entry or the general cache, and
 * each of these paths ends by finishing the activity. Back opens a confirmation dialog whose
 * confirm button either just finishes or relaunches CameraActivity with the incoming extras
 * forwarded.
 */
package com.ralvirix.camera.crop;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.camera.crop.view.CropImageView;
import com.ralvirix.camera.crop.view.PolygonView;
import com.ralvirix.camera.customCamera.CameraActivity;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import app.upload.MessageEvent;
import lib.base.camera.R;
import lib.base.common.AppDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import lib.base.common.user.AppInfo;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 图片裁剪页面
 * */
public class CropActivity extends AppCompatActivity implements ComponentCallbacks2 {

    public final String tag = "CropActivity";
    public CropImageView cropImageView;
    public PolygonView polygonView;
    //获取得到的原始的Bitmap
    public Bitmap originalBitmap;
    //当前的Bitmap，当需要对Bitmap进行旋转等操作时，传入为originalBitmap，得到一个新的Bitmap为currentBitmap
    public Bitmap currentBitmap;
    //调用方传入的标记
    public String flag = "";
    //图片来源类型，如album
    public String type;
    /**
     * Base context captured in onCreate and used to read and save user info and to send the upload
     * request.
     */
    public Context appContext;
    public ImageView uploadIndicator;// 上传等待动画
    public AppDialog dialog;// 弹出框
    public String userId;
    public RelativeLayout confirmLayout;
    public RelativeLayout backLayout;
    public RelativeLayout rotateLayout;
    /**
     * Cumulative rotation in degrees, always applied to originalBitmap; the rotate button keeps it
     * in the cycle 90, 180, 270, 360.
     */
    public float rotation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        setContentView(R.layout.activity_crop);
        appContext = getBaseContext();
        flag = getIntent().getStringExtra("flag");
        type = getIntent().getStringExtra("type");
        // initView looks up views, so it has to run after setContentView has inflated the layout.
        initView();
    }

    /**
     * Handles both buttons of the exit dialog: the left button only dismisses it, and the right
     * one dismisses it and then leaves this screen.
     */
    private void onDialogButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left) // 取消
        {
            dialog.dismiss();
        } else if (id == R.id.btn_right) {
            // 确定
            dialog.dismiss();
            // In these two cases the confirm button closes the activity without starting
            // CameraActivity.
            if (("3".equals(flag) && "album".equals(type)) || getIntent().getBooleanExtra(CameraActivity.enterModeKey, false)) {
                finish();
            } else {
                // With a "number" extra the camera is restarted with only uuid, flag and number.
                // Otherwise the exercise extras below are also forwarded when flag is "4".
                if (getIntent().getStringExtra("number") != null) {
                    Intent cameraIntent = new Intent(CropActivity.this, CameraActivity.class);
                    String flag = getIntent().getStringExtra("flag");
                    cameraIntent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                    cameraIntent.putExtra("flag", flag);
                    cameraIntent.putExtra("number", getIntent().getStringExtra("number"));
                    startActivity(cameraIntent);
                    finish();
                } else {
                    Intent cameraIntent = new Intent(CropActivity.this, CameraActivity.class);
                    String flag = getIntent().getStringExtra("flag");
                    cameraIntent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                    cameraIntent.putExtra("flag", flag);
                    if ("4".equals(flag)) {
                        cameraIntent.putExtra("exerciselength", getIntent().getStringExtra("exerciselength"));
                        cameraIntent.putExtra("index", getIntent().getStringExtra("index"));
                        cameraIntent.putExtra("exercisetext", getIntent().getStringExtra("exercisetext"));
                        cameraIntent.putExtra("exercisefigure", getIntent().getStringExtra("exercisefigure"));
                        cameraIntent.putExtra("userid", getIntent().getStringExtra("userid"));
                        cameraIntent.putExtra("sessionid", getIntent().getStringExtra("sessionid"));
                        cameraIntent.putExtra("isNext", getIntent().getStringExtra("isNext"));
                        cameraIntent.putExtra("kguri", getIntent().getStringExtra("kguri"));
                        // CLEAR_TOP finishes everything above an existing CameraActivity in the
                        // task instead of stacking a new instance on top.
                        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    startActivity(cameraIntent);
                    finish();
                }
            }
        }
    }

    private void showExitDialog() {
        dialog = new AppDialog(this, R.style.DialogStyle);
        // Not cancelable, so back or outside taps cannot dismiss it; only the two buttons close
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_exit_answer);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView leftBtn = (TextView) dialog.findViewById(R.id.tv_left);
        TextView rightBtn = (TextView) dialog.findViewById(R.id.tv_right);
        title.setText("确认返回吗？");
        leftBtn.setText("取消");
        rightBtn.setText("确认返回");
        // One listener serves both buttons, and onDialogButtonClick tells them apart by view id.
        View.OnClickListener onClickListener = this::onDialogButtonClick;
        dialog.findViewById(R.id.btn_left).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.btn_right).setOnClickListener(onClickListener);
        dialog.show();
    }

    public final void initView() {
        String imagePath = getIntent().getStringExtra("imagePath");
        // 图片路径为空时，从缓存中获取Bitmap
        if ("".equals(imagePath)) {
            // An empty path, as opposed to a null one, selects the cache. Without a "type" extra
            // currentBitmap stays null, and the null check below turns that into a toast and
            // finish.
            if (getIntent().hasExtra("type")) {
                // With flag "5" the first bitmap in the list stored under the "textkey" extra is
                // used; handleCroppedBitmap later writes the crop back under the same key.
                if ("5".equals(getIntent().getStringExtra("flag"))) {
                    List<Bitmap> list = BitmapCache.getBitmapMap().get(getIntent().getStringExtra("textkey"));
                    currentBitmap = list.get(0);
                } else {
                    currentBitmap = BitmapCache.getCurrentBitmap();
                }
            }
        } else {
            // 根据路径解码图片
            currentBitmap = BitmapFactory.decodeFile(imagePath);
        }
        // Both fields start as the same object. Only originalBitmap is replaced by the scaled
        // copy, and every rotation is computed from it.
        originalBitmap = currentBitmap;
        cropImageView = findViewById(R.id.cropImageView);
        polygonView = findViewById(R.id.polygonView);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //屏幕宽度的0.9倍
        int screenWidth = (int) (dm.widthPixels * 0.9);
        // This check comes after the view lookups but before any use of the bitmap's size, so a
        // missing image closes the screen before any call on the null bitmap.
        if (originalBitmap == null) {
            CommonUtils.showToast(this, "获取图片失败");
            finish();
            return;
        }
        // 如果图片宽度大于该宽度，需要等比例将图片宽度缩小到该宽度
        if (currentBitmap.getWidth() > screenWidth) {
            //放大/缩小的比例和Bitmap缩放的比例一样。
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, screenWidth, originalBitmap.getHeight() * screenWidth / currentBitmap.getWidth(), true);
        }
        System.err.println("--------" + originalBitmap.getHeight() + "," + originalBitmap.getWidth());
        // On a 1080-pixel-wide screen the limit is 972. A 2000x1500 bitmap becomes 972x729,
        // because 1500*972/2000 = 729 in integer arithmetic. A bitmap narrower than 972 is shown
        // unchanged.
        cropImageView.setImageBitmap(originalBitmap);

        confirmLayout = findViewById(R.id.btn_confirm);
        backLayout = findViewById(R.id.btn_cancel);
        rotateLayout = findViewById(R.id.btn_rotate);
        confirmLayout.setOnClickListener(clickListener);
        backLayout.setOnClickListener(clickListener);
        rotateLayout.setOnClickListener(clickListener);
        // Head-portrait mode makes the crop window square and hides the rotate button, so head
        // crops are never rotated.
        if (CameraActivity.userHeadType.equals(flag)) {
            cropImageView.setIsHeadImg(true);
            rotateLayout.setVisibility(View.INVISIBLE);
        }
        uploadIndicator = findViewById(R.id.waiting_indicator);
        // The upload spinner stays hidden until uploadHeadPortrait shows it.
        uploadIndicator.setVisibility(View.GONE);
    }

    /**
     * Shared by the confirm, cancel and rotate buttons, which are told apart by view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_confirm) {
                // Taps that CommonUtils.isFastClick reports as too quick are ignored.
                if (!CommonUtils.isFastClick()) {
                    Bitmap croppedImage = cropImageView.getCroppedImage();
                    handleCroppedBitmap(croppedImage);
                }

            } else if (id == R.id.btn_cancel) {
                goBack();
            } else if (id == R.id.btn_rotate) {
                // Resetting before adding keeps the angle in 90..360; after 360 the next tap gives
                // 0 + 90 = 90.
                if (rotation >= 360) {
                    rotation = 0;
                }
                rotation += 90;
                float width = (float) cropImageView.getWidth();
                float height = (float) cropImageView.getHeight();
                // The view's width-to-height ratio becomes the uniform scale factor for
                // resizeBitmap; for example, a 900x1200 view gives 0.75.
                float whrate = width / height;
                // Each rotation starts from originalBitmap with the cumulative angle, so rotations
                // never stack on an already rotated copy. The crop view then shows the new bitmap,
                // and getCroppedImage works on it.
                currentBitmap = resizeBitmap(originalBitmap, whrate, rotation);
                cropImageView.setImageBitmap(currentBitmap);
            }
        }
    };

    /**
     * scale is a uniform scale factor, not a pixel size. The output bitmap covers the transformed
     * bounds, so 90 and 270 degrees swap width and height.
     */
    public final Bitmap resizeBitmap(Bitmap originalImage, float scale, float rotate) {
        // Scaling is applied first and rotation second. Because createBitmap sizes the result from
        // the transformed bounds, the pivot only shifts the content and does not change the output
        // size.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // 以图片的中心点进行旋转
        matrix.postRotate(rotate, originalImage.getWidth() / 2, originalImage.getHeight() / 2);
        return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
    }

    /**
     * Path taken by the cancel button; the dialog decides whether the screen closes.
     */
    public final void goBack() {
        showAlterDialog();
    }

    //弹出框提示是否退出
    public final void showAlterDialog() {
        // Posted through runOnUiThread so callers on any thread can trigger it, since the dialog
        // must be built on the UI thread.
        runOnUiThread(this::showExitDialog);
    }

    /**
     * Picks where the crop goes by flag. The head-portrait path finishes only after a successful
     * upload; the other two paths finish at once.
     */
    public final void handleCroppedBitmap(Bitmap croppedImage) {
        if (CameraActivity.userHeadType.equals(flag)) {
            //上传头像
            uploadHeadPortrait(croppedImage);
        } else if ("5".equals(flag)) {
            // Stored under the same "textkey" that initView read from.
            BitmapCache.putBitmap(getIntent().getStringExtra("textkey"), croppedImage);
            finish();
        } else {
            // For any other flag the crop is compressed with compressToLimit before it is added to
            // the shared cache.
            BitmapCache.addBitmap(BitmapCache.compressToLimit(croppedImage));
            finish();
        }
    }

    // 不交给默认处理，按键（包括返回键）不生效
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so the activity's own key handling, including back,
        // does not run. Leaving goes through the cancel button and its dialog.
        return false;
    }

    public void uploadHeadPortrait(Bitmap bitmap) {
        // The indicator GIF is loaded and shown before the request and hidden again in both
        // callbacks.
        Glide.with(getBaseContext())
                .asGif()
                .load(R.drawable.indicator)
                .fitCenter()
                .into(uploadIndicator);
        uploadIndicator.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try {
            JSONObject userInfo = AppInfo.getUserInfo(appContext);
            if (null != userInfo)
                userId = userInfo.getString("userId");
            // Newlines are stripped from the Base64 text so the image goes into the JSON field as
            // one unbroken string.
            String base64 = ImageCodec.bitmapToBase64(bitmap);
            base64 = base64.replaceAll("\\n", "");
            params.put("headPortrait", base64);
        } catch (JSONException e) {
            Log.e("DemoApp", "exception", e);
        }
        // The callbacks below switch to the UI thread only to hide the indicator.
        ApiClient.update(appContext, "/uni/v3/edu/users/me", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                runOnUiThread(() -> {
                    uploadIndicator.setVisibility(View.GONE);
                });
                JSONObject userInfo;
                try {
                    userInfo = AppInfo.getUserInfo(appContext);
                    if (responseObject instanceof JSONObject) {
                        JSONObject responseJson = (JSONObject) responseObject;
                        // The new portrait value is read from "headPortrait", or from "data" when
                        // that is missing or empty; optString returns an empty string instead of
                        // throwing for a missing key.
                        String headPortrait = responseJson.optString("headPortrait");
                        if (headPortrait.isEmpty()) {
                            headPortrait = responseJson.optString("data");
                        }
                        if (userInfo != null)
                            userInfo.put("headPortrait", headPortrait);
                    }
                    // The updated user info is saved back. Then all cached bitmaps are recycled, a
                    // toast is shown, "head_ok" is posted on EventBus and the screen closes.
                    if (userInfo != null)
                        AppInfo.saveUserInfo(appContext, userInfo.toString());
                    BitmapCache.recycleAll();
                    CommonUtils.showToast(CropActivity.this, "上传成功");
                    EventBus.getDefault().post(new MessageEvent("head_ok"));
                    finish();
                } catch (JSONException e) {
                    Log.e("DemoApp", "exception", e);
                }
            }

            @Override
            public void onFailure(int statusCode, String res) {
                runOnUiThread(() -> {
                    uploadIndicator.setVisibility(View.GONE);
                });
                // On failure the screen stays open and the confirm button can be used again.
                CommonUtils.showToast(CropActivity.this, "修改头像失败");
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("DemoApp", "a Test is onNewIntent().............");
        super.onNewIntent(intent);
        // An incoming intent that carries CLEAR_TOP closes this screen.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }
}
