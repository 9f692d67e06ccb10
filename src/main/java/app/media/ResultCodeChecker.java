package app.media;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import app.socket.MessageSender;
import lib.base.net.http.ApiClient;

import org.json.JSONObject;

/**
 * Gate in front of every correction socket message: a reply that is not JSON, or one that says the
 * login is no longer accepted, stops here (the session is closed and the user told); everything else
 * goes on to the screen's own handling.
 */
public final class ResultCodeChecker {

    private ResultCodeChecker() {
    }

    public static boolean checkResult(String result, final Activity activity, MessageSender sender) {
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            Log.w("ResultCodeChecker", "not a json reply: " + result);
            return false;
        }
        int code = json.optInt("code", 0);
        if (code == 0) {
            code = json.optInt("resultcode", 0);
        }
        if (code == ApiClient.CODE_LOGIN_EXPIRED) {
            if (sender != null) {
                sender.close();
            }
            activity.runOnUiThread(() -> Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show());
            return false;
        }
        return true;
    }
}
