/*
 * A NestedScrollView that never intercepts touch events, so drags reach its child first. It also
 * records the largest width and height its parent has ever offered in a measure pass.
 */
package edu.zenveza.knowledgegraph.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * DrawViewScrollView是继承了NestedScrollView的滚动控件，与DrawView配合使用
 * 该控件不拦截任何触摸事件，窗口自身的滑动交由子视图处理
 */
public class DrawViewScrollView extends NestedScrollView {
    private int tWidth = 0;               // 最大容纳宽度
    private int tHeight = 0;              // 最大容纳高度
    private final int boundary = 10;

    public DrawViewScrollView(Context context) {
        super(context);
    }

    // 实现了对最大容纳宽度、高度的更新
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is read whatever its mode, and Math.max lets both values only grow. For
        // example, specs 1080 then 720 wide leave tWidth at 1080.
        tWidth = Math.max(tWidth, MeasureSpec.getSize(widthMeasureSpec));
        tHeight = Math.max(tHeight, MeasureSpec.getSize(heightMeasureSpec));
    }

    public DrawViewScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawViewScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /* 对所有滑动事件都不进行拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Calls to scrollTo, such as those from ScrollBindHelper, still move the content even
        // though drags go to the child.
        return false;   // 不拦截以让子视图处理事件
    }

}
