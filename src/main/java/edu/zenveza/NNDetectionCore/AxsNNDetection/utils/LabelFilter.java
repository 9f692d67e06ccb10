/*
 * Selects detection boxes by label group and assembles them into a JSON tree. filterByLabel picks
 * the boxes of one requested type from a detection result. buildBlockTree takes text-line boxes
 * and block boxes, orders lines top to bottom, attaches to each line the blocks that BoxGeometry
 * reports as mostly overlapping it, ordered left to right, and emits one JSON object per line.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.BoxGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class LabelFilter {
    /**
     * True only when type is "hwanswer" and the label is one of the four answer labels;
     * matchesOtherType works the same way for "other" and its eight labels.
     */
    private static boolean matchesAnswerType(String labelName, String type) {
        // 判断标签属于答案类
        return (type.equals("hwanswer") && (labelName.equals("choice_ans") || labelName.equals("fill_ans") ||
                labelName.equals("choice_ans_blank") || labelName.equals("fill_ans_blank")));
    }

    private static boolean matchesOtherType(String labelName, String type) {
        // 判断标签属于其他类
        return (type.equals("other") && (labelName.equals("sub_title") || labelName.equals("function") ||
                labelName.equals("statistics") || labelName.equals("other_fig") || labelName.equals("table") ||
                labelName.equals("table_title") || labelName.equals("figure_title") || labelName.equals("other")));
    }

    /**
     * Returns null for a null result, and a null type throws NullPointerException. A box is added
     * at most once because the tests are exclusive branches: "line" gathers printed and
     * handwriting boxes, any type matches its exact label name, and "hwanswer" and "other" also
     * pull in their label groups.
     */
    public static List<BoxInfoModel> filterByLabel(DetectionResultModel detectResult, String type) {
        if(detectResult == null) return null;

        List<BoxInfoModel> targetLabels = new ArrayList<>();
        List<BoxInfoModel> infoModels = detectResult.getResults();
        for(int i = 0; i < infoModels.size(); ++i) {
            // 提取手写文本框类和印刷文本框类
            if(type.equals("line") && (infoModels.get(i).getLabelName().equals("printed") ||
                    infoModels.get(i).getLabelName().equals("handwriting"))) {
                targetLabels.add(infoModels.get(i));
            }
            // 提取指定框类
            else if(infoModels.get(i).getLabelName().equals(type)) {
                targetLabels.add(infoModels.get(i));
            }
            // 提取答案框类
            else if(matchesAnswerType(infoModels.get(i).getLabelName(), type)) {
                targetLabels.add(infoModels.get(i));
            }
            // 提取其他框类
            else if(matchesOtherType(infoModels.get(i).getLabelName(), type)) {
                targetLabels.add(infoModels.get(i));
            }
        }
        return targetLabels;
    }

    /**
     * Sorts text_lines in place by getLeftY, so the caller's list order changes. Each element of
     * the result has lineloc, ishw and blocks, and ishw is false only for the label "printed". A
     * block is tested against every line, so one block can be listed under several lines or under
     * none. If either list is null the result is null.
     */
    public static JSONArray buildBlockTree(List<BoxInfoModel> text_lines, List<BoxInfoModel> block_lines){
        if(text_lines == null || block_lines == null) return null;

        // 按照从上至下排序框
        Collections.sort(text_lines, Comparator.comparingInt(c -> leftYOf(c)));

        // 题目列表
        JSONArray all_question_node = new JSONArray();

        for(int i = 0; i < text_lines.size(); ++i){
            JSONObject question_node = new JSONObject();
            question_node.put("lineloc", text_lines.get(i).generateCoordinates());
            if(text_lines.get(i).getLabelName().equals("printed")){
                question_node.put("ishw", false);
            }else{
                question_node.put("ishw", true);
            }

            // 遍历所有分块框，获取属于当前文本框的所有分块框
            List<BoxInfoModel> block_nodes = new ArrayList<>();
            for(int j = 0; j < block_lines.size(); ++j){
                // Every pair of line and block is compared, so the cost grows with the product of
                // the two list sizes.
                if(BoxGeometry.isMostlyOverlapping(text_lines.get(i).getPts(), block_lines.get(j).getPts())){
                    block_nodes.add(block_lines.get(j));
                }
            }
            // 按照从左至右排序
            Collections.sort(block_nodes, Comparator.comparingInt(c -> leftXOf(c)));
            // 分块框列表
            JSONArray all_block_node = new JSONArray();
            for(int j = 0; j < block_nodes.size(); ++j){
                // 构建单个子块
                JSONObject sub_block_node = new JSONObject();
                // blocktype is always set to "formula", whatever the block's label.
                sub_block_node.put("blocktype", "formula");
                sub_block_node.put("blockloc", block_nodes.get(j).generateCoordinates());
                all_block_node.add(sub_block_node);
            }
            question_node.put("blocks", all_block_node);
            all_question_node.add(question_node);
        }

        return all_question_node;
    }

    /**
     * Helpers used as int sort keys, ascending by left x here and by left y below.
     */
    private static int leftXOf(BoxInfoModel b){
        return b.getLeftX();
    }

    private static int leftYOf(BoxInfoModel b){
        return b.getLeftY();
    }


}
