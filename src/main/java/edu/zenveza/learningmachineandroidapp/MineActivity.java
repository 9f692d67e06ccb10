/*
 * Drives the user's personal page: a header with avatar, nickname, ID and an account badge line,
 * plus a ViewPager2 of six settings pages that are created by reflection and switched only through
 * five tab buttons. onCreate sets up, in order, the context, the UiHandler, the cached user JSON,
 * the views, the global user state and the pages. This order means the handler and userInfo exist
 * before anything reads them. The UiHandler is also published through HandlerRegistry and handed
 * to four of the pages. Pages and background code post numbered messages to UiHandler, which runs
 * on the main thread and calls back into this activity or into page objects by method name.
 * Changing the avatar goes from a mask with camera and album choices, through a permission
 * explanation dialog and the system request, to the camera screen or the album picker, whose
 * result becomes a file path passed to a crop screen.
 */
package edu.zenveza.learningmachineandroidapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.User.HeadImageView;
import com.ralvirix.common.bean.ComUserInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.subjectFragment.FragAdapter;

import lib.base.common.AppDialog;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.base.common.user.AppInfo;
import app.ui.TipDialog;

import app.upload.ActivityLauncher;
import app.upload.HandlerRegistry;
import app.upload.MessageEvent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends AppCompatActivity {
    public ConstraintLayout configButton;
    public ImageView headPortraitImage;
    public ViewPager2 viewPager;
    public FragAdapter pagerAdapter;
    public ConstraintLayout accountManageButton;
    public ImageView smegmaImage;
    public ConstraintLayout controlButton;
    public ConstraintLayout aboutButton;
    public HeadImageView headImage;
    public View headMask;
    /**
     * Set to this in onCreate; getRealPathFromUri and the Glide calls in showUserHead use it, so
     * they must not run before onCreate.
     */
    public Context context;
    public TextView nameText;
    public TextView idText;
    public AppDialog permissionDialog;
    // 账户与业务标识（从本地缓存读取）
    public TextView badgesText;
    /**
     * Cached user JSON from AppInfo, replaced on every loadUserInfo call and read by the header,
     * initUserInfo and initFragments.
     */
    public JSONObject userInfo;
    public ConstraintLayout feedbackButton;
    /**
     * Shared with the pages and HandlerRegistry and set to null in onDestroy, which is why
     * onMessageEvent copies it to a local before posting.
     */
    public UiHandler handler;
    public ImageView redPointImage;
    /**
     * Page references kept so UiHandler can call their methods by name; they stay null until
     * initFragments runs.
     */
    public Fragment userConfigFragment;
    public Fragment numberManageFragment;
    public Fragment problemFeedbackFragment;
    public Fragment aboutUsFragment;
    public Fragment paymentTypeFragment;
    /**
     * Read from the launching intent's "whetherHasRecovery" extra; when true, initView shows the
     * red point at start.
     */
    public boolean hasRecovery = false;
    /**
     * The order of this list is the ViewPager2 position order used by selectTab and
     * onPageSelected.
     */
    public ArrayList<Fragment> fragments;

    /**
     * One listener serves every clickable view and dispatches on view id in onViewClick; the lint
     * suppression covers switching on resource ids.
     */
    @SuppressLint("NonConstantResourceId")
    public final View.OnClickListener clickListener = this::onViewClick;

    // 通过反射调用无参的 newInstance 创建碎片
    public static Fragment newFragment(String fragmentClassName) {
        // Needs a public static no-argument newInstance that returns a Fragment; a missing class,
        // a missing method or an exception thrown inside it is logged and gives null.
        try {
            Class<?> cls = Class.forName(fragmentClassName);
            Method method = cls.getMethod("newInstance");
            return (Fragment) method.invoke(null);
        } catch (Exception e) {
            Log.e("MineActivity", "instantiateMineFragment failed: " + fragmentClassName, e);
            return null;
        }
    }

    // 通过反射调用带 Handler 参数的 newInstance 创建碎片
    public static Fragment newFragmentWithHandler(String fragmentClassName, Handler handler) {
        // Looks up newInstance with a parameter declared exactly as Handler, so a page whose
        // newInstance declares a Handler subclass is not found and null is returned.
        try {
            Class<?> cls = Class.forName(fragmentClassName);
            Method method = cls.getMethod("newInstance", Handler.class);
            return (Fragment) method.invoke(null, handler);
        } catch (Exception e) {
            Log.e("MineActivity", "instantiateMineFragment failed: " + fragmentClassName, e);
            return null;
        }
    }

    // 通过反射调用目标对象的方法，Integer/Boolean 参数按基本类型匹配
    public static void invokeMethod(Object target, String methodName, Object... args) {
        // A null target, such as a page reference not yet set, makes the call a no-op.
        if (target == null) {
            return;
        }
        try {
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // Parameter types come from the runtime argument classes. Integer and Boolean
                // become int and boolean, so invokeMethod(page, "updateUI", 3, "x") looks up
                // updateUI(int, String). A null argument becomes Object, and other boxed types
                // such as Long stay boxed, so they only match methods declared with the wrapper
                // type.
                Class<?> argClass = args[i] == null ? Object.class : args[i].getClass();
                if (argClass == Integer.class) {
                    argClass = Integer.TYPE;
                } else if (argClass == Boolean.class) {
                    argClass = Boolean.TYPE;
                }
                parameterTypes[i] = argClass;
            }
            Class<?> cls = target.getClass();
            // getMethod sees only public methods, inherited ones included, with exactly these
            // types; no match, an access error or an exception from the method is logged and
            // dropped.
            Method method = cls.getMethod(methodName, parameterTypes);
            method.invoke(target, args);
        } catch (Exception e) {
            Log.w("SampleApp", "swallowed Exception", e);
        }
    }

    /**
     * requestCode here is the dialog code. Code 1 asks the system for CAMERA with request code 0,
     * and any other code asks for WRITE_EXTERNAL_STORAGE with request code 1; these are the codes
     * onRequestPermissionsResult checks. Cancel only dismisses.
     */
    private void onPermissionDialogClick(int requestCode, @NonNull View view) {
        if (view.getId() == R.id.dialog_permission_explain_tv_cancel) {
            permissionDialog.dismiss();
        } else if (view.getId() == R.id.dialog_permission_explain_tv_submit) {
            permissionDialog.dismiss();
            if (requestCode == 1) {
                ActivityCompat.requestPermissions(
                        MineActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                ActivityCompat.requestPermissions(
                        MineActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    private void onViewClick(@NonNull View view) {
        // Tab buttons act only when not already selected. restore clears all five first, so
        // exactly one stays selected. The setCurrentItem call in selectTab also fires
        // onPageSelected, which sets the same selection again.
        switch (view.getId()) {
            case R.id.user_config_Btn:
                if (!configButton.isSelected()) {
                    restore();
                    selectTab(0);
                    configButton.setSelected(true);
                }
                break;
            case R.id.user_accountManage_Btn:
                if (!accountManageButton.isSelected()) {
                    restore();
                    selectTab(1);
                    accountManageButton.setSelected(true);
                }
                break;
            case R.id.user_control_Btn:
                if (!controlButton.isSelected()) {
                    restore();
                    selectTab(2);
                    controlButton.setSelected(true);
                }
                break;
            case R.id.about_axs_Btn:
                if (!aboutButton.isSelected()) {
                    restore();
                    selectTab(3);
                    aboutButton.setSelected(true);
                }
                break;
            case R.id.about_problem_feedback_Btn:
                if (!feedbackButton.isSelected()) {
                    restore();
                    selectTab(4);
                    feedbackButton.setSelected(true);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            // head_img opens the avatar mask, the user_head_img view. headback closes it and
            // reloads the header, and tapping the mask itself only closes it.
            case R.id.head_img:
                headMask.setVisibility(View.VISIBLE);
                break;
            case R.id.headback:
                headMask.setVisibility(View.GONE);
                showUserHead();
                break;
            case R.id.user_head_img:
                headMask.setVisibility(View.GONE);
                break;
            case R.id.open_camera:
                // CommonUtils.isFastClick guards against repeated taps; a tap it reports as too
                // fast starts nothing.
                if (!CommonUtils.isFastClick()) {
                    checkPermissionAndOpen(true);
                }
                break;
            // 打开相册
            case R.id.open_album:
                if (!CommonUtils.isFastClick()) {
                    checkPermissionAndOpen(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开相册
     */
    public void pickImageFromAlbum() {
        // Request code 2 is not checked on return: onActivityResult treats any RESULT_OK result as
        // an image pick.
        Intent intent = new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }


    /**
     * 打开自定义相机
     */
    public final void openCustomCamera() {
        // The camera screen is started by class name through ActivityLauncher with the application
        // context, not for a result, so nothing comes back through onActivityResult. The flag
        // value matches the one displayImage passes to the crop screen.
        Bundle bundle = new Bundle();
        bundle.putString("flag", "userHeadSculpture");
        ActivityLauncher.start(getApplicationContext(), "com.ralvirix.camera.customCamera.CameraActivity", bundle);
    }

    /**
     * Runs on the main looper, so messages posted from background threads or Glide callbacks are
     * handled on the UI thread. It holds the activity only weakly and drops messages once the
     * activity is gone or destroyed.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<MineActivity> activityRef;

        public UiHandler(MineActivity activity) {
            super(activity.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MineActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            // Codes: 1 reloads the header and closes the mask; 2 to 6 call the feedback page's
            // updateUI with state 0 to 4, where 5 and 6 pass a String from obj; 7 and 8 expect a
            // Boolean obj; 101 and 102 set the default avatar on one of the two avatar views after
            // a Glide failure; 2xx concern the user config page, 3xx the about page and 400 the
            // number management page.
            switch (msg.what) {
                case 1:
                    activity.showUserHead();
                    activity.headMask.setVisibility(View.GONE);
                    break;
                case 2:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI", 0, "");
                    break;
                case 3:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI", 1, "");
                    break;
                case 4:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI", 2, "");
                    break;
                case 5:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI", 3, (String) msg.obj);
                    break;
                case 6:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI", 4, (String) msg.obj);
                    break;
                case 7:
                    // obj must be a Boolean; true shows the red point and false hides it.
                    if ((boolean) msg.obj) {
                        activity.redPointImage.setVisibility(View.VISIBLE);
                    } else {
                        activity.redPointImage.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    // true hides smegmaImage and reloads the header; false shows smegmaImage.
                    if ((boolean) msg.obj) {
                        activity.smegmaImage.setVisibility(View.GONE);
                        activity.showUserHead();
                    } else {
                        activity.smegmaImage.setVisibility(View.VISIBLE);
                    }
                    break;
                case 101:
                    activity.headImage.setImageDrawable(activity.getDrawable(R.mipmap.img_touxiang));
                    break;
                case 102:
                    activity.headPortraitImage.setImageDrawable(activity.getDrawable(R.mipmap.img_touxiang));
                    break;
                case 200:
                    new TipDialog(activity);
                    break;
                case 201:
                    // Refreshes this activity's nickname from the cache, then calls the config
                    // page with a boolean true, matched as a primitive by invokeMethod, and then
                    // its no-argument initUser.
                    activity.loadUserInfo();
                    invokeMethod(activity.userConfigFragment, "mineSmegmaSetBackGroud", true);
                    invokeMethod(activity.userConfigFragment, "initUser");
                    break;
                case 202:
                    invokeMethod(activity.userConfigFragment, "initUser");
                    break;
                case 300:
                    invokeMethod(activity.aboutUsFragment, "compareVersion", (String) msg.obj);
                    break;
                case 301:
                    invokeMethod(activity.aboutUsFragment, "makeShowContent", (String) msg.obj);
                    break;
                case 400:
                    invokeMethod(activity.numberManageFragment, "showSetUpOrModify");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The camera path checks the CAMERA grant on every call. The album needs
     * WRITE_EXTERNAL_STORAGE only below Android 10 (Q); from Q on the picker opens without a
     * check. Dialog codes 1 and 2 choose the explanation text.
     */
    public final void checkPermissionAndOpen(boolean isCamera) {
        if (isCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showPermissionExplainDialog(1);
            } else {
                openCustomCamera();
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                showPermissionExplainDialog(2);
            } else {
                pickImageFromAlbum();
            }
        }
    }

    public final String getRealPathFromUri(Uri uri) {
        // Maps a picked image URI to a file-system path, or null when no case applies.
        String filePath = null;

        // 如果是document类型的Uri，则通过document id处理
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // Media documents carry ids like "image:42": the part after the colon becomes the
            // selection "_id=42" against the external images table.
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                filePath = getDataPathFromCursor(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document ids are parsed as a long; a non-numeric id leaves no path.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = getDataPathFromCursor(contentUri, null);
                } catch (NumberFormatException e) {
                    Log.e("SampleApp", "exception", e);
                }
            } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // For "primary:DCIM/a.jpg" the part before the colon is ignored and the path
                // becomes the external storage directory plus "/DCIM/a.jpg".
                String[] split = docId.split(":");
                filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                // 其他document类型，通过CursorLoader查询真实路径
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                CursorLoader loader = new CursorLoader(context, uri, filePathColumns, null, null, null);
                // loadInBackground runs the query synchronously on the calling thread, which here
                // is the main thread.
                Cursor cursor = loader.loadInBackground();
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        filePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are looked up directly by their DATA column.
            filePath = getDataPathFromCursor(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的Uri，直接获取路径
            filePath = uri.getPath();
        }
        // Unmatched schemes and lookups that found no row return null, which displayImage reports
        // with a toast.
        return filePath;
    }

    /**
     * 显示权限说明对话框
     */
    public final void showPermissionExplainDialog(int requestCode) {
        // Only one explanation dialog exists at a time: an earlier one is dismissed and replaced.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = null;
        }
        permissionDialog = new AppDialog(this, R.style.mydialog);
        // Not cancelable, so it closes only through its two buttons.
        permissionDialog.setCancelable(false);
        permissionDialog.setContentView(R.layout.dialog_permission_explain);
        TextView contentText = permissionDialog.findViewById(R.id.dialog_permission_explain_tb_title);
        TextView text = permissionDialog.findViewById(R.id.dialog_permission_explain_tb_content);
        // Code 1 shows camera wording and any other code shows storage wording, the same split
        // onPermissionDialogClick makes.
        if (requestCode == 1) {
            contentText.setText("申请相机权限说明");
            text.setText(getString(R.string.app_name) + "需要通过获取相机权限来调用相机进行拍照");
        } else {
            contentText.setText("文件操作权限说明");
            text.setText(getString(R.string.app_name) + "需要通过获取文件操作权限将图片保存到相册");
        }
        // The listener captures requestCode so the submit button asks for the permission this
        // dialog explained.
        View.OnClickListener listener = v -> onPermissionDialogClick(requestCode, v);
        permissionDialog.findViewById(R.id.dialog_permission_explain_tv_cancel).setOnClickListener(listener);
        permissionDialog.findViewById(R.id.dialog_permission_explain_tv_submit).setOnClickListener(listener);
        permissionDialog.show();
    }

    /**
     * 将选中的图片交给裁剪页面，路径为空时提示失败
     *
     * @param imagePath 文件路径
     */
    public final void displayImage(String imagePath) {
        // A null path from a failed lookup in getRealPathFromUri or getDataPathFromCursor ends
        // here with a toast instead of starting the crop screen.
        if (imagePath != null) {
            Bundle bundle = new Bundle();
            bundle.putString("imagePath", imagePath);
            bundle.putString("type", "album");
            bundle.putString("flag", "userHeadSculpture");
            bundle.putBoolean("enterMode", true);
            ActivityLauncher.start(getApplicationContext(), "com.ralvirix.camera.crop.CropActivity", bundle);
        } else {
            CommonUtils.showToast(this, "获取图片失败");
        }
    }

    /**
     * 版本4.4以前采用
     *
     * @param data 己返回的intent
     */
    public final void handleImageBeforeKitKat(Intent data) {
        // Treats the returned URI as a plain content URI and reads its DATA column directly.
        Uri uri = data.getData();
        String imagePath = getDataPathFromCursor(uri, null);
        displayImage(imagePath);
    }

    @TargetApi(19)
    public final void handleImageOnKitKat(Intent data) {
        Uri uri = data.getData();
        // Single picks arrive in getData. When it is null, only the first ClipData item is used
        // and the rest are ignored; a result with neither does nothing.
        if (uri != null) {
            String imagePath = getRealPathFromUri(uri);
            displayImage(imagePath);
        } else {
            // 一次获取多张图片的情况，用户选择了多张图片
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                Uri contentUri = clipData.getItemAt(0).getUri();
                String realPath = getRealPathFromUri(contentUri);
                displayImage(realPath);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从图库返回
        if (resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 4.4及以上系统使用这个方法处理图片
                handleImageOnKitKat(data);
            } else {
                // 4.4以下系统使用这个方法处理图片
                handleImageBeforeKitKat(data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        Intent intent = getIntent();
        hasRecovery = intent.getBooleanExtra("whetherHasRecovery", false);
        // context and handler must be set before initView and initFragments, because the pages
        // receive the handler and later lookups use context.
        context = this;
        handler = new UiHandler(this);
        // Publishes the same handler for code outside this activity; onDestroy clears it again.
        HandlerRegistry.setHandler(handler);
        CommonUtils.initWindow(getWindow());
        userInfo = AppInfo.getUserInfo(context);
        // initView must come before initUserInfo and initFragments, which both change
        // controlButton's visibility. initFragments runs last, so its role-name hiding wins over
        // initUserInfo showing the button.
        initView();
        initUserInfo();
        initFragments();
        showUserHead();
        // 注册eventbus
        EventBus.getDefault().register(this);
        // Posts message 8 with true. It runs after onCreate returns, hiding smegmaImage and
        // loading the header a second time.
        sendSmegmaVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages, such as Glide fallbacks 101 and 102, are removed so none is handled
        // after destroy.
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        HandlerRegistry.setHandler(null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(MessageEvent event) {
        // ASYNC mode delivers on a background thread, so the view work is posted to the handler as
        // message 1.
        if ("head_ok".equals(event.getType())) {
            UiHandler h = handler;
            if (h != null) {
                h.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0, the camera request, is handled here, and a granted permission opens
        // the camera at once. A granted storage request (code 1) opens the album; other results go
        // to the superclass.
        if (requestCode == 0) {
            // An empty grantResults, as when the request is interrupted, counts as a denial here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCustomCamera();
            } else {
                Toast.makeText(this, "用户没有同意开启相机权限", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImageFromAlbum();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When not logged in, the activity starts MainActivity and finishes; the badge refresh
        // below still runs in this call.
        if (!AppConfig.loggedIn) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        // 每次回到页面刷新一次账户与业务标识
        updateAccountBadges();
    }

    public final void selectTab(int position) {
        // false skips the scroll animation, but the page change still fires onPageSelected.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * 取消所有标签按钮的选中状态
     */
    public final void restore() {
        // Clears every tab, including controlButton when it is hidden; callers select the one to
        // show afterwards.
        configButton.setSelected(false);
        accountManageButton.setSelected(false);
        aboutButton.setSelected(false);
        controlButton.setSelected(false);
        feedbackButton.setSelected(false);
    }

    /**
     * 获取userInfo
     */
    public void loadUserInfo() {
        try {
            // Re-reads the cache on every call, so later readers of userInfo see the latest stored
            // profile. A missing nickname or the literal string "null" shows the default name.
            userInfo = AppInfo.getUserInfo(context);
            // 设置姓名
            if (userInfo != null && userInfo.has("nickname") && !"null".equals(userInfo.getString("nickname"))) {
                nameText.setText(userInfo.getString("nickname"));
            } else {
                nameText.setText("未命名");
            }
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
    }

    // 更新角标文案（业务与账号类型）
    public final void updateAccountBadges() {
        // Called from initView and onResume; returns early while the view is not bound.
        if (badgesText == null) return;
        try {
            // Reads the "userInfo" preference file; missing keys default to empty, which adds
            // nothing.
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            String businessKeys = sp.getString("uu_businesses", "");
            String identifierKind = sp.getString("uu_identifier_kind", "");
            StringBuilder sb = new StringBuilder();
            // 业务
            if (businessKeys != null && businessKeys.length() > 0) {
                // Example: "edu,,qyienglish" skips the empty entry and gives "业务：教育 · 英语听说". Keys
                // match case-insensitively, and unknown keys are shown as stored.
                String[] arr = businessKeys.split(",");
                StringBuilder biz = new StringBuilder();
                for (String k : arr) {
                    if (k == null || k.length() == 0) continue;
                    String label = k;
                    if ("edu".equalsIgnoreCase(k)) label = "教育";
                    else if ("abaa".equalsIgnoreCase(k)) label = "ABAA";
                    else if ("qyienglish".equalsIgnoreCase(k)) label = "英语听说";
                    if (biz.length() > 0) biz.append(" · ");
                    biz.append(label);
                }
                if (biz.length() > 0) {
                    sb.append("业务：");
                    sb.append(biz);
                }
            }
            // 账号类型
            String acctLabel = null;
            // Unknown or empty kinds, and "service", add no account part.
            if ("phone".equalsIgnoreCase(identifierKind)) acctLabel = "手机号";
            else if ("virtual".equalsIgnoreCase(identifierKind)) acctLabel = "虚拟号";
            else if ("guest_temp".equalsIgnoreCase(identifierKind)) acctLabel = "游客号";
            else if ("anon_temp".equalsIgnoreCase(identifierKind)) acctLabel = "匿名号";
            // 服务号不显示账号类型
            else if ("service".equalsIgnoreCase(identifierKind)) acctLabel = null;
            if (acctLabel != null) {
                if (sb.length() > 0) sb.append("　｜　");
                sb.append("账号：").append(acctLabel);
            }
            // With nothing to show, the view is hidden rather than left as an empty line.
            if (sb.length() == 0) {
                badgesText.setVisibility(View.GONE);
            } else {
                badgesText.setText(sb.toString());
                badgesText.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {
            // Any error while reading or building the text hides the badge line.
            badgesText.setVisibility(View.GONE);
        }
    }

    /**
     * 显示头像
     */
    public final void showUserHead() {
        try {
            // Skips everything when no profile is cached; otherwise loadUserInfo refreshes
            // userInfo before the id is read.
            if (userInfo == null) {
                return;
            }
            // 获取昵称
            loadUserInfo();
            // A missing userId or headPortrait key throws JSONException, which skips the avatar
            // step and is only logged.
            idText.setText("ID: " + userInfo.getString("userId"));
            // 设置头像
            if (!"null".equals(userInfo.getString("headPortrait"))) {
                //利用Glide设置图片
                Glide
                        .with(context)
                        .load(userInfo.getString("headPortrait"))
                        .listener(new RequestListener<Drawable>() {
                            // Returning false leaves Glide's own failure handling in place;
                            // message 101 then sets the default avatar on headImage from the main
                            // thread.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                handler.sendEmptyMessage(101);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(headImage);
                // The same URL is loaded separately into headPortraitImage, and its failure posts
                // 102 for that view.
                Glide
                        .with(context)
                        .load(userInfo.getString("headPortrait"))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                handler.sendEmptyMessage(102);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(headPortraitImage);
            } else {
                // A stored "null" avatar URL uses the bundled default images, from drawable for
                // headImage and from mipmap for headPortraitImage.
                Bitmap headImgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_touxiang);
                Bitmap headPortraitBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_touxiang);
                headImage.setImageBitmap(headImgBitmap);
                headPortraitImage.setImageBitmap(headPortraitBitmap);
            }
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
    }

    /**
     * 获取文件路径
     *
     * @return 文件路径
     */
    public final String getDataPathFromCursor(Uri contentUri, String selection) {
        String path = null;
        // Queries all columns with the given selection and returns the DATA column of the first
        // row, or null when there is no cursor or no row. A result without that column makes
        // getColumnIndexOrThrow throw IllegalArgumentException.
        Cursor cursor = getContentResolver().query(contentUri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    public final void initView() {
        smegmaImage = findViewById(R.id.img_smegma);
        viewPager = findViewById(R.id.viewPager);
        redPointImage = findViewById(R.id.correctResultRedPoint);
        configButton = findViewById(R.id.user_config_Btn);
        accountManageButton = findViewById(R.id.user_accountManage_Btn);
        controlButton = findViewById(R.id.user_control_Btn);
        aboutButton = findViewById(R.id.about_axs_Btn);
        feedbackButton = findViewById(R.id.about_problem_feedback_Btn);
        headImage = findViewById(R.id.head_img);
        nameText = findViewById(R.id.user_name_text);
        idText = findViewById(R.id.user_ID_text);
        // 初始化账户与业务角标并立即刷新
        badgesText = findViewById(R.id.tv_uu_badges);
        // The badge line is filled as soon as its view is bound, before the user profile is
        // loaded.
        updateAccountBadges();
        headMask = findViewById(R.id.user_head_img);
        headPortraitImage = findViewById(R.id.headportrait);

        configButton.setOnClickListener(clickListener);
        accountManageButton.setOnClickListener(clickListener);
        controlButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);
        feedbackButton.setOnClickListener(clickListener);
        smegmaImage.setOnClickListener(clickListener);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        // Swiping is disabled, so pages change only through the tab buttons and selectTab.
        viewPager.setUserInputEnabled(false);
        headImage.setOnClickListener(clickListener);
        findViewById(R.id.headback).setOnClickListener(clickListener);
        findViewById(R.id.open_camera).setOnClickListener(clickListener);
        findViewById(R.id.open_album).setOnClickListener(clickListener);

        // The mask gets the shared listener, so tapping it closes it.
        headMask.setOnClickListener(clickListener);
        if (hasRecovery) {
            redPointImage.setVisibility(View.VISIBLE);
        }
    }

    public final void initUserInfo() {
        try {
            // The global user object is built from the cached JSON only when none exists yet, so
            // an existing one is kept as is.
            if (AppConfig.userInfo == null) {
                Gson gson = new Gson();
                AppConfig.userInfo = gson.fromJson(userInfo.toString(), ComUserInfo.class);
            }
            // userStatus comes from "status" in the first element of the userStatus array, or 0
            // without the key; it is also copied into the global user object's charactar field
            // below.
            if (userInfo.has("userStatus")) {
                // 获取用户状态信息并存储到AppConfig中以便全局使用
                AppConfig.userStatus = userInfo.getJSONArray("userStatus").getJSONObject(0).getInt("status");
            } else {
                AppConfig.userStatus = 0;
            }
            // The control tab is hidden when both the app configuration's role flag and
            // AppConfig.hasRole() are true, and shown otherwise.
            if (App.getConfiguration().role && AppConfig.hasRole()) {
                controlButton.setVisibility(View.GONE);
            } else {
                controlButton.setVisibility(View.VISIBLE);
            }
            AppConfig.userInfo.charactar = AppConfig.userStatus;
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
    }

    public final void initFragments() {
        try {
            // Two role names also hide the control tab; this runs after initUserInfo and only
            // hides, never shows.
            if (userInfo.has("roleName")) {
                String roleName = userInfo.getString("roleName");
                if (TextUtils.equals("校长", roleName)) {
                    controlButton.setVisibility(View.GONE);
                } else if (TextUtils.equals("店长", roleName)) {
                    controlButton.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
        // Positions: 0 config, 1 account management, 2 control, 3 about, 4 feedback, 5 payment.
        // Page 5 has no tab button, and pages that take a handler get this activity's UiHandler.
        fragments = new ArrayList<>();
        this.userConfigFragment = newFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.UserConfigFragment", handler);
        fragments.add(this.userConfigFragment);
        this.numberManageFragment = newFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.NumberManageFragment", handler);
        fragments.add(this.numberManageFragment);
        fragments.add(newFragment("edu.zenveza.learningmachineandroidapp.mine.ControlUsFragment"));
        this.aboutUsFragment = newFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.AboutUsFragment", handler);
        fragments.add(this.aboutUsFragment);
        this.problemFeedbackFragment = newFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.ProblemFeedbackFragment", handler);
        fragments.add(this.problemFeedbackFragment);
        this.paymentTypeFragment = newFragment("edu.zenveza.learningmachineandroidapp.mine.PaymentTypeFragment");
        fragments.add(this.paymentTypeFragment);

        // With six pages, a limit of 5 keeps every page within range of any current page, so none
        // is dropped when switching.
        viewPager.setOffscreenPageLimit(5);
        pagerAdapter = new FragAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab buttons in step with the page: all are cleared and the matching
                // one is selected, while position 5 leaves none selected.
                Log.d("jdoe", "onPageSelected: " + position);
                super.onPageSelected(position);
                restore();
                switch (position) {
                    case 0:
                        configButton.setSelected(true);
                        break;
                    case 1:
                        accountManageButton.setSelected(true);
                        break;
                    case 2:
                        controlButton.setSelected(true);
                        break;
                    case 3:
                        aboutButton.setSelected(true);
                        break;
                    case 4:
                        feedbackButton.setSelected(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void sendSmegmaVisibility(Boolean visibility) {
        // Passes the flag through message 8, so the visibility change runs on the main thread
        // after the current work.
        Message message = handler.obtainMessage(8);
        message.obj = visibility;
        handler.sendMessage(message);
    }
}
