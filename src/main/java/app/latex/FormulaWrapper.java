/*
 * Wraps each formula range found by FormulaParser.parse in $ signs, then cleans up the delimiters.
 */
package app.latex;

import app.core.FormulaParser;

import java.util.List;

public class FormulaWrapper {

    public static String wrapFormulas(String text) {
        List<List<Integer>> ranges = FormulaParser.parse(text);
        StringBuilder sb = new StringBuilder(text);
        // number of formula ranges already wrapped; each adds two '$' characters
        int inserted = 0;
        for (int i = 0; i < ranges.size(); i++) {
            // The ranges have inclusive ends in the original text, and each earlier wrap adds two
            // characters. With ranges [2,4] and [7,8], the second becomes [9,10].
            int rangstart = ranges.get(i).get(0) + 2 * inserted;
            int rangeend = ranges.get(i).get(1) + 2 * inserted;
            sb = new StringBuilder(sb.substring(0, rangstart)
                    + "$" + sb.substring(rangstart, rangeend + 1)
                    + "$" + (sb.length() > rangeend + 1 ? sb.substring(rangeend + 1) : ""));
            inserted++;
        }
        // A run of underscores before a $ becomes $ plus four underscores. Each newline closes and
        // reopens a formula. Empty $$ pairs are then removed.
        return sb.toString().replaceAll("_+[$]", "\\$____")
                .replaceAll("\n", "\\$\n\\$")
                .replaceAll("[$][$]", "");
    }
}
