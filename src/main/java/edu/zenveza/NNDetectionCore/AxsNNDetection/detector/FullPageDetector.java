package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.DetectionResultFilter;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.BoxConverter;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.ImagePreprocessor;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.NmsFilter;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Layout detection with the full model: every printed line, handwriting, formula, figure, answer
 * area ... of one image (a whole page or one question's crop).
 * Input: the image letterboxed by ImagePreprocessor to 480x480, [1, H, W, C] float, 0..255.
 * Output rows: cx, cy, w, h (input pixels), then one score per DetectionLabel.FullLabel entry.
 */
public class FullPageDetector {

    private static final float SCORE_THRESHOLD = 0.5f;
    private static final float NMS_THRESHOLD = 0.5f;

    public DetectionResultModel detectFullPage(Mat image, OrtSession session, OrtEnvironment env) throws OrtException {
        // preprocess resizes and pads the Mat it is given, so it gets a copy
        ImagePreprocessor preprocessor = new ImagePreprocessor();
        Mat mat = preprocessor.preprocess(image.clone());
        int imageHeight = preprocessor.getInputHeight();
        int imageWidth = preprocessor.getInputWidth();
        int numChannel = mat.channels();

        // convert pixel data to 32-bit float (type 5)
        Mat floatMat = new Mat();
        mat.convertTo(floatMat, CvType.CV_32F);
        float[] pixelData = new float[(int) mat.total() * numChannel];
        floatMat.get(0, 0, pixelData);

        // 创建形状为 [N, H, W, C] 的张量
        long[] shape = {1, imageHeight, imageWidth, numChannel};
        HashMap<String, OnnxTensor> inputs = new HashMap<>();
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(pixelData), shape)) {
            inputs.put(session.getInputInfo().keySet().iterator().next(), tensor);
            try (OrtSession.Result results = session.run(inputs)) {
                float[][][] output = (float[][][]) results.get(0).getValue();
                return decode(image, output[0], preprocessor);
            }
        }
    }

    private DetectionResultModel decode(Mat image, float[][] rows, ImagePreprocessor preprocessor) {
        int labelCount = DetectionLabel.FullLabel.size();
        double scale = preprocessor.getScale();
        double padX = preprocessor.getPadX();
        double padY = preprocessor.getPadY();

        // boxes by label, so NMS only compares boxes of the same label
        List<List<BoxInfoModel>> byLabel = new ArrayList<>();
        for (int i = 0; i < labelCount; i++) {
            byLabel.add(new ArrayList<>());
        }
        for (float[] row : rows) {
            if (row == null || row.length < 4 + labelCount) {
                continue;
            }
            int label = 0;
            for (int i = 1; i < labelCount; i++) {
                if (row[4 + i] > row[4 + label]) {
                    label = i;
                }
            }
            float score = row[4 + label];
            if (score < SCORE_THRESHOLD) {
                continue;
            }
            List<Float> corners = BoxConverter.toCornerList(row);
            // a model point maps back as (p - pad) / scale
            double l = (corners.get(0) - padX) / scale;
            double t = (corners.get(1) - padY) / scale;
            double r = (corners.get(2) - padX) / scale;
            double b = (corners.get(3) - padY) / scale;
            List<Point> pts = new ArrayList<>();
            pts.add(new Point(l, t));
            pts.add(new Point(r, t));
            pts.add(new Point(r, b));
            pts.add(new Point(l, b));
            byLabel.get(label).add(new BoxInfoModel(pts, score, DetectionLabel.FullModel, label));
        }

        List<BoxInfoModel> boxes = new ArrayList<>();
        NmsFilter nmsFilter = new NmsFilter(NMS_THRESHOLD);
        for (List<BoxInfoModel> labelBoxes : byLabel) {
            if (labelBoxes.size() > 1) {
                nmsFilter.suppress(labelBoxes, image.width(), image.height());
            }
            boxes.addAll(labelBoxes);
        }

        DetectionResultModel result = new DetectionResultModel(boxes, image);
        return DetectionResultFilter.applyAllFilters(result);
    }
}
