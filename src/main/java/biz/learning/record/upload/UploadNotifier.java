package biz.learning.record.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/** Tells the user why a learning service could not be opened. */
public final class UploadNotifier {

    private UploadNotifier() {
    }

    /** The user has no right to the service (server code 4021). */
    public static void showPermissionTip(Context context, UploadType type) {
        show(context, type, "您还没有开通" + type.title + "权限，请联系老师或客服开通后再使用。");
    }

    /** The server refused or could not be reached; its message is shown. */
    public static void showErrorTip(Context context, UploadType type, String err) {
        show(context, type, TextUtils.isEmpty(err) ? type.title + "暂时无法使用，请稍后再试。" : err);
    }

    private static void show(Context context, UploadType type, String message) {
        if (!(context instanceof Activity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(type.title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }
}
