package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the formula parts of a recognised line: each maximal run of printable ASCII (letters,
 * digits, operators, LaTeX commands) outside an existing $...$ pair, trimmed of spaces. Ranges are
 * inclusive [start, end] offsets, ascending and non-overlapping, as FormulaWrapper expects.
 */
public final class FormulaParser {

    private FormulaParser() {
    }

    public static List<List<Integer>> parse(String text) {
        List<List<Integer>> ranges = new ArrayList<>();
        if (text == null) {
            return ranges;
        }
        boolean inMath = false;
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '$') {
                close(text, start, i - 1, ranges);
                start = -1;
                inMath = !inMath;
                continue;
            }
            boolean math = !inMath && c >= 0x20 && c <= 0x7e;
            if (math && start < 0 && c != ' ') {
                start = i;
            } else if (!math && start >= 0) {
                close(text, start, i - 1, ranges);
                start = -1;
            }
        }
        return ranges;
    }

    private static void close(String text, int start, int end, List<List<Integer>> ranges) {
        if (start < 0) {
            return;
        }
        while (end > start && text.charAt(end) == ' ') {
            end--;
        }
        if (end >= start) {
            List<Integer> range = new ArrayList<>();
            range.add(start);
            range.add(end);
            ranges.add(range);
        }
    }
}
