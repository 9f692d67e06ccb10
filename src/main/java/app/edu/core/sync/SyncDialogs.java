package app.edu.core.sync;

import android.app.Activity;
import android.app.AlertDialog;

/** The refusal dialogs of the sync-study permission check. */
public final class SyncDialogs {

    private SyncDialogs() {
    }

    /** The user has no right to the service (server code 4021). */
    public static void showDeniedDialog(Activity activity, SyncType type) {
        show(activity, type, "您还没有开通" + type.title + "权限，请联系老师或客服开通后再使用。");
    }

    /** The server refused for another reason; its message is shown. */
    public static void showReasonDialog(Activity activity, SyncType type, String message) {
        show(activity, type, message == null || message.isEmpty() ? type.title + "暂时无法使用，请稍后再试。" : message);
    }

    private static void show(Activity activity, SyncType type, String message) {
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
