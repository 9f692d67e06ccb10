/*
 * Runs a Camera2 capture page that previews into a TextureView, takes one JPEG still, and passes
 * it, or a gallery pick, to the crop page. Opening follows a fixed chain: onResume starts the
 * camera looper, openCamera checks permission, openCameraDevice sizes the ImageReader and preview
 * and opens the device, onOpened builds the session, and onConfigured starts the repeating
 * preview. takePhoto sends one still request to the ImageReader, whose listener decodes, orients
 * and caches the bitmap. Device, session and reader are shared fields freed by closeCamera, and
 * open failures end in a dialog that finishes with an error result.
 */
package com.ralvirix.camera.customCamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.camera.crop.CropActivity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.tbruyelle.rxpermissions2.RxPermissions;

import app.base.camera.R;
import lib.base.common.AppDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import lib.base.common.util.AppConfig;
import app.base.common.util.ClickFilter;
import lib.base.common.util.CommonUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera2
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * Entry-mode values: userHeadType is compared with the "flag" extra in onCreate to turn on
     * head-portrait handling, and normalPhotoType is the default for mode.
     */
    public static String normalPhotoType = "normalPhoto";      //普通拍照
    public static String practicePhotoType = "practicePhoto";  //练习拍照
    public static String userHeadType = "userHeadSculpture";   //用户头像
    public static String enterModeKey = "enterMode"; //进入模式
    public static String errorBookAddType = "errorBookAdd"; //错题本添加

    public final String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};


    public RelativeLayout cameraLayout;

    public CameraManager cameraManager;

    public SurfaceHolder surfaceHolder;



    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public CaptureRequest.Builder previewRequestBuilder;

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    public Handler backgroundHandler;
    /**
     * Built on the same looper as backgroundHandler in startThread, so session callbacks, preview
     * requests and image callbacks all run on one thread.
     */
    public Handler callbackHandler;

    /**
     * 摄像头编号：1-前置，0-后置
     */
    public int frontCameraId = 1;
    public int backCameraId = 0;
    /**
     * Passed as a string to CameraManager; cameraSwitch flips it between the two values above, and
     * comparisons with them choose mirroring and rotation.
     */
    public int currentCameraId = 0;

    /**
     * Sent as the "angle" extra to the crop page, only for captured photos.
     */
    public int imageAngle = 0;
    public Activity activity;
    public Context context;

    /**
     * The {@link android.util.Size} of camera preview.
     */
    public Size previewSize;
    public SurfaceView surfaceView;

    /**
     * Raw "flag" extra from the launching intent; the value "5" makes gallery picks go into the
     * bitmap cache instead of the crop page, and the value is forwarded to the crop page.
     */
    public String entryFlag = "";

    public Canvas canvas;

    public Paint paint;

    /**
     * Preview target: startPreview sizes its SurfaceTexture buffer to previewSize, and
     * configureTransform sets its matrix.
     */
    public AutoFitTextureView textureView;

    public boolean pendingOpen = false;
    /**
     * Replaced by the "flag" extra in initExtra when that extra is present.
     */
    public String mode = normalPhotoType;

    public CameraLine cameraLine;
    public String textKey = "";
    /**
     * True when the flag extra equals userHeadType; it changes rotation in configureTransform and
     * savePicture and the flag sent to the crop page.
     */
    public boolean isUserHeadMode = false;
    public String gotoType;
    public OrientationEventListener orientationListener;

    /**
     * Shared by every button wired in initView; onViewClick dispatches on the view id.
     */
    public View.OnClickListener clickListener = view -> onViewClick(view);

    /**
     * @param viewId
     */
    public void gotoGallery(int viewId) {
        // Ignores a repeat tap on the same view that ClickFilter judges too fast; the key is the
        // view id as a string.
        if (ClickFilter.isFastClick(viewId + "")) {
            return;
        }
        openAlbum();
    }

    public ImageView galleryButton;
    /**
     * Opens the camera once the texture appears after onResume; the reported width and height
     * become the view size used to pick the preview size and transform.
     */
    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Goes through the permission check before any device is opened.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };
    /**
     * 相机权限申请
     */
    public AppDialog permissionDialog;
    /**
     * 是否有相机权限
     */
    public boolean cameraPermissionGranted = false;

    /**
     * 权限请求完成后的回调
     */
    private void onPermissionResult(int width, int height, Boolean granted) {
        // On grant, the device is opened with the same view size that was captured when the
        // rationale dialog was shown. On refusal, the denied dialog is shown, and both of its
        // buttons finish the page.
        if (granted) {
            Log.e("CameraActivity", "请求相机权限 Succeed！");
            cameraPermissionGranted = true;
            openCameraDevice(width, height);
        } else {
            Log.e("CameraActivity", "请求相机权限 Failed！");
            cameraPermissionGranted = false;
            showCameraDeniedDialog();
        }
    }

    private void finishOnDialogBack(DialogInterface dialog, int which) {
        finish();
    }

    private void onPermissionDialogClick(int width, int height, View view) {
        // Both buttons dismiss the non-cancelable rationale first, so it does not stay on screen
        // under the next dialog or the system prompt.
        if (view.getId() == R.id.permission_deny) {
            permissionDialog.dismiss();
            // 拒绝权限，则显示对话框
            showCameraDeniedDialog();
        } else if (view.getId() == R.id.permission_allow) {
            permissionDialog.dismiss();
            // 申请权限
            requestCameraPermission(width, height);
        }
    }

    /**
     * 相机
     */
    public CameraDevice cameraDevice;
    /**
     * Registered on backgroundHandler in setUpCameraOutputs, so reading and decoding the JPEG in
     * savePicture runs on the camera thread.
     */
    public ImageReader.OnImageAvailableListener imageAvailableListener = reader -> {
        saveImageFromReader(reader);
    };
    /**
     * A {@link CameraDevice.StateCallback} is called when the camera is
     * opened or disconnected or until error.
     */
    public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.i("CameraActivity", "onDisconnected");
            // Closes only while the field is still set, so a device already released by
            // closeCamera or releaseCamera is not closed a second time.
            if (cameraDevice != null) {
                camera.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.i("CameraActivity", "onError code=" + error);
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            // describeStateError turns the code into text (ERROR_CAMERA_IN_USE gives the in-use
            // message), and the blocking dialog that follows finishes the page.
            notifyCameraUnavailable(describeStateError(error));
        }

        @Override
        public void onOpened(CameraDevice camera) {
            Log.i("CameraActivity", "onOpened");
            // Stored before startPreview, which builds its request and session from this field.
            cameraDevice = camera;
            startPreview();
        }

    };

    /**
     * 预览会话的状态回调：配置成功后开始重复预览请求，配置失败时释放会话和相机。
     */
    public CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Frees both the session and the device, so the null checks in takePhoto make the
            // shutter do nothing until the camera is reopened.
            popupWindow("配置失败");
            session.close();
            captureSession = null;
            cameraDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // 相机已关闭时忽略
            if (cameraDevice == null) {
                return;
            }
            // Kept for takePhoto, which needs the live session to stop the preview and send the
            // still request.
            captureSession = session;
            try {
                // The repeating request targets only the preview surface and passes no capture
                // callback, so frames just flow to the TextureView.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                //预览
                CaptureRequest request = previewRequestBuilder.build();
                captureSession.setRepeatingRequest(request, null, callbackHandler);

            } catch (CameraAccessException e) {
                Log.e("CameraApp", "exception", e);
            }

        }
    };

    /**
     * Receives results of the still capture sent by takePhoto; the image itself arrives through
     * imageAvailableListener, not here.
     */
    public CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {

            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }


        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            // A failed still capture tears down the session and device, which leaves takePhoto
            // inert until the camera is reopened.
            captureSession.close();
            captureSession = null;
            cameraDevice.close();
            cameraDevice = null;
        }
    };

    /**
     * 从 ImageReader 取出图像数据并保存
     *
     * @param reader
     */
    private void saveImageFromReader(ImageReader reader) {
        //获取照片数据
        Image image = reader.acquireLatestImage();
        // A JPEG image has a single plane whose buffer holds the whole compressed file. It is
        // copied into a byte array before close, because the buffer cannot be read after that.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        image.close(); //关闭这个image对象

        savePicture(data);
    }

    /**
     * popupWindow
     */
    public void popupWindow(String msg) {
        // Posts to the UI thread because callers include camera callbacks running on the
        // background looper.
        runOnUiThread(() -> {
            Toast.makeText(CameraActivity.this.getBaseContext(), msg, Toast.LENGTH_SHORT)
                    .show();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        setContentView(R.layout.activity_camera);

        // initView only wires the views, so the camera is not yet opened here; onResume opens it
        // later.
        initView();
        entryFlag = getIntent().getStringExtra("flag");
        // A missing flag leaves entryFlag null, and equals on null gives false, so head mode stays
        // off.
        isUserHeadMode = userHeadType.equals(entryFlag);
        // Starts from an empty bitmap cache; savePicture and displayImage fill it again.
        BitmapCache.recycleAll();
        initExtra();
    }

    /**
     * 获取参数
     */
    public final void initExtra() {
        if (getIntent().hasExtra("flag")) {//判断是否带某个key的数据
            mode = getIntent().getStringExtra("flag");//根据某个key获取该key对应的数据
        }
        if (getIntent().hasExtra("textkey")) {//判断是否带某个key的数据
            textKey = getIntent().getStringExtra("textkey");//根据某个key获取该key对应的数据
        }
        if (getIntent().hasExtra("gotoType")) {//判断是否带某个key的数据
            gotoType = getIntent().getStringExtra("gotoType");//根据某个key获取该key对应的数据
        }
    }

    public final void initView() {
        context = this;
        activity = this;
        // All four buttons share clickListener, which routes by id in onViewClick.
        findViewById(R.id.take_photo).setOnClickListener(clickListener);
        cameraLayout = findViewById(R.id.switch_camera);
        cameraLayout.setOnClickListener(clickListener);
        galleryButton = ((ImageView) CameraActivity.this.findViewById(R.id.gallery));
        galleryButton.setOnClickListener(clickListener);
        textureView = findViewById(R.id.texture_view);
        surfaceView = findViewById(R.id.surface_view);
        // The overlay SurfaceView is drawn above the preview with a transparent pixel format, so
        // the TextureView shows through it.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder = surfaceView.getHolder();
        canvas = new Canvas();
        canvas = surfaceHolder.lockCanvas();
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
        findViewById(R.id.back).setOnClickListener(clickListener);
        cameraLine = findViewById(R.id.camera_line);
    }

    /**
     * 中间控制类
     *
     * @param view
     */
    private void onViewClick(View view) {
        int id = view.getId();
        // The shutter works only after openCamera or the permission request has confirmed
        // permission; otherwise the denied dialog is shown.
        if (id == R.id.take_photo) {
            if (cameraPermissionGranted) {
                if (!CommonUtils.isFastClick()) {
                    takePhoto();
                }
            } else {
                showCameraDeniedDialog();
            }
        } else if (id == R.id.gallery) {
            gotoGallery(id);
        } else if (id == R.id.switch_camera) {
            cameraSwitch();
        } else if (id == R.id.back) {
            goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is handled. After a cancel nothing happens here, and onResume reopens
        // the camera when the page returns.
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 4.4及以上系统使用这个方法处理图片
                handleImageOnKitKat(data);
            } else {
                // 4.4以下系统使用这个方法处理图片
                handleImageBeforeKitKat(data);
            }
        }
    }

    public final void closeCamera() {
        // The session is closed before its device, and the ImageReader last, since the session
        // still outputs to the reader's surface. Each field is nulled, so repeated calls skip what
        // is already closed.
        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    public final void cameraSwitch() {
        // Toggles only when the id matches one of the two known values; any other id is kept as it
        // is.
        if (currentCameraId == backCameraId) {
            currentCameraId = frontCameraId;
        } else if (currentCameraId == frontCameraId) {
            currentCameraId = backCameraId;
        }
        // The full teardown includes the ImageReader, which openCamera rebuilds for the new
        // camera's JPEG sizes, together with the preview size and transform.
        closeCamera();
        openCamera();
    }

    @Override
    public void onDestroy() {
        // Disabled only if something assigned it.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        closeCamera();
        if (backgroundHandler != null) {
            // quitSafely lets messages already due on the camera thread, such as a pending image
            // callback, run before the looper stops.
            backgroundHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goBack, which empties the bitmap cache before finishing; false is
        // returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Makes a fresh camera looper on each resume; startThread quits the previous one first.
        startThread();
        // Opens right away only if the texture already exists and permission was confirmed
        // earlier; otherwise the listener opens the camera when the texture becomes available.
        if (textureView.isAvailable() && cameraPermissionGranted) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("CameraActivity", "onPause");
        // Closes only the device; the session and ImageReader remain until closeCamera runs from
        // cameraSwitch, the texture listener or onDestroy.
        releaseCamera();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void handleImageOnKitKat(Intent data) {
        // A single picked image arrives as data; multi-select pickers may put their items into
        // ClipData instead.
        Uri uri = data.getData();
        if (uri != null) {
            displayImage(getPathFromUri(uri));
        } else {
            List<String> pathList = new ArrayList<>();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                if (clipData.getItemCount() > 1) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        pathList.add(getPathFromUri(clipData.getItemAt(i).getUri()));
                    }
                } else {
                    // With exactly one ClipData item, that item is shown the same way as a single
                    // pick.
                    displayImage(getPathFromUri(clipData.getItemAt(0).getUri()));
                }

            }
        }
    }

    public final void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        // Queries the picked uri directly for its DATA column; a null result ends in the failure
        // toast in displayImage.
        String imagePath = getDataColumn(uri, null);
        displayImage(imagePath);
    }

    @SuppressLint("Range")
    public final String getDataColumn(Uri uri, String selection) {
        // Returns null when the query yields no cursor or no rows; only the first row's DATA
        // column is read.
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    public final void openAlbum() {
        // The device is released before the picker takes over, and onResume reopens it when the
        // page comes back.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoIntent.setType("image/*");
        // AppConfig.processType chooses the picker: "subTypeSolve" switches to ACTION_PICK, the
        // correct and analysis types allow several images, and any other type keeps single-image
        // GET_CONTENT. The result comes back with request code 2.
        if ("subTypeSolve".equals(AppConfig.processType)) {
            pickPhotoIntent.setAction(Intent.ACTION_PICK);
        } else if ("subTypeCorrect".equals(AppConfig.processType) || "subTypeAnalysis".equals(AppConfig.processType)) {
            pickPhotoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(pickPhotoIntent, 2);
    }

    public final void goBack() {
        // Shared exit for the back button and the back key: the cache is emptied before finishing.
        BitmapCache.recycleAll();
        finish();
    }

    /**
     * 相机
     */
    public void openCamera() {
        // Used by cameraSwitch; reuses the current view size when the texture exists, and
        // otherwise waits for the listener.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * 拍照
     */
    public final void takePhoto() {
        // Builds a still-capture request aimed at the ImageReader. The second CONTROL_AF_MODE set
        // replaces the first, so the request uses macro focus, together with an AE precapture
        // trigger.
        try {
            // Returns silently if the device or session is not open yet, or was torn down by a
            // failure.
            if (activity == null || cameraDevice == null || captureSession == null) {
                return;
            }
            // 创建拍照需要的CaptureRequest.Builder
            CaptureRequest.Builder captureRequestBuilder;
            // 创建一个CaptureRequest.Builder
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // 将imageReader的surface作为CaptureRequest。Builder的目标.加入输出的surface
            // imageReader是在 setUpCameraOutputs方法中被初始化
            captureRequestBuilder.addTarget(imageReader.getSurface());

            // 连续对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // 微距对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_MACRO);
            // 触发预拍摄测光
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Stops the preview and drops in-flight frames so the still request runs next. The
            // preview is not restarted here, because the saved image leads to the crop page and
            // then to finish.
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            // The capture result goes to captureCallback on backgroundHandler, while the JPEG
            // reaches imageAvailableListener. The reader surface was declared when startPreview
            // created the session, which a request needs before it can target that surface.
            captureSession.capture(captureRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // IllegalStateException covers a session that closed between the null check and these
            // calls.
            Log.e("CameraApp", "exception", e);
        }
    }

    /**
     * 创建一个线程
     */
    public final void startThread() {
        // Quits any earlier looper so that repeated onResume calls don't leave old threads
        // running.
        if (backgroundHandler != null) {
            backgroundHandler.getLooper().quitSafely();
        }
        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        // Both handlers post to the single "Camera2" thread, so their callbacks never run at the
        // same time.
        callbackHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 打开相机
     */
    public void openCamera(int width, int height) {
        // When permission is missing, the rationale dialog comes first, and the system prompt
        // appears only after its allow button. Width and height are carried through both steps, so
        // the device opens with the same view size.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 相机权限未获取，则显示权限说明
            showPermissionRationale(width, height);
        } else {
            // 相机权限已获取
            cameraPermissionGranted = true;
            openCameraDevice(width, height);
        }

    }

    /**
     * 显示请求相机权限说明
     */
    public final void showPermissionRationale(int width, int height) {
        // Dismisses and drops any earlier rationale, so at most one is on screen.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = null;
        }
        permissionDialog = new AppDialog(this, R.style.PermissionDialog);
        // Not cancelable, so the user has to choose allow or deny.
        permissionDialog.setCancelable(false);
        permissionDialog.setContentView(R.layout.dialog_permission);
        TextView title = permissionDialog.findViewById(R.id.permission_title);
        TextView message = permissionDialog.findViewById(R.id.permission_message);
        title.setText("申请相机权限说明");
        message.setText(getString(R.string.app_name) +
                "需要通过获取相机权限来调用相机进行拍照");
        View.OnClickListener poClick = view -> onPermissionDialogClick(width, height, view);
        permissionDialog.findViewById(R.id.permission_deny)
                .setOnClickListener(poClick);
        permissionDialog.findViewById(R.id.permission_allow)
                .setOnClickListener(poClick);
        permissionDialog.show();
    }

    /**
     * 提示未获得相机权限，可跳转到应用设置
     */
    public final void showCameraDeniedDialog() {
        // Reached from the permission result and the shutter button, either of which can fire
        // while the page is closing; in that case nothing is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("未获得相机权限")
                .setMessage("拍照需要使用相机权限。可到「设置 - 应用 - 权限」中开启相机权限后重试。")
                .setCancelable(false)
                .setPositiveButton("去设置", (dialog, which) -> {
                    // A failure to open the settings screen is only logged; the page finishes
                    // either way, and so does the back button.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("CameraActivity", "open app settings failed", e);
                    }
                    finish();
                })
                .setNegativeButton("返回", this::finishOnDialogBack)
                .show();
    }

    /**
     * 检测权限并申请权限
     */
    @SuppressLint("CheckResult")
    public final void requestCameraPermission(int width, int height) {
        // RxPermissions emits one boolean for the single CAMERA permission, and onPermissionResult
        // handles it.
        new RxPermissions(activity)
                .request(Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    onPermissionResult(width, height, granted);
                });
    }

    /**
     * 开启相机
     * CameraDevice.StateCallback cameraStateCallback
     * 该参数是 CameraDevice 的状态回调，能使用的状态回调有四个：
     * onOpened(),代表相机打开
     * onDisconnected(),相机断开连接
     * onClosed(),相机关闭
     * onError(),出现错误
     *
     * @param width
     * @param height
     */
    @SuppressLint("MissingPermission")
    public final void openCameraDevice(int width, int height) {
        try {
            // setUpCameraOutputs sets cameraManager, the ImageReader and previewSize. A null
            // previewSize means its CameraAccessException was already reported, so nothing more
            // happens here.
            setUpCameraOutputs(width, height);
            if (previewSize == null) {
                return;
            }
            // The transform needs previewSize, so it must follow the output setup.
            configureTransform(width, height);
            // A null handler delivers cameraStateCallback on the calling thread's looper.
            cameraManager.openCamera(String.valueOf(currentCameraId), cameraStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e("CameraApp", "exception", e);
            // The reason code becomes a message (CAMERA_IN_USE gives the in-use text), and the
            // page ends in the unavailable dialog.
            notifyCameraUnavailable(describeAccessReason(e.getReason()));
        } catch (Throwable t) {
            // 其他异常（如 SecurityException）也提示相机不可用
            Log.e("CameraApp", "openCamera failed", t);
            notifyCameraUnavailable("相机不可用");
        }
    }

    /**
     * 在主线程弹出相机不可用提示，用户确认后结束页面。
     */
    public final void notifyCameraUnavailable(final String message) {
        try {
            // The dialog has to be built on the UI thread, because this method is also reached
            // from camera callbacks on other threads. If posting throws, the page finishes
            // directly with the error.
            runOnUiThread(new CameraUnavailableDialog(this, message));
        } catch (Throwable t) {
            Log.e("CameraApp", "notifyCameraUnavailable failed", t);
            finishWithCameraError(message);
        }
    }

    /**
     * 带上错误信息作为结果并结束页面
     */
    public final void finishWithCameraError(String message) {
        try {
            // The caller gets RESULT_CANCELED with the message under "camera_error"; finish runs
            // even if setting the result fails.
            Intent intent = new Intent();
            intent.putExtra("camera_error", message);
            setResult(Activity.RESULT_CANCELED, intent);
        } catch (Throwable t) {
            Log.w("CameraApp", "setResult camera_error failed", t);
        }
        finish();
    }

    public final String describeStateError(int error) {
        // Unknown codes fall through to a generic text that carries the number; for example, 9
        // gives that text ending in 9.
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "相机设备出错";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "相机已被系统策略禁用（如家长控制/省电/设备管理策略）";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "相机服务出错";
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "相机正被其他应用占用";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "同时使用相机的应用过多";
            default:
                return "相机不可用（错误码 " + error + "）";
        }
    }

    /**
     * CameraAccessException 的 reason 码转中文。
     */
    public final String describeAccessReason(int reason) {
        // Uses the same mapping style as describeStateError, for CameraAccessException reasons;
        // unlisted reasons show their number.
        switch (reason) {
            case CameraAccessException.CAMERA_DISCONNECTED:
                return "相机已断开";
            case CameraAccessException.CAMERA_ERROR:
                return "相机出错";
            case CameraAccessException.CAMERA_DISABLED:
                return "相机已被系统策略禁用（如家长控制/省电/设备管理策略）";
            case CameraAccessException.CAMERA_IN_USE:
                return "相机正被其他应用占用";
            case CameraAccessException.MAX_CAMERAS_IN_USE:
                return "同时使用相机的应用过多";
            default:
                return "相机不可用（错误码 " + reason + "）";
        }
    }

    public final void displayImage(String imagePath) {
        // With flag "5", the picked file is read, decoded again through base64, shrunk by
        // compressToLimit and stored under textKey. No crop page is started, and the page stays
        // open.
        if ("5".equals(entryFlag)) {
            String photoBase64 = ImageCodec.filePathToBase64(imagePath);
            Bitmap resBitmap = ImageCodec.base64ToBitmap(photoBase64);
            BitmapCache.putBitmap(textKey, BitmapCache.compressToLimit(resBitmap));
        } else if (imagePath != null) {
            startCropActivity(imagePath, "album");
        } else {
            popupWindow("获取图片失败");
        }
    }

    /**
     * The crop page's intent, given this camera's one with the picture's extras. A camera for
     * other screens opens its own crop page by overriding this.
     */
    public Intent newCropIntent(Intent intent) {
        return intent;
    }

    public final void startCropActivity(String path, String source) {
        Intent intent = new Intent(getApplicationContext(), CropActivity.class);
        // Only captured photos carry "angle". "type" is always "album", whatever source is.
        if ("photo".equals(source)) {
            intent.putExtra("angle", String.valueOf(imageAngle));
        }
        // Captured photos pass an empty path here, because savePicture has already put their
        // bitmap into BitmapCache.
        intent.putExtra("imagePath", path);
        intent.putExtra("flag", entryFlag);
        intent.putExtra("type", "album");
        intent.putExtra("processType", AppConfig.processType);
        // Head mode overwrites the flag extra with userHeadType.
        if (isUserHeadMode) {
            intent.putExtra("flag", userHeadType);
        }
        startActivity(newCropIntent(intent));
        // The page finishes right after starting the crop page, so its onPause and onDestroy
        // release the camera.
        finish();
    }

    /**
     * @param uri
     * @return
     */
    public final String getPathFromUri(Uri uri) {
        // Resolves a picked uri to a file path, returning null when no branch applies or when a
        // lookup finds nothing.
        String imagePath = null;
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(CameraActivity.this, uri)) {
            // 如果是document类型的uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids have the form "image:42". The part after the colon builds the
                // selection "_id=42" on the external images table; an id without a colon throws.
                String id = docId.split(":")[1];
                //解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // Download ids must be numeric. Long.valueOf throws NumberFormatException on
                    // anything else, which is logged and leaves the path null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getDataColumn(contentUri, null);
                } catch (NumberFormatException e) {
                    Log.e("CameraApp", "exception", e);
                }
            } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = docId.split(":");
                // Only the part after the colon is used, joined onto the external storage
                // directory; for example, "x:DCIM/a.jpg" gives that directory plus "/DCIM/a.jpg".
                imagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Other document providers are queried for the DATA column synchronously, on this
                // thread, through loadInBackground.
                Cursor cursor = new CursorLoader(context, uri, proj, null, null, null).loadInBackground();
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(column_index);
                    }
                    cursor.close();
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // MediaStore (and general)
            imagePath = getDataColumn(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File
            imagePath = uri.getPath();
        }

        return imagePath;
    }

    /**
     * Sets up member variables related to camera.
     */
    public final void setUpCameraOutputs(int width, int height) {
        try {
            //获取CameraManager
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(String.valueOf(currentCameraId));
            StreamConfigurationMap map = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);


            /*根据ImageFormat.JPEG得到最大的图片尺寸*/
            List<android.util.Size> mOutputSizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
            /*获得尺寸*/
            Size largest = Collections.max(mOutputSizes, new SizeComparator());
            //创建新的ImageReader，这里就使用了之前获取的largest了
            if (imageReader != null) {
                // The previous reader is closed before the new camera's reader replaces it.
                imageReader.close();
            }
            // Still captures use the largest JPEG size by area; maxImages 2 lets one image be held
            // while another arrives.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/2);
            //设置该ImageReader的ImageAvailableListener
            imageReader.setOnImageAvailableListener(
                    imageAvailableListener, backgroundHandler);
            // Find out if we need to swap dimension to get the preview size relative to sensor
            // coordinate.
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
            // True when the sensor sits 90 degrees from the display, so view width and height must
            // be swapped before comparing them with sensor-oriented sizes; a portrait ROTATION_0
            // display with a 90-degree sensor swaps.
            boolean swappedDimensions = false;
            // 获取相机方向
            Integer mSensorOrientation = characteristics
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            switch (rotation) {
                case (Surface.ROTATION_0):
                case (Surface.ROTATION_180):
                    if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case (Surface.ROTATION_90):
                case (Surface.ROTATION_270):
                    if (mSensorOrientation == 0 || mSensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    // An unexpected rotation leaves the dimensions unswapped.
                    Log.e("CameraActivity", "Display rotation is invalid: " + rotation);
            }
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            // Example: a 1080x2340 display and a 1080x1440 view with swapped dimensions give a
            // target of 1440x1080 and a cap of 2340 by 972, where 972 is 90% of 1080.
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            if (swappedDimensions) {
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = (int) (displaySize.x * 0.9);
            } else {
                maxPreviewWidth = (int) (displaySize.x * 0.9);
                maxPreviewHeight = displaySize.y;
            }
            DisplayMetrics metric = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            // These scaled metrics are only logged.
            int widthPixels = (int) (metric.widthPixels * 0.9);
            int heightPixels = metric.heightPixels;
            Log.d("CameraActivity", "widthPixels: " + widthPixels + "____heightPixels:" + heightPixels);
            // The preview must match the aspect ratio of the largest JPEG size, and candidates
            // come from the SurfaceTexture output list.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                    largest);
            Log.d("CameraActivity", "竖屏: ____height:" + previewSize.getHeight() + "width:" + previewSize.getWidth());
        } catch (CameraAccessException e) {
            Log.e("CameraApp", "exception", e);
            // A null previewSize tells openCameraDevice to stop once the error dialog has been
            // requested.
            previewSize = null;
            notifyCameraUnavailable(describeAccessReason(e.getReason()));
        }

    }


    /**
     * Configures the necessary camera transform to ensure that the camera preview that is
     * displayed on-screen maintains the correct aspect ratio, and that the preview is not
     * distorted.
     *
     * @param viewWidth  The width of `textureView()`
     * @param viewHeight The height of `textureView()`
     */
    public final void configureTransform(final int viewWidth, final int viewHeight) {
        // Does nothing until setUpCameraOutputs has chosen previewSize.
        if (null == textureView || null == previewSize) {
            return;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because previewSize is in sensor orientation, while the
        // view is in display orientation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        Log.e("CameraActivity", "configureTransform: " + rotation);
        // In landscape, the view rect is mapped onto the centred buffer rect, scaled to fill, then
        // rotated. Example: a 1440x1080 view with a 1280x960 preview gives scale max(1080/960,
        // 1440/1280) = 1.125. ROTATION_90 turns by 90*(1-2) = -90 degrees, and ROTATION_270 by
        // +90.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY
                    - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            Log.e("CameraActivity", "configureTransform: " + AppConfig.reverseMounted + "   " + currentCameraId + "   " + isUserHeadMode);
            // With reverseMounted, the back camera gets an extra 180 degrees unless head mode is
            // on; the front camera and head mode keep the plain rotation.
            if (AppConfig.reverseMounted) {
                if (currentCameraId == frontCameraId) {
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                } else {
                    if (isUserHeadMode) {
                        matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                    } else {
                        matrix.postRotate(90 * (rotation - 2) + 180, centerX, centerY);
                    }
                }
            } else {
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            }
        } else if (Surface.ROTATION_180 == rotation) {
            // Without reverseMounted the preview turns 180 degrees; with it, the 360-degree turn
            // leaves the preview as it is.
            if (AppConfig.reverseMounted) {
                matrix.postRotate(360f, centerX, centerY);
            } else {
                matrix.postRotate(180, centerX, centerY);
            }
        } else {
            // In ROTATION_0, only the back camera with reverseMounted is turned 180 degrees; every
            // other case keeps the identity matrix.
            if (rotation == Surface.ROTATION_0 && currentCameraId == backCameraId) {
                if (AppConfig.reverseMounted) {
                    matrix.postRotate(180f, centerX, centerY);
                }
            }
        }
        textureView.setTransform(matrix);
    }

    /**
     * 处理拍照得到的图片并跳转到裁剪页
     */
    public final void savePicture(byte[] data) {
        System.currentTimeMillis();

        // With reverseMounted, ROTATION_0 always adds 180 degrees, and ROTATION_90 adds it only
        // for the back camera outside head mode; other rotations add nothing.
        Matrix matrix = new Matrix();
        if (AppConfig.reverseMounted) {
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
            if (rotation == Surface.ROTATION_0) {
                matrix.setRotate(180f);
            } else if (rotation == Surface.ROTATION_90) {
                if (currentCameraId == frontCameraId) {
                } else {
                    if (!isUserHeadMode) {
                        matrix.setRotate(180f);
                    }
                }
            }
        }
        if (currentCameraId == frontCameraId) {
            // postScale applies the horizontal flip after any rotation set above.
            matrix.postScale(-1, 1);   //镜像
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The matrix is applied only to images wider than tall or to front-camera shots; a
        // taller-than-wide back-camera image is kept as decoded, even when the matrix holds a
        // rotation.
        if (bmp.getWidth() > bmp.getHeight() || currentCameraId == frontCameraId) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        Log.e("CameraActivity", bmp.getByteCount() + "图片的byte的长度");
        // Only back-camera shots with reverseMounted are shrunk by compressToLimit before caching.
        if (AppConfig.reverseMounted) {
            if (currentCameraId == backCameraId) {
                BitmapCache.setCurrentBitmap(BitmapCache.compressToLimit(bmp));
            } else {
                BitmapCache.setCurrentBitmap(bmp);
            }
        } else {
            BitmapCache.setCurrentBitmap(bmp);
        }
        // The bitmap travels through BitmapCache, so the path is empty; the "photo" source makes
        // startCropActivity add the angle extra.
        startCropActivity("", "photo");
    }

    /**
     * 关闭相机设备
     */
    public final void releaseCamera() {
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }


    /**
     * 开始预览
     */
    public final void startPreview() {

        // Called from onOpened, so cameraDevice is set; previewSize and imageReader come from
        // setUpCameraOutputs, which ran before the device was opened.
        try {
            /*TextureView是一个输出流，意味着所有的相机图像数据都会流向这个对象，
             * 同时textureView()自身也拥有一个输出缓冲区 SurfaceTexture().*/

            SurfaceTexture texture = textureView.getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);
            //将surface作为CaptureRequest.Builder的目标
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            previewRequestBuilder.addTarget(surface);

            // Both surfaces are declared now because a session can only target surfaces it was
            // created with; takePhoto later sends stills to the ImageReader surface.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), sessionStateCallback, callbackHandler);
        } catch (CameraAccessException e) {
            Log.e("CameraApp", "exception", e);
        }
    }

    /**
     * Given {@code choices} of Sizes supported by a camera, choose the smallest one that
     * is at least as large as the respective texture Size, and that is at most as large as the
     * respective max Size, and whose aspect ratio matches with the specified Size.
     * If such Size doesn't exist, choose the largest one that is at most as large as the
     * respective max Size, and whose aspect ratio matches with the specified Size.
     * If no suitable Size exists, choose the first one.
     */
    public final Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int
            maxHeight, Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        // The aspect test uses integer math: an option's height must equal width*h/w exactly. With
        // largest 4000x3000, target 1440x1080 and caps 2340 by 972, 1440x1080 fails the 972 cap.
        // 1280x960 passes the ratio (1280*3000/4000 = 960) but is narrower than 1440, so it goes
        // to notBigEnough.
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            // Picks the smallest size by area that covers the target, or else the largest below
            // it; in the example, 1280x960 wins if no larger matching size fits the caps.
            return Collections
                    .min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections
                    .max(notBigEnough, new SizeComparator());
        } else {
            Log.d("CameraActivity", "Couldn't find any suitable preview size");
            // With no matching size at all, the first listed size is used, whatever its ratio.
            return choices[0];
        }

    }

    public static class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size o1, Size o2) {
            // Compares sizes by pixel area. The long products avoid int overflow, and signum turns
            // the difference into -1, 0 or 1; for example, 4000x3000 (12,000,000) against
            // 1920x1080 (2,073,600) gives 1.
            return Long.signum((long) o1.getWidth() * o1.getHeight() -
                    (long) o2.getWidth() * o2.getHeight());
        }


    }


}
