/*
 * Splits text into runs of formula-like characters and returns each run as an inclusive [start,
 * end] index pair. A regex pass finds the runs. A second pass joins a run that opens an array or
 * cases environment with the runs up to the one that closes it, removing the runs in between. Each
 * final run is printed to standard output, and null input returns null.
 */
package app.latex2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LatexSegmenter {

    public static List<List<Integer>> findSegments(String text) {
        List<List<Integer>> segmentIndices = new ArrayList<>();
        List<String> segments = new ArrayList<>();

        if (text == null) {
            return null;
        }

        String regex = "([\\\\|a-zA-Z\\d><\\s()^=+\\-/_*\\[\\]]*\\{[\\\\|^a-zA-Z\\d\\s()=><+\\-/_*\\[\\]]*[\u4e00-\u9fa5]+[\\\\|^a-zA-Z\\d\\s()=+><\\-/_*\\[\\]]*\\}\\s*)|([\\\\|^a-zA-Z\\d><\\s()\\{%％\\}=+\\-/_*\\[\\]]+)";
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            List<Integer> indices = new ArrayList<>();
            indices.add(start);
            // The end index is stored inclusive. A match covering 3 up to the exclusive end 7 is
            // stored as [3, 6], and substring(3, 7) recovers its text.
            indices.add((end > start) ? (end - 1) : start);
            segmentIndices.add(indices);
            segments.add(text.substring(indices.get(0), indices.get(1) + 1));
        }

        // Merge a \begin{array|cases} segment with the segments up to its matching \end
        String startPattern = "^(\\s*(\\\\left)?(\\\\\\{)?\\\\begin\\{(array|cases)\\}(\\{ll\\})?).*";
        Pattern endPattern = Pattern.compile(".*(\\\\end\\{(array|cases)\\}(\\{ll\\})?(\\\\right)?[a-zA-Z]*\\s*)$");
        for (int i = 0; i < segments.size(); i++) {
            // Only a start run that is not the last can merge. Say run 2 begins \begin{cases} and
            // run 5 ends \end{cases}. Run 2 takes run 5's end index, and runs 3 to 5 are removed
            // from both lists so the two lists stay aligned. The outer loop then resumes at the
            // run after the merged span.
            if (Pattern.compile(startPattern).matcher(segments.get(i)).matches() && i < segments.size() - 1) {
                int start = i;
                int end;
                for (int j = i + 1; j < segments.size(); j++) {
                    if (endPattern.matcher(segments.get(j)).matches() && j < segmentIndices.size() && segmentIndices.get(j).size() == 2) {
                        end = segmentIndices.get(j).get(1);
                        segmentIndices.get(start).set(1, end);
                        for (int k = j - start; k > 0; k--) {
                            segmentIndices.remove(start + 1);
                            segments.remove(start + 1);
                        }
                        break;
                    }
                }
            }
        }

        for (List<Integer> indices : segmentIndices) {
            System.out.println(text.substring(indices.get(0), indices.get(1) + 1));
        }

        return segmentIndices;
    }

}
