/*
 * Letterboxes an image into a fixed 480 by 480 input: it scales by one ratio that keeps the
 * aspect, then pads both sides of the short dimension with a constant gray border. The scale and
 * half-pads of the last call stay on the instance so callers can map model coordinates back, which
 * means preprocess must run before the getters and each call overwrites the previous values.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImagePreprocessor {
    private double scale;
    private double padX;
    private double padY;
    private final Size inputSize = new Size(480.0, 480.0);
    private final double[] padColor = { 114.0, 114.0, 114.0 };
    private final Boolean padToStride = false;
    private final Boolean allowUpscale = true;
    private final Integer stride = 32;

    public ImagePreprocessor() {}

    public Mat preprocess(Mat img) {
        int[] imageShape = {img.rows(), img.cols()};

        // Ratio fitting the larger side: a 640-row, 960-column image gives min(0.75, 0.5) = 0.5,
        // so it becomes 480 wide by 320 high.
        double ratio = Math.min(
                this.inputSize.height / (double) imageShape[0],
                this.inputSize.width / (double) imageShape[1]
        );

        if (!this.allowUpscale) {
            ratio = Math.min(ratio, 1.0);
        }

        Size resizedShape = new Size(
                Math.round(imageShape[1] * ratio),
                Math.round(imageShape[0] * ratio)
        );

        double dw = this.inputSize.width - resizedShape.width;
        double dh = this.inputSize.height - resizedShape.height;

        if (this.padToStride) {
            dw = dw % this.stride;
            dh = dh % this.stride;
        }

        // Halved pad per side; in the example dh becomes 80. Rounding dh - 0.1 and dh + 0.1 splits
        // an odd total, so 80.5 gives 80 on top and 81 below and the padded result is 480 high.
        dw /= 2.0;
        dh /= 2.0;

        // Resize and border both write back into img, so the caller's Mat is changed and the same
        // object is returned.
        if (imageShape[1] != resizedShape.width || imageShape[0] != resizedShape.height) {
            // 1: 线性插值
            Imgproc.resize(img, img, resizedShape, 0.0, 0.0, Imgproc.INTER_LINEAR);
        }

        // 0: 常量填充边框
        Core.copyMakeBorder(
                img,
                img,
                (int) Math.round(dh - 0.1),
                (int) Math.round(dh + 0.1),
                (int) Math.round(dw - 0.1),
                (int) Math.round(dw + 0.1),
                Core.BORDER_CONSTANT,
                new Scalar(this.padColor)
        );

        // 保存用于后处理的参数
        this.scale = ratio;
        this.padY = dh;
        this.padX = dw;

        return img;
    }


    public double getScale() {
        return scale;
    }

    public Integer getInputHeight() {
        return (int)inputSize.height;
    }

    public Integer getInputWidth() {
        return (int)inputSize.width;
    }

    public double getPadX() {
        return padX;
    }

    public double getPadY() {
        return padY;
    }
}
