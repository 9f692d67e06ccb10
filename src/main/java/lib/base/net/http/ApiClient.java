package lib.base.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import lib.base.common.user.AppInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP client of the app's REST server. Every answer is an envelope {code, message, data}:
 * code 200 hands data to onSuccess, any other code goes to onFailureWithData. Callbacks run on
 * the main thread; code -1 means the server could not be reached.
 */
public final class ApiClient {

    public interface ApiCallback {
        void onSuccess(Object data);

        void onFailure(int code, String message);

        default void onFailureWithData(int code, String message, Object data) {
            onFailure(code, message);
        }
    }

    /** Envelope code of an access token that the server no longer accepts. */
    public static final int CODE_LOGIN_EXPIRED = 401;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile String baseUrl = "";
    private static volatile Runnable onLoginExpiredListener;
    private static volatile boolean systemUpgraded;

    private ApiClient() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setOnLoginExpiredListener(Runnable listener) {
        onLoginExpiredListener = listener;
    }

    /** Whether the last expired login came from a server upgrade. */
    public static boolean isSystemUpgraded() {
        return systemUpgraded;
    }

    public static void get(Context context, String path, ApiCallback callback) {
        request(context, "GET", path, null, callback);
    }

    public static void post(Context context, String path, JSONObject body, ApiCallback callback) {
        request(context, "POST", path, body, callback);
    }

    /** body is a JSONObject or JSONArray, sent as JSON; null sends no body. */
    public static void request(Context context, String method, String path, Object body, ApiCallback callback) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path);
        String token = AppInfo.getToken(context);
        if (!token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        builder.method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("ApiClient", method + " " + path + " failed", e);
                mainHandler.post(() -> callback.onFailure(-1, "网络异常，请检查网络"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code;
                String message;
                Object data;
                try (Response r = response) {
                    JSONObject json = new JSONObject(r.body().string());
                    code = json.optInt("code", r.code());
                    message = json.optString("message", "");
                    data = json.opt("data");
                    if (code == CODE_LOGIN_EXPIRED) {
                        systemUpgraded = json.optBoolean("systemUpgraded", false);
                    }
                } catch (Exception e) {
                    code = response.code();
                    message = "服务器返回异常";
                    data = null;
                }
                final int c = code;
                final String m = message;
                final Object d = data;
                mainHandler.post(() -> {
                    if (c == 200) {
                        callback.onSuccess(d);
                        return;
                    }
                    callback.onFailureWithData(c, m, d);
                    Runnable expired = onLoginExpiredListener;
                    if (c == CODE_LOGIN_EXPIRED && expired != null) {
                        expired.run();
                    }
                });
            }
        });
    }
}
