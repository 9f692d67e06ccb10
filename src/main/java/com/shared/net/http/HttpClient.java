package com.shared.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app-centre RPC endpoint (/app/mathAppCenterApi) on the same server as ApiClient.
 * The body is an envelope from UserStatusRequests.buildRequest; the answer is
 * {"resultcode": "200", "content": {...}} or {"resultcode": "500", "content": {"cause": "..."}}.
 * Callbacks run on the main thread; a refused token (401) then runs ApiClient's login-expired
 * listener.
 */
public final class HttpClient {

    public interface ResponseCallback {
        /** The answer's content (the whole answer when it has no content object). */
        void onResponse(JSONObject response);

        /**
         * code 0: the server could not be reached; otherwise the resultcode or HTTP status.
         * error always holds a "cause" text.
         */
        void onFailure(int code, JSONObject error);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpClient() {
    }

    /** POSTs body as JSON to the server's base URL + path. */
    public static void post(Context context, JSONObject body, String path, ResponseCallback callback) {
        Request.Builder builder = new Request.Builder().url(ApiClient.getBaseUrl() + path);
        String token = AppInfo.getToken(context);
        if (!token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        builder.post(RequestBody.create(String.valueOf(body), JSON));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpClient", "POST " + path + " failed", e);
                JSONObject error = cause("网络异常，请检查网络");
                mainHandler.post(() -> callback.onFailure(0, error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code;
                JSONObject result;
                boolean success;
                try (Response r = response) {
                    String text = r.body().string();
                    JSONObject json = new JSONObject(text);
                    JSONObject content = json.optJSONObject("content");
                    if (json.has("resultcode")) {
                        code = json.optInt("resultcode", r.code());
                        success = code == 200;
                    } else {
                        code = r.code();
                        success = r.isSuccessful();
                    }
                    result = content != null ? content : json;
                    if (!success && !result.has("cause")) {
                        result.put("cause", json.optString("message", "服务器返回异常"));
                    }
                } catch (Exception e) {
                    code = response.code();
                    success = false;
                    result = cause("服务器返回异常");
                }
                final int resultCode = code;
                final JSONObject data = result;
                if (success) {
                    mainHandler.post(() -> callback.onResponse(data));
                } else {
                    mainHandler.post(() -> {
                        callback.onFailure(resultCode, data);
                        // an expired token sends the user back to login, as ApiClient's answers do
                        if (resultCode == ApiClient.CODE_LOGIN_EXPIRED) {
                            ApiClient.loginExpired();
                        }
                    });
                }
            }
        });
    }

    private static JSONObject cause(String text) {
        JSONObject error = new JSONObject();
        try {
            error.put("cause", text);
        } catch (JSONException ignored) {
            // a string key and value never fail
        }
        return error;
    }
}
