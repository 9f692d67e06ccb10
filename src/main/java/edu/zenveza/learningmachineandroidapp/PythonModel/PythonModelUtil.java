/*
 * Holds four ONNX Runtime sessions (page, topic, primary topic, full) in static fields and runs
 * exam-page detection with them through NNModelDetection. init must run first: it copies each
 * model file from assets into the cache directory, passes that path to decryptOnnxModel and
 * creates any session that is still null, and the detection methods hand those static sessions on,
 * so before init they pass null. detectionFull keeps the full-model results in a shared static
 * list, clearFullModels and removeOneFullModel edit that list, and getLastDetectionJson parses it.
 * doOcrForH5 chains base64 decoding, topic detection and primary-result parsing into one JSON
 * response for the H5 page.
 */
package edu.zenveza.learningmachineandroidapp.PythonModel;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModelApi.NNModelDetection;

import app.image.ImageCodec;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class PythonModelUtil {

    /**
     * Each model has its own environment field, and init fills all four from
     * OrtEnvironment.getEnvironment().
     */
    private static OrtEnvironment pageEnvironment;
    private static OrtSession pageSession;
    private static OrtEnvironment topicEnvironment;
    private static OrtSession topicSession;
    private static OrtEnvironment fullEnvironment;
    private static OrtSession fullSession;
    private static OrtEnvironment primaryTopicEnvironment;
    private static OrtSession primaryTopicSession;

    /**
     * Results of the last full run made with index -1. Single-topic reruns replace entries in
     * place, and getLastDetectionJson parses the whole list. It is null until detectionFull first
     * runs with index -1, and again after clearFullModels.
     */
    private static List<DetectionResultModel> fullResultModels;

    /**
     * After this, detectionFull with any index other than -1 stores nothing until a run with -1
     * fills the cache again. Always returns true.
     */
    public static boolean clearFullModels() {
        fullResultModels = null;
        return true;
    }

    /**
     * Later entries shift left by one, so callers' indices for the following topics drop by one. A
     * null cache or an idx at or past the size does nothing. The method still returns true.
     */
    public static boolean removeOneFullModel(int idx) {
        if (fullResultModels != null && fullResultModels.size() > idx) {
            fullResultModels.remove(idx);
        }
        return true;
    }

    /**
     * Returns the cache-directory path of the asset, copying it only when needed. Returns null
     * when a file cannot be created or renamed, or on any IOException.
     */
    private static String copyAssetGetFilePath(Context context, String fileName) {
        try {
            File cacheDir = context.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return null;
                }
            } else {
                // A cached file longer than 10 bytes counts as a finished copy and is reused. The
                // empty file just created, or one of 10 bytes or fewer, falls through to the copy.
                if (outFile.length() > 10) {//表示已经存在，直接就返回文件路径名
                    return outFile.getPath();
                }
            }
            // The copy is written to a .tmp file and renamed onto outFile only after all bytes are
            // written. An interrupted copy therefore leaves outFile at its empty or short length,
            // and the size check above sends it through the copy again.
            InputStream is = context.getAssets().open(fileName);
            File tmpFile = new File(cacheDir, fileName + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            // A failed rename returns null, and init passes that null straight to
            // decryptOnnxModel.
            if (!tmpFile.renameTo(outFile)) {
                return null;
            }
            return outFile.getPath();
        } catch (IOException e) {
            Log.e("StudyApp", "exception", e);
        }
        return null;
    }

    /**
     * Runs the full model over each topic region. It returns one map per result model, mapping
     * each label name to one point list per box. It returns null when there is no output or on any
     * exception.
     */
    public static List<Map<String, List<List<Point>>>> detectionFull(Mat imgMat, List<List<Point>> topicPointList, int index) {
        List<Map<String, List<List<Point>>>> result = new ArrayList<>();
        List<Map<String, List<List<Point>>>> res = null;
        try {
            NNModelDetection nnModelDetection = new NNModelDetection();
            List<DetectionResultModel> resultModels = nnModelDetection.fullDetectionAllTopic(imgMat, topicPointList, fullSession, fullEnvironment);

            // With index -1 the whole run becomes the cache. Any other index needs an existing
            // cache: the first new model replaces slot index, or is appended when index >= size,
            // and null is stored if the run produced nothing. Example with a cache of 5: index 2
            // replaces slot 2 and the size stays 5, while index 7 appends and the size becomes 6.
            if (index == -1) {
                fullResultModels = resultModels;
                System.err.println("大小是：" + fullResultModels.size());
            } else {
                // With no cache yet, a single-topic rerun is returned but not stored.
                if (fullResultModels != null) {
                    DetectionResultModel model = null;
                    if (resultModels != null && resultModels.size() > 0) {
                        model = resultModels.get(0);// 用新的替换
                    }
                    if (fullResultModels.size() > index) {
                        fullResultModels.remove(index);
                        fullResultModels.add(index, model);
                    } else {
                        fullResultModels.add(model);
                    }
                }
            }

            // Output order follows resultModels. A model without boxes still adds an empty map, so
            // each position keeps matching its topic.
            if (resultModels != null && resultModels.size() > 0) {
                for (DetectionResultModel resultModel : resultModels) {
                    List<BoxInfoModel> boxInfoModels = resultModel.getResults();
                    if (boxInfoModels != null && boxInfoModels.size() > 0) {
                        Map<String, List<List<Point>>> data = new HashMap<>();
                        for (BoxInfoModel boxInfo : boxInfoModels) {
                            List<Point> ocrPoints = boxInfo.getPts();
                            if (null != ocrPoints) {
                                List<Point> newOcrPoints = new ArrayList<>();
                                for (Point ocrPoint : ocrPoints) {
                                    // Copying into new Point objects lets callers change the
                                    // returned points without changing the cached models.
                                    newOcrPoints.add(new Point(ocrPoint.x, ocrPoint.y));
                                }
                                // Boxes whose labels map to the same DetectionLabel.FullLabel name
                                // are grouped into one list under that key.
                                String key = DetectionLabel.FullLabel.get(boxInfo.getLabel());
                                if (data.containsKey(key)) {
                                    data.get(key).add(newOcrPoints);
                                } else {
                                    List<List<Point>> value = new ArrayList<>();
                                    value.add(newOcrPoints);
                                    data.put(key, value);
                                }
                            }
                        }
                        result.add(data);
                    } else {
                        result.add(new HashMap<>());
                    }
                }
            }
            // An empty result becomes null, so callers get null both for no output and for an
            // exception.
            res = result.size() == 0 ? null : result;

        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return res;
    }

    /**
     * 先识别纠错一次试卷
     */
    public static Map<String, Object> detectionPaper(Mat imgMat, int type) {
        // Only the first page box is used. Its points go under "point", and the image goes under
        // "rectifyImage": the original for type 0, the rectified one for type 1. Any other type
        // leaves that key out. A null result, no boxes or an exception returns null.
        Map<String, Object> modelContent = null;
        try {
            NNModelDetection nnModelDetection = new NNModelDetection();
            DetectionResultModel result = nnModelDetection.TextAreaDetection(imgMat, pageSession, pageEnvironment);
            if (null != result) {
                List<BoxInfoModel> boxInfoModels = result.getResults();
                if (boxInfoModels != null && boxInfoModels.size() > 0) {
                    BoxInfoModel boxInfo = boxInfoModels.get(0);
                    List<Point> ocrPoints = new ArrayList<>(boxInfo.getPts());
                    modelContent = new HashMap<>(2);
                    modelContent.put("point", ocrPoints);
                    switch (type) {
                        case 0:
                            modelContent.put("rectifyImage", result.getOriImage());
                            break;
                        case 1:
                            modelContent.put("rectifyImage", result.getRectifyImage());
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return modelContent;
    }

    /**
     * 根据 type 选择小学题目模型（0）或通用题目模型获取题目点
     */
    public static List<List<Point>> detectionTopic(Mat imgMat, int type) {
        // Returns one point list per topic box in detection order, or null when there are no boxes
        // or on an exception. Unlike detectionFull, it stores the boxes' own point lists rather
        // than copies.
        List<List<Point>> topicPointList = null;
        try {
            NNModelDetection nnModelDetection = new NNModelDetection();
            DetectionResultModel result = null;
            if (type == 0) {
                result = nnModelDetection.pageTopicDetection(imgMat, primaryTopicSession, primaryTopicEnvironment);
            } else {
                result = nnModelDetection.pageTopicDetection(imgMat, topicSession, topicEnvironment);
            }
            if (null != result) {
                List<BoxInfoModel> boxInfoModels = result.getResults();
                if (boxInfoModels != null && boxInfoModels.size() > 0) {
                    topicPointList = new ArrayList<>();
                    for (BoxInfoModel boxInfo : boxInfoModels) {
                        topicPointList.add(boxInfo.getPts());
                    }
                }
            }
            if (topicPointList != null) {
                Log.d("PythonModelUtil", "一共是" + topicPointList.size() + "道题");
            } else {
                Log.d("PythonModelUtil", "一共是 0 道题");
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return topicPointList;
    }

    /**
     * 解码图片，检测题目并解析结果，返回给 H5 的 JSON
     */
    public static JSONObject doOcrForH5(String imageData, int type) {
        // On success the response has code 200 and a data object with topicCount and parseResult.
        // On failure it has code -1 and a message.
        JSONObject response = new JSONObject();
        try {
            if (!OpenCVLoader.initDebug()) {
                response.put("code", -1);
                response.put("message", "ocr error: OpenCV 初始化失败");
                return response;
            }
            Bitmap bitmap = ImageCodec.base64ToBitmap(imageData);
            if (bitmap == null) {
                response.put("code", -1);
                response.put("message", "ocr error: 图片解析失败");
                return response;
            }
            Mat srcMat = new Mat();
            Utils.bitmapToMat(bitmap, srcMat);
            Mat imgMat = new Mat();
            // The bitmap converts to a 4-channel RGBA Mat, and this drops alpha to 3-channel RGB
            // before detection.
            Imgproc.cvtColor(srcMat, imgMat, Imgproc.COLOR_RGBA2RGB);
            srcMat.release();
            List<List<Point>> topicPointList = detectionTopic(imgMat, type);
            // parseResult comes from the full model run on the whole image and does not use the
            // topics just found. The topic list only supplies topicCount, so type affects nothing
            // but that count.
            JSONObject parseResult = detectionResultParseForPrimary(imgMat);
            imgMat.release();
            response.put("code", 200);
            JSONObject data = new JSONObject();
            data.put("topicCount", topicPointList != null ? topicPointList.size() : 0);
            data.put("parseResult", parseResult == null ? new JSONObject() : parseResult);
            response.put("data", data);
        } catch (Exception e) {
            // put can throw JSONException, hence the inner try. A null exception message gives
            // "ocr error: null".
            try {
                response.put("code", -1);
                response.put("message", "ocr error: " + e.getMessage());
            } catch (Exception e1) {
                Log.w("StudyApp", "swallowed Exception", e1);
            }
        }
        return response;
    }

    /**
     * 获取解析结果信息
     */
    public static JSONObject getLastDetectionJson(Mat imgMat) {
        // Parses against the cached fullResultModels, so the result reflects the last
        // detectionFull runs and any removals. The parsed JSON is turned into a string and read
        // back as an org.json object. Returns null when there is no result or the call fails.
        JSONObject json = null;
        try {
            NNModelDetection nnModelDetection = new NNModelDetection();
            JSON parsed = nnModelDetection.detectionResultParse(imgMat, fullResultModels);
            if (null != parsed) {
                json = new JSONObject(parsed.toJSONString());
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return json;
    }

    /**
     * Runs the full model once on the whole image and uses neither topic regions nor the cache.
     * Returns null when there is no result or the call fails.
     */
    public static JSONObject detectionResultParseForPrimary(Mat imgMat) {
        NNModelDetection nnModelDetection = new NNModelDetection();
        JSONObject modelContent = null;
        try {
            JSON parsed = nnModelDetection.detectionResultParseForPrimary(imgMat, fullSession, fullEnvironment);
            if (null != parsed) {
                modelContent = new JSONObject(parsed.toJSONString());
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return modelContent;
    }

    /**
     * 模糊判断
     */
    public static double getBlurryScore(Mat imgMat) {
        // An exception leaves the score at its starting value of 0.
        double res = 0;
        NNModelDetection nnModelDetection = new NNModelDetection();
        try {
            res = nnModelDetection.getBlurryScoreRandomSample(imgMat);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Passes the topic points to getOriBlurryScoreRandomSample. An exception also gives 0.
     */
    public static double getBlurryScore(Mat imgMat, List<Point> topicPoint) {
        double res = 0;
        NNModelDetection nnModelDetection = new NNModelDetection();
        try {
            res = nnModelDetection.getOriBlurryScoreRandomSample(imgMat, topicPoint);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * 从 assets 拷贝模型文件到缓存目录并创建各 ONNX 模型会话
     */
    public static void init(Context context) {
        // Environments and sessions are created only while null, so calling init again keeps
        // existing sessions and only builds missing ones.
        if (pageEnvironment == null) {
            pageEnvironment = OrtEnvironment.getEnvironment();
        }
        if (topicEnvironment == null) {
            topicEnvironment = OrtEnvironment.getEnvironment();
        }
        if (fullEnvironment == null) {
            fullEnvironment = OrtEnvironment.getEnvironment();
        }
        if (primaryTopicEnvironment == null) {
            primaryTopicEnvironment = OrtEnvironment.getEnvironment();
        }
        // Sessions are built in the order page, topic, primary topic, full inside one try. An
        // exception leaves that session and every later one null until init is called again.
        try {
            NNModelDetection nnModelDetection = new NNModelDetection();
            if (pageSession == null) {
                OrtSession.SessionOptions pageSessionOptions = new OrtSession.SessionOptions();
                String modelPath = copyAssetGetFilePath(context, "page_2.1.onnx");
                // The session is created from the bytes decryptOnnxModel returns for the cached
                // file, not from the file path.
                byte[] model = nnModelDetection.decryptOnnxModel(modelPath);
                pageSession = pageEnvironment.createSession(model, pageSessionOptions);
            }
            if (topicSession == null) {
                OrtSession.SessionOptions topicSessionOptions = new OrtSession.SessionOptions();
                String modelPath = copyAssetGetFilePath(context, "topic_2.0.onnx");
                byte[] model = nnModelDetection.decryptOnnxModel(modelPath);
                topicSession = topicEnvironment.createSession(model, topicSessionOptions);
            }
            if (primaryTopicSession == null) {
                OrtSession.SessionOptions topicSessionOptions = new OrtSession.SessionOptions();
                String modelPath = copyAssetGetFilePath(context, "primary_topic_1.1.onnx");
                byte[] model = nnModelDetection.decryptOnnxModel(modelPath);
                primaryTopicSession = primaryTopicEnvironment.createSession(model, topicSessionOptions);
            }
            if (fullSession == null) {
                OrtSession.SessionOptions fullSessionOptions = new OrtSession.SessionOptions();
                String modelPath = copyAssetGetFilePath(context, "full_2.1.onnx");
                byte[] model = nnModelDetection.decryptOnnxModel(modelPath);
                fullSession = fullEnvironment.createSession(model, fullSessionOptions);
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * Has no try, so exceptions from isBlurryImage reach the caller.
     */
    public static boolean isBlurryImage(Mat image, int oriFlag) {
        NNModelDetection nnModelDetection = new NNModelDetection();
        return nnModelDetection.isBlurryImage(image, oriFlag);
    }

    /**
     * Returns the double from getBlurryScore with no try, unlike getBlurryScore(Mat), which
     * returns 0 on an exception.
     */
    public static double isBlurryImage(Mat img) {
        NNModelDetection n = new NNModelDetection();
        return n.getBlurryScore(img);
    }
}
