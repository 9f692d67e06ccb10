package feature.account.limit.dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The server's account-limit answers: 4021 (the account has no right to the service) and 4022 (the
 * service's quota for today is used up).
 */
public final class ErrorDialogs {

    private ErrorDialogs() {
    }

    public static void showCode4021Dialog(Activity activity, ServiceType type) {
        show(activity, type.title + "暂不可用", "当前账号未开通" + type.title + "服务，请升级会员后使用");
    }

    public static void showCode4022Dialog(Activity activity, ServiceType type) {
        show(activity, "批改额度已用尽", "今日批改次数已用完，明天再来或升级会员后继续");
    }

    private static void show(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", (d, w) -> activity.finish())
                .setCancelable(false)
                .show();
    }
}
