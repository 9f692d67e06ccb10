package lib.base.common;

import android.app.Dialog;
import android.content.Context;

/** The app's dialog: a plain Dialog in one of the app's dialog themes. */
public class AppDialog extends Dialog {

    public AppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
