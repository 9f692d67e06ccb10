package com.shared.net.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request envelope of the app-centre RPC endpoint (/app/mathAppCenterApi), which
 * HttpClient.post sends:
 * <pre>
 * {"userid": ..., "sessionid": ..., "service": "GeneralAddvalue", "subcmd": ..., "content": {"cmd": ..., ...}}
 * </pre>
 */
public final class UserStatusRequests {

    private UserStatusRequests() {
    }

    /**
     * @param userId    the account the request acts for
     * @param sessionId the session, "" outside one
     * @param service   the server-side service, e.g. "GeneralAddvalue"
     * @param subcmd    a sub-command of the service, "" for none
     * @param content   the command itself ({"cmd": ..., "type": ..., ...})
     * @return the envelope, or null when there is no content or it can't be built
     */
    public static JSONObject buildRequest(String userId, String sessionId, String service, String subcmd, JSONObject content) {
        if (content == null) return null;
        try {
            JSONObject request = new JSONObject();
            request.put("userid", userId == null ? "" : userId);
            request.put("sessionid", sessionId == null ? "" : sessionId);
            request.put("service", service == null ? "" : service);
            request.put("subcmd", subcmd == null ? "" : subcmd);
            request.put("content", content);
            return request;
        } catch (JSONException e) {
            Log.e("UserStatusRequests", "buildRequest", e);
            return null;
        }
    }
}
