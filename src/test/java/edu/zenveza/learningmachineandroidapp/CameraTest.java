/*
 * Covers the photo paths into CropActivity: a camera capture for the avatar and an album pick. It
 * also covers the avatar upload and its refusal, the multi-photo result grid, and the camera
 * permission and missing-camera dialogs. Each test registers itself on EventBus's default instance
 * and collects MessageEvent posts. BitmapCache is static, so it is recycled after every test. The
 * SensorImage shadow is installed through @Config, and the MediaImages provider is registered per
 * test under the "media" authority. Helpers are static, and the two fixtures read static fields
 * that a test sets before the app reaches them.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.camera.crop.CropActivity;
import com.ralvirix.camera.customCamera.CameraActivity;
import com.ralvirix.camera.customCamera.MulCorrectResult;

import app.image.BitmapCache;
import app.upload.MessageEvent;
import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;

/**
 * Camera, album pick, crop and avatar. The camera is Robolectric's camera service; the test plays
 * the sensor (a JPEG it makes, delivered into the ImageReader's surface), the display (the preview
 * texture becoming available) and the system picker (a MediaStore row for a file it writes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = CameraTest.SensorImage.class)
public class CameraTest {

    /**
     * Filled by onEvent while this test is registered; the avatar tests read it to see whether
     * head_ok was posted.
     */
    private final List<MessageEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Unregistering in tearDown keeps old test instances from receiving later tests' events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The cache is static, and the grid test counts exact entries, so each test must start
        // from it recycled.
        BitmapCache.recycleAll();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Test
    public void photoCroppedBecomesAvatar() throws Exception {
        // The avatar upload goes to the server under this session.
        signIn();
        // The camera has to exist before the screen opens, or the screen shows the unavailable
        // dialog.
        addBackCamera();
        // With the permission already granted, no rationale dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = openCamera("userHeadSculpture");
        // A capture session existing means the preview has started and a capture can be taken.
        await(() -> camera.captureSession);

        camera.findViewById(R.id.take_photo).performClick();
        // The JPEG must be set before the frame is posted, since the shadowed image reads it when
        // the app takes the image.
        SensorImage.jpeg = jpeg(640, 480);
        Surface sensor = camera.imageReader.getSurface();
        // Posting an empty canvas to the reader's surface produces the image whose planes
        // SensorImage supplies.
        Canvas frame = sensor.lockCanvas(null);
        sensor.unlockCanvasAndPost(frame);

        Intent crop = awaitStarted(CropActivity.class);
        assertEquals("userHeadSculpture", crop.getStringExtra("flag"));
        // After a capture the path is empty, while the album flow passes the file path.
        assertEquals("", crop.getStringExtra("imagePath"));
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // Runs the main-thread work that the crop screen posted while loading the picture.
        shadowOf(Looper.getMainLooper()).idle();
        // Rotation is hidden in the camera flow; the album flow taps it.
        assertEquals(View.INVISIBLE, cropper.findViewById(R.id.btn_rotate).getVisibility());
        // the screen shows the picture with its square frame
        View screen = cropper.getWindow().getDecorView();
        // The whole window is drawn once into an off-screen bitmap before the crop is read.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Bitmap square = cropper.cropImageView.getCroppedImage();
        // An avatar crop comes out square.
        assertEquals(square.getWidth(), square.getHeight());

        MineSteps.resetFastClick();
        cropper.findViewById(R.id.btn_confirm).performClick();
        // The first MessageEvent arriving marks the end of the upload.
        await(() -> events.isEmpty() ? null : "");
        assertEquals("head_ok", events.get(0).getType());
        assertTrue(cropper.isFinishing());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        String head = AppInfo.getUserInfo(cropper).getString("headPortrait");
        // The avatar is stored locally as a data URL holding base64 JPEG.
        assertTrue(head.startsWith("data:image/jpeg;base64,"));
        String[] stored = new String[1];
        // Reads the user back from the server. A failure leaves its message in stored[0], so the
        // assert prints it instead of timing out.
        ApiClient.get(cropper, "/uni/v3/edu/users/me", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                stored[0] = ((org.json.JSONObject) data).optString("headPortrait");
            }

            @Override
            public void onFailure(int code, String message) {
                stored[0] = message;
            }
        });
        // The server must hold the same data URL as the local user info.
        assertEquals(head, await(() -> stored[0]));
    }

    @Test
    public void albumPhotoRotatedAndCropped() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300x200 picture, wider than tall.
            out.write(jpeg(300, 200));
        }
        Robolectric.setupContentProvider(MediaImages.class, "media");
        MediaImages.path = picture.getPath();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();

        camera.findViewById(R.id.gallery).performClick();
        // The gallery button starts the picker for a result, so the reply is handed back with
        // receiveResult.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Only id 7 resolves, so the camera screen must turn this URI into the file path, and the
        // crop intent shows that it did.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent crop = awaitStarted(CropActivity.class);
        assertEquals(picture.getPath(), crop.getStringExtra("imagePath"));
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // One rotation turns the 300x200 picture so that it is taller than wide.
        cropper.findViewById(R.id.btn_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MineSteps.resetFastClick();
        cropper.findViewById(R.id.btn_confirm).performClick();

        assertTrue(cropper.isFinishing());
        // The confirmed crop is expected at index 0 of the cache.
        Bitmap kept = BitmapCache.getBitmapList().get(0);
        assertTrue("turned upright: " + kept.getWidth() + "x" + kept.getHeight(), kept.getHeight() > kept.getWidth());
    }

    @Test
    public void editModeKeepsSelectedPhotos() {
        for (int i = 0; i < 3; i++) {
            // Three 90x60 bitmaps give the grid a count of 3.
            BitmapCache.addBitmap(Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888));
        }
        // Kept to check that the same object, not a copy, survives the edit.
        Bitmap second = BitmapCache.getBitmapList().get(1);
        ActivityController<MulCorrectResult> grid = Robolectric.buildActivity(MulCorrectResult.class).setup();
        assertEquals("显示所有批改内容 (3)", text(grid.get(), R.id.title_text));

        grid.get().findViewById(R.id.edit_button).performClick();
        assertEquals("完成", text(grid.get(), R.id.edit_button));
        // Items are laid out only after the looper idles. Until then,
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = grid.get().findViewById(R.id.recycler_view);
        // In edit mode, tapping an item selects it, and leaving edit mode keeps only the selected
        // items: 3 become 1.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_image).performClick();
        grid.get().findViewById(R.id.edit_button).performClick();

        assertEquals("显示所有批改内容 (1)", text(grid.get(), R.id.title_text));
        // The cache is checked only after the screen pauses.
        grid.pause();
        assertEquals(1, BitmapCache.getBitmapList().size());
        assertEquals(second, BitmapCache.getBitmapList().get(0));
    }

    @Test
    public void refusedCameraPermissionShowsDeniedDialog() {
        // The camera exists but the permission is not granted, so the rationale dialog opens
        // first.
        addBackCamera();
        CameraActivity camera = openCamera(null);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("申请相机权限说明", text(rationale, R.id.permission_title));

        // Denying leads to an AlertDialog, and its negative button closes the camera screen.
        rationale.findViewById(R.id.permission_deny).performClick();
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未获得相机权限", shadowOf(denied).getTitle().toString());
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void missingCameraShowsUnavailable() {
        // The permission is granted but no camera is added, so opening fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = openCamera(null);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("相机不可用"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        // The screen ends cancelled and puts the error text in the camera_error extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals("相机不可用", shadowOf(camera).getResultIntent().getStringExtra("camera_error"));
    }

    @Test
    public void refusedUploadKeepsCropScreen() throws Exception {
        signIn();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg(300, 200));
        }
        // Expired tokens make the upload fail after the crop screen has its picture.
        StandInApp.server.expireTokens();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, avatarCrop(picture.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MineSteps.resetFastClick();
        cropper.findViewById(R.id.btn_confirm).performClick();

        await(() -> "修改头像失败".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        // A failed upload keeps the crop screen open and posts no event.
        assertFalse(cropper.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void missingPictureClosesCropScreen() {
        // An empty path makes the crop screen toast and finish during setup.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, avatarCrop("")).setup().get();
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        assertTrue(cropper.isFinishing());
    }



    /** The crop intent MineActivity sends for an avatar picked from the album. */
    private static Intent avatarCrop(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", path);
        bundle.putString("type", "album");
        bundle.putString("flag", "userHeadSculpture");
        bundle.putBoolean("enterMode", true);
        return new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtras(bundle);
    }

    private static void signIn() {
        // Signs in on a fresh MainActivity that is used only for this.
        TestSupport.login(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Starts the camera screen with MineActivity's extras (or none) and makes its preview texture ready. */
    private static CameraActivity openCamera(String flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        if (flag != null) intent.putExtra("flag", flag);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Nothing displays the TextureView under Robolectric, so a texture is attached and its
        // listener is called directly.
        SurfaceTexture texture = new SurfaceTexture(0);
        camera.textureView.setSurfaceTexture(texture);
        // 1000x750 is 4:3, matching the sizes that addBackCamera offers.
        camera.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1000, 750);
        return camera;
    }

    /** A back camera "0" with a 4:3 JPEG size and preview sizes, mounted at 90 degrees. */
    private static void addBackCamera() {
        // Every size is 4:3: one JPEG size of 1600x1200 and preview sizes of 1600x1200 and
        // 800x600.
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x21 /* BLOB = JPEG */, 1600, 1200, false),
                new StreamConfiguration(0x22 /* IMPLEMENTATION_DEFINED = SurfaceTexture */, 1600, 1200, false),
                new StreamConfiguration(0x22, 800, 600, false),
        };
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        StreamConfigurationMap map = new StreamConfigurationMap(outputs, none, none, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // The sensor is mounted at 90 degrees relative to the screen.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The id "0" is the only camera that CameraManager lists.
        shadowOf(manager).addCamera("0", characteristics);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with x, green with y, and blue stays at 0x80. For example, x=320 on a
                // 640-wide image gives red 320*255/640 = 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes the image as JPEG into memory.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup as above, for views inside a dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The sensor's side of a JPEG capture: the image in the reader holds the frame the test made. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SensorImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Static because the shadow instance is created by Robolectric; the test sets it before
         * posting a frame.
         */
        static byte[] jpeg;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each call wraps the current array afresh, so the buffer starts at position 0 over
            // the whole JPEG.
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }

    /** The media store's image table as the system picker leaves it: row 7 is the picked file. */
    public static class MediaImages extends ContentProvider {
        /**
         * Static because the provider instance is created through setupContentProvider; the test
         * sets it before the pick result is delivered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // DATA holds the file path, which the camera screen uses as the crop path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Only a URI ending in 7 gets a row. Any other URI yields an empty cursor.
            if ("7".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{7, path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert gives null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
