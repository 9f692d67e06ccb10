package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class ViewIds {
    public static final int backLayout = R.id.back_layout;
    public static final int editButton = R.id.edit_button;
    public static final int itemImage = R.id.item_image;
    public static final int recyclerView = R.id.recycler_view;
    public static final int selectBox = R.id.select_box;
    public static final int titleText = R.id.title_text;
    public static final int toggleLayout = R.id.toggle_layout;
}
