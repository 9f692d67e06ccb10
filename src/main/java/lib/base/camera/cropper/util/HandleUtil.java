/*
 * Finds which crop handle a touch hits and how far the touch lies from that handle.
 * getPressedHandle tests square zones around the four corners first, then bands along the four
 * sides, and finally the inside of the box. getOffset gives the gap that the caller can add to
 * later touch positions.
 */
package lib.base.camera.cropper.util;

import android.graphics.PointF;

import lib.base.camera.cropper.handle.Handle;

/**
 * 判断触点按中了裁剪框的哪个拖动点
 */
public class HandleUtil {

    /**
     * 按下位置 (x, y) 对应的拖动点，都没按中时返回 null。先看四角，再看四边，最后看框内（整体移动）。
     * 头像裁剪（headImg）只能拖角或整体移动，拖单条边会破坏正方形。
     */
    public static Handle getPressedHandle(float x, float y, float left, float top, float right, float bottom,
                                          float targetRadius, boolean headImg) {
        // Corners win: a touch near a corner can also lie in a side band, but the corner test runs
        // first.
        if (isInCornerTargetZone(x, y, left, top, targetRadius)) {
            return Handle.TOP_LEFT;
        } else if (isInCornerTargetZone(x, y, right, top, targetRadius)) {
            return Handle.TOP_RIGHT;
        } else if (isInCornerTargetZone(x, y, left, bottom, targetRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (isInCornerTargetZone(x, y, right, bottom, targetRadius)) {
            return Handle.BOTTOM_RIGHT;
        }
        // For head images the sides are skipped, so a touch in a side band falls through to CENTER
        // when inside the box and to null when outside.
        if (!headImg) {
            if (isInHorizontalTargetZone(x, y, left, right, top, targetRadius)) {
                return Handle.TOP;
            } else if (isInHorizontalTargetZone(x, y, left, right, bottom, targetRadius)) {
                return Handle.BOTTOM;
            } else if (isInVerticalTargetZone(x, y, left, top, bottom, targetRadius)) {
                return Handle.LEFT;
            } else if (isInVerticalTargetZone(x, y, right, top, bottom, targetRadius)) {
                return Handle.RIGHT;
            }
        }
        // The bounds are strict, so with head images a touch exactly on an edge line away from a
        // corner returns null.
        if (x > left && x < right && y > top && y < bottom) {
            return Handle.CENTER;
        }
        return null;
    }

    /**
     * 按下点与拖动点的偏移，写入 touchOffsetOutput，拖动时加回去，框就不会跳到手指下。
     */
    public static void getOffset(Handle handle, float x, float y, float left, float top, float right, float bottom,
                                 PointF touchOffsetOutput) {
        float touchOffsetX = 0;
        float touchOffsetY = 0;
        switch (handle) {
            case TOP_LEFT:
                touchOffsetX = left - x;
                touchOffsetY = top - y;
                break;
            case TOP_RIGHT:
                touchOffsetX = right - x;
                touchOffsetY = top - y;
                break;
            case BOTTOM_LEFT:
                touchOffsetX = left - x;
                touchOffsetY = bottom - y;
                break;
            case BOTTOM_RIGHT:
                touchOffsetX = right - x;
                touchOffsetY = bottom - y;
                break;
            case LEFT:
                touchOffsetX = left - x;
                break;
            case TOP:
                touchOffsetY = top - y;
                break;
            case RIGHT:
                touchOffsetX = right - x;
                break;
            case BOTTOM:
                touchOffsetY = bottom - y;
                break;
            case CENTER:
                // For CENTER the offset runs from the touch to the box's middle: with a box from
                // 100 to 300, a touch at x = 180 gives +20 in x.
                touchOffsetX = (right + left) / 2 - x;
                touchOffsetY = (top + bottom) / 2 - y;
                break;
        }
        // The result goes into the caller's PointF rather than being returned, and side handles
        // leave the other axis at 0.
        touchOffsetOutput.x = touchOffsetX;
        touchOffsetOutput.y = touchOffsetY;
    }

    private static boolean isInCornerTargetZone(float x, float y, float handleX, float handleY, float targetRadius) {
        // The zone is a square, not a circle: both distances must be within targetRadius, so the
        // corner zone is 2 × targetRadius wide.
        return Math.abs(x - handleX) <= targetRadius && Math.abs(y - handleY) <= targetRadius;
    }

    private static boolean isInHorizontalTargetZone(float x, float y, float handleXStart, float handleXEnd,
                                                    float handleY, float targetRadius) {
        // The band lies strictly between the two ends on its own axis and reaches targetRadius on
        // each side of the line.
        return x > handleXStart && x < handleXEnd && Math.abs(y - handleY) <= targetRadius;
    }

    private static boolean isInVerticalTargetZone(float x, float y, float handleX, float handleYStart,
                                                  float handleYEnd, float targetRadius) {
        return Math.abs(x - handleX) <= targetRadius && y > handleYStart && y < handleYEnd;
    }
}
