package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import org.opencv.core.Mat;

/**
 * A letterboxed image and how it was made: the padding added above (top) and on the left, and the
 * size of the image before padding (newh x neww).
 */
public class ImageValueModel {

    private Mat image;
    private int top;
    private int left;
    private int newh;
    private int neww;

    public ImageValueModel(Mat image, int top, int left, int newh, int neww) {
        this.image = image;
        this.top = top;
        this.left = left;
        this.newh = newh;
        this.neww = neww;
    }

    public Mat getImage() {
        return image;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getNewh() {
        return newh;
    }

    public int getNeww() {
        return neww;
    }
}
