/*
 * Draws a movable crop window over the image shown in this ImageView and cuts that window out of
 * the bitmap. The window's four sides are stored in the Edge constants rather than in the view, so
 * layout, drawing, touch handling and cropping all read and write that shared state. Each layout
 * pass computes cropRect, the on-screen area of the image, and resets the edges from sections,
 * from a centred head-portrait square, or from the whole image. Touches pick a handle through
 * HandleUtil and move it inside cropRect. onDraw paints the dashed border, the corner marks and
 * the dimming mask, and getCroppedImage maps the edges back to bitmap pixels through the image
 * matrix.
 */
package com.ralvirix.camera.crop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import lib.base.camera.R;
import lib.base.camera.cropper.edge.Edge;
import lib.base.camera.cropper.handle.Handle;
import lib.base.camera.cropper.util.DisplayUtil;
import lib.base.camera.cropper.util.HandleUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 自定义裁剪控件，支持拖动裁剪框，支持四边高亮、中间区域不灰色
 */
public class CropImageView extends AppCompatImageView {
    //当前拖动的拖动点
    public Handle dragHandle;
    //图片显示区域
    public RectF cropRect;
    //裁剪框边框
    public Paint borderPaint;
    //是否为头像裁剪（正方形裁剪框）
    public boolean headImg = false;
    //裁剪框上线的引导线
    public Paint guidePaint;
    //裁剪框四角拐角
    public Paint cornerPaint;
    //按下时触点相对拖动点的偏移
    public PointF lastTouchPoint = new PointF();
    //触摸拖动点的判定范围
    public float cornerSize;
    //裁剪框外的半透明遮罩
    public Paint maskPaint;
    /**
     * Distance the corner marks sit outside the frame; initPaints sets it from dp, along with
     * borderWidth and cornerLength.
     */
    public float cornerOffset;
    public float borderWidth;
    public float cornerLength;
    /**
     * When false, the frame is neither drawn nor reset on layout, which leaves a plain image view.
     */
    public boolean needDrawOther = true;
    /**
     * Optional crop window as six integers: left, top, right and bottom, then the width and height
     * of the space those four values are measured in.
     */
    public JSONArray sections;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
        // cropRect starts empty and gets its real value in onLayout.
        cropRect = new RectF();
    }

    /**
     * Returns the part of the view covered by the displayed drawable, taken from the image matrix
     * scale and translation and clipped to the view; the rect is empty when there is no drawable.
     * For example, a 1000x800 drawable at scale 0.9 with translation (0, 100) in a 900x1000 view
     * gives (0, 100, 900, 820).
     */
    private RectF getBitmapRect() {
        Drawable dr = getDrawable();
        if (dr == null) return new RectF();

        float[] values = new float[9];
        getImageMatrix().getValues(values);

        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        int dWidth = dr.getIntrinsicWidth();
        int dHeight = dr.getIntrinsicHeight();

        int scaledWidth = Math.round(dWidth * scaleX);
        int scaledHeight = Math.round(dHeight * scaleY);

        // 图片左上角位置（相对于 View）
        float left = Math.max(transX, 0);
        float top = Math.max(transY, 0);

        // 右下角位置（不能超出 View 范围）
        float right = Math.min(scaledWidth + left, getWidth());
        float bottom = Math.min(scaledHeight + top, getHeight());

        return new RectF(left, top, right, bottom);
    }

    public final void drawBorder(Canvas canvas) {
        // In head mode the frame is forced square on every draw by pulling the right or bottom
        // edge in to match the shorter side. A drag that stretches one side is therefore undone on
        // the next frame.
        if (headImg) {
            float width = Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate();
            float height = Edge.BOTTOM.getCoordinate() - Edge.TOP.getCoordinate();
            float size = width > height ? height : width;
            Edge.RIGHT.setCoordinate(Edge.LEFT.getCoordinate() + size);
            Edge.BOTTOM.setCoordinate(size + Edge.TOP.getCoordinate());
            canvas.drawRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate(), borderPaint);
        } else {
            canvas.drawRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate(), borderPaint);
        }
    }

    /*
     * 绘制裁剪框四角以及框外的遮罩
     * */
    public final void drawCorners(Canvas canvas) {
        // Repeats the squaring from drawBorder so the marks and the mask match the square frame.
        float width = Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate();
        float height = Edge.BOTTOM.getCoordinate() - Edge.TOP.getCoordinate();
        float size = width > height ? height : width;
        float l, t, r, b;
        if (headImg) {
            l = Edge.LEFT.getCoordinate() + 4;
            t = Edge.TOP.getCoordinate() + 4;
            Edge.RIGHT.setCoordinate(Edge.LEFT.getCoordinate() + size);
            Edge.BOTTOM.setCoordinate(size + Edge.TOP.getCoordinate());
            r = Edge.RIGHT.getCoordinate() - 4;
            b = Edge.BOTTOM.getCoordinate();
        } else {
            l = Edge.LEFT.getCoordinate() + 4;
            t = Edge.TOP.getCoordinate() + 4;
            r = Edge.RIGHT.getCoordinate() - 4;
            b = Edge.BOTTOM.getCoordinate();
        }
        // All four sides are moved 4 px inward before the marks are placed.
        b -= 4;
        // offset and fullOffset push the corner strokes outside the inset frame. With a 1 px
        // border and a 3 px cornerOffset, offset is 1 and fullOffset is 2.5, so each corner
        // becomes an L of two cornerLength strokes that meet just outside the corner.
        float offset = (cornerOffset - borderWidth) / 2;
        float fullOffset = cornerOffset - borderWidth / 2;
        // Eight strokes, two for each corner, in the order top-left, top-right, bottom-left,
        // bottom-right.
        canvas.drawLine(l - offset, t - fullOffset, l - offset, t + cornerLength, cornerPaint);
        canvas.drawLine(l - fullOffset, t - offset, l + cornerLength, t - offset, cornerPaint);
        canvas.drawLine(r + offset, t - fullOffset, r + offset, t + cornerLength, cornerPaint);
        canvas.drawLine(r + fullOffset, t - offset, r - cornerLength, t - offset, cornerPaint);
        canvas.drawLine(l - offset, b + fullOffset, l - offset, b - cornerLength, cornerPaint);
        canvas.drawLine(l - fullOffset, b + offset, l + cornerLength, b + offset, cornerPaint);
        canvas.drawLine(r + offset, b + fullOffset, r + offset, b - cornerLength, cornerPaint);
        canvas.drawLine(r + fullOffset, b + offset, r - cornerLength, b + offset, cornerPaint);
        //整个要截取区域之外的半透明
        maskPaint.setColor(getContext().getColor(R.color.alertColor));
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(100);
        // Four strips cover cropRect outside the frame: top, right, left and bottom. Each strip
        // ends where the next one begins, so no area is darkened twice.
        canvas.drawRect(cropRect.left, cropRect.top, r + offset, t - fullOffset, maskPaint);
        canvas.drawRect(r + offset, cropRect.top, cropRect.right, b + offset, maskPaint);
        canvas.drawRect(cropRect.left, t - fullOffset, l - offset, cropRect.bottom, maskPaint);
        canvas.drawRect(l - offset, b + offset, cropRect.right, cropRect.bottom, maskPaint);
    }

    /**
     * 初始化画笔
     */
    @SuppressLint("ResourceAsColor")
    public final void initPaints(Context context) {//初始化画笔
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DisplayUtil.dpToPx(context, 1));
        // Dashes are 20 px long with 10 px gaps.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        borderPaint.setColor(Color.parseColor("#AAFFFFFF"));

        guidePaint = new Paint();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(DisplayUtil.dpToPx(context, 1));
        guidePaint.setColor(Color.parseColor("#AAFFFFFF"));

        cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(DisplayUtil.dpToPx(context, 3));
        cornerPaint.setColor(Color.parseColor("#FFFFFF"));

        // dp sizes are converted to pixels once here. cornerSize is the touch radius HandleUtil
        // uses to pick a handle.
        cornerSize = DisplayUtil.dpToPx(context, 24);
        borderWidth = DisplayUtil.dpToPx(context, 1);
        cornerOffset = DisplayUtil.dpToPx(context, 3);
        cornerLength = DisplayUtil.dpToPx(context, 20);

        maskPaint = new Paint();
    }

    /**
     * Sets the Edge coordinates from rect, the on-screen image area. It checks sections first,
     * then head-portrait mode, and otherwise uses the whole area.
     */
    public final void initCropArea(RectF rect) {
        rect.height();
        //指定的切割区域
        if (null != sections) {
            try {
                // For example, sections [100, 50, 500, 350, 1000, 700] on a 900x630 area at (0,
                // 100) give left 90, top 145, right 450 and bottom 415. Each value is scaled by
                // 900/1000 or 630/700 and shifted by the area's corner.
                int offsetX = sections.getInt(0);
                int offsetY = sections.getInt(1);
                int right = sections.getInt(2);
                int bottom = sections.getInt(3);
                int width = sections.getInt(4);
                int height = sections.getInt(5);
                float heightOfImg = rect.height();
                float widthOfImg = rect.width();
                int l = (int) (offsetX * widthOfImg / width);
                int t = (int) (offsetY * heightOfImg / height);
                Edge.LEFT.initCoordinate(rect.left + l); // 相对于图片区域左上角
                Edge.TOP.initCoordinate(rect.top + t);
                Edge.RIGHT.initCoordinate(rect.left + (int) (right * widthOfImg / width));
                Edge.BOTTOM.initCoordinate(rect.top + (int) (bottom * heightOfImg / height));
            } catch (JSONException e) {
                Log.e("DemoApp", "exception", e);
            }
        } else {
            //头像时，默认1:1
            if (headImg) {
                // The side is two thirds of the height, capped by the width, and the window is
                // centred horizontally. For a 900x630 area at (0, 100): side 420, offsetX 240,
                // offsetY 70, which gives edges 240, 170, 660, 660; the 490 px height is trimmed
                // to 420 when drawn.
                float side = Math.min(rect.height() / 3 * 2, rect.width());
                float offsetX = (rect.right - rect.left - side) / 2;
                float offsetY = side / 6;
                Edge.LEFT.initCoordinate(rect.left + offsetX);
                Edge.TOP.initCoordinate(rect.top + offsetY);
                Edge.RIGHT.initCoordinate(rect.right - offsetX);
                Edge.BOTTOM.initCoordinate(rect.bottom - offsetY);
            } else {
                Edge.LEFT.initCoordinate(rect.left);
                Edge.TOP.initCoordinate(rect.top);
                Edge.RIGHT.initCoordinate(rect.right);
                Edge.BOTTOM.initCoordinate(rect.bottom);
            }
        }
    }

    /**
     * Selects the handle within cornerSize of the touch, if there is one, and stores in
     * lastTouchPoint the offset from the finger to that handle, which onTouchMove adds back.
     */
    public final void onTouchDown(float x, float y) {
        // 找到最近的拖动边
        float l = Edge.LEFT.getCoordinate();
        float t = Edge.TOP.getCoordinate();
        float r = Edge.RIGHT.getCoordinate();
        float b = Edge.BOTTOM.getCoordinate();
        dragHandle = HandleUtil.getPressedHandle(x, y, l, t, r, b, cornerSize, headImg);
        if (null != dragHandle) {
            HandleUtil.getOffset(dragHandle, x, y, l, t, r, b, lastTouchPoint);
            invalidate();
        }
    }

    /**
     * Maps the on-screen window back to bitmap pixels by undoing the image matrix: it subtracts
     * the translation and divides by the scale. Returns null when the drawable is not a
     * BitmapDrawable.
     */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            // 如果不是 BitmapDrawable，返回 null
            return null;
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float offsetX = values[Matrix.MTRANS_X];
        float offsetY = values[Matrix.MTRANS_Y];

        float newLeft = 0.0F, newTop = 0.0F;

        if (offsetX > 0) {
            Math.abs(offsetX);
        }
        if (offsetY > 0) {
            Math.abs(offsetY);
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // A left or top edge that lies before the start of the image maps to a negative value and
        // is left at 0.
        float viewLeft = (Edge.LEFT.getCoordinate() - offsetX) / scaleX;
        if (viewLeft > 0) {
            newLeft = (Edge.LEFT.getCoordinate() - offsetX) / scaleX;
        }
        float viewTop = (Edge.TOP.getCoordinate() - offsetY) / scaleY;
        if (viewTop > 0) {
            newTop = (Edge.TOP.getCoordinate() - offsetY) / scaleY;
        }
        // 计算裁剪区域
        float newWidth = Math.min(Edge.getWidth() / scaleX, bitmap.getWidth() - newLeft);
        // Width and height are the window size divided by the scale, capped so the rectangle ends
        // inside the bitmap. For example, scale 0.5, translation (0, 100) and a window at left 90,
        // top 145 that is 360 wide give origin (180, 90) and width 720, or less if the bitmap is
        // under 900 px wide.
        float newHeight = Math.min(Edge.getHeight() / scaleY, bitmap.getHeight() - newTop);
        if (newWidth > bitmap.getWidth() - newLeft) {
            newWidth = bitmap.getWidth() - newLeft;
        }
        if (newHeight > bitmap.getHeight() - newTop) {
            newHeight = bitmap.getHeight() - newTop;
        }
        // Fractional coordinates are truncated to whole pixels.
        return Bitmap.createBitmap(bitmap, (int) newLeft, (int) newTop, (int) newWidth, (int) newHeight);
    }

    public final void onTouchMove(float x, float y) {
        if (dragHandle == null) return;
        // Adding the stored offset moves the handle by the finger's motion instead of snapping it
        // onto the finger; cropRect is passed as the area the handle moves within.
        float offsetX = x + lastTouchPoint.x;
        float offsetY = y + lastTouchPoint.y;
        dragHandle.updateCropWindow(offsetX, offsetY, cropRect);
        invalidate();
    }

    /**
     * Clears the drag, so later moves are ignored until the next down.
     */
    public final void onTouchUp() {
        if (dragHandle != null) {
            dragHandle = null;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {//绘制预览状态下的裁剪
        // Drawing errors are logged instead of propagating out of onDraw.
        try {
            super.onDraw(canvas);
            if (needDrawOther) {
                drawBorder(canvas);
                drawCorners(canvas);
            }
        } catch (Exception e) {
            Log.e("DemoApp", "exception", e);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!needDrawOther) return;
        // Every layout pass recomputes cropRect and resets the edges, so any earlier drag is
        // discarded.
        cropRect = getBitmapRect();
        initCropArea(cropRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume touches.
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX(), event.getY());
                // While dragging, the parent is asked not to intercept, so a scrolling container
                // cannot take over the gesture; the request is withdrawn on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                onTouchUp();
                return true;
        }
        // Any other action value is left unhandled.
        return false;
    }

    /**
     * Read by initCropArea on the next layout and by drawing and handle selection.
     */
    public void setIsHeadImg(boolean state) {
        headImg = state;
    }

    public void setNeedDrawOther(boolean state) {
        needDrawOther = state;
    }

    /**
     * Takes effect on the next layout, when initCropArea reads it.
     */
    public void setSections(JSONArray sections) {
        this.sections = sections;
    }
}
