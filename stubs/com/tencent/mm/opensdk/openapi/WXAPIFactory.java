package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;

import lib.core.net.config.UrlConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the WeChat OpenSDK and the WeChat app (a sign-in service not rebuilt here).
 * It plays an installed WeChat whose signed-in account is {@link #signedInOpenId}: an
 * authorisation request gets a code from WeChat's open platform, which the backend stand-in
 * plays at /wechat/authorize, and the answer (code and the request's state) is delivered to the
 * app's {package}.wxapi.WXEntryActivity, as WeChat does. A file shared to a chat is read by
 * WeChat when it is sent: its name, bytes and scene land in {@link #receivedFiles}.
 */
public final class WXAPIFactory {

    /** The WeChat account signed into the WeChat app on this device. */
    public static volatile String signedInOpenId = "wx-openid-xiaoming";

    /** Whether the WeChat app is installed on this device. */
    public static volatile boolean installed = true;

    /** A file WeChat received from a share. */
    public static final class ReceivedFile {
        public final String title;
        public final String fileName;
        public final byte[] bytes;
        public final int scene;

        ReceivedFile(String title, String fileName, byte[] bytes, int scene) {
            this.title = title;
            this.fileName = fileName;
            this.bytes = bytes;
            this.scene = scene;
        }
    }

    /** The files shared to WeChat so far, oldest first. */
    public static final List<ReceivedFile> receivedFiles = new CopyOnWriteArrayList<>();

    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_code";
    private static final String EXTRA_STATE = "wx_state";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!installed) return false;
                if (req instanceof SendMessageToWX.Req) return receive((SendMessageToWX.Req) req);
                if (!(req instanceof SendAuth.Req)) return false;
                String state = ((SendAuth.Req) req).state;
                new Thread(() -> {
                    Intent answer = new Intent().setComponent(new ComponentName(app.getPackageName(),
                            app.getPackageName() + ".wxapi.WXEntryActivity"));
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    answer.putExtra(EXTRA_STATE, state);
                    try {
                        answer.putExtra(EXTRA_CODE, authorize(appId));
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                    } catch (Exception e) {
                        Log.w("WXAPI", "authorize failed", e);
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                    }
                    app.startActivity(answer);
                }).start();
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** WeChat takes a shared file: it must be there and readable, as WeChat reads it when sent. */
    private static boolean receive(SendMessageToWX.Req req) {
        if (req.message == null || !(req.message.mediaObject instanceof WXFileObject)) return false;
        String path = ((WXFileObject) req.message.mediaObject).filePath;
        if (path == null) return false;
        File file = new File(path);
        try {
            receivedFiles.add(new ReceivedFile(req.message.title, file.getName(),
                    Files.readAllBytes(file.toPath()), req.scene));
            return true;
        } catch (Exception e) {
            Log.w("WXAPI", "shared file can't be read: " + path, e);
            return false;
        }
    }

    private static String authorize(String appId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(UrlConfig.mainServer + "/wechat/authorize").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("appid", appId).put("openid", signedInOpenId).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getString("code");
        }
    }
}
