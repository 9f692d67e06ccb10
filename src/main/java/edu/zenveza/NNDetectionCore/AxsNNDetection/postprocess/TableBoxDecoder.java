package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.BoxConverter;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.NmsFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Decodes the topic (question) model's rows into axis-aligned boxes on the original image.
 * Row layout: cx, cy, w, h (letterboxed input pixels), objectness, class score.
 * A row is kept when objectness >= scoreThreshold and objectness * class score >= classThreshold;
 * kept boxes go through polygon NMS with nmsThreshold and come back top to bottom, left to right
 * (question order).
 */
public class TableBoxDecoder {

    private static final int ROW_LENGTH = 6;

    private final double scoreThreshold;
    private final double nmsThreshold;
    private final double classThreshold;

    public TableBoxDecoder(double scoreThreshold, double nmsThreshold, double classThreshold) {
        this.scoreThreshold = scoreThreshold;
        this.nmsThreshold = nmsThreshold;
        this.classThreshold = classThreshold;
    }

    /**
     * @param original      the image before letterboxing; boxes are mapped back onto it
     * @param rows          model output rows
     * @param letterbox     {newh, neww, top, left}: the resized size before padding and the padding
     */
    public DetectionResultModel decode(Mat original, float[][] rows, int[] letterbox) {
        int newh = letterbox[0];
        int neww = letterbox[1];
        int top = letterbox[2];
        int left = letterbox[3];
        double scaleX = (double) original.width() / neww;
        double scaleY = (double) original.height() / newh;

        List<BoxInfoModel> boxes = new ArrayList<>();
        for (float[] row : rows) {
            if (row == null || row.length < ROW_LENGTH) {
                continue;
            }
            float objectness = row[4];
            float score = objectness * row[5];
            if (objectness < scoreThreshold || score < classThreshold) {
                continue;
            }
            List<Float> corners = BoxConverter.toCornerList(row);
            double l = (corners.get(0) - left) * scaleX;
            double t = (corners.get(1) - top) * scaleY;
            double r = (corners.get(2) - left) * scaleX;
            double b = (corners.get(3) - top) * scaleY;
            List<Point> pts = new ArrayList<>();
            pts.add(new Point(l, t));
            pts.add(new Point(r, t));
            pts.add(new Point(r, b));
            pts.add(new Point(l, b));
            boxes.add(new BoxInfoModel(pts, score, DetectionLabel.TopicModel, -1));
        }

        new NmsFilter((float) nmsThreshold).suppress(boxes, original.width(), original.height());
        // 按照从上至下、从左至右排序
        Collections.sort(boxes);

        return new DetectionResultModel(boxes, original);
    }
}
