package app.auth.wechat.sdk;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Hands out the WeChat API registered with the app's WeChat app id. */
public final class WxApiProvider {

    public static final String APP_ID = "wx_study_tablet";

    private WxApiProvider() {
    }

    public static IWXAPI createApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        return api;
    }
}
