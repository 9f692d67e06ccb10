/*
 * Walks an array of practice sections and reads each section's nested
 * content.correctResultJson.sectionjson object. One method collects the ruleUri values of
 * knowledge-graph nodes used in the section's solve procedures, and the other collects each
 * section's matchresult with "_GPT" removed. Both methods follow the same path and skip any
 * section that lacks a level of it. On a JSONException they log it and return whatever was
 * collected up to that point.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeContentUtils {

    /**
     * 获取 在练习过程中用到的知识点 的Set
     */
    public static Set<String> getNodesSet(JSONArray contentArray) {
        Set<String> nodesSet = new HashSet<>();
        try {
            for (int j = 0;j < contentArray.length();j++) {
                JSONObject sectionPool =contentArray.getJSONObject(j);
                // Each level is checked with has() before it is read, so a section missing part of
                // the path is skipped and the loop goes on; a level that is present but of the
                // wrong type still throws.
                if (sectionPool.has("content")) {
                    JSONObject content = sectionPool.getJSONObject("content");
                    if (content.has("correctResultJson")) {
                        JSONObject correctResult = content.getJSONObject("correctResultJson");
                        if (correctResult.has("sectionjson")) {
                            JSONObject sectionjson = correctResult.getJSONObject("sectionjson");
                            if (sectionjson.has("solveprocedure")) {
                                JSONObject proc = sectionjson.getJSONObject("solveprocedure");
                                if (proc.has("procedures")) {
                                    JSONArray procedures = proc.getJSONArray("procedures");
                                    if (procedures.length() > 0) {
                                        // 遍历 procedures 中的 nodes
                                        for (int p = 0; p < procedures.length(); p++) {
                                            JSONObject procedure = procedures.getJSONObject(p);
                                            if (procedure.has("nodes")) {
                                                JSONArray nodes = procedure.getJSONArray("nodes");
                                                for (int q = 0; q < nodes.length(); q++) {
                                                    JSONObject node = nodes.getJSONObject(q);
                                                    if (node.has("attribute")) {
                                                        JSONObject att = node.getJSONObject("attribute");
                                                        // Only nodes whose attribute.nodeType is exactly
                                                        // "kg" count; nodes of other types or without
                                                        // nodeType are ignored.
                                                        if (att.has("nodeType") && "kg".equals(att.getString("nodeType"))) {
                                                            // The set merges rule URIs repeated across sections
                                                            // and procedures; a kg node without ruleUri throws
                                                            // here, which ends the whole scan.
                                                            nodesSet.add(att.getString("ruleUri"));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (JSONException e){
            // The exception stops the scan, so the returned set holds only URIs from sections read
            // before the failing one.
            Log.e("DemoApp", "exception", e);
        }

        return nodesSet;
    }

    /*题目在 docpool中的位置 及 OK或是ERROR    如 false_GPT  true_GPT等结果*/
    public static Map<Integer,String> getOkOrErrorData(JSONArray contentArray){
        // Keys are positions in contentArray, so sections without matchresult leave gaps, e.g.
        // keys 0 and 2 with no 1.
        Map<Integer,String> okOrErrorData = new HashMap<>();
        try {
            for (int j = 0;j < contentArray.length();j++) {
                JSONObject sectionPool =contentArray.getJSONObject(j);
                if (sectionPool.has("content")) {
                    JSONObject content = sectionPool.getJSONObject("content");
                    if (content.has("correctResultJson")) {
                        JSONObject correctResult = content.getJSONObject("correctResultJson");
                        if (correctResult.has("sectionjson")) {
                            JSONObject sectionjson = correctResult.getJSONObject("sectionjson");
                            if (sectionjson.has("matchresult")) {
                                String  isOk =sectionjson.getString("matchresult");
                                // Every "_GPT" occurrence is removed, so "false_GPT" becomes
                                // "false" and "true_GPT" becomes "true"; values without the suffix
                                // pass through unchanged.
                                isOk = isOk.replaceAll("_GPT","");
                                okOrErrorData.put(j,isOk);
                            }
                        }
                    }
                }
            }

        }catch (JSONException e){
            // Returns the entries collected before the failing section; later sections are not
            // read.
            Log.e("DemoApp", "exception", e);
            return okOrErrorData;
        }

        return okOrErrorData;
    }
}
