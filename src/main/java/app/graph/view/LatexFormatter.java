/*
 * Turns node name text into strings for a LaTeX renderer through chains of regex replacements.
 * joinNames cleans the "name" of every entry after the first, puts each on its own line, then
 * normalises \left and \right delimiters, \odot, underscores before "$" and \option; toLatex
 * applies a similar cleanup to a single string. Both log any exception and return an empty string.
 */
package app.graph.view;

import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatexFormatter {
    /**
     * The math-mode variant is chosen only when Discipline reports the "primary" period and the
     * "english" subject, and it also turns each space and semicolon into "\quad ", so "a b;c"
     * becomes "a\quad b\quad c".
     */
    public String joinNames(JSONArray data) {
        try {
            boolean isMathMode = false;

            String period = Discipline.getPeriod();

            if (period.equals("primary")) {
                if ("english".equals(Discipline.getSubject())) {
                    isMathMode = true;
                }
            }

            // i counts alongside index, so i != 0 skips only the first entry. Example: three
            // entries give two lines, each ending in "\n".
            int i = 0;
            String currentName;
            StringBuilder result = new StringBuilder();
            //Combine the names after the first entry into one string
            for (int index = 0 ; index < data.length(); index++) {
                JSONObject node = data.getJSONObject(index);
                if (i != 0){
                    if ( isMathMode) {
                        currentName = node.getString("name")
                                .replaceAll("data@","变量")
                                .replaceAll("图略;","")
                                .replaceAll("\\{\u9f17}","\\\\underline\\{(\\\\qquad\\\\qquad)\\}")
                                .replaceAll("[$]", "")
                                .replaceAll(" ", "\\\\quad ")
                                .replaceAll(";", "\\\\quad ")
                                .replaceAll("<br/>", "\n");
                        result.append(currentName);
                        result.append("\n");
                    } else {
                        currentName = node.getString("name")
                                .replaceAll("data@","变量")
                                .replaceAll("图略;","")
                                .replaceAll("\\{\u9f17}","\\\\underline\\{(\\\\qquad\\\\qquad)\\}")
                                .replaceAll("<br/>", "\n")
                                .replaceAll("[$]","");
                        result.append(currentName);
                        result.append("\n");
                    }
                }
                i++;
            }

            // replace "\left(" with "(" and "\right)" with ")"
            // replace "\left|" and "\right|" with "|"
            // replace "\odot" with "\odot "
            String latexStr = result.toString()
                    .replaceAll("\\\\right[)]", ")")
                    .replaceAll("\\\\left[(]", "(")
                    .replaceAll("\\\\right[|]", "|")
                    .replaceAll("\\\\odot", "\\\\odot ")
                    .replaceAll("\\\\left[|]", "|")
                    .replaceAll("_+[$]", "\\$____")
                    .replaceAll("\\\\option", "\\$\n\\$")
                    .replaceAll("[$][$]", "")
                    .replaceAll("\u9f17", "")
                    .replaceAll("[$]\\\\[$]", "");

            return latexStr;
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return "";
    }

    public String toLatex(String input){
        try {
            // replace "data@" with "变量"
            // replace "图略;" with ""
            // replace "<br/>" with "\n"
            // replace the braced blank placeholder with an underline
            // replace "$" to ""
            String formula = input.replaceAll("data@", "变量")
                                  .replaceAll("图略;","")
                                  .replaceAll("<br/>","\n")
                                  .replaceAll("\\{\u9f17}","\\\\underline\\{(\\\\qquad\\\\qquad)\\}")
                                  .replaceAll("[$]" , "");

            // replace "\left(" with "(" and "\right)" with ")"
            // replace "\left|" and "\right|" with "|"
            // replace "\odot" with "\odot "
            String latexStr = formula
                    .replaceAll("\\\\right[)]", ")")
                    .replaceAll("\\\\left[(]", "(")
                    .replaceAll("\\\\right[|]", "|")
                    .replaceAll("\\\\left[|]", "|")
                    .replaceAll("\\\\odot", "\\\\odot ")
                    .replaceAll("_+[$]", "\\$____")
                    .replaceAll("\\\\option", "\\$\n\\$");

            // remove "$\$"
            latexStr = latexStr.replaceAll("[$]\\\\[$]", "");

            return latexStr;
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return "";
    }
}
