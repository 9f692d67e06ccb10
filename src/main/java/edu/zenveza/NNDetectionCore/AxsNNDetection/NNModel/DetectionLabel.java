package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Model types and the full model's labels. A box's label is an index into FullLabel, in the order
 * of the full model's class scores.
 */
public class DetectionLabel {

    public static final String PageMode = "page";
    public static final String TopicModel = "topic";
    public static final String FullModel = "full";

    // At most 20 labels: ColorPalette has one colour per index.
    public static final List<String> FullLabel = Collections.unmodifiableList(Arrays.asList(
            "printed",
            "handwriting",
            "formula",
            "geometry",
            "function",
            "statistics",
            "figure_title",
            "table_title",
            "table",
            "sub_title",
            "other_fig",
            "other",
            "choice_ans",
            "choice_ans_blank",
            "fill_ans",
            "fill_ans_blank"
    ));
}
