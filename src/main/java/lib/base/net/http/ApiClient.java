package lib.base.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import lib.base.common.user.AppInfo;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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

    /** The REST server's base URL as ServerConfig set it ("" before that). */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setOnLoginExpiredListener(Runnable listener) {
        onLoginExpiredListener = listener;
    }

    /** Tells the login-expired listener that the server refused the token (on the main thread). */
    public static void loginExpired() {
        Runnable expired = onLoginExpiredListener;
        if (expired != null) {
            expired.run();
        }
    }

    /** Whether the last expired login came from a server upgrade. */
    public static boolean isSystemUpgraded() {
        return systemUpgraded;
    }

    public static void get(Context context, String path, ApiCallback callback) {
        request(context, "GET", path, null, callback);
    }

    public static void post(Context context, String path, JSONObject body, ApiCallback callback) {
        request(context, "POST", path, body == null ? new JSONObject() : body, callback);
    }

    /** PUT of the JSON body: changes an existing resource. */
    public static void update(Context context, String path, JSONObject body, ApiCallback callback) {
        request(context, "PUT", path, body == null ? new JSONObject() : body, callback);
    }

    /**
     * POST of one file as multipart/form-data: the file is the part named field, sent under its
     * own file name.
     */
    public static void upload(Context context, String path, File file, String field, ApiCallback callback) {
        RequestBody fileBody = RequestBody.create(file, MediaType.get(contentType(file.getName())));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(field, file.getName(), fileBody)
                .build();
        send(context, "POST", path, body, callback);
    }

    /** body is a JSONObject or JSONArray, sent as JSON; null sends no body. */
    public static void request(Context context, String method, String path, Object body, ApiCallback callback) {
        send(context, method, path, body == null ? null : RequestBody.create(body.toString(), JSON), callback);
    }

    private static String contentType(String fileName) {
        String name = fileName.toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(Context context, String method, String path, RequestBody requestBody, ApiCallback callback) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path);
        String token = AppInfo.getToken(context);
        if (!token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        builder.method(method, requestBody);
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
                    if (c == CODE_LOGIN_EXPIRED) {
                        loginExpired();
                    }
                });
            }
        });
    }
}
