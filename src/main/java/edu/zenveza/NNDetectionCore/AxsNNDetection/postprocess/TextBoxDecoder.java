package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.NmsFilter;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Decodes the page (text area) model's rows into quadrilaterals on the original image.
 * Row layout: x1, y1, x2, y2, x3, y3, x4, y4 (corners top-left, top-right, bottom-right,
 * bottom-left, in letterboxed input pixels), objectness, class score.
 * A row is kept when objectness >= scoreThreshold and objectness * class score >= classThreshold;
 * kept boxes go through polygon NMS with nmsThreshold and come back by descending score, so the
 * first box is the most likely page.
 */
public class TextBoxDecoder {

    private static final int ROW_LENGTH = 10;

    private final double scoreThreshold;
    private final double nmsThreshold;
    private final double classThreshold;

    public TextBoxDecoder(double scoreThreshold, double nmsThreshold, double classThreshold) {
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
            float objectness = row[8];
            float score = objectness * row[9];
            if (objectness < scoreThreshold || score < classThreshold) {
                continue;
            }
            List<Point> pts = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                pts.add(new Point((row[2 * i] - left) * scaleX, (row[2 * i + 1] - top) * scaleY));
            }
            boxes.add(new BoxInfoModel(pts, score, DetectionLabel.PageMode, -1));
        }

        // sorts by descending score and drops overlapping weaker boxes
        new NmsFilter((float) nmsThreshold).suppress(boxes, original.width(), original.height());

        return new DetectionResultModel(boxes, original);
    }
}
