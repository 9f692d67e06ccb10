package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class ViewIds {
    public static final int tipText = R.id.tip_text;
    public static final int tipCloseButton = R.id.tip_close_button;
}
