package lib.base.common.user;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: the user JSON from the server, the tokens, and whether the study state
 * is reported (the control switch).
 */
public final class AppInfo {

    private static final String PREFS = "userInfo";

    private AppInfo() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored user, or null when nobody is signed in. */
    public static JSONObject getUserInfo(Context context) {
        String json = prefs(context).getString("user_info", null);
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveUserInfo(Context context, String json) {
        prefs(context).edit().putString("user_info", json).apply();
    }

    public static String getUserId(Context context) {
        JSONObject user = getUserInfo(context);
        return user == null ? "" : user.optString("userId", "");
    }

    /** The signed-in user's nickname, or "" when there is none. Never null. */
    public static String getUserName(Context context) {
        JSONObject user = getUserInfo(context);
        if (user == null) return "";
        String name = user.optString("nickname", "");
        if (name.isEmpty()) name = user.optString("userName", "");
        if (name.isEmpty()) name = user.optString("name", "");
        return name;
    }

    /** The app's label (智能学习机), or its package name when the label can't be read. */
    public static String getAppName(Context context) {
        try {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) return label.toString();
        } catch (RuntimeException ignored) {
            // falls back to the package name
        }
        return context.getPackageName();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("access_token", "");
    }

    public static void saveTokens(Context context, String accessToken, String refreshToken) {
        prefs(context).edit()
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .apply();
    }

    public static boolean isLoggedIn(Context context) {
        return !getToken(context).isEmpty() && getUserInfo(context) != null;
    }

    public static void setControl(Context context, Boolean enabled, String channel) {
        prefs(context).edit()
                .putBoolean("control", Boolean.TRUE.equals(enabled))
                .putString("control_channel", channel)
                .apply();
    }

    public static boolean isReportEnabled(Context context) {
        return prefs(context).getBoolean("control", false);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
