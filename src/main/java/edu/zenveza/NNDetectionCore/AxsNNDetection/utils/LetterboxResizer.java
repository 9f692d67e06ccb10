/*
 * Resizes an image to a configurable target size, either stretching it or keeping its aspect and
 * centering it with gray padding. It returns the image in an ImageValueModel together with the top
 * and left padding and the resized height and width. The target size is instance state, 320 by 320
 * unless set, and the setters change it for later calls.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LetterboxResizer {
    private int width ;
    private int height ;

    public LetterboxResizer(int width, int height){
        this.width = width;
        this.height = height;
    }


    /**
     * When scaleFill is set and image.rows() != image.cols(), the image keeps its ratio, fills one
     * target side, and the other side is padded with 114. Otherwise it is stretched straight to
     * width by height with zero offsets.
     */
    public ImageValueModel letterbox(Mat image, boolean scaleFill){
        Mat resizedImg = new Mat();

        int newHeight = height;
        int newWidth = width;

        if(scaleFill == true && image.rows() != image.cols()){
            // ratio is rows over columns; above 1 the image is taller than wide and is fitted to
            // the full target height.
            double ratio = (double)image.rows()/image.cols();
            if(ratio > 1){
                newHeight = this.height;
                // Example: a 600-row, 400-column image at 320 by 320 gives ratio 1.5 and a width
                // of (int)(320 / 1.5) = 213.
                newWidth = (int)(this.width/ratio);

                // 3: 区域插值
                Imgproc.resize(image, resizedImg, new Size(newWidth, newHeight),
                        0, 0, Imgproc.INTER_AREA);

                // Padding is split with any extra pixel on the right: 320 - 213 = 107 gives 53
                // left and 54 right, so the padded image is exactly the target width.
                int paddingLeft = (int)((width-newWidth)*0.5);
                int paddingRight = width-newWidth-paddingLeft;

                // 0: 常量填充边框
                Core.copyMakeBorder(resizedImg, resizedImg, 0, 0, paddingLeft, paddingRight,
                        Core.BORDER_CONSTANT, new Scalar(114, 114, 114));
                return new ImageValueModel(resizedImg, 0, paddingLeft, newHeight, newWidth);
            }else{
                // For a wide image the height is scaled down instead, e.g. 400 rows by 600 columns
                // gives (int)(320 * 0.667) = 213 rows with 53 top and 54 bottom padding.
                newHeight = (int)(this.height*ratio);
                newWidth = this.width;

                Imgproc.resize(image, resizedImg, new Size(newWidth, newHeight),
                        0, 0, Imgproc.INTER_AREA);

                int paddingTop = (int)((height-newHeight)*0.5);
                int paddingBottom = height-newHeight-paddingTop;

                Core.copyMakeBorder(resizedImg, resizedImg, paddingTop, paddingBottom, 0, 0,
                        Core.BORDER_CONSTANT, new Scalar(114, 114, 114));
                return new ImageValueModel(resizedImg, paddingTop, 0, newHeight, newWidth);
            }
        }else{
            // 若图像不宽高比变化反而得到失真图像则不考虑，直接resize至(width, height)
            Imgproc.resize(image, resizedImg, new Size(newWidth, newHeight),
                    0, 0, Imgproc.INTER_AREA);
            // Offsets are 0 here and the reported size is the full target size.
            return new ImageValueModel(resizedImg, 0, 0, newHeight, newWidth);
        }
    }

    public LetterboxResizer() {
        this.width = 320;
        this.height = 320;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
