/*
 * Holds one detected region: its corner points, confidence score, class label and a model-type tag
 * that the renderer uses to pick a colour. Each constructor records the first point, truncated to
 * int, as a sort anchor, or -1,-1 when the point list is null or empty. compareTo uses that anchor
 * to put instances in reading order. generateCoordinates turns the first four points into a JSON
 * array of integer pairs.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.opencv.core.Point;

public class BoxInfoModel implements Comparable<BoxInfoModel> {

    private float score;
    private String modelType;
    private List<Point> pts;
    private String labelName;
    private int label;
    /**
     * leftX and leftY form the sort anchor taken from pts.get(0) at construction; setPts does not
     * refresh them, only their own setters do.
     */
    private int leftX;
    private int leftY;

    public BoxInfoModel(List<Point> boxInfo, float boxScore) {
        pts = boxInfo;
        score = boxScore ;
        modelType = "";
        label = -1;
        if(boxInfo != null && boxInfo.size() > 0){
            leftX = (int)boxInfo.get(0).x;
            leftY = (int)boxInfo.get(0).y;
        }else{
            leftX = -1;
            leftY = -1;
        }
        labelName = "noname";
    }

    public BoxInfoModel(List<Point> boxInfo, float boxScore, int labelIndex) {
        pts = boxInfo;
        score = boxScore ;
        modelType = "";
        label = labelIndex;
        // label is assigned before this call because getLabelName reads this.label; swapping the
        // two lines would look up index 0, the field's default, instead.
        labelName = getLabelName();
        if(boxInfo != null && boxInfo.size() > 0){
            leftX = (int)boxInfo.get(0).x;
            leftY = (int)boxInfo.get(0).y;
        }else{
            leftX = -1;
            leftY = -1;
        }
    }

    public BoxInfoModel(List<Point> boxInfo, float boxScore, String type, int labelIndex) {
        pts = boxInfo;
        score = boxScore ;
        modelType = type;
        label = labelIndex;
        labelName = getLabelName();
        if(boxInfo != null && boxInfo.size() > 0){
            leftX = (int)boxInfo.get(0).x;
            leftY = (int)boxInfo.get(0).y;
        }else{
            leftX = -1;
            leftY = -1;
        }
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public List<Point> getPts() {
        return pts;
    }

    public void setPts(List<Point> pts) {
        this.pts = pts;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public String getModelType() { return modelType; }

    public void setModelType(String modelType) { this.modelType = modelType; }

    public int getLeftX() {
        return leftX;
    }

    public void setLeftX(int leftX) {
        this.leftX = leftX;
    }

    public int getLeftY() {
        return leftY;
    }

    public void setLeftY(int leftY) {
        this.leftY = leftY;
    }

    /**
     * Derives the name from the current label rather than returning the stored labelName field: -1
     * gives "noname", and any other value is used as the index passed to
     * DetectionLabel.FullLabel.get.
     */
    public String getLabelName() {

        if (this.label == -1) {
            return "noname";
        } else {
            return DetectionLabel.FullLabel.get(this.label);
        }
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * Orders by anchor y first, then x, so sorting lists boxes top to bottom and left to right
     * within a row; e.g. anchor (300,20) sorts before (10,40) because 20 < 40, and (10,40) before
     * (50,40). Only an exact y match falls through to x.
     */
    @Override
    public int compareTo(BoxInfoModel o) {

        if (this.leftY != o.leftY) {
            return Integer.compare(this.leftY, o.leftY);
        } else {
            return Integer.compare(this.leftX, o.leftX);
        }

    }

    /**
     * Reads the live first point, unlike leftX, so it reflects setPts and in-place point edits; it
     * returns -1 when there are no points.
     */
    public double getLeftUpX() {

        if (this.pts == null || this.pts.size() == 0) {
            return -1;
        } else {
            return this.pts.get(0).x;
        }
    }

    public double getLeftUpY() {

        if (this.pts == null || this.pts.size() == 0) {
            return -1;
        } else {
            return this.pts.get(0).y;
        }

    }

    /**
     * The int casts truncate toward zero, e.g. 12.9 becomes 12.
     */
    private JSONArray createCoordinate(Point pt) {
        JSONArray coordinateJson = new JSONArray();
        coordinateJson.add((int)pt.x);
        coordinateJson.add((int)pt.y);
        return coordinateJson;
    }

    /**
     * Expects at least four points and emits exactly points 0 to 3 in list order, dropping any
     * extra ones, e.g. [[0,0],[10,0],[10,5],[0,5]].
     */
    public JSONArray generateCoordinates() {

        JSONArray psCoordinateJson = new JSONArray();
        psCoordinateJson.add(createCoordinate(this.pts.get(0)));
        psCoordinateJson.add(createCoordinate(this.pts.get(1)));
        psCoordinateJson.add(createCoordinate(this.pts.get(2)));
        psCoordinateJson.add(createCoordinate(this.pts.get(3)));
        return psCoordinateJson;
    }

}
