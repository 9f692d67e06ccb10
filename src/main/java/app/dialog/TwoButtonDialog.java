/*
 * Builds one AlertDialog in the constructor and reuses it; each button reads the listener when it
 * is clicked, so setListener may be called before or after show.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Dialog with two choices: "重新拍照" (cancelClick) and "选择教材" (sureClick), shown when a primary
 * page is outside the chosen teaching material.
 */
public class TwoButtonDialog {

    public interface ButtonListener {
        void cancelClick();

        void sureClick();
    }

    private final AlertDialog dialog;
    /**
     * Null until setListener; a click with no listener only closes the dialog.
     */
    private ButtonListener listener;

    public TwoButtonDialog(Activity activity) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage("识别成功，但不在当前教材的批改范围内，请重新拍照或选择教材。")
                .setNegativeButton("重新拍照", (d, w) -> {
                    if (listener != null) listener.cancelClick();
                })
                .setPositiveButton("选择教材", (d, w) -> {
                    if (listener != null) listener.sureClick();
                })
                .create();
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        // Lets callers check before calling show again on the same dialog.
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }
}
