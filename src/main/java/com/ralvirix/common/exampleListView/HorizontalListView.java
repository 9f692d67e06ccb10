/*
 * Shows adapter items side by side in a horizontally scrolling row, and creates, recycles and
 * places its child views itself. Drag and fling gestures only change a target scroll offset or
 * start the Scroller, then request a layout. onLayout turns the change since the last layout into
 * a pixel shift dx, drops children pushed fully past either edge into the recycle queue, fills
 * gaps from the adapter, and lays the children out. leftPosition, rightPosition and leftOffset
 * track the attached window of items across layouts, and data changes are applied lazily on the
 * next layout.
 */
package com.ralvirix.common.exampleListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import lib.base.common.util.CommonUtils;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {

    public GestureDetector gestureDetector;
    public ListAdapter adapter;
    /**
     * Adapter index of the next item to append on the right, one past the last attached child.
     */
    public int rightPosition;
    /**
     * X coordinate of the first attached child; it moves by each dx and by the widths of children
     * added or removed on the left.
     */
    public int leftOffset;
    /**
     * Wanted scroll position in pixels, written by drags, flings and data changes;
     * lastScrollOffset is the position the children were last laid out for.
     */
    public int scrollOffset;
    public int lastScrollOffset;
    /**
     * Stays at Integer.MAX_VALUE, leaving rightward scrolling unbounded, until fillRight attaches
     * the adapter's last item and can compute the real limit.
     */
    public int maxScrollOffset = Integer.MAX_VALUE;
    public Queue<View> recycledViews;
    public Scroller scroller;
    public boolean dataChanged = false;
    public OnScrollLeftListener scrollLeftListener;
    /**
     * Adapter index just before the first attached child, so it is -1 while the row starts at item
     * 0.
     */
    public int leftPosition = - 1;

    public HorizontalListView(Context context ,AttributeSet attrs) {
        super(context, attrs);
        recycledViews = new LinkedList<View>();
        initState();


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent t) {
        // Lets ancestors, such as a scrolling parent, still intercept this gesture.
        getParent().requestDisallowInterceptTouchEvent(false);

        // Both normal child dispatch and the gesture detector see every event, and the event
        // counts as handled if either took it.
        boolean handled = super.dispatchTouchEvent(t);
        handled |= gestureDetector.onTouchEvent(t);
        return handled;
    }

    /**
     * Index 0 prepends a child and -1 appends it. addViewInLayout is used because this runs inside
     * onLayout, where addView would request another layout. Children without params get
     * MATCH_PARENT and are measured as at most this view's size.
     */
    public final void attachView(View view,int i) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(null == params) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout( view, i, params, true );
        view.measure( MeasureSpec.makeMeasureSpec( this.getWidth(), View.MeasureSpec.AT_MOST ),
                MeasureSpec.makeMeasureSpec( this.getHeight(), View.MeasureSpec.AT_MOST ) );
    }

    public int getPosition(){
        // Rounds the offset, measured in item widths, to the nearest index, with an exact half
        // going down: with items 100 px wide, 250 gives ceil(2.0) = 2 and 260 gives ceil(2.1) = 3.
        return (int)Math.ceil((double) scrollOffset/ CommonUtils.getItemWidth(getContext()) - 0.5);
    }

    /**
     * The right side fills from the last child's right edge and the left side from the first
     * child's left edge; with no children both start at 0, so an empty row fills rightward from
     * item 0.
     */
    public final void fillList(final int dx) {
        int edge = 0;
        View child = getChildAt( getChildCount() - 1 );
        if(child != null) {
            edge = child.getRight();
        }
        fillRight( edge, dx);

        edge = 0;
        child = getChildAt( 0 );
        if(child != null) {
            edge = child.getLeft();
        }
        fillLeft( edge, dx);
    }

    public final void fillLeft(int left, final int dx) {
        // Prepends earlier items while the first child's left edge, after the pending shift dx,
        // still leaves a gap at x > 0. leftOffset moves left by each width so positionItems starts
        // from the new first child.
        while((left + dx) > 0 && leftPosition >= 0) {
            View child = adapter.getView( leftPosition, recycledViews.poll(), this);
            attachView( child, 0);
            left -= child.getMeasuredWidth();
            leftPosition --;
            leftOffset -= child.getMeasuredWidth();
        }
    }
    
    /**
     * Restarts at item 0 with no offset and an unknown scroll limit; a fresh Scroller and
     * GestureDetector replace any running fling. Attached children are left alone, so callers
     * remove them as well.
     */
    public final synchronized void initState() {
        leftPosition = - 1;
        rightPosition = 0;
        leftOffset = 0;
        scrollOffset = lastScrollOffset = 0;
        maxScrollOffset = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(),gestureListener);
    }



    public final void fillRight(int right, final int dx) {
        // Appends items while the right edge after shift dx is still inside the view width and the
        // adapter has more items.
        while((right + dx) < getWidth() && rightPosition < adapter.getCount()) {
            View child = adapter.getView(rightPosition ,recycledViews.poll(),this);
            attachView( child, -1);
            right += child.getMeasuredWidth();

            if(rightPosition == adapter.getCount() - 1) {
                // Once the last item is attached, the limit is the offset at which its right edge
                // meets the view's right edge: at lastScrollOffset 0, width 500 and right 800 it
                // is 300; if everything fits, say right 400, the -100 is clamped to 0 below.
                maxScrollOffset = lastScrollOffset + right - getWidth();
            }

            if(maxScrollOffset < 0) {
                maxScrollOffset = 0;
            }
            rightPosition ++;
        }
    }
    
    public final void positionItems(final int dx) {
        if(getChildCount() > 0) {
            // All children move together: the first starts at the shifted leftOffset, and each
            // later child starts where the previous one ended plus its right padding.
            leftOffset += dx;
            int left = leftOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout( left, 0, left + childWidth, child.getMeasuredHeight() );
                left += childWidth + child.getPaddingRight();
            }
        }
    }

    public final void removeNonVisibleItems(final int dx) {
        View child = getChildAt( 0 );
        // Drops leading children whose right edge would be at or left of 0 after the shift. The
        // next child becomes first, so leftOffset grows by the removed width and leftPosition by
        // one.
        while(child != null && child.getRight() + dx <= 0) {
            leftOffset += child.getMeasuredWidth();
            // Removed views are queued for reuse as the convertView in adapter.getView.
            recycledViews.offer( child );
            removeViewInLayout( child  );
            leftPosition ++;
            child = getChildAt( 0 );
        }

        child = getChildAt( getChildCount() - 1 );
        // Drops trailing children whose left edge would reach or pass the view width;
        // rightPosition steps back so they are appended again later.
        while(child != null && child.getLeft() + dx >= getWidth()) {
            recycledViews.offer( child );
            removeViewInLayout( child);
            rightPosition --;
            child = getChildAt( getChildCount() - 1 );
        }
    }

    // ==================================================== layout ========================================================
    @Override
    public synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout( changed, left,top,right,bottom);

        if(null != this.scrollLeftListener) {
            // Each layout pass reports whether the scroller's current x is within 30 px of the
            // start.
            if(scroller.getCurrX() < 30) {
                scrollLeftListener.onScrollLeft();
            } else {
                scrollLeftListener.onScrollOutLeft();
            }
        }

        if(adapter == null) {
            return;
        }
        if(dataChanged) {
            // All children are rebuilt from item 0 with lastScrollOffset 0 and the old offset as
            // target, so dx is minus the old offset. Items are appended until they cover the old
            // offset plus the view width, then shifted left by it, which restores the earlier
            // position.
            int oldCurrentX = lastScrollOffset;
            // 删除所有的view
            initState();
            removeAllViewsInLayout();
            scrollOffset = oldCurrentX;
            dataChanged = false;
        }
        // While a fling runs, its current x replaces the target offset.
        if(scroller.computeScrollOffset()) {
            int scrollx = scroller.getCurrX();
            scrollOffset = scrollx;
        }
        // Clamps the offset to 0..maxScrollOffset and stops any fling that hit either end.
        if(scrollOffset <= 0 ) {
            scrollOffset = 0;
            scroller.forceFinished( true );
        }

        if(scrollOffset >= maxScrollOffset) {
            scrollOffset = maxScrollOffset;
            scroller.forceFinished( true );
        }

        // Dragging left raises scrollOffset, so dx is negative and children move left: going from
        // 100 to 130 gives dx = -30. Removal runs before filling so freed views can be reused at
        // once, and lastScrollOffset is stored only after the children reflect dx.
        int dx = lastScrollOffset - scrollOffset;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        lastScrollOffset = scrollOffset;

        // An unfinished fling schedules another layout, driving the animation one pass per frame.
        if(!scroller.isFinished()) {
            post(new Runnable() {
                @Override public void run() {
                    requestLayout();
                }
            });
        }
    }

    public final synchronized void reset() {
        initState();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
    public void setOnScrollLeftListener(OnScrollLeftListener listener) {
        scrollLeftListener = listener;
    }
    
    public DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Only the flag is set here, and onLayout does the rebuild so the scroll position is
            // kept; the lock matches the one onLayout holds.
            synchronized(HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set resets to the start instead of keeping the offset.
            reset();
            invalidate();
            requestLayout();
        }

    };

    public AdapterView.OnItemSelectedListener onItemSelectedListener;
    public AdapterView.OnItemClickListener onItemClickListener;
    public AdapterView.OnItemLongClickListener onItemLongClickListener;
    
    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The previous adapter is unregistered so its changes no longer trigger layouts here.
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver( dataSetObserver );
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver( dataSetObserver );
        reset();


    }

    @Override
    public void setSelection(int position) {}

    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            return handleDown(event);
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
            synchronized(HorizontalListView.this) {
                // distanceX is the drag delta since the previous scroll event. It is positive when
                // the finger moves left, which scrolls toward later items.
                scrollOffset += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
            return handleFling(event, event2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The adapter position is leftPosition + 1 + i: with leftPosition 4, a tap on the
                // third child (i = 2) reports position 7.
                if (isTouchInsideView(event ,child)) {
                    if(onItemClickListener != null) {
                        onItemClickListener.onItemClick( HorizontalListView.this, child, leftPosition + 1 + i, adapter.getItemId(leftPosition + 1 + i) );
                    }
                    if(onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected( HorizontalListView.this, child, leftPosition + 1 + i, adapter.getItemId(leftPosition + 1 + i) );
                    }
                    break;
                }

            }
            return true;
        }



        @Override
        public void onLongPress(MotionEvent event) {
            int childCount = getChildCount();
            // Only the first child under the touch gets the long press, using the same position
            // mapping as taps.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if(!isTouchInsideView(event ,child)) {
                    continue;
                }
                if(onItemLongClickListener != null)	{

                    onItemLongClickListener.onItemLongClick(HorizontalListView.this, child, leftPosition + 1 + i, adapter.getItemId(leftPosition + 1 + i) );
                }
                break;
            }
        }

        // Compares the event's raw screen coordinates with the child's on-screen rectangle, so
        // scroll offsets and parent positions need no conversion.
        public final boolean isTouchInsideView(MotionEvent event ,View child) {
            Rect viewRect =new Rect();
            int[] childPosition = new int[2];
            child.getLocationOnScreen(childPosition);
            int left = childPosition[0];
            int right = left + child.getWidth();
            int top = childPosition[1];
            int bottom = top + child.getHeight();
            viewRect.set(left, top, right, bottom);
            return viewRect.contains(( int ) event.getRawX(), ( int ) event.getRawY());
        }


    };

    public boolean handleDown(MotionEvent e) {
        // A touch down stops any running fling, and returning true marks the down as consumed.
        scroller.forceFinished(true);
        return true;
    }

    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized(HorizontalListView.this) {
            // Velocity is negated because a leftward swipe has a negative velocityX but must raise
            // the offset. The fling is bounded to 0..maxScrollOffset, which is still
            // Integer.MAX_VALUE before the last item is attached.
            scroller.fling(scrollOffset, 0, (int)-velocityX, 0, 0, maxScrollOffset, 0, 0);
        }
        requestLayout();
        return true;
    }
    
    public interface OnScrollLeftListener {
        public void onScrollLeft();
        public void onScrollOutLeft();
    }

}
