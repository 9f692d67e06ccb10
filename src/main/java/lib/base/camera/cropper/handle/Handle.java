/*
 * Maps each drag position on the crop box to the edges it moves. A corner changes one vertical and
 * one horizontal edge and a side changes one, both through Edge.adjustCoordinate. CENTER instead
 * shifts all four edges together and keeps the size.
 */
package lib.base.camera.cropper.handle;

import android.graphics.RectF;

import lib.base.camera.cropper.edge.Edge;

/**
 * 裁剪框上可拖动的位置：四个角、四条边和中间（整体移动）。
 */
public enum Handle {
    TOP_LEFT(Edge.LEFT, Edge.TOP),
    TOP_RIGHT(Edge.RIGHT, Edge.TOP),
    BOTTOM_LEFT(Edge.LEFT, Edge.BOTTOM),
    BOTTOM_RIGHT(Edge.RIGHT, Edge.BOTTOM),
    LEFT(Edge.LEFT, null),
    TOP(null, Edge.TOP),
    RIGHT(Edge.RIGHT, null),
    BOTTOM(null, Edge.BOTTOM),
    CENTER(null, null);

    /**
     * 拖动时跟着 x 走的边，没有则为 null
     */
    private final Edge verticalEdge;
    /**
     * 拖动时跟着 y 走的边，没有则为 null
     */
    private final Edge horizontalEdge;

    Handle(Edge verticalEdge, Edge horizontalEdge) {
        this.verticalEdge = verticalEdge;
        this.horizontalEdge = horizontalEdge;
    }

    /**
     * 拖动到 (x, y) 后更新裁剪框，裁剪框不会超出图片区域 imageRect。
     */
    public void updateCropWindow(float x, float y, RectF imageRect) {
        if (this == CENTER) {
            moveWindow(x, y, imageRect);
            return;
        }
        // Inside adjustCoordinate each edge reads only its own axis, so passing both x and y is
        // harmless.
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        }
        if (horizontalEdge != null) {
            horizontalEdge.adjustCoordinate(x, y, imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        }
    }

    /**
     * 整体移动：(x, y) 是裁剪框的新中心，框的大小不变，碰到图片边缘时停住。
     */
    private void moveWindow(float x, float y, RectF imageRect) {
        // This is the distance from the box's current centre to the touch: a box from 100 to 300
        // with x = 250 gives dx = 50.
        float dx = x - (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
        float dy = y - (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        // The shift is cut so that the nearer edge lands on the image border: with LEFT at 100 and
        // the image's left at 80, dx = -50 becomes -20.
        if (Edge.LEFT.getCoordinate() + dx < imageRect.left) {
            dx = imageRect.left - Edge.LEFT.getCoordinate();
        } else if (Edge.RIGHT.getCoordinate() + dx > imageRect.right) {
            dx = imageRect.right - Edge.RIGHT.getCoordinate();
        }
        if (Edge.TOP.getCoordinate() + dy < imageRect.top) {
            dy = imageRect.top - Edge.TOP.getCoordinate();
        } else if (Edge.BOTTOM.getCoordinate() + dy > imageRect.bottom) {
            dy = imageRect.bottom - Edge.BOTTOM.getCoordinate();
        }
        // All four edges move by the same amounts, so width and height stay unchanged.
        Edge.LEFT.offset(dx);
        Edge.RIGHT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.BOTTOM.offset(dy);
    }
}
