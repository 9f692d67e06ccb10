/*
 * Re-exports drawable resource ids from the app's generated R class under app.res names. Some are
 * renamed from their resource names, such as correctMark for correct_mark.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class DrawableIds {
    public static final int bg_item_focused = R.drawable.bg_item_focused;
    public static final int bg_item_normal = R.drawable.bg_item_normal;
    public static final int correctMark = R.drawable.correct_mark;
    public static final int doubtMark = R.drawable.doubt_mark;
    public static final int wrongMark = R.drawable.wrong_mark;
    public static final int errorBackground = R.drawable.error_background;
    public static final int okBackground = R.drawable.ok_background;
    public static final int okAndErrorBackground = R.drawable.ok_and_error_background;
    public static final int graphBackground = R.drawable.graph_background;
    public static final int resultTipBackground = R.drawable.result_tip_background;
    public static final int loading = R.drawable.loading;
    public static final int loading_image = R.drawable.loading_image;
    /**
     * loading_gif points to the same drawable as loading, so both names resolve to one resource
     * id.
     */
    public static final int loading_gif = R.drawable.loading;
    public static final int ic_dialog_tip = R.drawable.ic_dialog_tip;
    public static final int node_medium_mastery = R.drawable.node_medium_mastery;
    public static final int node_low_mastery = R.drawable.node_low_mastery;
    public static final int node_high_mastery = R.drawable.node_high_mastery;
    public static final int node_base = R.drawable.node_base;
    /**
     * The _alt drawables are separate resources from the matching mastery drawables above, not
     * other names for them.
     */
    public static final int node_medium_mastery_alt = R.drawable.node_medium_mastery_alt;
    public static final int node_low_mastery_alt = R.drawable.node_low_mastery_alt;
    public static final int node_high_mastery_alt = R.drawable.node_high_mastery_alt;
    public static final int node_fallback = R.drawable.node_fallback;
    public static final int node_recommend = R.drawable.node_recommend;
}
