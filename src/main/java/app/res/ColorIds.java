/*
 * Gathers colour identifiers into one class of int constants. Two of them are fixed literal
 * values, and the rest are read from the generated R class. PhotoAdapter passes colorSelected and
 * colorUnselected to setTextColor for the page label of the selected and unselected rows.
 */
package app.res;

public final class ColorIds {
    public static final int colorSelected = 2131100512;
    public static final int colorUnselected = 2131100528;
    public static final int dashedLink = edu.zenveza.learningmachineandroidapp.R.color.dashed_link;
    public static final int text_selected = edu.zenveza.learningmachineandroidapp.R.color.correction_text_selected;
    public static final int text_normal = edu.zenveza.learningmachineandroidapp.R.color.correction_text_normal;
    public static final int node_text = edu.zenveza.learningmachineandroidapp.R.color.node_text;
    public static final int link_line = edu.zenveza.learningmachineandroidapp.R.color.link_line;
    public static final int chapter_hint = edu.zenveza.learningmachineandroidapp.R.color.chapter_hint;
    public static final int ok = edu.zenveza.learningmachineandroidapp.R.color.practice_result_ok;
    public static final int okAndError = edu.zenveza.learningmachineandroidapp.R.color.practice_result_half;
    public static final int error = edu.zenveza.learningmachineandroidapp.R.color.practice_result_error;
}
