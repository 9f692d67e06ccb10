package biz.learning.record.upload;

import android.content.Context;

import lib.base.net.http.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the use of a learning service (a resource about to be studied) to the server before
 * the app opens it. The server refuses a user without the service's right with code 4021; the
 * caller then keeps the resource closed.
 */
public class Uploader {

    public interface Callback {
        /** success: the server took the record; otherwise failCode and err are the refusal. */
        void onResult(boolean success, int failCode, String err);
    }

    /** The app's uploader. */
    public static final class Provider {
        private static final Uploader INSTANCE = new Uploader();

        private Provider() {
        }

        public static Uploader get() {
            return INSTANCE;
        }
    }

    protected Uploader() {
    }

    public void upload(Context context, UploadType type, String resource, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type.name());
            body.put("resource", resource);
        } catch (JSONException e) {
            callback.onResult(false, -1, e.getMessage());
            return;
        }
        ApiClient.post(context, "/uni/v3/edu/learning-records/uploads", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onResult(true, 200, "");
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onResult(false, code, message);
            }
        });
    }
}
