/* Stand-in for OpenCV for Android's org.opencv.android.Utils (bitmapToMat / matToBitmap). The
   desktop OpenCV jar (org.bytedeco:opencv) carries this class without its JNI part, so this one,
   first on the class path, does the copies in plain Java: Bitmap.getPixels / setPixels and
   Mat.get / Mat.put. Like OpenCV's: bitmapToMat gives a CV_8UC4 RGBA Mat of the bitmap's size;
   matToBitmap takes a CV_8UC1, CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size. */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /**
     * @param unPremultiplyAlpha false (OpenCV's default) keeps the colour channels premultiplied by
     *                           alpha as the bitmap stores them; true gives straight colours.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        if (mat == null) throw new IllegalArgumentException("mat == null");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (!unPremultiplyAlpha && a != 255) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            rgba[i * 4] = (byte) r;
            rgba[i * 4 + 1] = (byte) g;
            rgba[i * 4 + 2] = (byte) b;
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /**
     * @param premultiplyAlpha true when the Mat's colours are straight and the bitmap's should be
     *                         premultiplied; false takes them as they are.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        if (mat == null) throw new IllegalArgumentException("mat == null");
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.dims() != 2 || mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ: " + mat.cols() + "x" + mat.rows() + " vs " + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC1) channels = 1;
        else if (type == CvType.CV_8UC3) channels = 3;
        else if (type == CvType.CV_8UC4) channels = 4;
        else throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not " + CvType.typeToString(type));
        byte[] data = new byte[width * height * channels];
        Mat source = mat.isContinuous() ? mat : mat.clone();
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r;
            int g;
            int b;
            int a = 255;
            if (channels == 1) {
                r = g = b = data[i] & 0xff;
            } else {
                r = data[i * channels] & 0xff;
                g = data[i * channels + 1] & 0xff;
                b = data[i * channels + 2] & 0xff;
                if (channels == 4) a = data[i * channels + 3] & 0xff;
            }
            if (channels == 4 && !premultiplyAlpha && a != 0 && a != 255) {
                // setPixels takes straight colours; these are premultiplied
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
