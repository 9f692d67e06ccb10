/*
 * Wraps one image with its detected boxes and derives a JSON page location, an annotated copy and
 * a rectified crop from them. Both constructors first store the image, then clamp every box point
 * into the image bounds in place, then write the image's corner rectangle under "pageloc" in
 * resultJson; the image must come first because both later steps read its width and height. The
 * render and rectify images are built lazily on first request and then cached. updateInfoLoc moves
 * the page rectangle and all box points by an offset, so results found in a cropped region can be
 * expressed in a larger image's coordinates.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.ColorPalette;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.QuadCropper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DetectionResultModel {

    private Mat oriImage;
    private Mat renderImage;
    private Mat rectifyImage;
    private List<BoxInfoModel> results;
    private List<BoxInfoModel> resizeResults;
    private JSONObject resultJson;

    public DetectionResultModel(List<BoxInfoModel> boxInfoList, Mat oriImg){
        // oriImage must be set before resultProcess and generatePagePos, which both read its
        // dimensions.
        this.oriImage = oriImg;
        this.results = resultProcess(boxInfoList);
        this.renderImage = null;
        this.rectifyImage = null;
        this.resizeResults = null;
        this.resultJson = new JSONObject();
        generatePagePos();
    }

    public DetectionResultModel(List<BoxInfoModel> boxInfoList, List<BoxInfoModel> resizedResults,
                                Mat oriImg, Mat renderImg, Mat rectifyImg){
        this.oriImage = oriImg;
        this.renderImage = renderImg;
        this.rectifyImage = rectifyImg;
        this.results = resultProcess(boxInfoList);
        this.resizeResults = resizedResults;
        this.resultJson = new JSONObject();
        generatePagePos();
    }

    private static JSONArray createCoordinate(int x, int y) {
        JSONArray coordinateJson = new JSONArray();
        coordinateJson.add(x);
        coordinateJson.add(y);
        return coordinateJson;
    }

    /**
     * Corners go clockwise from top-left: (0,0), (w,0), (w,h), (0,h); updateInfoLoc relies on
     * index 0 being top-left and index 2 bottom-right. This replaces any existing resultJson.
     */
    private void generatePagePos() {
        int wid = this.oriImage.width();
        int height = this.oriImage.height();
        resultJson = new JSONObject();

        JSONArray cornerCoordinate = new JSONArray();
        cornerCoordinate.add(createCoordinate(0, 0));
        cornerCoordinate.add(createCoordinate(wid, 0));
        cornerCoordinate.add(createCoordinate(wid, height));
        cornerCoordinate.add(createCoordinate(0, height));

        resultJson.put("pageloc", cornerCoordinate);
    }

    private List<BoxInfoModel> resultProcess(List<BoxInfoModel> inputBoxInfo) {
        // 对推理结果进行后处理，避免越界
        if (inputBoxInfo == null || inputBoxInfo.size() == 0) {
            // Null or empty input is returned unchanged, so results may be null afterwards.
            return inputBoxInfo;
        }
        int width = this.oriImage.width();
        int height = this.oriImage.height();

        for (int i = 0; i < inputBoxInfo.size(); i++) {
            // Points are edited in place, so the caller's lists and Point objects see the clamped
            // values. Example: in a 640x480 image, point (-5,700) becomes (0,480). The bounds
            // include width and height themselves, and each box's leftX/leftY anchor keeps its
            // pre-clamp value.
            List<Point> ptList = inputBoxInfo.get(i).getPts();
            for (int j = 0; j < ptList.size(); j++) {
                // x and y are clamped each on its own
                if (ptList.get(j).x < 0) {
                    ptList.get(j).x = 0;
                } else if (ptList.get(j).x > width) {
                    ptList.get(j).x = width;
                }
                if (ptList.get(j).y < 0) {
                    ptList.get(j).y = 0;
                } else if (ptList.get(j).y > height) {
                    ptList.get(j).y = height;
                }
            }
        }

        return inputBoxInfo;
    }

    /**
     * Adds the offset to every pageloc corner; the JSONArray entries change in place, so the put
     * at the end re-stores the same array.
     */
    private void updateTopicLoc(int inc_x, int inc_y) {
        JSONArray pagelocPts = resultJson.getJSONArray("pageloc");
        for (int i = 0; i < pagelocPts.size(); i++) {
            JSONArray pt = pagelocPts.getJSONArray(i);
            int newX = pt.getInteger(0) + inc_x;
            int newY = pt.getInteger(1) + inc_y;
            pt.set(0, newX);
            pt.set(1, newY);
        }
        resultJson.put("pageloc", pagelocPts);
    }

    /**
     * Returns the boxes' own point lists, so edits to them change results.
     */
    public List<List<Point>> getAllResultPoints() {

        List<List<Point>> topicPointsList = new ArrayList<>();
        for (int i = 0; results != null && i < results.size(); i++) {
            topicPointsList.add(results.get(i).getPts());
        }
        return topicPointsList;
    }

    public Mat getOriImage() {
        return oriImage;
    }

    public Mat getRectifyImage() {

        if (this.rectifyImage == null) {
            // 生成矫正图
            QuadCropper cropper = new QuadCropper();
            Mat rectify;
            if (this.results != null && this.results.size() > 0) {
                // Only the first result's quad is cropped; the other boxes do not affect the
                // rectified image.
                rectify = cropper.cropQuad(this.oriImage, this.results.get(0));
            } else {
                // 直接使用原图
                rectify = this.oriImage;
            }
            // 转换为BGR图像
            Mat bgr = new Mat();
            // Converted once, when built; later calls return the stored BGR image.
            Imgproc.cvtColor(rectify, bgr, Imgproc.COLOR_RGB2BGR);
            this.rectifyImage = bgr;
        }

        return this.rectifyImage;
    }

    public Mat getRenderImage() {

        if (this.renderImage == null) {
            // 生成标注图
            Mat renderImg = oriImage.clone();
            for (int i = 0; this.results != null && i < this.results.size(); i++) {
                // 计算标注颜色
                int labelIndex = this.results.get(i).getLabel();
                String modelType = this.results.get(i).getModelType();
                // The colour depends only on model type and label, so boxes of one class share a
                // colour.
                Scalar color = ColorPalette.colorForLabel(modelType, labelIndex);
                Point[] psArray = this.results.get(i).getPts().toArray(new Point[0]);
                MatOfPoint pc = new MatOfPoint(psArray);
                List<MatOfPoint> rectPointList = Arrays.asList(pc);
                // Draws a closed polygon, one pixel thick, through the box points in list order.
                Imgproc.polylines(renderImg, rectPointList, true, color, 1);
            }
            this.renderImage = renderImg;
        }
        return this.renderImage;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public List<BoxInfoModel> getResults() {
        return results;
    }

    public void setOriImage(Mat oriImage) {
        this.oriImage = oriImage;
    }

    public void setRectifyImage(Mat rectifyImage) {
        this.rectifyImage = rectifyImage;
    }

    public void setRenderImage(Mat renderImage) {
        this.renderImage = renderImage;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public void setResults(List<BoxInfoModel> results) {
        this.results = results;
    }

    /**
     * Shifts pageloc first, then reads its shifted top-left and bottom-right corners as the clamp
     * window for the moved points. Example: the pageloc of a 200x100 crop shifted by (50,30) spans
     * x 50..250 and y 30..130; a point (210,90) moves to (260,120) and its x is clamped to 250.
     * results must be non-null here.
     */
    public void updateInfoLoc(int inc_x, int inc_y) {
        updateTopicLoc(inc_x, inc_y);
        // 获取页面位置，并更新题目坐标
        JSONArray pageLoc = resultJson.getJSONArray("pageloc");
        int leftX = pageLoc.getJSONArray(0).getInteger(0);
        int topY = pageLoc.getJSONArray(0).getInteger(1);
        int rightX = pageLoc.getJSONArray(2).getInteger(0);
        int bottomY = pageLoc.getJSONArray(2).getInteger(1);

        List<BoxInfoModel> subBoxList = getResults();
        for (int i = 0; i < subBoxList.size(); i++) {
            List<Point> pts = subBoxList.get(i).getPts();
            for (int j = 0; j < pts.size(); j++) {
                pts.get(j).x = pts.get(j).x + inc_x;
                pts.get(j).y = pts.get(j).y + inc_y;

                if (pts.get(j).x < leftX) {
                    pts.get(j).x = leftX;
                } else if (pts.get(j).x > rightX) {
                    pts.get(j).x = rightX;
                }
                if (pts.get(j).y < topY) {
                    pts.get(j).y = topY;
                } else if (pts.get(j).y > bottomY) {
                    pts.get(j).y = bottomY;
                }
                // setPts and setResults only reassign the same list objects; the edits already
                // happened in place.
                subBoxList.get(i).setPts(pts);
            }
        }
        setResults(subBoxList);
    }
}
