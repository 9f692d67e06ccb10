/*
 * Returns the user's name, else the user id, else an empty string, first loading
 * AppConfig.userInfo from AppInfo via Gson if unset; name "" and userId "u7" give "u7".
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

public class UserIdOrNameProvider extends BaseUserProvider {

    @Override
    public String getDisplayName(Context context) {
        if (AppConfig.userInfo == null) {
            JSONObject userInfo = AppInfo.getUserInfo(context);
            if (userInfo != null) AppConfig.userInfo = new Gson().fromJson(userInfo.toString(), ComUserInfo.class);
        }
        ComUserInfo userInfo = AppConfig.userInfo;
        // No user info from either source gives an empty string rather than null.
        if (userInfo == null) return "";
        String userId = userInfo.userId;
        String name = userInfo.name;
        if (TextUtils.isEmpty(userId)) userId = "";
        if (TextUtils.isEmpty(name)) name = userId;
        return name;
    }
}
