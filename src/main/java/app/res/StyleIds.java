package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class StyleIds {
    public static final int dialogTheme = R.style.TipDialogTheme;
}
