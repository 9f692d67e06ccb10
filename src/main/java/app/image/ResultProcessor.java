/*
 * Turns a grading response into a marked image for AnswerMarkRenderer. The image Base64 comes from
 * index 1 of the parameters. An OKANDERROR result with step data marks only the steps matched as
 * OK. Otherwise one box is taken from sectionloc, from the union of step locations, or from a
 * fixed fallback area. Parse errors are logged and processing continues with what was gathered,
 * returning null when image, box or match result is missing.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 结果处理工具类
 */
public class ResultProcessor {
    public Context context;

    public ResultProcessor(Context context) {
        this.context = context;
    }

    /**
     * 图片分段标记
     */
    public String matchSections(List<JSONArray> sectionLoc, List<String> matchResults, String imageBase64, boolean fullyMatched, boolean isArithmetic) {
        // The location and result lists are parallel, entry i of one belonging to entry i of the
        // other; both flags reach the renderer unchanged.
        AnswerMarkRenderer renderer = new AnswerMarkRenderer(context);
        Bitmap bitmap = ImageCodec.base64ToBitmap(imageBase64);
        return renderer.renderStatusMarks(bitmap, sectionLoc, matchResults, fullyMatched, isArithmetic);
    }

    public String processResult(JSONArray params, JSONObject response) {
        AnswerMarkRenderer renderer = new AnswerMarkRenderer(context);
        // 初始化变量
        String imageBase64 = "", matchResult = "";
        JSONArray sectionLoc = null;
        try {
            // 获取图片Base64
            imageBase64 = params.getString(1);

            // 获取匹配结果
            if (!response.isNull("matchresult")) {
                matchResult = response.getString("matchresult");
            }

            // 处理OKANDERROR结果
            if (matchResult.equals("OKANDERROR")) {
                List<JSONArray> sectionList = new ArrayList<>();
                List<String> resultList = new ArrayList<>();
                JSONObject stepOrAnswerObj = null;

                // 获取stepresult或answerresult
                if (response.has("stepresult")) {
                    stepOrAnswerObj = response.getJSONObject("stepresult");
                } else if (response.has("answerresult")) {
                    stepOrAnswerObj = response.getJSONObject("answerresult");
                } else {
                    return null;
                }

                // 处理userstepresult
                if (stepOrAnswerObj.has("userstepresult") && stepOrAnswerObj.getJSONArray("userstepresult").length() > 0) {
                    JSONArray userstepresult = stepOrAnswerObj.getJSONArray("userstepresult");
                    int size = userstepresult.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject step = userstepresult.getJSONObject(i);
                        if (step.has("usersteploc") && step.has("userstepmatch")) {
                            String match = step.getString("userstepmatch");
                            // Only steps matched as OK are kept, so every result passed on is
                            // "OK".
                            if ("OK".equals(match)) {
                                sectionList.add(step.getJSONArray("usersteploc"));
                                resultList.add(match);
                            }
                        }
                    }
                    if ("".equals(imageBase64)) return null;
                    return matchSections(sectionList, resultList, imageBase64, false, false);
                }
            }

            // 获取sectionloc
            if (!response.isNull("sectionloc")) {
                sectionLoc = response.getJSONArray("sectionloc");
            } else if (!response.isNull("stepresult")) {
                JSONObject stepresult = response.getJSONObject("stepresult");
                if (!stepresult.isNull("userstepresult")) {
                    sectionLoc = mergeLocations(stepresult.getJSONArray("userstepresult"));
                }
            }

            // 备用标记方案
            if (sectionLoc == null && !"".equals(imageBase64)) {
                Bitmap bitmap = ImageCodec.base64ToBitmap(imageBase64);
                sectionLoc = new JSONArray();
                // The fallback covers the right third horizontally and the middle third vertically
                // using integer division: 1000x600 gives [666, 200, 1000, 400].
                sectionLoc.put(bitmap.getWidth() / 3 * 2);
                sectionLoc.put(bitmap.getHeight() / 3 * 1);
                sectionLoc.put(bitmap.getWidth());
                sectionLoc.put(bitmap.getHeight() / 3 * 2);
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }

        // 渲染状态标记
        if (!"".equals(imageBase64) && sectionLoc != null && !"".equals(matchResult)) {
            Bitmap bitmap = ImageCodec.base64ToBitmap(imageBase64);
            return renderer.renderStatusMark(bitmap, sectionLoc, matchResult);
        }
        return null;
    }

    // 合并定位数组
    public final JSONArray mergeLocations(JSONArray locations) {
        JSONArray bestSectionLoc = null;
        try {
            int length = locations.length();
            for (int i = 0; i < length; i++) {
                JSONObject step = locations.getJSONObject(i);
                if (bestSectionLoc == null && step.has("usersteploc") && step.getJSONArray("usersteploc") != null) {
                    bestSectionLoc = step.getJSONArray("usersteploc");
                }
                if (bestSectionLoc != null && step.has("usersteploc") && step.getJSONArray("usersteploc") != null) {
                    JSONArray mergedLoc = new JSONArray();
                    JSONArray stepLoc = step.getJSONArray("usersteploc");
                    mergedLoc.put(Math.min(bestSectionLoc.getInt(0), stepLoc.getInt(0)));
                    mergedLoc.put(Math.min(bestSectionLoc.getInt(1), stepLoc.getInt(1)));
                    mergedLoc.put(Math.max(bestSectionLoc.getInt(2), stepLoc.getInt(2)));
                    mergedLoc.put(Math.max(bestSectionLoc.getInt(3), stepLoc.getInt(3)));
                    bestSectionLoc = mergedLoc;
                }
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return bestSectionLoc;
    }
}
