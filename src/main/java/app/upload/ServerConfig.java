package app.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.base.net.http.ApiClient;
import lib.core.net.config.UrlConfig;

import java.net.URI;

public class ServerConfig {

    // 1/4/5=正式域名(https), 2=局域网 IP(http), 3=自定义域名, 其它(含 0)=新正式域名(https)

    // 最近一次被安全策略拦截时生成的启动提示，由 applyUrls 写入。
    public static volatile String startupNotice;

    /**
     * The domain (urls[0]) of the applied server, without scheme or port, e.g.
     * "www.school-cloud.example" or "127.0.0.1"; applyUrls sets it. The WebSocket and the ping
     * test use it. Never null: "" until a server is applied.
     */
    public static volatile String host = "";

    /**
     * Fallback type for getServerType when none is stored; initServerType overwrites it before
     * reading preferences.
     */
    public static volatile int defaultServerType = 4;

    public static void applyServerConfig(Context context, int serverType, String customUrl) {
        String[] urls = resolveServerUrls(serverType, customUrl);
        boolean downgraded = applyUrls(urls);
        // 明文地址被降级后，向 SP 写入实际生效的类型（0）与 URL，
        // 下次冷启不再命中拦截；同时落盘一次性提示，由 consumeStartupNotice 读取。
        int persistType = downgraded ? 0 : serverType;
        // Only a custom type 3 that was not downgraded keeps its URL. urls here still holds the
        // resolved custom address, because applyUrls reassigns only its own parameter.
        String persistUrl = (downgraded || serverType != 3) ? "" : urls[1];
        // When there is no downgrade, putting null for startup_notice removes any earlier notice;
        // apply() writes asynchronously.
        context.getSharedPreferences("app_server_config", Context.MODE_PRIVATE)
                .edit()
                .putInt("server_type", persistType)
                .putString("server_url", persistUrl)
                .putString("startup_notice", downgraded ? startupNotice : null)
                .apply();
    }

    public static boolean applyUrls(String[] urls) {
        boolean downgraded = false;
        if (urls != null && urls[1] != null && urls[1].startsWith("http://")) {
            String raw = urls[1];
            urls = resolveServerUrls(0, "");
            downgraded = true;
            startupNotice = "原服务器地址为明文（" + raw + "），已被安全策略拦截，已自动切换到正式服务器";
            Log.w("ServerConfig", "cleartext blocked: " + raw + " -> https " + urls[1]);
        }
        UrlConfig.update(urls[0], urls[1], urls[2]);
        // host stays non-null: extractHost can return null, e.g. for an empty custom URL, and that
        // becomes "".
        host = urls[0] == null ? "" : urls[0];
        ApiClient.setBaseUrl(urls[1]);
        return downgraded;
    }

    /**
     * Callers rely on the index order: 0 is the domain, 1 the main URL, 2 the upload URL. Every
     * case uses the same URL for main and upload.
     */
    public static String[] resolveServerUrls(int serverType, String customUrl) {
        String domain;
        String mainServer;
        String uploadServer;
        switch (serverType) {
            case 1:
                domain = "www.school-cloud.example";
                mainServer = "https://www.school-cloud.example";
                uploadServer = mainServer;
                break;
            case 2:
                domain = "192.168.0.118";
                mainServer = "http://192.168.0.118:8041";
                uploadServer = "http://192.168.0.118:8041";
                break;
            case 3:
                mainServer = normalizeUrl(customUrl);
                domain = extractHost(mainServer);
                uploadServer = mainServer;
                break;
            case 4:
            case 5:
                domain = "www.school-cloud.example";
                mainServer = "https://www.school-cloud.example";
                uploadServer = mainServer;
                break;
            default:
                domain = "www.learning-web.example";
                mainServer = "https://www.learning-web.example";
                uploadServer = mainServer;
                break;
        }
        return new String[]{domain, mainServer, uploadServer};
    }

    public static String normalizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.isEmpty()) return url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url.replaceAll("/+$", "");
    }

    /**
     * If the URL cannot be parsed, falls back to removing only the scheme, which leaves any port
     * or path in place.
     */
    public static String extractHost(String url) {
        try {
            return new URI(url).getHost();
        } catch (Exception e) {
            return url.replaceFirst("^https?://", "");
        }
    }

    /**
     * Falls back to defaultServerType, which initServerType may have changed.
     */
    public static int getServerType(Context context) {
        return context.getSharedPreferences("app_server_config", Context.MODE_PRIVATE)
                .getInt("server_type", defaultServerType);
    }

    /**
     * 设置默认 server_type，并应用 SP 中保存的配置；先读 SP，未写入时回退到传入的默认类型。
     */
    public static void initServerType(Context context,int serverType) {
        // Set first so later getServerType calls fall back to the same default used here.
        defaultServerType = serverType;
        SharedPreferences sp = context.getSharedPreferences("app_server_config", Context.MODE_PRIVATE);
        int resolved = sp.getInt("server_type", serverType);
        String rawUrl = sp.getString("server_url", "");
        // 每次冷启自愈校验：命中残留的 http 明文地址 → 回到类型 0，清空 url 并写入提示。
        String[] urls = resolveServerUrls(resolved, rawUrl);
        // True when a stored http address, or type 2, was replaced. The fix is then written back,
        // so the next cold start applies type 0 directly.
        boolean sanitized = applyUrls(urls);
        if (sanitized) {
            sp.edit()
                    .putInt("server_type", 0)
                    .putString("server_url", "")
                    .putString("startup_notice", startupNotice)
                    .apply();
            Log.i("ServerConfig", "self-heal: server_type " + resolved + " -> 0 (cleartext blocked)");
        }
    }


    /**
     * 读取并消费一次性启动提示；无提示返回 null。
     * 消费后从 SP 移除，避免反复提示。
     */
    public static String consumeStartupNotice(Context context) {
        try {
            android.content.SharedPreferences sp = context.getSharedPreferences("app_server_config", Context.MODE_PRIVATE);
            String notice = sp.getString("startup_notice", null);
            if (notice != null) {
                // Removed only when present, so a second call returns null until a new downgrade
                // stores another notice.
                sp.edit().remove("startup_notice").apply();
            }
            return notice;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 仅当 SP 中尚无 server_type（首次启动/清数据后）才写入给定的类型。
     */
    public static void pinDefaultOnce(Context context, int serverType) {
        try {
            SharedPreferences sp = context.getSharedPreferences("app_server_config", Context.MODE_PRIVATE);
            // contains() tests presence, so a stored 0 still counts as set and is not overwritten.
            if (!sp.contains("server_type")) {
                sp.edit().putInt("server_type", serverType).apply();
                Log.i("ServerConfig", "pin default server_type=" + serverType + " (first launch)");
            }
        } catch (Throwable e) {
            Log.w("ServerConfig", "pinDefaultOnce failed", e);
        }
    }

}
