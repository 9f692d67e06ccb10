/*
 * Keeps a vertical seek bar and a DrawViewScrollView in step both ways on a 0 to 100 scale. bind
 * creates the helper, registers it on both widgets and stores the handler in a static field, so
 * every helper shares the last one bound.
 */
package edu.zenveza.knowledgegraph.Common;

import android.view.View;
import android.widget.SeekBar;

import androidx.core.widget.NestedScrollView;

import edu.zenveza.knowledgegraph.Utils.ViewUtil;

public class ScrollBindHelper implements SeekBar.OnSeekBarChangeListener, NestedScrollView.OnScrollChangeListener {

    private final VerticalSeekbar seekBar;
    private final DrawViewScrollView scrollView;
    private final View scrollContent;
    private boolean isUserSeeking;
    private static LastMsgHandler handler;

    private ScrollBindHelper(VerticalSeekbar seekbar,DrawViewScrollView scrollView){
        this.seekBar = seekbar;
        this.scrollView = scrollView;
        // The first child is read once here, so the content view must already be added before bind
        // is called.
        scrollContent = scrollView.getChildAt(0);
    }

    public static ScrollBindHelper bind(VerticalSeekbar seekbar,DrawViewScrollView scrollView, LastMsgHandler handler1){
        ScrollBindHelper scrollBindHelper = new ScrollBindHelper(seekbar,scrollView);
        handler=handler1;
        seekbar.setOnSeekBarChangeListener(scrollBindHelper);
        scrollView.setOnScrollChangeListener(scrollBindHelper);
        return scrollBindHelper;
    }

    private int getContentRange(){
        return scrollContent.getHeight();
    }

    private int getScrollRange(){
        // Zero or negative when the content is no taller than the viewport.
        return scrollContent.getHeight() - scrollView.getHeight();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Multiplying before dividing keeps integer precision. For example, progress 50 with
        // content 3000 and view 1000 gives 50*2000/100, a scrollTo of 1000.
        scrollView.scrollTo(0, progress * getScrollRange() / 100);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int
                               scrollX, int scrollY,
                               int oldScrollX, int oldScrollY) {

        // While the bar is being dragged, its own scrolling must not feed back into setProgress.
        if (isUserSeeking) {
            return;
        }
        // For content shorter than three screen heights, the bar is left where it is.
        if (getContentRange() < ViewUtil.getScreenHeightPx() * 3){
            return;
        }
        int range = getScrollRange();
        // The zero check avoids dividing by zero. For example, scrollY 1000 over range 2000 gives
        // 50.
        int value = range == 0 ? 0 : (scrollY * 100) / range;
        seekBar.setProgress(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isUserSeeking = true;
        handler.clearAll();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isUserSeeking = false;
    }
}
