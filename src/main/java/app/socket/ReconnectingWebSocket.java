/*
 * Extends the Java-WebSocket client so that any close other than a normal 1000 close starts a
 * background wait for the network, after which the same client reconnects. The volatile closing
 * flag is set by close and checked before and during that wait. Closing the client locally
 * therefore cancels any pending reconnect.
 */
package app.socket;

import android.content.Context;
import android.util.Log;

import app.network.ping.PingTester;

import base.app.util.ExecutorHolder;
import lib.log.core.AppLog;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 支持自动重连的WebSocket客户端
 *
 * <p>封装底层WebSocket客户端，在非正常断连时自动尝试重连。
 * 重连流程：检测网络可用性 -> 等待恢复 -> 重新连接。</p>
 *
 * <p>重连策略：2秒后首次检查网络，若不可用则每5秒检查一次，
 * 直到网络恢复后尝试重新连接。主动关闭连接时不会触发重连。</p>
 *
 * @see SocketManager 创建和管理此类实例
 * @see app.network.ping.PingTester 提供网络可用性检测
 */
public class ReconnectingWebSocket extends WebSocketClient {

    public volatile boolean closing;
    public Context context;

    /**
     * 构造自动重连的WebSocket客户端
     *
     * @param uri 服务器WebSocket地址
     * @param context 应用上下文，用于网络检测
     */
    public ReconnectingWebSocket(URI uri, Context context) {
        // Draft_6455 selects the library's RFC 6455 protocol handling for the handshake and
        // framing.
        super(uri, new Draft_6455());
        this.closing = false;
        this.context = context;
    }

    /**
     * 主动关闭WebSocket连接
     *
     * <p>设置 closing 标记以阻止重连行为，然后调用父类方法关闭连接。</p>
     */
    @Override
    public void close() {
        // The flag is set before closing, so both the onClose that follows and any reconnect wait
        // already running see it.
        closing = true;
        super.close();
    }

    /**
     * 连接关闭回调
     *
     * <p>关闭码为1000（正常关闭）时不重连，其他情况在后台线程中尝试重连：</p>
     * <ol>
     *   <li>等待2秒后首次检查网络</li>
     *   <li>网络不可用时每5秒检查一次</li>
     *   <li>网络恢复且未主动关闭时调用 reconnect() 重新连接</li>
     * </ol>
     */
    @Override
    public void onClose(int closeCode, String reason, boolean fromRemote) {
        AppLog.debug("JWebSocketClient", Thread.currentThread().getName() + "   closeCode=" + closeCode + " , isRemote:" + fromRemote);
        // A normal close from either side also sets closing. No reconnect loop starts for this
        // client afterwards, even after a later abnormal close.
        if (closeCode == CloseFrame.NORMAL) {
            close();
            return;
        }
        if (closing) {
            return;
        }
        // The waiting runs on an executor thread, so the library's callback thread isn't blocked
        // by the sleeps. Example: if the network is down for 12 seconds, the checks at 2 s and 7 s
        // fail, the check at 12 s passes, and reconnect runs then.
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    boolean isNetOk = PingTester.isNetworkConnected(ReconnectingWebSocket.this.context);
                    while (!isNetOk && !closing) {
                        Thread.sleep(5000);
                        isNetOk = PingTester.isNetworkConnected(ReconnectingWebSocket.this.context);
                    }
                } catch (Exception e) {
                    // An interrupted sleep or a failed check ends the wait early, and the
                    // reconnect below still runs if closing is not set.
                    Log.e("SampleApp", "exception", e);
                }
                if (!closing) {
                    // closing is checked again after the wait, because close may have been called
                    // while this thread slept.
                    ExecutorHolder.getExecutor().execute(ReconnectingWebSocket.this::reconnect);
                }
            }
        });
    }

    /**
     * 连接打开回调
     *
     * <p>仅记录日志，实际处理在 SocketManager 的匿名子类中。</p>
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("JWebSocketClient", "onOpen()");
    }

    /**
     * 接收消息回调
     *
     * <p>记录日志，实际业务逻辑由 SocketManager 的匿名子类处理。</p>
     *
     * @param message 接收到的文本消息
     */
    @Override
    public void onMessage(String message) {
        AppLog.debug("JWebSocketClient", "onMessage()");
    }

    /**
     * 连接错误回调
     *
     * <p>记录错误日志，不处理具体逻辑。</p>
     *
     * @param ex 发生的异常
     */
    @Override
    public void onError(Exception ex) {
        Log.e("JWebSocketClient", "onError()   " + ex.toString());
    }
}
