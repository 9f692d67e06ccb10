/*
 * Keeps a process-wide set of allowed domain strings and answers whether a domain may be used. The
 * set comes from the "permissions" array of the current-user response, or is restored from private
 * shared preferences. Each successful fetch is saved back to those preferences. Before the set is
 * loaded, and while it is empty, every domain is allowed.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import edu.zenveza.learningmachineandroidapp.NoPermissionActivity;

import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {

    public static Set<String> domains = new HashSet<>();
    public static boolean inited = false;

    /**
     * Before loading and with an empty set the answer is true. Otherwise it is a membership test,
     * so with {"math"} the domain "math" passes and "exam" does not.
     */
    public static boolean isAllowed(String domain) {
        if (!inited) return true;
        if (domains.isEmpty()) return true;
        return domains.contains(domain);
    }

    /**
     * The set is cleared first so a new list replaces the old one. Empty entries are skipped. A
     * null array leaves the set empty yet still marks it loaded, which isAllowed treats as
     * allow-all.
     */
    public static void loadDomains(JSONArray permissions) {
        domains.clear();
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                String domain = permissions.optString(i);
                if (domain != null && !domain.isEmpty()) {
                    domains.add(domain);
                }
            }
        }
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }

    public static void syncPermissions(Context context) {
        Context appContext = context.getApplicationContext();
        // Without a stored user no request is sent. A failed request is ignored, so the previous
        // set stays in force.
        if (AppInfo.getUserInfo(appContext) == null) return;

        ApiClient.get(appContext, "/uni/v3/edu/users/me", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                JSONArray permissions = null;
                if (data instanceof JSONObject) {
                    permissions = ((JSONObject) data).optJSONArray("permissions");
                }
                loadDomains(permissions);
                // Saving here lets loadFromPrefs restore the fetched set on the next start.
                saveToPrefs(appContext);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    public static boolean checkPermission(String domain, Activity activity) {
        if (isAllowed(domain)) return true;
        // On denial it opens the no-permission screen from the given activity and returns false,
        // so the caller can stop its action.
        activity.startActivity(new Intent(activity, NoPermissionActivity.class));
        return false;
    }

    public static void loadFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE);
        inited = prefs.getBoolean("inited", false);
        Set<String> saved = prefs.getStringSet("domains", null);
        // The stored set is copied because a set returned by SharedPreferences must not be
        // modified. With no saved data, the set is empty and inited is false.
        domains = saved != null ? new HashSet<>(saved) : new HashSet<>();
    }

    public static void saveToPrefs(Context context) {
        context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("domains", domains)
                .putBoolean("inited", inited)
                .apply();
    }
}
