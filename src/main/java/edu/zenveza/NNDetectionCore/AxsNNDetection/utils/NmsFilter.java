/*
 * Removes overlapping detection boxes by greedy non-maximum suppression. Boxes are sorted by
 * descending score, each box not yet suppressed suppresses every later box whose polygon IoU
 * reaches the threshold, and the caller's list is then rewritten in place with only the survivors.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NmsFilter {
    /**
     * IoU at or above this value counts as a duplicate; 0.5 by default.
     */
    private float threshold;

    public NmsFilter(){
        threshold = 0.5f;
    }

    public NmsFilter(float threshold){
        this.threshold = threshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }


    public void suppress(List<BoxInfoModel> boxes, int maxWidth, int maxHeight) {
        Collections.sort(boxes, NmsFilter::compareByScore);

        List<Boolean> weakFlags = new ArrayList<>(Collections.nCopies(boxes.size(), false));
        for(int i = 0; i < boxes.size(); ++i){
            // A suppressed box is also skipped as a suppressor, so it cannot remove boxes of its
            // own.
            if(weakFlags.get(i)) continue;

            for(int j = i+1; j < boxes.size(); ++j){
                if(weakFlags.get(j)) continue;

                // Each pair rasterizes two maxWidth by maxHeight masks, so the cost grows with
                // both the square of the box count and the canvas size.
                float iouValue = new IouCalculator().polygonIou(boxes.get(i).getPts(), boxes.get(j).getPts(), maxWidth, maxHeight);
                if(iouValue >= threshold){
                    weakFlags.set(j, true);
                }
            }
        }

        List<BoxInfoModel> pruned = new ArrayList<>();
        for(int i = 0; i < boxes.size(); ++i){
            if(!weakFlags.get(i)){
                pruned.add(boxes.get(i));
            }
        }

        boxes.clear();
        boxes.addAll(pruned);
    }

    /**
     * Arguments are swapped in Float.compare so the sort puts the highest score first.
     */
    private static int compareByScore(BoxInfoModel o1, BoxInfoModel o2){
        return Float.compare(o2.getScore(), o1.getScore());
    }


    /**
     * Same procedure as suppress, except overlaps are measured on pts_boxes: its entry at position
     * i supplies the polygon for position i of the sorted boxes, so it needs at least as many
     * entries as boxes.
     */
    public void suppressPolygons(List<BoxInfoModel> boxes, List<BoxInfoModel> pts_boxes, int maxWidth, int maxHeight) {
        // 排序
        Collections.sort(boxes, NmsFilter::compareByScore);

        // 去除iou较高的box
        int n = boxes.size();
        List<Boolean> weak = new ArrayList<>(Collections.nCopies(n, false));

        for (int i = 0; i < n; ++i) {
            if (weak.get(i)) continue;
            for (int j = i + 1; j < n; ++j) {
                if (weak.get(j)) continue;

                float iouValue = new IouCalculator().polygonIou(pts_boxes.get(i).getPts(), pts_boxes.get(j).getPts(), maxWidth, maxHeight);
                if (iouValue >= threshold) {
                    weak.set(j, true);
                }
            }
        }

        // 删除标记的弱框
        List<BoxInfoModel> keep = new ArrayList<>();
        for (int i = 0; i < boxes.size(); ++i) {
            if (!weak.get(i)) {
                keep.add(boxes.get(i));
            }
        }

        // 更新原始列表
        boxes.clear();
        boxes.addAll(keep);
    }
}
