/*
 * Converts dp to pixels with the screen density; 10 dp at density 2 gives 20 px.
 */
package lib.base.camera.cropper.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DisplayUtil {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
