package edu.zenveza.learningmachineandroidapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.image.BitmapCache;
import app.image.MatrixCache;
import lib.base.common.util.AppConfig;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 拍照页面 of the learning screens: the camera of com.ralvirix.camera, whose crop step opens this
 * package's CropActivity (CropErrorBookActivity for the wrong-book flag). The TYPE_* values are its "flag" extra.
 */
public class CameraActivity extends com.ralvirix.camera.customCamera.CameraActivity {

    public static final String TYPE_NORMAL_PHOTO = "normalPhoto";
    public static final String TYPE_ARTICLE_CORRECT = "articleCorrect";
    public static final String TYPE_USER_HEAD_SCULPTURE = "userHeadSculpture";

    @Override
    public Intent newCropIntent(Intent intent) {
        intent.setClass(getApplicationContext(), CropActivity.class);
        // A homework photo is scanned for its questions; an essay is cropped by hand.
        intent.putExtra("needDraw", TYPE_ARTICLE_CORRECT.equals(entryFlag));
        intent.putExtra("number", getIntent().getStringExtra("number"));
        intent.putExtra("primaryBundle", getIntent().getStringExtra("primaryBundle"));
        if (errorBookAddType.equals(entryFlag)) {
            // A wrong-book photo: its questions are picked on the wrong-book crop page, which saves them.
            intent.setClass(getApplicationContext(), CropErrorBookActivity.class);
            intent.putExtra("errorSubject", getIntent().getStringExtra("errorSubject"));
            intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
            AppConfig.isCameraFlow = AppConfig.isErrorBookEnabled = true;
        }
        // A photo just taken is in BitmapCache; an album photo is read from its file and handed on
        // the same way (no path). The crop page scans it as the Mat in MatrixCache.
        String path = intent.getStringExtra("imagePath");
        if (!TextUtils.isEmpty(path)) {
            BitmapCache.setCurrentBitmap(BitmapFactory.decodeFile(path));
            intent.putExtra("imagePath", "");
        }
        Bitmap photo = BitmapCache.getCurrentBitmap();
        if (photo != null && OpenCVLoader.initDebug()) {
            Mat rgba = new Mat();
            Utils.bitmapToMat(photo, rgba);
            Mat mat = new Mat();
            Imgproc.cvtColor(rgba, mat, Imgproc.COLOR_RGBA2RGB);
            rgba.release();
            MatrixCache.setMatrix(mat);
        }
        return intent;
    }
}
