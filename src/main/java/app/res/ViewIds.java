package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class ViewIds {
    public static final int floatView = R.id.floatView;
    public static final int problemTypeInput = R.id.problemTypeInput;
    public static final int detailsInput = R.id.detailsInput;
    public static final int cancelButton = R.id.cancelButton;
    public static final int submitButton = R.id.submitButton;
    public static final int screenshotImage = R.id.screenshotImage;
    public static final int tipText = R.id.tipText;
    public static final int tipCloseButton = R.id.tipCloseButton;
    public static final int progress_bar = R.id.progress_bar;
    public static final int iv_close = R.id.iv_close;
    public static final int backLayout = R.id.back_layout;
    public static final int editButton = R.id.edit_button;
    public static final int itemImage = R.id.item_image;
    public static final int recyclerView = R.id.recycler_view;
    public static final int selectBox = R.id.select_box;
    public static final int titleText = R.id.title_text;
    public static final int toggleLayout = R.id.toggle_layout;
}
