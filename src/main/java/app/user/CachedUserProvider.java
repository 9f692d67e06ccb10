/*
 * Returns the label stored in AppConfig.cachedLabel, read on entry. When the shared
 * AppConfig.userInfo is still null, it is first filled from AppInfo's user JSON via Gson, so later
 * readers find it set.
 */
package app.user;

import android.content.Context;
import android.text.TextUtils;

import com.ralvirix.common.bean.ComUserInfo;
import com.google.gson.Gson;

import lib.base.common.util.AppConfig;
import app.provider.BaseUserProvider;
import lib.base.common.user.AppInfo;

import org.json.JSONObject;

public class CachedUserProvider extends BaseUserProvider {

    @Override
    public String getDisplayName(Context context) {
        // Read before the user info is loaded, so loading does not change the returned value.
        String currentLabel = AppConfig.cachedLabel;
        if (AppConfig.userInfo == null) {
            JSONObject userInfo = AppInfo.getUserInfo(context);
            if (userInfo != null) AppConfig.userInfo = new Gson().fromJson(userInfo.toString(), ComUserInfo.class);
        }
        String cachedValue = AppConfig.cachedValue;
        String displayName;
        if (AppConfig.userInfo != null && TextUtils.isEmpty(AppConfig.userInfo.name)) {
            if (!TextUtils.isEmpty(AppConfig.userInfo.userId))
                displayName = AppConfig.userInfo.userId;
        } else if (AppConfig.userInfo != null) {
            displayName = AppConfig.userInfo.name;
        }
        return currentLabel;
    }
}
