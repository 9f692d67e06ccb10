/*
 * Computes intersection over union for two shapes given as point lists: one method rasterizes
 * polygons into pixel masks and counts pixels, the other treats points 0 and 2 as opposite corners
 * of an axis-aligned rectangle.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class IouCalculator {
    //多边形求iou
    public float polygonIou(List<Point> poly1, List<Point> poly2, int width, int height){
        // zero-filled, so only the filled polygons count
        Mat mask1 = Mat.zeros(height, width, CvType.CV_8UC1);
        // Both masks are width by height, so any part of a polygon outside that canvas is clipped
        // and does not count toward its area.
        Mat mask2 = Mat.zeros(height, width, CvType.CV_8UC1);
        Mat and = new Mat();

        MatOfPoint[] arrayDetectionPolygon1 = {
                new MatOfPoint(poly1.toArray(new Point[0]))
        };
        MatOfPoint[] arrayDetectionPolygon2 = {
                new MatOfPoint(poly2.toArray(new Point[0]))
        };

        Imgproc.fillPoly(mask1, Arrays.asList(arrayDetectionPolygon1), new Scalar(1.0));
        Imgproc.fillPoly(mask2, Arrays.asList(arrayDetectionPolygon2), new Scalar(1.0));

        Core.bitwise_and(mask1, mask2, and);

        int area1 = Core.countNonZero(mask1);
        int area2 = Core.countNonZero(mask2);
        int intersection = Core.countNonZero(and);
        // The masks and point Mats hold native memory, so they are released here rather than left
        // to garbage collection.
        mask1.release();
        mask2.release();
        and.release();
        arrayDetectionPolygon1[0].release();
        arrayDetectionPolygon2[0].release();
        // This is intersection / (area1 + area2 - intersection), the intersection over the union
        // by inclusion–exclusion. If all three values are zero, the float division yields NaN
        // rather than throwing.
        return (float)intersection/(area1+area2-intersection);
    }
    /**
     * Coordinates are truncated to int. Example: corners (0,0)-(10,10) and (5,5)-(15,15) overlap
     * in a 5 by 5 square, so the result is 25 / (100 + 100 - 25), about 0.143.
     */
    public float rectIou(List<Point> poly1, List<Point> poly2){
        // 从每组点中提取坐标信息
        int x1 = (int)poly1.get(0).x;
        int y1 = (int) poly1.get(0).y;
        int w1 = (int)(poly1.get(2).x - poly1.get(0).x);
        int h1 = (int) (poly1.get(2).y - poly1.get(0).y);

        int x2 = (int) poly2.get(0).x;
        int y2 = (int) poly2.get(0).y;
        int w2 = (int)(poly2.get(2).x - poly2.get(0).x);
        int h2 = (int)(poly2.get(2).y - poly2.get(0).y);

        // 计算各区域的边界
        int interLeft = Math.max(x1, x2);
        int interTop = Math.max(y1, y2);
        int interRight = Math.min(x1 + w1, x2 + w2);
        int interBottom = Math.min(y1 + h1, y2 + h2);

        // 计算相交区域的宽度和高度
        int interWidth = Math.max(0, interRight - interLeft);
        int interHeight = Math.max(0, interBottom - interTop);

        // 计算相交区域的面积
        int interArea = interWidth * interHeight;

        int unionArea = w1*h1 + w2*h2 - interArea;

        // The float cast forces float division, so a union of 0 gives NaN or infinity rather than
        // an exception.
        return (float)interArea / unionArea;
    }
}
