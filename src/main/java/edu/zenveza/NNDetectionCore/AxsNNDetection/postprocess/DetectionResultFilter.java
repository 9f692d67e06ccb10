/*
 * Cleans up one page's detection boxes by label and overlap. applyAllFilters runs a fixed sequence
 * of steps, and each step takes the DetectionResultModel, returns it (null only for null input)
 * and edits the list from getResults(). Each removal step picks container boxes by label name and
 * drops boxes more than 70% of whose area lies inside a container, using
 * BoxGeometry.isMostlyOverlapping. Removals are gathered in removeList and applied after the scan,
 * so the results list is not changed while it is being walked. mergePrintedRegions is the one step
 * that adds boxes: it wraps formulas that no text box covers in new printed regions.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import org.opencv.core.Point;

/**
 * 1.实现了印刷题合并
 * 2.实现了图形的包含去除
 * 3.实现了图形题名重复
 * 4.实现了表格题名重复
 * 5.实现了答案区域重复
 * 6.实现了重复的公式删除
 * 7.实现了重复的printed、handwriting删除
 * 8.实现了印刷与手写重叠时去除手写
 */

public class DetectionResultFilter {


    /**
     * Order matters here. Because mergePrintedRegions runs first, the printed boxes it adds can
     * then be removed by the geometry, title and answer steps, or deduplicated by
     * removeDuplicateLabel. removeHandwritingInPrinted runs last, so it tests handwriting only
     * against printed boxes that survived deduplication.
     */
    public static DetectionResultModel applyAllFilters(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }

        detection_result = DetectionResultFilter.mergePrintedRegions(detection_result);

        detection_result = DetectionResultFilter.removeContainedGeometry(detection_result);
        detection_result = DetectionResultFilter.removeFigureTitleOverlaps(detection_result);
        detection_result = DetectionResultFilter.removeTableTitleOverlaps(detection_result);
        detection_result = DetectionResultFilter.removeAnswerOverlaps(detection_result);
        detection_result = DetectionResultFilter.removeDuplicateFormulas(detection_result);
        detection_result = DetectionResultFilter.removeDuplicateLabel(detection_result, "printed");
        detection_result = DetectionResultFilter.removeDuplicateLabel(detection_result, "handwriting");
        //如果printed和handwriting重合了，删除handwriting
        detection_result = DetectionResultFilter.removeHandwritingInPrinted(detection_result);

        return detection_result;
    }

    /**
     * 合并印刷体区域。如果公式在检测区域中没有被包括在印刷体或者手写体中，那么将其包含在一个印刷体区域中。然后合并印刷体区域。
     * @param detection_result 原始检测结果
     * @return 合并后检测结果
     */
    public static DetectionResultModel mergePrintedRegions(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        // setResults at the end stores this list back, with the new printed boxes appended and the
        // whole list sorted.
        List<BoxInfoModel> totalList = detection_result.getResults();
        List<BoxInfoModel> formulaList = new ArrayList<>();  //没有被处理过的formula
        List<BoxInfoModel> printed_recList = new ArrayList<>();    //没有被处理过的printed region
        List<BoxInfoModel> notContainedFormula = new ArrayList<>();  //不在printed/handwriting中的公式
        List<BoxInfoModel> before_merged_printed_list = new ArrayList<>();  //因公式不被检测到而被合并成的printed

        // 1. 选择formula
        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("formula")) {
                formulaList.add(totalList.get(i));
            }
        }

        // 2. 没有formula则直接返回
        if (formulaList.size() == 0) {
            return detection_result;
        }


        // 3. 选择printed或者handwriting
        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("printed") || totalList.get(i).getLabelName().equals("handwriting")) {
                printed_recList.add(totalList.get(i));
            }
        }


        // 4.看看printed或者handwriting里面包括公式formula，没有被包含的formula放到notContainedFormula里面

        for(int i=0;i<formulaList.size();i++){
            boolean isContained=false;
            for(int j=0;j<printed_recList.size();j++){
                // A formula counts as covered when more than 70% of its area is inside a printed
                // or handwriting box. Example: a formula of area 200 sharing 150 with one gives
                // 0.75, so it gets no new box.
                if(BoxGeometry.isMostlyOverlapping(printed_recList.get(j).getPts(),formulaList.get(i).getPts())){
                    isContained=true;
                    break;
                }
            }
            if(!isContained){
                notContainedFormula.add(formulaList.get(i));
            }
        }


        // When every formula is covered, the results are returned without being re-sorted.
        if (notContainedFormula.size() == 0) {
            return detection_result;
        }

        // 5。为每个没被包含的公式新建一个printed box：横向取页面区域左右各缩5，纵向取公式边框上下各扩3
        JSONArray pageloc = detection_result.getResultJson().getJSONArray("pageloc");
        // pageloc must be present in the result JSON, with corner 0 holding the left x and corner
        // 2 the right x. Both x limits are shared by every new box.
        double leftup_X = pageloc.getJSONArray(0).getDoubleValue(0) + 5.0;
        double rightdown_X = pageloc.getJSONArray(2).getDoubleValue(0) - 5.0;
        for (int i = 0; i < notContainedFormula.size(); i++) {
            BoxInfoModel formula = notContainedFormula.get(i);
            // Example: a pageloc spanning x 0 to 1000 and a formula from y 120 to 160 give a
            // printed box from (5, 117) to (995, 163). Its corners go top-left, top-right,
            // bottom-right, bottom-left, the order the BoxGeometry helpers expect.
            double leftup_Y = formula.getPts().get(0).y - 3.0;
            double rightdown_Y = formula.getPts().get(2).y + 3.0;
            // 新建一个printed box
            List<Point> pts_list = new ArrayList<>();
            pts_list.add(new Point(leftup_X, leftup_Y));
            pts_list.add(new Point(rightdown_X, leftup_Y));
            pts_list.add(new Point(rightdown_X, rightdown_Y));
            pts_list.add(new Point(leftup_X, rightdown_Y));
            // New boxes carry a fixed score of 0.8 and the full model's printed label, so later
            // steps treat them like detected printed boxes.
            BoxInfoModel newPrintedBox = new BoxInfoModel(pts_list, 0.8f);

            newPrintedBox.setLabel(DetectionLabel.FullLabel.indexOf("printed"));
            newPrintedBox.setModelType(DetectionLabel.FullModel);
            newPrintedBox.setLabelName("printed");
            before_merged_printed_list.add(newPrintedBox);
        }


        // 开始合并，重叠的区域合并成一个。最后，把新的printed list加到totallist里
        List<BoxInfoModel> finalPrintedList =new ArrayList<>();
        List<BoxInfoModel> absorbedList =new ArrayList<>();
        // For each slot i, every later box j more than 70% inside slot i's current box is merged
        // into it. The mergeBoxes result replaces slot i, so the slot can grow as j advances. A
        // merged box not yet in finalPrintedList is added and box j is recorded as absorbed. An
        // unmerged box is added on its own only if it was never absorbed. Example: boxes spanning
        // the same x from y 117 to 163 and 130 to 170 overlap in 33 of the second box's 40 rows
        // (0.825) and become one box from 117 to 170.
        for (int i = 0; i < before_merged_printed_list.size(); ++i) {
            int idx=i;
            for (int j = idx + 1; j < before_merged_printed_list.size(); ++j) {
                if ( BoxGeometry.isMostlyOverlapping(before_merged_printed_list.get(i).getPts(), before_merged_printed_list.get(j).getPts()) ) {
                    before_merged_printed_list.set(i, mergeBoxes(before_merged_printed_list.get(idx), before_merged_printed_list.get(j)) );
                    if(!finalPrintedList.contains(before_merged_printed_list.get(i))){
                        finalPrintedList.add( before_merged_printed_list.get(i));
                        absorbedList.add(before_merged_printed_list.get(j));
                    }
                }
            }
            if(!finalPrintedList.contains(before_merged_printed_list.get(idx))&& !absorbedList.contains(before_merged_printed_list.get(idx))){
                finalPrintedList.add(before_merged_printed_list.get(idx));
            }

        }
        // Only generated boxes are appended. The original detections, formulas included, all stay
        // in the list.
        totalList.addAll(finalPrintedList);

        //按照y坐标排序
        Collections.sort(totalList, Comparator.comparingInt(DetectionResultFilter::sortKeyOf));

        detection_result.setResults(totalList);
        return detection_result;
    }


    /**
     * Builds the smallest box enclosing both inputs. It takes the smaller top-left x and y via
     * getLeftX and getLeftY, and the larger bottom-right x and y from corner 2. The result is
     * always a new printed box with score 1.0, whatever the inputs' labels. Example:
     * (5,117)-(995,163) with (5,130)-(995,170) gives (5,117)-(995,170).
     */
    private static BoxInfoModel mergeBoxes(BoxInfoModel box1, BoxInfoModel box2) {
        double newLeftUpX = box1.getLeftX();
        if (box1.getLeftX() > box2.getLeftX()) {
            newLeftUpX = box2.getLeftX();
        }

        double newLeftUpY = box1.getLeftY();
        if (box1.getLeftY() > box2.getLeftY()) {
            newLeftUpY = box2.getLeftY();
        }

        double newRightDownX = box1.getPts().get(2).x;
        if (box1.getPts().get(2).x < box2.getPts().get(2).x) {
            newRightDownX = box2.getPts().get(2).x;
        }

        double newRightDownY = box1.getPts().get(2).y;
        if (box1.getPts().get(2).y < box2.getPts().get(2).y) {
            newRightDownY = box2.getPts().get(2).y;
        }

        List<Point> newPts = new ArrayList<>();
        newPts.add(new Point(newLeftUpX, newLeftUpY));
        newPts.add(new Point(newRightDownX, newLeftUpY));
        newPts.add(new Point(newRightDownX, newRightDownY));
        newPts.add(new Point(newLeftUpX, newRightDownY));

        BoxInfoModel newBoxInfoModel = new BoxInfoModel(newPts, 1.0f);

        newBoxInfoModel.setLabel(DetectionLabel.FullLabel.indexOf("printed"));
        newBoxInfoModel.setModelType(DetectionLabel.FullModel);
        newBoxInfoModel.setLabelName("printed");

        return newBoxInfoModel;
    }


    /**
     * Handles geometry, function and statistics boxes in two passes. First, for each pair where
     * the later box lies more than 70% inside the earlier, the lower-scored box is removed from
     * the results. Second, any other box, of any label, that lies more than 70% inside a surviving
     * one is removed.
     */
    public static DetectionResultModel removeContainedGeometry(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();
        List<BoxInfoModel> geosAndFuncs = new ArrayList<>();

        //抽出所有geometry && function
        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("geometry") || totalList.get(i).getLabelName().equals("function") || totalList.get(i).getLabelName().equals("statistics")) {
                geosAndFuncs.add(totalList.get(i));
            }
        }

        if (geosAndFuncs.size() == 0) {
            return detection_result;
        }

        //由confidence再剔除一次
        if (geosAndFuncs.size() > 1) {
            List<BoxInfoModel> geosAndFuncs2 = new ArrayList<>();
            List<BoxInfoModel> losers = new ArrayList<>();
            for (int i = 0; i < geosAndFuncs.size(); i++) {
                int j = i + 1;
                for (; j < geosAndFuncs.size(); j++) {

                    if (BoxGeometry.isMostlyOverlapping(geosAndFuncs.get(i).getPts(), geosAndFuncs.get(j).getPts())) {

                        // The strict comparison makes the earlier box i lose on equal scores.
                        // Example: a geometry box scoring 0.9 that covers 80% of a function box
                        // scoring 0.6 stays, and the function box is dropped.
                        if (geosAndFuncs.get(i).getScore() > geosAndFuncs.get(j).getScore()) {
                            losers.add(geosAndFuncs.get(j));
                            if (!geosAndFuncs2.contains(geosAndFuncs.get(i))) {
                                geosAndFuncs2.add(geosAndFuncs.get(i));
                            }
                        } else {
                            losers.add(geosAndFuncs.get(i));
                            if (!geosAndFuncs2.contains(geosAndFuncs.get(j))) {
                                geosAndFuncs2.add(geosAndFuncs.get(j));
                            }
                        }
                    } else {
                        if (!geosAndFuncs2.contains(geosAndFuncs.get(i))) {
                            geosAndFuncs2.add(geosAndFuncs.get(i));
                        }
                    }
                }
                if (!geosAndFuncs2.contains(geosAndFuncs.get(i))) {
                    geosAndFuncs2.add(geosAndFuncs.get(i));
                }
            }

            // Losers are subtracted only after all pairs are checked, so a box that won one
            // pairing but lost another is still removed.
            geosAndFuncs2.removeAll(losers);

            for (int i = 0; i < geosAndFuncs.size(); i++) {
                if (!geosAndFuncs2.contains(geosAndFuncs.get(i))) {
                    detection_result.getResults().remove(geosAndFuncs.get(i));
                }
            }
            geosAndFuncs = geosAndFuncs2;
        }

        //剔除被包含图像框框
        List<BoxInfoModel> removeList = new ArrayList<>();

        for (int i = 0; i < geosAndFuncs.size(); i++) {
            for (int j = 0; j < detection_result.getResults().size(); j++) {
                // The identity check skips only the container itself, so another figure box lying
                // inside it is removed too.
                if (detection_result.getResults().get(j) != geosAndFuncs.get(i)) {
                    if (BoxGeometry.isMostlyOverlapping(geosAndFuncs.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                        removeList.add(detection_result.getResults().get(j));
                    }
                }
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }

        return detection_result;
    }

    /**
     * Removes every other box, of any label, more than 70% of whose area lies inside a
     * figure_title box. A title already marked for removal is still used as a container.
     */
    public static DetectionResultModel removeFigureTitleOverlaps(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> figureTitleList = new ArrayList<>();

        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("figure_title")) {
                figureTitleList.add(totalList.get(i));
            }
        }

        if (figureTitleList.size() == 0) {
            return detection_result;
        }

        List<BoxInfoModel> removeList = new ArrayList<>();

        for (int i = 0; i < figureTitleList.size(); i++) {
            for (int j = 0; j < detection_result.getResults().size(); j++) {
                if (detection_result.getResults().get(j) != figureTitleList.get(i)) {
                    if (BoxGeometry.isMostlyOverlapping(figureTitleList.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                        removeList.add(detection_result.getResults().get(j));
                    }
                }
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }

        return detection_result;
    }

    /**
     * Uses the same rule as removeFigureTitleOverlaps, with table_title boxes as the containers.
     */
    public static DetectionResultModel removeTableTitleOverlaps(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> tableTitleList = new ArrayList<>();

        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("table_title")) {
                tableTitleList.add(totalList.get(i));
            }
        }

        if (tableTitleList.size() == 0) {
            return detection_result;
        }

        List<BoxInfoModel> removeList = new ArrayList<>();

        for (int i = 0; i < tableTitleList.size(); i++) {
            for (int j = 0; j < detection_result.getResults().size(); j++) {
                if (detection_result.getResults().get(j) != tableTitleList.get(i)) {
                    if (BoxGeometry.isMostlyOverlapping(tableTitleList.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                        removeList.add(detection_result.getResults().get(j));
                    }
                }
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }

        return detection_result;
    }

    /**
     * Uses one answer category as containers: the first non-empty one in the order choice_ans,
     * choice_ans_blank, fill_ans, fill_ans_blank. Each fallback scan runs only while the list is
     * still empty. It removes blank, handwriting, printed, fill_ans and formula boxes more than
     * 70% inside any container, while choice_ans boxes are never removed here. Example: with no
     * choice_ans but some choice_ans_blank boxes, a printed line inside one of those blanks is
     * dropped.
     */
    public static DetectionResultModel removeAnswerOverlaps(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> choiceAnsList = new ArrayList<>();

        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("choice_ans")) {
                choiceAnsList.add(totalList.get(i));
            }
        }

        if (choiceAnsList.size() == 0) {

            for (int i = 0; i < totalList.size(); i++) {
                if (totalList.get(i).getLabelName().equals("choice_ans_blank")) {
                    choiceAnsList.add(totalList.get(i));
                }
            }

        }

        if (choiceAnsList.size() == 0) {
            for (int i = 0; i < totalList.size(); i++) {
                if (totalList.get(i).getLabelName().equals("fill_ans")) {
                    choiceAnsList.add(totalList.get(i));
                }
            }
        }

        if (choiceAnsList.size() == 0) {
            for (int i = 0; i < totalList.size(); i++) {
                if (totalList.get(i).getLabelName().equals("fill_ans_blank")) {
                    choiceAnsList.add(totalList.get(i));
                }
            }
        }

        if (choiceAnsList.size() == 0) {
            return detection_result;
        }

        List<BoxInfoModel> removeList = new ArrayList<>();

        for (int i = 0; i < choiceAnsList.size(); i++) {
            for (int j = 0; j < detection_result.getResults().size(); j++) {
                if (detection_result.getResults().get(j) != choiceAnsList.get(i)) {
                    if (BoxGeometry.isMostlyOverlapping(choiceAnsList.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                        //  满足的情况： 答案区域和blank、手写、印刷、公式等重合
                        if (detection_result.getResults().get(j).getLabelName().equals("choice_ans_blank") ||
                                detection_result.getResults().get(j).getLabelName().equals("fill_ans_blank") ||
                                detection_result.getResults().get(j).getLabelName().equals("handwriting") ||
                                detection_result.getResults().get(j).getLabelName().equals("printed") ||
                                detection_result.getResults().get(j).getLabelName().equals("fill_ans") ||
                                detection_result.getResults().get(j).getLabelName().equals("formula")
                        ) {
                            removeList.add(detection_result.getResults().get(j));
                        }
                    }
                }
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }


        return detection_result;
    }

    /**
     * Removes formula boxes more than 70% inside another formula. A formula already marked is
     * skipped as a container, so when two formulas each cover the other, the one earlier in the
     * results survives.
     */
    public static DetectionResultModel removeDuplicateFormulas(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> formulaList = new ArrayList<>();

        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("formula")) {
                formulaList.add(totalList.get(i));
            }
        }

        if (formulaList.size() == 0) {
            return detection_result;
        }


        List<BoxInfoModel> removeList = new ArrayList<>();

        for (int i = 0; i < formulaList.size(); i++) {
            if (!removeList.contains(formulaList.get(i))) {
                for (int j = 0; j < detection_result.getResults().size(); j++) {
                    if (detection_result.getResults().get(j) != formulaList.get(i)) {
                        if (BoxGeometry.isMostlyOverlapping(formulaList.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                            //  满足的情况： 一个公式重复了
                            if (detection_result.getResults().get(j).getLabelName().equals("formula")) {
                                removeList.add(detection_result.getResults().get(j));
                            }
                        }
                    }
                }

            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }


        return detection_result;
    }




    // 找到排序关键字（按y坐标）
    private static int sortKeyOf(BoxInfoModel box) {
        // Collections.sort is stable, so boxes with the same top y keep their earlier relative
        // order.
        return box.getLeftY();
    }

    /**
     * Drops each handwriting box more than 70% of whose area lies inside any printed box. Example:
     * a handwriting box of area 400 sharing 300 with a printed box gives 0.75, so it is removed.
     * Nothing changes when either label is absent.
     */
    public static DetectionResultModel removeHandwritingInPrinted(DetectionResultModel detection_result) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> printedList = new ArrayList<>();

        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("printed")) {
                printedList.add(totalList.get(i));
            }
        }

        if (printedList.size() == 0) {
            return detection_result;
        }

        List<BoxInfoModel> handwritingList = new ArrayList<>();
        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals("handwriting")) {
                handwritingList.add(totalList.get(i));
            }
        }

        List<BoxInfoModel> removeList = new ArrayList<>();

        // 判断手写部分有无printed包含,如果被包含在，那么handwriting在这里被删除
        if (printedList.size() > 0) {

            for (int i = 0; i < printedList.size(); i++) {
                for (int j = 0; j < handwritingList.size(); j++) {

                    if (BoxGeometry.isMostlyOverlapping(printedList.get(i).getPts(), handwritingList.get(j).getPts())) {
                        // 满足的情况： 手写体和一个印刷体题重合
                            removeList.add(handwritingList.get(j));
                    }
                }
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }

        return detection_result;
    }

    // 如果检测器识别出同一label的两个框重合，那么删除后面被重合的那个
    public static DetectionResultModel removeDuplicateLabel(DetectionResultModel detection_result, String labelName) {
        if (detection_result == null) {
            return null;
        }
        List<BoxInfoModel> totalList = detection_result.getResults();  //所有的字
        List<BoxInfoModel> labelList = new ArrayList<>();

        // 1. 筛出所有的label
        for (int i = 0; i < totalList.size(); i++) {
            if (totalList.get(i).getLabelName().equals(labelName)) {
                labelList.add(totalList.get(i));
            }
        }

        if (labelList.size() == 0) {
            return detection_result;
        }

        // 2. 判断如果有被重复识别的label,将重复识别列表里的label删除
        List<BoxInfoModel> removeList = new ArrayList<>();

        // Walks labelList in result order and skips boxes already marked. Each remaining box marks
        // every other box with labelName that lies more than 70% inside it. Example: if A comes
        // first and B is 80% inside A, B is marked and later skipped, so A stays even if A is also
        // mostly inside B.
        for (int i = 0; i < labelList.size(); i++) {
            if (!removeList.contains(labelList.get(i))) {
                for (int j = 0; j < detection_result.getResults().size(); j++) {
                    if (detection_result.getResults().get(j) != labelList.get(i)) {
                        if (BoxGeometry.isMostlyOverlapping(labelList.get(i).getPts(), detection_result.getResults().get(j).getPts())) {
                            //  满足的情况： 同一label重复了
                            if (detection_result.getResults().get(j).getLabelName().equals(labelName)) {
                                removeList.add(detection_result.getResults().get(j));
                            }
                        }
                    }
                }

            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            detection_result.getResults().remove(removeList.get(i));
        }

        return detection_result;
    }
}
