package app.socket;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket消息封装
 *
 * <p>封装连接状态错误或解析后的消息数据，通过事件总线发布。</p>
 *
 * <p>消息类型示例：</p>
 * <ul>
 *   <li>本地错误: code=100/102/104 -> {"LocalCode": code, "message": "..."}</li>
 *   <li>服务器消息: 转换后的服务器JSON结果</li>
 * </ul>
 *
 * @see SocketManager 创建并发布此对象
 */
public class SocketMessage {

    public String message;

    /**
     * 构造方法，直接设置消息内容
     *
     * @param msg 已解析的消息字符串（可以是JSON格式）
     */
    public SocketMessage(String msg){
        message = msg;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 构造带错误码的消息
     *
     * <p>生成格式: {"LocalCode": code, "message": "描述"}</p>
     *
     * @param code 本地错误码（100无网络/102连接失败/104发送失败）
     * @param msg 错误描述
     */
    public SocketMessage(int code, String msg){
        JSONObject socketMessage = new JSONObject();
        try {
            socketMessage.put("LocalCode", code);
            socketMessage.put("message", msg);
        } catch (JSONException e) {
            Log.e("SampleApp", "exception", e);
        }
        message = socketMessage.toString();
    }
}
