/*
 * Turns a grading request JSON into a "correct" WebSocket message and sends it once a new
 * SocketManager reports the connection open, then keeps the link alive with a ping every 60
 * seconds. sendCorrection drops any previous connection, queues the send as a task and hands
 * SocketManager a listener. The listener's open callback runs the queue head and starts the
 * heartbeat, its message callback removes the head, and its close callback stops the heartbeat.
 * The connection sits in a static field, so every instance shares it and each new request replaces
 * it. finishSession sends an end-of-session message and calls close only if that send succeeds.
 */
package app.socket;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.network.ping.PingTester;
import quiz.progress.QuizSession;

import base.app.util.ExecutorHolder;
import lib.log.core.AppLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket消息发送编排器，组装并发布批改请求
 *
 * <p>负责将请求JSON组装成WebSocket消息格式，
 * 通过 SocketManager 连接服务器并发送请求。
 * 同时维护心跳机制以保持连接存活。</p>
 *
 * <p>消息格式：</p>
 * <ul>
 *   <li>type=correct: 批改请求类型标识</li>
 *   <li>base64img、imagetype、filename、papertype: 从 papers 数组首项提取</li>
 * </ul>
 *
 * <p>消息发送流程：</p>
 * <ol>
 *   <li>检查网络可用性</li>
 *   <li>创建待发送的Runnable</li>
 *   <li>初始化 SocketManager 并建立连接</li>
 *   <li>通过回调在连接就绪后执行发送</li>
 * </ol>
 *
 * @see SocketManager 底层WebSocket连接管理
 * @see QuizSession
 */
public class MessageSender {

    /**
     * Used for the network check in sendCorrection and passed to SocketManager when it connects.
     */
    public Context context;
    /** 心跳调度线程池 */
    public ScheduledExecutorService heartbeatExecutor;
    /** 待发送的消息队列 */
    public LinkedList<Runnable> pendingTasks;

    // 当前连接实例
    public volatile static SocketManager currentSocket;

    /**
     * 构造 MessageSender 实例
     *
     * <p>初始化待发送队列和心跳执行器。</p>
     *
     * @param context 应用上下文
     */
    public MessageSender(Context context) {
        this.context = context;
        pendingTasks = new LinkedList<>();
        // Created up front, but stopHeartbeat shuts it down and sets it to null, so startHeartbeat
        // rebuilds it whenever it is null or shut down.
        heartbeatExecutor = ExecutorHolder.newScheduledExecutor();
    }

    /**
     * 关闭消息发送器
     *
     * <p>停止心跳，断开并释放当前WebSocket连接。</p>
     */
    public void close() {
        // Called even when there is no connection; a second call to close finds a null executor
        // and a null socket and does nothing.
        stopHeartbeat();
        if (currentSocket != null) {
            currentSocket.disconnect();
            if (currentSocket != null) {
                currentSocket.socket = null;
            }
            // Clearing the shared field makes isConnected return false, and the next
            // sendCorrection skips the disconnect step.
            currentSocket = null;
        }
    }

    /**
     * 判断当前连接是否打开
     *
     * @return true 连接已建立
     */
    public boolean isConnected() {
        // A connection that is still being set up, or is reconnecting after a drop, counts as not
        // connected.
        return currentSocket != null && currentSocket.isOpen();
    }

    /**
     * 发送作业批改请求
     *
     * <p>将请求数据组装为 WebSocket 消息并发送。
     * 发送前检查网络可用性，连接建立后在回调中执行实际发送。</p>
     *
     * <p>消息构建过程：</p>
     * <ol>
     *   <li>设置 type=correct</li>
     *   <li>提取 papers 数组首项中的 base64img、imagetype、filename、papertype 字段</li>
     *   <li>复制原始 JSON 中除 "subcmd" 外的所有字段</li>
     * </ol>
     *
     * @param jsonobject 包含请求数据的JSON
     * @param sessionId 复用的会话ID（空则新建会话）
     * @param userId 未使用
     * @param session 接收发送内容的会话对象
     */
    public void sendCorrection(JSONObject jsonobject, String sessionId, String userId, QuizSession session) {
        // 网络检查
        if (!PingTester.isNetworkConnected(context)) {
            // Code 100 is posted on the event bus as {"LocalCode":100,...}. The request is not
            // queued, so nothing is retried when the network comes back.
            SocketMessage sm = new SocketMessage(100, "没有可用网络");
            EventBus.getDefault().post(sm);
            return;
        }

        // 创建 SocketManager
        if (currentSocket != null) {
            // disconnect marks the old client as closing, so its automatic reconnect loop won't
            // bring it back alongside the new one.
            currentSocket.disconnect();
        }
        // A new SocketManager has a null client, so the connect or connectWithSession call below
        // never hits its early return.
        currentSocket = new SocketManager();

        // 待发送任务：构建JSON请求并发送
        Runnable sendTask = () -> {
            // The task reads the static currentSocket when it runs, not when it is created, so it
            // sends over whatever connection is current at that moment.
            JSONObject reqObj = new JSONObject();
            try {
                reqObj.put("type", "correct");

                // Only the first paper's four fields are lifted to the top level. Further papers
                // are ignored, and a missing or empty papers array adds none of them.
                if (jsonobject.has("papers")) {
                    JSONArray papersArray = jsonobject.getJSONArray("papers");
                    if (papersArray.length() > 0) {
                        JSONObject firstPaper = papersArray.getJSONObject(0);
                        if (firstPaper.has("base64img")) {
                            reqObj.put("base64img", firstPaper.getString("base64img"));
                        }
                        if (firstPaper.has("imagetype")) {
                            reqObj.put("imagetype", firstPaper.getString("imagetype"));
                        }
                        if (firstPaper.has("filename")) {
                            reqObj.put("filename", firstPaper.getString("filename"));
                        }
                        if (firstPaper.has("papertype")) {
                            reqObj.put("papertype", firstPaper.getString("papertype"));
                        }
                    }
                }

                // 复制除 subcmd 外的全部字段
                Iterator<String> iterator = jsonobject.keys();
                // This runs after the paper fields, so a top-level key with the same name wins.
                // For example, an input holding "type":"x" is sent with "type":"x", not "correct".
                // The papers array itself is copied as well.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!"subcmd".equals(key)) {
                        reqObj.put(key, jsonobject.get(key));
                    }
                }
            } catch (JSONException e) {
                // On a JSON error the partly built object is still stored and sent below, holding
                // whatever fields were added before the failure.
                Log.e("SampleApp", "exception", e);
            }
            // 保存当前发送内容到会话
            session.setSummary(reqObj);
            // sendMessage returns false and posts code 104 when the socket is not open. Here the
            // result is only logged, and the task stays at the head of the queue.
            AppLog.debug("sendReq", "是否发送成功   " + currentSocket.sendMessage(reqObj.toString()));
        };

        // 加入待发送队列
        pendingTasks.add(sendTask);

        // 连接监听：连接各阶段的状态回调
        SocketManager.ConnectionListener listener = new SocketManager.ConnectionListener() {
            @Override
            public void onClosed() {
                // 连接关闭时停止心跳
                stopHeartbeat();
            }

            @Override
            public void onOpen2() {
                // 连接打开后执行发送
                if (pendingTasks.size() > 0) {
                    // peek, not poll: the task stays queued until a server message arrives. A
                    // later onOpen2, such as one after an automatic reconnect, sends the same
                    // request again.
                    ExecutorHolder.getExecutor().execute(pendingTasks.peek());
                }
                // 启动心跳
                startHeartbeat();
            }

            @Override
            public void onMessage2() {
                // 收到消息后移除队首的待发送请求
                AppLog.debug("msgArrive", "onMessage   " + pendingTasks.size());
                // Pong replies never reach this callback, so only a real result or error removes a
                // request, and each message removes the oldest one.
                if (pendingTasks.size() > 0) {
                    pendingTasks.poll();
                }
            }
        };

        // An empty or null sessionId lets SocketManager generate a random id; otherwise the given
        // id is reused.
        if (TextUtils.isEmpty(sessionId)) {
            currentSocket.connect(context, listener);
        } else {
            currentSocket.connectWithSession(context, sessionId, listener);
        }
    }

    // === 心跳管理 ===

    /**
     * 发送心跳包
     *
     * <p>若连接处于打开状态，发送 {"type":"ping"}；
     * 否则停止心跳调度。</p>
     */
    public final void sendPing() {
        // Runs on the heartbeat thread every 60 seconds. Once the connection is found closed, the
        // schedule is shut down, and only a later startHeartbeat (from onOpen2) restarts it.
        if (currentSocket.isOpen()) {
            currentSocket.sendMessage("{\"type\":\"ping\"}");
        } else {
            stopHeartbeat();
        }
    }

    /**
     * 完成会话并发送结束消息
     *
     * <p>构建结束会话消息：</p>
     * <pre>
     * {
     *   "userid": "...",
     *   "sessionid": "...",
     *   "content": {
     *     "msgtype": "finishtype",
     *     "finish": true
     *   }
     * }
     * </pre>
     *
     * 发送成功后关闭WebSocket连接。
     *
     * @return true 消息发送成功
     */
    public boolean finishSession() {
        boolean sent = false;

        try {
            if (null != currentSocket) {
                JSONObject jsonObject = new JSONObject();
                // These are the ids SocketManager picked when it connected, including any "axs"
                // suffix it added.
                jsonObject.put("userid", currentSocket.getUserId());
                jsonObject.put("sessionid", currentSocket.getSessionId());

                JSONObject contentJson = new JSONObject();
                contentJson.put("msgtype", "finishtype");
                contentJson.put("finish", true);

                jsonObject.put("content", contentJson);

                sent = currentSocket.sendMessage(jsonObject.toString());
                // If the send fails, for example because the socket is not open, the connection
                // and heartbeat are left running and false is returned.
                if (sent) {
                    close();
                }
            }
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
        return sent;
    }

    /**
     * 启动心跳定时任务
     *
     * <p>以60秒为间隔定期发送 ping 包，保持连接活跃。
     * 已关闭或未初始化时重新创建调度线程池。</p>
     */
    public final void startHeartbeat() {
        if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
            heartbeatExecutor = ExecutorHolder.newScheduledExecutor();
        }
        // The first ping goes out 60 seconds after this call and then every 60 seconds, without
        // waiting for any pong.
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            MessageSender.this.sendPing();
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * 停止心跳调度
     */
    public final void stopHeartbeat() {
        if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
            return;
        }
        heartbeatExecutor.shutdown();
        heartbeatExecutor = null;
    }

}
