/*
 * Shows a tip dialog kept in a static field and closes it after one second or on the close button;
 * a new instance shows nothing while the previous dialog is still showing.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.TextView;

import lib.base.common.AppDialog;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

public class TipDialog {
    public static Dialog dialog;

    public TipDialog(final Activity activity) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                dialog = new AppDialog(activity, StyleIds.dialogTheme);
                dialog.setContentView(LayoutIds.tipDialogLayout);
                final TextView tipText = dialog.findViewById(ViewIds.tipText);
                tipText.setText(StringIds.tipMessage);
                dialog.findViewById(ViewIds.tipCloseButton).setOnClickListener(v -> dialog.dismiss());
                dialog.show();
                // The timer closes the dialog it was created with, not whatever the static field
                // holds a second later, and skips the dismiss once the activity is destroyed.
                final Dialog shown = dialog;
                // 1秒关闭
                tipText.postDelayed(() -> {
                    if (shown.isShowing()) {
                        if (!activity.isDestroyed()) {
                            shown.dismiss();
                        }
                    }
                }, 1000);
            }
        } catch (final Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
