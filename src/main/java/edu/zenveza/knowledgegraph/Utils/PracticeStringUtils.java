/*
 * Static text helpers for exercise content. filterateText and makeAndroidLatex rewrite percent
 * signs, underscores and a placeholder character for LaTeX or plain rendering, getNum counts
 * distinct question markers, and getTime converts a minutes:seconds string to seconds. The methods
 * share no state, and the two rewriting methods return null for null or empty input.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.text.TextUtils;
import android.util.Log;

import lib.base.common.util.AppConfig;

import java.util.HashSet;
import java.util.Set;

public class PracticeStringUtils {

    /*
     * 检测、过滤特殊符号
     * */
    public static String filterateText(String texts) {
        String result = null;

        if (!TextUtils.isEmpty(texts)) {
            // Order matters here. The escaped full-width percent is converted before the bare one;
            // otherwise \％ would end up with a doubled backslash. Underscores directly before the
            // placeholder are folded into it before the remaining runs of two or more become an
            // underline holding two quad spaces.
            if (AppConfig.isLatexMode()) {
                result = texts.replaceAll("\\\\％", "\\\\%")
                        .replaceAll("％", "\\\\%")
                        .replaceAll("\\_+\\{龟\\}", "\\{龟\\}")
                        .replaceAll("\\_\\_+", "\\\\underline\\{(\\\\qquad\\\\qquad)\\}");
            } else {
                // Outside LaTeX mode, escaped percent signs are unescaped and underscores before
                // the placeholder are dropped, but other underscore runs stay as they are.
                result = texts.replaceAll("\\\\%", "%")
                        .replaceAll("\\\\％", "％")
                        .replaceAll("\\_+\\{龟\\}", "\\{龟\\}");
            }

        }
        return result;
    }

    /*
     * 计算有多少道题目
     * */
    public static int getNum(String html, String c) {
        Log.i("PracticeStringUtils   getNum: ", html);
        Set<String> set = new HashSet<>();
        html = html.replace(" ", "");
        // Each occurrence of c in the space-stripped text contributes the single character seven
        // positions after its start. The set keeps distinct characters, so markers yielding 1, 2,
        // 1 count as 2; an occurrence too close to the end is logged and skipped.
        int index = html.indexOf(c);
        while (index != -1) {
            int start = index + 7;
            int end = index + 8;
            try {
                set.add(html.substring(start, end));
            } catch (Exception e) {
                Log.e("StudyApp", "exception", e);
            }
            index = html.indexOf(c, index + 1);
        }
        return set.size();
    }

    /*
     * 将"分:秒"换算成秒数
     * */
    public static long getTime(String time) {
        String[] split = time.split(":");
        long seconds = 0, minutes = 0;
        try {
            // "3:15" gives 15 + 3*60 = 195. Parsing stops at the first failure, so "5" with no
            // colon returns 0, and a bad minutes part keeps only the seconds.
            seconds = Integer.parseInt(split[1]);
            minutes = Integer.parseInt(split[0]);
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        return seconds + minutes * 60;
    }

    // 在latex命令后补空格，并替换android latex不支持的符号
    public static String makeAndroidLatex(String str) {

        String result = null;

        if (!TextUtils.isEmpty(str)) {
            // Each listed command gets a trailing space so a following letter is not read as part
            // of its name; for example, \angleABC becomes \angle ABC. \leq is skipped when
            // followed by slant, so \leqslant is changed only by its own rule. The placeholder
            // character is removed entirely, and any braces around it remain.
            result = str.replaceAll("\\\\option", "")
                    .replaceAll("\\\\triangle", "\\\\triangle ")
                    .replaceAll("\\\\angle", "\\\\angle ")
                    .replaceAll("\\\\lt", "\\\\lt ")
                    .replaceAll("\\\\gt", "\\\\gt ")
                    .replaceAll("\\\\cdot", "\\\\cdot ")
                    .replaceAll("\\\\odot", "\\\\odot ")
                    .replaceAll("\\\\leq(?!slant)", "\\\\leq ")
                    .replaceAll("\\\\geqslant", "\\\\geqslant ")
                    .replaceAll("\\\\leqslant", "\\\\leqslant ")
                    .replaceAll("\\\\pi", "\\\\pi ")
                    .replaceAll("\\\\％", "\\\\%")
                    .replaceAll("％", "\\\\%")
                    .replaceAll("龟", "");
        }

        return result;
    }
}
