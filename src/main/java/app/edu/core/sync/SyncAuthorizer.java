package app.edu.core.sync;

import android.content.Context;

import lib.base.net.http.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether the user may use a sync-study service for a knowledge point. The
 * server refuses a user without the right with code 4021.
 */
public final class SyncAuthorizer {

    public interface ResultCallback {
        void onResult(boolean allowed, int code, String message);
    }

    /** Kotlin-style holder, as the callers reach the instance. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static final SyncAuthorizer INSTANCE = new SyncAuthorizer();

        private Companion() {
        }

        public SyncAuthorizer getInstance() {
            return INSTANCE;
        }
    }

    private SyncAuthorizer() {
    }

    public void checkAuth(Context context, SyncType type, String uri, ResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type.name());
            body.put("uri", uri);
        } catch (JSONException e) {
            callback.onResult(false, -1, e.getMessage());
            return;
        }
        ApiClient.post(context, "/uni/v3/edu/sync/auth", body, new ApiClient.ApiCallback() {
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
