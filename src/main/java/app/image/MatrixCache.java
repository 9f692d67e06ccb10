/*
 * Holds one shared OpenCV Mat; setting a different Mat or calling releaseMatrix frees the native
 * memory of the one held before.
 */
package app.image;

import org.opencv.core.Mat;

/**
 * OpenCV矩阵缓存管理类
 */
public class MatrixCache {
    // Mat矩阵
    public static Mat matrix;

    public static Mat getMatrix() {
        return matrix;
    }
    public static void setMatrix(Mat mat) {
        if (matrix != null && matrix != mat) {
            matrix.release();
        }
        matrix = mat;
    }
    public static void releaseMatrix() {
        if (matrix != null) {
            matrix.release();
            matrix = null;
        }
    }

}
