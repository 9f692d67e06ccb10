/*
 * Entry points that run ONNX Runtime detection over OpenCV images and shape the output, each
 * taking a session and environment already loaded by the caller. Most methods return null, or -1
 * for scores, when a required argument is null, while OrtException from inference still
 * propagates. The pipelines chain detectors: text-region detection feeds its rectified image into
 * topic detection, and topic corner points select sub-images for full-page detection, whose
 * results are shifted back into page coordinates. Full-page results are wrapped into a
 * {"pages":[{"pageloc","regions"}]} document. Blur queries go either through a calculator over
 * detection results or straight to ImageQualityDetection.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModelApi;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality.ImageQualityDetection;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.blur.BlurScoreCalculator;
import edu.zenveza.NNDetectionCore.AxsNNDetection.crypto.ModelDecryptor;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.FullPageDetector;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.LayoutJsonBuilder;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.OnnxDetector;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.OnnxDetectorLegacy;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.BoxGeometry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class NNModelDetection {

    /**
     * Topic detection runs on textAreaRes.getRectifyImage(), not on inputImage. When that image is
     * not already set, it is the first region cropped from the input, or the whole input, with RGB
     * swapped to BGR. The returned coordinates therefore belong to that image's frame.
     */
    public DetectionResultModel TextAreaAndTopicDetection(Mat inputImage, OrtSession textSession, OrtEnvironment textEnv,
                                                          OrtSession topicSession, OrtEnvironment topicEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null || topicSession == null || topicEnv == null) {
            return null;
        }

        // step1: 文本区域定位检测
        OnnxDetector textDetector = new OnnxDetector();
        DetectionResultModel textAreaRes = textDetector.detectRegions(inputImage, textSession, textEnv);

        // step 2: 题号检测，基于MAT 图像, 传入已加载的 OrtSession 和环境
        OnnxDetectorLegacy topicDetector = new OnnxDetectorLegacy();
        return topicDetector.detectWithMatLayout(textAreaRes.getRectifyImage(), topicSession, topicEnv);
    }

    /**
     * Single-stage text detection whose result is returned without the rescaling done in
     * TextAreaDetectionV1.
     */
    public DetectionResultModel TextAreaDetection(Mat inputImage, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null) {
            return null;
        }

        // step1: 文本区域定位检测
        OnnxDetector textDetector = new OnnxDetector();
        return textDetector.detectRegions(inputImage, textSession, textEnv);
    }

    /**
     * Runs text detection at the input size, then rescales each box point in place by
     * targetWidth/width and targetHeight/height. Example: a 1000x800 input with a 500x400 target
     * gives 0.5 on both axes, so (200,100) becomes (100,50). Only the point lists change; pageloc,
     * the stored image and each box's leftX/leftY anchor stay in input-size coordinates.
     */
    public DetectionResultModel TextAreaDetectionV1(Mat inputImage, int targetWidth, int targetHeight, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null) {
            return null;
        }

        // step1: 文本区域定位检测
        OnnxDetector textDetector = new OnnxDetector();
        DetectionResultModel detRes = textDetector.detectRegions(inputImage, textSession, textEnv);
        List<BoxInfoModel> detBoxList = detRes.getResults();
        int originalWidth = inputImage.width();
        int originalHeight = inputImage.height();
        // The double cast avoids integer division, which would give 0 whenever the target is
        // smaller than the input.
        double scale_x = (double) targetWidth / originalWidth;
        double scale_y = (double) targetHeight / originalHeight;

        for (int i = 0; i < detBoxList.size(); i++) {
            List<Point> ptsList = detBoxList.get(i).getPts();
            for (int j = 0; j < ptsList.size(); j++) {
                ptsList.get(j).x = ptsList.get(j).x * scale_x;
                ptsList.get(j).y = ptsList.get(j).y * scale_y;
            }
        }

        return detRes;
    }

    /**
     * Returns null both for a null key and for any exception thrown by decryption, so every
     * failure looks the same to the caller and the cause is lost.
     */
    public byte[] decryptOnnxModel(String encryptModelKey) {
        if (encryptModelKey == null) {
            return null;
        }

        byte[] modelData;
        try {
            modelData = ModelDecryptor.decryptOnnxModel(encryptModelKey);
        } catch (Exception e) {
            modelData = null;
        }
        return modelData;

    }

    /**
     * Puts all given results on a single page: pageloc comes from the full input image and regions
     * from LayoutJsonBuilder.buildPages over the list in order, giving
     * {"pages":[{"pageloc":...,"regions":[...]}]}.
     */
    public JSONObject detectionResultParse(Mat inputImage, List<DetectionResultModel> detectionResults) {

        if (inputImage == null || detectionResults == null) {
            return null;
        }

        JSONObject pageJson = new JSONObject();
        pageJson.put("pageloc", BoxGeometry.createPageRectangle(inputImage));
        LayoutJsonBuilder converter = new LayoutJsonBuilder(detectionResults);
        JSONArray regions = converter.buildPages();
        pageJson.put("regions", regions);
        JSONObject resultJson = new JSONObject();
        JSONArray pagesArray = new JSONArray();
        pagesArray.add(pageJson);
        resultJson.put("pages", pagesArray);

        return resultJson;

    }

    /**
     * Produces the same JSON shape as detectionResultParse, built from one full-page detection of
     * the input.
     */
    public JSONObject detectionResultParseForPrimary(
            Mat inputImage,
            OrtSession textSession,
            OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null) {
            return null;
        }

        // step1: 文本区域定位检测
        FullPageDetector fullPageDetector = new FullPageDetector();
        DetectionResultModel fullPageResults = fullPageDetector.detectFullPage(inputImage, textSession, textEnv);

        List<DetectionResultModel> detectionResults = new ArrayList<>();
        detectionResults.add(fullPageResults);

        JSONObject pageJson = new JSONObject();
        pageJson.put("pageloc", BoxGeometry.createPageRectangle(inputImage));
        LayoutJsonBuilder converter = new LayoutJsonBuilder(detectionResults);
        JSONArray regions = converter.buildPages();
        pageJson.put("regions", regions);
        JSONObject resultJson = new JSONObject();
        JSONArray pagesArray = new JSONArray();
        pagesArray.add(pageJson);
        resultJson.put("pages", pagesArray);

        return resultJson;
    }

    /**
     * Runs the same single full-page detection but returns the raw one-element list; passing it to
     * detectionResultParse with the same image yields the JSON that detectionResultParseForPrimary
     * builds.
     */
    public List<DetectionResultModel> detectionResultParseForPrimary1(
            Mat inputImage,
            OrtSession textSession,
            OrtEnvironment textEnv) throws OrtException {

        if (inputImage == null || textSession == null || textEnv == null) {
            return null;
        }

        // step1: 文本区域定位检测
        FullPageDetector fullPageDetector = new FullPageDetector();
        DetectionResultModel fullPageResults = fullPageDetector.detectFullPage(inputImage, textSession, textEnv);

        List<DetectionResultModel> detectionResults = new ArrayList<>();
        detectionResults.add(fullPageResults);

        return detectionResults;
    }

    public DetectionResultModel fullDetection(Mat inputImage, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null) {
            return null;
        }

        FullPageDetector fullPageDetector = new FullPageDetector();
        return fullPageDetector.detectFullPage(inputImage, textSession, textEnv);
    }

    /**
     * Returns one entry per topic, in topicIndexList order; an entry is null where that topic's
     * point list is null.
     */
    public List<DetectionResultModel> fullDetectionAllTopic(Mat inputImage, List<List<Point>> topicIndexList, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null || topicIndexList == null) {
            return null;
        }

        List<DetectionResultModel> allInfo = new ArrayList<>();
        for (int i = 0; i < topicIndexList.size(); i++) {
            DetectionResultModel tempInfo = fullDetectionSingleTopic(inputImage, topicIndexList.get(i), textSession, textEnv);
            allInfo.add(tempInfo);
        }
        return allInfo;
    }

    /**
     * topicIndex needs at least three points: index 0 is taken as top-left and index 2 as
     * bottom-right, with fractions truncated. Example: (100,50) and (400,250) give a Rect at
     * x=100, y=50 with width 300 and height 200.
     */
    public DetectionResultModel fullDetectionSingleTopic(Mat inputImage, List<Point> topicIndex, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null || topicIndex == null) {
            return null;
        }

        // 由左上角与右下角得到题目区域
        Rect topicArea = new Rect((int) topicIndex.get(0).x, (int) topicIndex.get(0).y,
                (int) (topicIndex.get(2).x - topicIndex.get(0).x), (int) (topicIndex.get(2).y - topicIndex.get(0).y));

        // An OpenCV Mat built from a Rect is a view of that region sharing pixel data with
        // inputImage.
        Mat topicImage = new Mat(inputImage, topicArea);
        FullPageDetector fullPageDetector = new FullPageDetector();
        DetectionResultModel topicDetRes = fullPageDetector.detectFullPage(topicImage, textSession, textEnv);
        // The result describes the crop. After the full image is swapped in, updateInfoLoc adds
        // the crop's top-left offset to pageloc and every point, e.g. a point at (20,30) in a crop
        // starting at (100,50) becomes (120,80).
        topicDetRes.setOriImage(inputImage);

        // 更新位置信息
        topicDetRes.updateInfoLoc((int) topicIndex.get(0).x, (int) topicIndex.get(0).y);
        return topicDetRes;

    }

    /**
     * Topic detection alone, with no text-area rectification before it.
     */
    public DetectionResultModel pageTopicDetection(
                Mat inputImage,
                OrtSession topicSession,
                OrtEnvironment topicEnv) throws OrtException{

        if (inputImage == null || topicSession == null || topicEnv == null) {
            return null;
        }

        // 题号检测，基于MAT 图像, 传入已加载的 OrtSession 和环境
        OnnxDetectorLegacy topicDetector = new OnnxDetectorLegacy();
        return topicDetector.detectWithMatLayout(inputImage, topicSession, topicEnv);
    }

    /**
     * -1 signals a null argument or no detection result. Otherwise the score comes from
     * BlurScoreCalculator over a full-page detection, so each call costs one inference pass.
     */
    public double getBlurryScore(Mat inputImage, OrtSession textSession, OrtEnvironment textEnv) throws OrtException{

        if (inputImage == null || textSession == null || textEnv == null) {
            return -1;
        }

        // step1: 文本区域定位检测
        FullPageDetector fullPageDetector = new FullPageDetector();
        DetectionResultModel detResults = fullPageDetector.detectFullPage(inputImage, textSession, textEnv);

        if (detResults == null) {
            return -1;
        }

        // step2: 清晰度鉴定
        BlurScoreCalculator blurScoreCalculator = new BlurScoreCalculator();

        return blurScoreCalculator.blurScore(detResults);
    }

    /**
     * Delegates to ImageQualityDetection's random-sample variant; no model runs.
     */
    public double getBlurryScoreRandomSample(Mat inputImage) {
        return ImageQualityDetection.getImageBlurryValueRandomSample(inputImage);
    }

    /**
     * The image and subTopicList are passed unchanged to ImageQualityDetection.
     */
    public double getOriBlurryScoreRandomSample(Mat inputImage, List<Point> subTopicList) {
        return ImageQualityDetection.getOriImageBlurryValueRandomSample(inputImage, subTopicList);
    }

    /**
     * Model-free overload that needs no session and delegates straight to ImageQualityDetection.
     */
    public double getBlurryScore(Mat inputImage) {
        return ImageQualityDetection.getImageBlurryValue(inputImage);
    }

    /**
     * type is forwarded unchanged to ImageQualityDetection.isImageBlurry.
     */
    public boolean isBlurryImage(Mat inputImage, int type) {
        return ImageQualityDetection.isImageBlurry(inputImage, type);
    }
}
