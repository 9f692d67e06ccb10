/*
 * Re-exports style resource ids. custom_dialog and DIALOG_STYLE both name DialogTheme, which is a
 * different style from dialogTheme.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class StyleIds {
    public static final int styleRes = R.style.FeedbackDialog;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int custom_dialog = R.style.DialogTheme;
    public static final int DIALOG_STYLE = R.style.DialogTheme;
}
