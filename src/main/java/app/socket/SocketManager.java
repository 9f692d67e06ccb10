/*
 * Owns one Java-WebSocket client per instance. connect or connectWithSession picks a session id
 * and user id, createSocket2 builds the client with the token in the URL, and connectWithTimeout
 * connects it on a background thread. Incoming text is reshaped by convertResponse, posted on the
 * event bus as a SocketMessage, and then reported to the caller's listener; pong replies skip both
 * steps. Local failures, such as no open connection when sending or a 20-second connect timeout,
 * are posted as SocketMessage codes instead of being thrown. disconnect closes and drops the
 * client, after which a later connect on the same instance builds a new one.
 */
package app.socket;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lib.base.common.user.AppInfo;
import app.upload.ServerConfig;
import app.core.data.http.SocketFactoryHolder;

import base.app.util.ExecutorHolder;
import lib.log.core.AppLog;

import java.net.Socket;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * WebSocket连接管理器，封装后台交互的生命周期
 *
 * <p>负责建立WebSocket长连接、发送消息、接收响应，并提供带超时控制的连接接口。</p>
 *
 * <p>连接流程：</p>
 * <ol>
 *   <li>生成或接收会话ID，读取用户ID</li>
 *   <li>创建 ReconnectingWebSocket（自动重连）</li>
 *   <li>在后台线程执行连接（带20秒超时）</li>
 *   <li>连接成功后触发对应回调</li>
 * </ol>
 *
 * <p>消息处理流程：</p>
 * <ul>
 *   <li>接收到消息后尝试解析为JSON</li>
 *   <li>pong 消息转换为"心跳包检测成功!"后不再分发</li>
 *   <li>其余消息封装为 SocketMessage 通过事件总线发布</li>
 * </ul>
 *
 * @see ReconnectingWebSocket 支持自动重连的WebSocket客户端
 * @see MessageSender 管理发送流程和心跳
 * @see SocketMessage 发布的消息封装
 */
public class SocketManager {

    // === 连接回调接口 ===

    /**
     * 连接生命周期回调接口
     *
     * <p>由 MessageSender 提供实现，在各个连接阶段更新发送状态。</p>
     */
    public interface ConnectionListener {
        /** 连接被远端正常关闭（关闭码1000） */
        void onClosed();
        /** 连接已打开 */
        void onOpen2();
        /** 收到消息 */
        void onMessage2();
    }

    // === 实例字段 ===

    public Context context;

    /** 日志标签 */
    public String tag = "SocketCommunication";
    /** 会话ID */
    public String sessionId = "";
    /** 用户ID；若为 "axs" 则拼接sessionId */
    public String userId = "";
    /** 底层WebSocket客户端 */
    public ReconnectingWebSocket socket = null;
    /** 服务器WebSocket地址 */
    public String serverUrl = "wss://" + ServerConfig.host + "/websocket/";
    /** 连接打开后的底层Socket */
    public Socket rawSocket = null;
    /** 连接状态标记 */
    public boolean connected = false;

    // === 连接建立 ===

    /**
     * 建立WebSocket连接
     *
     * <p>生成随机会话ID，若用户ID为 "axs" 则追加会话ID。</p>
     *
     * @param context 应用上下文
     * @param listener 连接生命周期监听器
     */
    public void connect(Context context, final ConnectionListener listener) {

        // 刷新服务器地址
        initServerUrl();

        this.context = context;
        // The server URL is refreshed and the context stored even when this returns early because
        // a client already exists; the existing client and ids are left unchanged.
        if (null != socket) {
            return;
        }
        // Any earlier session id is discarded, so connect always uses a newly generated one.
        sessionId = "";
        if (sessionId == "") {
            sessionId = sessionId + generateSessionId();
        }
        userId = loadUserId(context);
        // Only the exact user id "axs" gets the session id appended, for example session 123456
        // gives "axs123456"; any other id is used as loaded.
        if ("axs".equals(this.userId)){
            userId = this.userId + sessionId;
        }
        createSocket2(sessionId, userId, null, listener);
    }

    /**
     * 建立带指定会话ID的WebSocket连接
     *
     * @param context 应用上下文
     * @param sessionId 指定的会话ID
     * @param listener 连接生命周期监听器
     */
    public void connectWithSession(Context context, String sessionId, final ConnectionListener listener) {
        this.context = context;
        // 刷新服务器地址
        initServerUrl();
        if (null != socket) {
            return;
        }
        // Only the empty string triggers generation; a non-empty id is kept as given and stored in
        // the field before use.
        if ("".equals(sessionId)) {
            sessionId = sessionId + generateSessionId();
        }
        this.sessionId = sessionId;
        userId = loadUserId(context);
        if ("axs".equals(this.userId)){
            userId = this.userId + sessionId;
        }
        createSocket2(sessionId, userId, null, listener);
    }

    /**
     * 生成会话ID
     *
     * <p>通过 UUID 的哈希码生成。</p>
     *
     * @return 会话ID（非负）
     */
    public static int generateSessionId() {
        String s = UUID.randomUUID().toString();
        // Dashes are removed before hashing, so the id is the hash of the UUID's hex digits, with
        // a negative hash negated. Callers append the number to strings as decimal text.
        int n = s.replace("-", "").hashCode();
        return n < 0 ? -n : n;
    }

    /**
     * 加载用户ID
     *
     * @param context 应用上下文
     * @return 用户标识，读取失败时为 "1091098573"
     */
    public final String loadUserId(Context context) {
        String userId;
        try {
            // Any exception while reading the user info, including a missing key, falls back to
            // the fixed default id below.
            userId = AppInfo.getUserInfo(context).getString("userId");
        } catch (Exception e) {
            AppLog.debug(tag, "getUserId: 获取失败，使用默认userid");
            userId = "1091098573";
        }
        return userId;
    }

    /**
     * 获取用户ID
     *
     * @return 用户标识
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * 获取会话ID
     *
     * @return 会话ID字符串
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 创建WebSocket连接（内部实现）
     *
     * <p>配置 ReconnectingWebSocket 的回调：</p>
     * <ul>
     *   <li>onOpen: 连接成功时记录日志并通知监听器</li>
     *   <li>onClose: 远端正常关闭(1000)时通知监听器</li>
     *   <li>onMessage: 解析消息，通过事件总线发布</li>
     * </ul>
     *
     * <p>对于 "www" 开头的域名，使用自定义 Socket 工厂创建 Socket。</p>
     */
    public final void createSocket2(String sessionId, String userId, JSONObject params, final ConnectionListener listener) {

        // 获取鉴权Token，通过URL参数传递给WebSocket服务器
        String token = AppInfo.getToken(context);
        // A null token gives an empty parameter, such as "...photo?token=". The base is the URL
        // that initServerUrl set, since both connect methods call it first.
        String wsUrl = serverUrl + "?token=" + (token != null ? token : "");
        URI uri = URI.create(wsUrl);
        // Each override calls super first, so the parent's reconnect handling and logging still
        // run before the listener is notified.
        socket = new ReconnectingWebSocket(uri, context) {


            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                super.onOpen(serverHandshake);
                // 只记录不含查询参数的地址，避免token写入日志
                AppLog.info(tag, "websocket连接成功,连接路径为" + uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
                // The same client object is reused after an automatic reconnect, so this fires
                // again on each reopen.
                if (listener != null) {
                    listener.onOpen2();
                }
                // 保存连接打开后的底层Socket
                rawSocket = super.getSocket();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // Only a normal close started by the server reaches the listener. Local closes and
                // abnormal drops, which lead to reconnects, do not.
                if(remote && code == CloseFrame.NORMAL && listener!=null){
                    listener.onClosed();
                }
            }

            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                AppLog.debug(tag, message);
                String str = convertResponse(message);
                // The check uses the converted text, so only messages of type pong are dropped.
                // They neither reach the event bus nor let the sender remove its queued request.
                if (!"心跳包检测成功!".equals(str)) {
                    SocketMessage sm = new SocketMessage(str);
                    EventBus.getDefault().post(sm);
                    if (listener != null) {
                        listener.onMessage2();
                    }
                }
            }
        };
        // The custom socket is attached before connectWithTimeout, because the library uses a
        // supplied socket when it connects. If creating it fails, the client opens its own socket
        // instead.
        if (ServerConfig.host.startsWith("www")) {
            try {
                socket.setSocket(SocketFactoryHolder.getSocketFactory().createSocket());
            } catch (Exception e) {
                Log.e("SampleApp", "exception", e);
            }
        }
        connectWithTimeout();
    }

    /**
     * 初始化WebSocket服务器地址
     *
     * <p>一律使用 wss:// 协议（令牌随地址发送，不走明文）；"www" 域名用默认端口，其它用 8041 端口，
     * 指定作业批改服务端点路径。</p>
     */
    public final void initServerUrl() {
        AppLog.info("network", " WS init  " + ServerConfig.host);
        // Hosts starting with "www" use the default wss port and all others use port 8041, with
        // the same path; this replaces the value from the field initializer.
        if (ServerConfig.host.startsWith("www")) {
            serverUrl = "wss://" + ServerConfig.host + "/uni/v3/edu/ws/homeworks/correct/photo";
        } else {
            serverUrl = "wss://" + ServerConfig.host + ":8041/uni/v3/edu/ws/homeworks/correct/photo";
        }
        AppLog.info("network", " WS " + serverUrl);
    }

    /**
     * 判断WebSocket连接是否处于打开状态
     *
     * @return true 连接已建立
     */
    public boolean isOpen() {
        // The null check is needed because disconnect sets the client to null.
        return socket != null && socket.isOpen();
    }

    /**
     * 发送消息到WebSocket服务器
     *
     * <p>发送前检查连接状态，连接可用时通过 WebSocket 发送 JSON 字符串。
     * 连接不可用时通过事件总线发布消息发送失败。</p>
     *
     * @param message JSON格式的请求消息
     * @return true 发送成功
     */
    public boolean sendMessage(String message) {
        try {
            if (isOpen()) {
                // The message is sent before stripImageData runs, and that method parses its own
                // copy from the string, so the sent text keeps its image data.
                socket.send(message);
                // 生成去除图片base64数据的副本（结果未使用）
                stripImageData(message);
                return true;
            } else {
                // Code 104 is posted only when the socket is not open. An exception thrown by send
                // is only logged, and false is returned.
                SocketMessage sm = new SocketMessage(104, "消息发送失败2");
                EventBus.getDefault().post(sm);
                AppLog.debug("sendReq:", "消息发送失败");
            }
        } catch (Exception e) {
            Log.e("SampleApp", "exception", e);
        }
        return false;
    }

    /**
     * 生成去除图片base64数据的消息副本
     *
     * <p>将 content.papers 数组中的 base64img 字段替换为占位符并序列化，
     * 序列化结果不被使用。</p>
     *
     * @param message 已发送的消息JSON字符串
     */
    public final void stripImageData(String message) {
        try {
            Gson gson = new Gson();
            JsonElement messageElement = gson.fromJson(message, JsonElement.class);
            if (messageElement != null && messageElement.isJsonObject()) {
                JsonObject messageObject = messageElement.getAsJsonObject();
                // Only a content.papers array is touched; a message without a content object is
                // parsed and left as is.
                JsonElement contentElement = messageObject.get("content");
                if (contentElement != null && contentElement.isJsonObject()) {
                    JsonObject contentObject = contentElement.getAsJsonObject();
                    JsonElement papers = contentObject.get("papers");
                    if (papers != null && papers.isJsonArray()) {
                        JsonArray papersArray = papers.getAsJsonArray();
                        for (int i = 0; i < papersArray.size(); i++) {
                            JsonElement paperElement = papersArray.get(i);
                            if (paperElement != null && paperElement.isJsonObject()) {
                                JsonObject paper = paperElement.getAsJsonObject();
                                paper.remove("base64img");
                                paper.addProperty("base64img", "base64img");
                            }
                        }
                        gson.toJson(messageElement);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("SampleApp", "swallowed Exception", e);
        }
    }

    /**
     * 解析接收到的WebSocket消息
     *
     * <p>将以下 type 的消息转换为标准格式：</p>
     * <ul>
     *   <li>type=result: 返回结果，提取 data 字段</li>
     *   <li>type=error: 错误响应，提取 message 字段</li>
     *   <li>type=pong: 心跳响应，返回"心跳包检测成功!"</li>
     * </ul>
     *
     * @param message 原始消息字符串
     * @return 解析后的消息字符串；解析失败时返回原消息
     */
    public final String convertResponse(String message){

        String result = message;
        try{
        JSONObject jsonObject = new JSONObject(message);

            String type = jsonObject.optString("type");
            // Example: {"type":"result","data":{"a":1}} becomes
            // {"resultcode":"200","content":{"a":1}}. With no data, opt returns null and put drops
            // the content key.
            if ("result".equals(type)) {
                JSONObject resultObject = new JSONObject();
                resultObject.put("resultcode", "200");
                Object dataObj = jsonObject.opt("data");
                resultObject.put("content", dataObj);
                return resultObject.toString();
            } else if ("error".equals(type)) {
                // Example: {"type":"error","message":"bad","code":3} becomes
                // {"resultcode":"500","content":{"cause":"bad"},"code":3}. A missing code becomes
                // 0, and a data field is copied when present.
                JSONObject resultObject = new JSONObject();
                resultObject.put("resultcode", "500");
                JSONObject contentObject = new JSONObject();
                String errorMessage = jsonObject.optString("message");
                contentObject.put("cause", errorMessage);
                resultObject.put("content", contentObject);
                int code = jsonObject.optInt("code", 0);
                resultObject.put("code", code);
                if (jsonObject.has("data")) {
                    Object dataObj = jsonObject.opt("data");
                    resultObject.put("data", dataObj);
                }
                return resultObject.toString();
            } else if ("pong".equals(type)) {
                // onMessage compares against this fixed text to drop heartbeat replies.
                return "心跳包检测成功!";
            }

        }catch (Exception e) {
            // Text that is not a JSON object is returned unchanged, as is any message whose type
            // is something else.
            return result;
        }
        return result;
    }

    /**
     * 关闭WebSocket连接
     *
     * <p>设置 connected 为 false 并关闭底层 Socket。</p>
     */
    public void disconnect() {
        // 会话完成，关闭WebSocket连接
        connected = false;
        // ReconnectingWebSocket.close sets its closing flag, so no reconnect follows. Nulling the
        // field makes isOpen false and lets connect build a new client.
        socket.close();
        socket = null;
    }

    /**
     * 带超时控制的连接建立
     *
     * <p>配置连接丢失超时（10秒），在后台线程中尝试阻塞连接，
     * 最大等待20秒。连接成功时标记 connected 为 true；
     * 超时失败时通过事件总线发布错误消息。</p>
     *
     * <p>异常时记录日志但不抛出异常。</p>
     */
    public final void connectWithTimeout() {
        // 配置连接丢失超时（10秒）
        socket.setConnectionLostTimeout(10);

        // 在后台线程中执行带超时的连接操作
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    // This blocks the executor thread for up to 20 seconds while the handshake
                    // completes.
                    boolean ret = socket.connectBlocking(20, TimeUnit.SECONDS);
                    if (ret) {
                        // This flag is written only here and in disconnect; sending decides by
                        // isOpen, not by this flag.
                        connected = true;
                    } else {
                        connected = false;
                        // Error 102 is posted only when the full 20 seconds have passed. An
                        // earlier failure, such as a refusal after 3 seconds, posts nothing and
                        // only leaves connected false.
                        if (System.currentTimeMillis() - startTime >= 20000) {
                            SocketMessage sm = new SocketMessage(102, "服务器连接失败");
                            EventBus.getDefault().post(sm);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SampleApp", "exception", e);
                }
            }
        });
    }

}
