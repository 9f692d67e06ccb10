package com.app.common.share.wechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.auth.wechat.sdk.WxApiProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Shares to WeChat through the OpenSDK, under the app's WeChat app id. init registers the app
 * with WeChat once; a share asks WeChat to send the content to the chosen scene
 * (SendMessageToWX.Req.WXSceneSession = 0: a chat).
 */
public class WeChatShareUtil {

    private static final String TAG = "WeChatShareUtil";
    /** WeChat refuses thumbnails above 32 KB. */
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    private static IWXAPI api;

    private final Activity activity;

    public WeChatShareUtil(Activity activity) {
        this.activity = activity;
        init(activity);
    }

    /** Registers the app with WeChat; later calls reuse the registration. */
    public static synchronized void init(Context context) {
        if (api == null) {
            api = WxApiProvider.createApi(context.getApplicationContext());
        }
    }

    public static boolean isWeChatInstalled(Context context) {
        init(context);
        return api.isWXAppInstalled();
    }

    /**
     * Shares the file at filePath, titled fileName, to the scene (0 = chat). thumb may be null.
     * False when the file is missing or WeChat did not take the request.
     */
    public boolean shareFile(String filePath, String fileName, Bitmap thumb, int scene) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            Log.w(TAG, "no file to share: " + filePath);
            return false;
        }
        WXFileObject fileObject = new WXFileObject();
        fileObject.filePath = file.getAbsolutePath();
        WXMediaMessage message = new WXMediaMessage(fileObject);
        message.title = fileName == null ? file.getName() : fileName;
        if (thumb != null) {
            message.thumbData = thumbBytes(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "file" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        boolean sent = api.sendReq(req);
        Log.i(TAG, "shareFile " + message.title + " from " + activity.getLocalClassName() + ": " + sent);
        return sent;
    }

    private static byte[] thumbBytes(Bitmap thumb) {
        int quality = 90;
        byte[] bytes;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 20;
        } while (bytes.length > MAX_THUMB_BYTES && quality > 0);
        return bytes;
    }
}
