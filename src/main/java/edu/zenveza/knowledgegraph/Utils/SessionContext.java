/*
 * Static holders through which screens share the loaded question set and a paper's answer results.
 */
package edu.zenveza.knowledgegraph.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/*
通过本类来控制传递给其他的阅题页面的或其他注册使用运加试卷
* */
public class SessionContext {
    public static JSONArray papers ;  // 读题库中使用的题目
    public static JSONObject allCorrectResult ; // 某试卷对应的全部标准答案

}
