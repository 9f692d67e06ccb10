package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class LayoutIds {
    public static final int itemLayout = 2131558511;
    public static final int tipDialogLayout = R.layout.dialog_tip;
}
