package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class IouCalculator {
    //多边形求iou
    public float polygonIou(List<k.d.b.d_2> poly1, List<k.d.b.d_2> poly2, int width, int height){
        Mat mask1 = new Mat(height, width, k.d.b.a.a);
        Mat mask2 = new Mat(height, width, k.d.b.a.a);
        Mat and = new Mat();

        k.d.b.c_2[] arrayDetectionPolygon1 = {
                new k.d.b.c_2(poly1.toArray(new k.d.b.d_2[0]))
        };
        k.d.b.c_2[] arrayDetectionPolygon2 = {
                new k.d.b.c_2(poly2.toArray(new k.d.b.d_2[0]))
        };

        Imgproc.c(mask1, Arrays.asList(arrayDetectionPolygon1), new k.d.b.f_2(1.0));
        Imgproc.c(mask2, Arrays.asList(arrayDetectionPolygon2), new k.d.b.f_2(1.0));

        Core.b(mask1, mask2, and);

        int unionArea = Core.d(mask1);
        int unionArea2 = Core.d(mask2);
        int i = Core.d(and);
        // This is i / (unionArea + unionArea2 - i), the intersection over the union by
        // inclusion–exclusion. If all three values are zero, the float division yields NaN rather
        // than throwing.
        return (float)i/(unionArea+unionArea2-i);
    }
    /**
     * Only points 0 and 2 are read, as opposite corners, and they are truncated to int first.
     */
    public float rectIou(List<k.d.b.d_2> poly1, List<k.d.b.d_2> poly2){
        // 从每组点中提取坐标信息
        int x1 = (int)poly1.get(0).a;
        int y1 = (int) poly1.get(0).b;
        int w1 = (int)(poly1.get(2).a - poly1.get(0).a);
        int h1 = (int) (poly1.get(2).b - poly1.get(0).b);

        int x2 = (int) poly2.get(0).a;
        int y2 = (int) poly2.get(0).b;
        int w2 = (int)(poly2.get(2).a - poly2.get(0).a);
        int h2 = (int)(poly2.get(2).b - poly2.get(0).b);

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

        // (0,0)-(10,10) against (5,5)-(15,15) gives 25 / 175 ≈ 0.143. A zero union makes this
        // float division give NaN or infinity, not an exception.
        return (float)interArea / unionArea;
    }
}
