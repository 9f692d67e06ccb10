/*
 * Cuts a four-point region out of an image and straightens it into an upright rectangle with a
 * perspective warp. The edge-length helpers size the output from the quad's own sides, with points
 * taken in order so that edges 0-1 and 2-3 are the widths and edges 0-3 and 1-2 the heights.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class QuadCropper {
    /**
     * Length of the longer of the two height edges, truncated to int.
     */
    private int getMaxHeight(List<Point> box){
        double a = Math.sqrt(Math.pow(box.get(0).x-box.get(3).x, 2) + Math.pow(box.get(0).y-box.get(3).y, 2));
        double b = Math.sqrt(Math.pow(box.get(1).x-box.get(2).x, 2) + Math.pow(box.get(1).y-box.get(2).y, 2));

        return a>b ? (int)a : (int)b;
    }

    private int getMinWidth(List<Point> box){
        double a = Math.sqrt(Math.pow(box.get(0).x-box.get(1).x, 2) + Math.pow(box.get(0).y-box.get(1).y, 2));
        double b = Math.sqrt(Math.pow(box.get(2).x-box.get(3).x, 2) + Math.pow(box.get(2).y-box.get(3).y, 2));

        return a<b ? (int)a : (int)b;
    }
    private int getAverageWidth(List<Point> box){
        double a = Math.sqrt(Math.pow(box.get(0).x-box.get(1).x, 2) + Math.pow(box.get(0).y-box.get(1).y, 2));
        double b = Math.sqrt(Math.pow(box.get(2).x-box.get(3).x, 2) + Math.pow(box.get(2).y-box.get(3).y, 2));

        // The cast applies to a + b before integer division: 10.6 and 11.7 give (int)22.3 = 22,
        // then 11.
        return (int)(a+b)/2;
    }
    private int getAverageHeight(List<Point> box){
        double a = Math.sqrt(Math.pow(box.get(0).x-box.get(3).x, 2) + Math.pow(box.get(0).y-box.get(3).y, 2));
        double b = Math.sqrt(Math.pow(box.get(1).x-box.get(2).x, 2) + Math.pow(box.get(1).y-box.get(2).y, 2));

        return (int)(a+b)/2;
    }

    /**
     * Output width is the shorter width edge and height the average of the height edges: a quad
     * (0,0), (100,0), (98,40), (2,40) gives 96 and 40, so the output is 96 by 40 pixels.
     */
    public Mat cropQuad(Mat srcImg, BoxInfoModel box){
        Mat dstImg = new Mat();

        List<Point> pts = box.getPts();
        // 求box的平均高
        int averageHeight = getAverageHeight(pts);
        // 求box的最小宽
        int minWidth = getMinWidth(pts);


        // Target corners are the rectangle's pixel corners in the same order as pts, so the box
        // points must run 0 to 3 in that order and number exactly four for
        // getPerspectiveTransform.
        List<Point> targetPts = new ArrayList<>(
                Arrays.asList(
                        new Point(0, 0),
                        new Point(minWidth-1, 0),
                        new Point(minWidth-1, averageHeight-1),
                        new Point(0, averageHeight-1)
                )
        );

        // 构建透射矩阵
        Mat srcPtsMat = Converters.vector_Point2f_to_Mat(pts);
        Mat dstPtsMat = Converters.vector_Point2f_to_Mat(targetPts);
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPtsMat, dstPtsMat);

        Imgproc.warpPerspective(srcImg, dstImg, perspectiveMatrix, new Size(minWidth, averageHeight));
        perspectiveMatrix.release();
        srcPtsMat.release();
        dstPtsMat.release();

        return dstImg;
    }
}
