package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class DrawableIds {
    public static final int node_medium_mastery = R.drawable.node_medium_mastery;
    public static final int node_low_mastery = R.drawable.node_low_mastery;
    public static final int node_high_mastery = R.drawable.node_high_mastery;
    public static final int node_base = R.drawable.node_base;
    public static final int node_medium_mastery_alt = R.drawable.node_medium_mastery_alt;
    public static final int node_low_mastery_alt = R.drawable.node_low_mastery_alt;
    public static final int node_high_mastery_alt = R.drawable.node_high_mastery_alt;
    public static final int node_fallback = R.drawable.node_fallback;
    public static final int node_recommend = R.drawable.node_recommend;
    public static final int loading = R.drawable.loading;
}
