/*
 * Bound to the main looper, so its posts run on the UI thread whichever thread creates it;
 * clearAll's null token drops every pending callback and message.
 */
package edu.zenveza.knowledgegraph.Common;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上的延时消息：clearAll 撤掉还没执行的全部消息（用户拖动滚动条时）
 */
public class LastMsgHandler extends Handler {
    public LastMsgHandler() {
        super(Looper.getMainLooper());
    }

    public void clearAll() {
        removeCallbacksAndMessages(null);
    }
}
