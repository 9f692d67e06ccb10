/*
 * Keeps the display's pixel height in a static field; getScreenHeightPx returns 0 until init has
 * run once with any Context.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸：init 记下屏幕的像素高度，供滚动条判断内容是否够长
 */
public class ViewUtil {
    private static int screenHeightPx;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenHeightPx = dm.heightPixels;
    }

    public static int getScreenHeightPx() {
        return screenHeightPx;
    }
}
