package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class LayoutIds {
    public static final int itemLayout = 2131558511;
    public static final int activityMulCorrectResult = R.layout.activity_mul_correct_result;
    public static final int itemPhoto = R.layout.item_mul_photo;
}
