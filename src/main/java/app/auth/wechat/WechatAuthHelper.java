/*
 * Drives the WeChat sign-in flow against the /uni/v3/edu backend. sendAuthRequest creates a random
 * state, keeps it both in the static pendingState and in private SharedPreferences, and opens
 * WeChat; isValidState later checks the state that comes back, and clearPendingState drops it. The
 * returned code goes to login, which either succeeds or, on code 3004, hands over a bindTicket
 * that bindWechat sends together with a phone number and verification code; sendSmsCode requests
 * such a code. A successful response is then given to fetchUserInfo or applyLoginData, which store
 * the tokens and the user record in AppInfo through saveUserInfo.
 */
package app.auth.wechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.auth.wechat.sdk.WxApiProvider;
import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信授权工具类。
 *
 * 使用方式：
 * <pre>
 * WechatAuthHelper.sendAuthRequest(activity);
 * WechatAuthHelper.login(context, code, new WechatAuthHelper.LoginCallback() {
 *     public void onSuccess(JSONObject userInfo) { ... }
 *     public void onNeedBind(String bindTicket) { ... }
 *     public void onFailure(int code, String msg) { ... }
 * });
 * </pre>
 */
public final class WechatAuthHelper {

    private static final String TAG = "WechatAuth";
    /**
     * Preference keys for the persisted copy of the last state and the time it was written;
     * sendAuthRequest writes both together and clearPendingState removes both together.
     */
    private static final String KEY_PENDING_STATE = "pending_state";
    private static final String KEY_PENDING_STATE_TIME = "pending_state_ts";
    private static final String PREF_NAME = "wechat_auth";

    /**
     * State of the most recent sendAuthRequest, shared by the three state methods; it is null
     * before the first request and after clearPendingState, and isValidState accepts a match on it
     * with no age limit.
     */
    public static String pendingState;

    /**
     * login and bindWechat report through one of these; onSuccess always receives a non-null
     * object, onNeedBind comes only from login on code 3004 with a non-empty ticket, and onFailure
     * gets code -2 when the request body could not be built.
     */
    public interface LoginCallback {
        void onSuccess(JSONObject userInfo);

        void onNeedBind(String bindTicket);

        void onFailure(int code, String message);
    }

    /**
     * onSuccess carries nothing because the /auth/code response body is ignored.
     */
    public interface SmsCodeCallback {
        void onSuccess();

        void onFailure(int code, String message);
    }

    /**
     * success is false only together with a null userInfo.
     */
    public interface UserInfoCallback {
        void onResult(boolean success, JSONObject userInfo);
    }

    /**
     * 微信 SDK 登录响应已成功时，用返回数据补齐 userInfo。
     * 若未附带 userInfo，则调用 /users/me 获取。
     */
    public static void fetchUserInfo(Context context, JSONObject data, UserInfoCallback callback) {
        // Tokens are stored first, so /users/me is only requested after saveTokens has run; null
        // data or an empty access_token ends here.
        if (!applyLoginData(context, data)) {
            if (callback != null) callback.onResult(false, null);
            return;
        }

        JSONObject userInfo = data != null ? data.optJSONObject("v2User") : null;
        // When the response already embeds v2User, applyLoginData has already saved it, so it is
        // returned without a network call.
        if (userInfo != null) {
            if (callback != null) callback.onResult(true, userInfo);
            return;
        }

        Context appContext = context.getApplicationContext();
        ApiClient.get(appContext, "/uni/v3/edu/users/me",
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object responseData) {
                        // A response that is not a JSON object counts as failure, and nothing is
                        // saved.
                        if (!(responseData instanceof JSONObject)) {
                            if (callback != null) callback.onResult(false, null);
                            return;
                        }
                        JSONObject info = (JSONObject) responseData;
                        // It is saved with the token that applyLoginData just stored, read back
                        // from AppInfo.
                        updateUserInfo(appContext, info, AppInfo.getToken(appContext));
                        if (callback != null) callback.onResult(true, info);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // The failure is logged and reported as false; the tokens stored by
                        // applyLoginData stay in AppInfo.
                        Log.w(TAG, "微信登录后补拉 /users/me 失败 code=" + code + " msg=" + message);
                        if (callback != null) callback.onResult(false, null);
                    }
                });
    }

    /** 解析并持久化微信登录响应中的 token 与用户信息。 */
    public static boolean applyLoginData(Context context, JSONObject data) {
        // Returns true once tokens are saved, even with no v2User or a failing setControl; a
        // missing refresh_token is saved as an empty string.
        if (data == null) return false;
        String accessToken = data.optString("access_token", "");
        String refreshToken = data.optString("refresh_token", "");
        // With a missing or empty access_token nothing new is stored; AppInfo is cleared and false
        // returned, which fetchUserInfo reports as failure.
        if (TextUtils.isEmpty(accessToken)) {
            Log.w(TAG, "登录成功但 access_token 为空");
            AppInfo.clear(context.getApplicationContext());
            return false;
        }

        AppInfo.saveTokens(context.getApplicationContext(), accessToken, refreshToken);

        // 写入 userInfo（含 token）
        JSONObject v2User = data.optJSONObject("v2User");
        if (v2User != null) {
            saveUserInfo(context, v2User, accessToken);
        }

        // setControl errors are logged and swallowed, so they never change the result.
        try {
            AppInfo.setControl(context, Boolean.TRUE, "wechat");
        } catch (Throwable t) {
            Log.w(TAG, "setControl 失败", t);
        }

        return true;
    }

    /**
     * 校验微信授权返回的 state。
     * 每次 sendAuth 会生成新 state，只有与最近一次请求匹配的回调才接受。
     */
    public static boolean isValidState(Context context, String state) {
        // A null or empty state is always rejected, while an exact match with the in-memory
        // pendingState is accepted without checking its age.
        if (TextUtils.isEmpty(state)) return false;
        if (state.equals(pendingState)) return true;
        // A null context skips the persisted fallback.
        if (context == null) return false;
        // The persisted copy is accepted only within 600000 ms of being written: saved at time t,
        // a check at t+9 min passes and one at t+11 min fails.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_PENDING_STATE, "");
        long savedAt = prefs.getLong(KEY_PENDING_STATE_TIME, 0);
        // 10 分钟超时
        return !TextUtils.isEmpty(saved) && saved.equals(state)
                && (System.currentTimeMillis() - savedAt) <= 10 * 60 * 1000;
    }

    /**
     * Call after a reply is handled so the same state is not accepted again; a null context clears
     * only the in-memory value.
     */
    public static void clearPendingState(Context context) {
        pendingState = null;
        if (context != null) {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PENDING_STATE)
                    .remove(KEY_PENDING_STATE_TIME)
                    .apply();
        }
    }

    /**
     * 触发微信授权请求。
     *
     * @return 是否成功发起（false 表示未安装微信等）
     */
    public static boolean sendAuthRequest(Context context) {
        // Any exception, including one from a null context or from the SDK, gives false instead of
        // propagating.
        try {
            IWXAPI api = WxApiProvider.createApi(context.getApplicationContext());
            // When WeChat is missing, false is returned before a new state is made, so the
            // previous pendingState stays in place.
            if (!api.isWXAppInstalled()) return false;

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // 生成随机 state，并持久化供 isValidState 校验
            pendingState = UUID.randomUUID().toString().replace("-", "");
            context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_PENDING_STATE, pendingState)
                    .putLong(KEY_PENDING_STATE_TIME, System.currentTimeMillis())
                    .apply();
            req.state = pendingState;
            // Returns the SDK's own report of whether the request was sent; the new state is
            // already saved even when this is false.
            return api.sendReq(req);
        } catch (Throwable t) {
            Log.w(TAG, "sendAuth 失败", t);
            return false;
        }
    }

    /**
     * 发送短信验证码（/auth/code 接口）。
     */
    public static void sendSmsCode(Context context, String phone, SmsCodeCallback callback) {
        // callback is used without a null check here, unlike in fetchUserInfo, so it must be
        // non-null; a JSONException is reported at once as code -2.
        JSONObject body = new JSONObject();
        try {
            // The number goes under phoneNumber here, while bindWechat sends it as phone.
            body.put("phoneNumber", phone);
            body.put("type", "login");
        } catch (JSONException e) {
            callback.onFailure(-2, e.getMessage());
            return;
        }
        ApiClient.post(context.getApplicationContext(),
                "/uni/v3/edu/auth/code", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
    }

    /**
     * 用微信授权 code 换取登录结果。
     *
     * <p>三种业务结果：
     * <ol>
     *   <li>成功：回调 onSuccess(data)</li>
     *   <li>code == 3004：未绑定，回调 onNeedBind(bindTicket)</li>
     *   <li>其它：onFailure(code, message)</li>
     * </ol>
     */
    public static void login(Context context, String code, LoginCallback callback) {
        // Same body-building rule as sendSmsCode: callback must be non-null and a JSONException
        // becomes code -2.
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (JSONException e) {
            callback.onFailure(-2, e.getMessage());
            return;
        }
        ApiClient.post(context.getApplicationContext(),
                "/uni/v3/edu/auth/wechat-login", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // A success body that is not a JSON object becomes an empty JSONObject, so
                        // onSuccess never gets null.
                        callback.onSuccess(data instanceof JSONObject
                                ? (JSONObject) data : new JSONObject());
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }

                    @Override
                    public void onFailureWithData(int code, String message, Object data) {
                        // Only 3004 is special: a non-empty bindTicket from the data object goes
                        // to onNeedBind, while a missing or empty ticket, or non-object data,
                        // becomes onFailure with code 3004 and a fixed message.
                        if (code == 3004) {
                            String bindTicket = data instanceof JSONObject
                                    ? ((JSONObject) data).optString("bindTicket", null) : null;
                            if (bindTicket != null && !bindTicket.isEmpty()) {
                                callback.onNeedBind(bindTicket);
                                return;
                            }
                            callback.onFailure(code, "未绑定且未返回 bindTicket");
                            return;
                        }
                        callback.onFailure(code, message);
                    }
                });
    }

    /**
     * 绑定手机号完成登录（未绑定场景的第二步）。
     *
     * <p>流程：上面 {@link #login} 返回 3004 时拿到 bindTicket，用户输入手机号和验证码后调本方法。</p>
     */
    public static void bindWechat(Context context, String bindTicket, String phone,
                                  String verifyCode, LoginCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("bindTicket", bindTicket);
            body.put("phone", phone);
            body.put("verifyCode", verifyCode);
        } catch (JSONException e) {
            callback.onFailure(-2, e.getMessage());
            return;
        }
        // This callback has no onFailureWithData override, so no failure here leads to onNeedBind.
        ApiClient.post(context.getApplicationContext(),
                "/uni/v3/edu/auth/wechat-bind", body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // As in login, a non-object success body is replaced with an empty
                        // JSONObject.
                        callback.onSuccess(data instanceof JSONObject
                                ? (JSONObject) data : new JSONObject());
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
    }

    /**
     * Delegates to saveUserInfo with the same merge and the same error swallowing.
     */
    public static void updateUserInfo(Context context, JSONObject info, String token) {
        saveUserInfo(context, info, token);
    }

    /**
     * 将 v2User 中的用户信息补齐 token 后保存到 AppInfo。
     */
    public static void saveUserInfo(Context context, JSONObject info, String token) {
        // info is copied through its JSON text so the caller's object is not changed; a null info
        // throws inside the try and is only logged, leaving AppInfo unchanged.
        try {
            JSONObject merged = new JSONObject(info.toString());
            // An empty token leaves any token already inside info untouched.
            if (!TextUtils.isEmpty(token)) {
                merged.put("token", token);
            }
            // 兼容只给 id 不给 userId 的场景
            if (!merged.has("userId") || TextUtils.isEmpty(merged.optString("userId", ""))) {
                String id = merged.optString("id", "");
                if (!TextUtils.isEmpty(id)) merged.put("userId", id);
            }
            AppInfo.saveUserInfo(context.getApplicationContext(), merged.toString());
        } catch (Throwable t) {
            Log.w(TAG, "写 userInfo 失败", t);
        }
    }
}
