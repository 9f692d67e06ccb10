package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class LayoutIds {
    public static final int itemLayout = 2131558511;
    public static final int floatMenu = R.layout.float_menu;
    public static final int feedbackDialog = R.layout.feedback_dialog;
    public static final int tipDialogLayout = R.layout.tip_dialog;
    public static final int dialog_upload_progress = R.layout.dialog_upload_progress;
    public static final int activityMulCorrectResult = R.layout.activity_mul_correct_result;
    public static final int itemPhoto = R.layout.item_mul_photo;
}
