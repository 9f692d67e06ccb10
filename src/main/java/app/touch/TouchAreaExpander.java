/*
 * Gives small clickable views a larger touch area without changing their layout. Later, on the
 * root's message queue, it walks the view tree and groups each visible clickable view smaller than
 * the minimum size by its parent. It then installs one touch delegate per parent, holding an
 * enlarged rectangle for each such child. A tag on the parent marks it as done, so later calls
 * skip that parent. The delegate picks a child on finger-down and forwards the rest of the gesture
 * to that child in the child's own coordinates.
 */
package app.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TouchAreaExpander {

    public static final int touchTagKey = -1552839350;

    // Enlarges the touch area of small clickable views under root to at least minSizeDp
    public static void expandTouchArea(final View root, final float minSizeDp) {
        if (root == null) return;
        // Posting defers the scan rather than reading hit rectangles at call time. A view that has
        // not been laid out yet reports an empty rectangle.
        root.post(new Runnable() {
            @Override
            public void run() {
                Map<ViewGroup, List<View>> targets = new HashMap<>();
                collectTargets(root, minSizeDp, targets);
                for (Map.Entry<ViewGroup, List<View>> entry : targets.entrySet()) {
                    ViewGroup parent = entry.getKey();
                    // A tagged parent is skipped, so a later call neither replaces its delegate
                    // nor adds children that became small since. A parent holds only one
                    // TouchDelegate.
                    Object existingTag = parent.getTag(getTouchTagKey());
                    if (existingTag != null) {
                        continue;
                    }
                    ExpandedTouchDelegate delegate = new ExpandedTouchDelegate(parent, entry.getValue(), minSizeDp);
                    // A delegate is installed, and the parent tagged, only when it holds at least
                    // one child.
                    if (delegate.getTargetCount() > 0) {
                        parent.setTouchDelegate(delegate);
                        parent.setTag(getTouchTagKey(), Boolean.TRUE);
                    }
                }
            }
        });
    }

    public static void collectTargets(View view, float minSizeDp, Map<ViewGroup, List<View>> targets) {
        collectClickableTree(view, minSizeDp, targets);
    }

    public static void collectClickableTree(View view, float minSizeDp, Map<ViewGroup, List<View>> targets) {
        // A clickable view is checked itself and its children are still scanned, so nested
        // clickable views can both be collected.
        if (view.isClickable()) {
            collectSmallClickableViews(view, minSizeDp, targets);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectClickableTree(group.getChildAt(i), minSizeDp, targets);
            }
        }
    }

    public static void collectSmallClickableViews(View view, float minSizeDp, Map<ViewGroup, List<View>> targets) {
        if (view == null || !view.isClickable() || view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        // minSizeDp is converted to pixels: 48 dp at density 2.0 gives 96 px. A view is skipped
        // only when both sides reach that size, so a 100×40 view is still collected.
        int minPx = Math.round(minSizeDp * view.getResources().getDisplayMetrics().density);
        if (hitRect.width() >= minPx && hitRect.height() >= minPx) {
            return;
        }
        ViewParent parent = view.getParent();
        // A view whose parent is not a ViewGroup, such as a view attached directly to the window,
        // has nowhere to install a delegate.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        // Children are grouped per parent because each parent carries a single delegate that must
        // cover all of its small children.
        List<View> list = targets.get((ViewGroup) parent);
        if (list == null) {
            list = new ArrayList<>();
            targets.put((ViewGroup) parent, list);
        }
        list.add(view);
    }

    public static int getTouchTagKey() {
        return touchTagKey;
    }

    public static final class ExpandedTouchDelegate extends TouchDelegate {
        public final List<Rect> expandedRects = new ArrayList<>();
        public final List<View> expandedViews = new ArrayList<>();
        private View touchTarget;

        public ExpandedTouchDelegate(View parentView, List<View> views, float minSizeDp) {
            // The base class gets an empty rectangle, but onTouchEvent is fully overridden, so
            // only the per-child rectangles decide hits.
            super(new Rect(), parentView);
            addTargets(views, minSizeDp);
        }

        public void addTargets(List<View> views, float minSizeDp) {
            for (View child : views) {
                Rect hitRect = new Rect();
                child.getHitRect(hitRect);
                int minPx = Math.round(minSizeDp * child.getResources().getDisplayMetrics().density);
                // With minPx 96 and width 40, dx is 28 and the inset widens the rectangle to 96.
                // Integer division rounds down, so width 41 gives dx 27 and a width of 95. A side
                // already at the minimum gives 0. The rectangles are in parent coordinates and
                // fixed at construction, so later moves of a child are not reflected.
                int dx = Math.max(0, (minPx - hitRect.width()) / 2);
                int dy = Math.max(0, (minPx - hitRect.height()) / 2);
                hitRect.inset(-dx, -dy);
                expandedRects.add(hitRect);
                expandedViews.add(child);
            }
        }

        public int getTargetCount() {
            return expandedViews.size();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touchTarget = null;
            }
            for (int i = 0; i < expandedRects.size(); i++) {
                Rect rect = expandedRects.get(i);
                View child = expandedViews.get(i);
                // On finger-down the first rectangle containing the point wins in list order, so
                // where expanded rectangles overlap, the earlier child gets the touch. Later
                // events go only to the child chosen at finger-down, wherever the finger moves.
                if (action == MotionEvent.ACTION_DOWN ? !rect.contains((int) x, (int) y) : child != touchTarget) {
                    continue;
                }
                // The target is cleared on up or cancel so the next gesture starts fresh, but this
                // final event is still delivered to the child.
                touchTarget = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? null : child;
                // Translate the event into the child's coordinates, dispatch, then restore it
                int[] childLoc = new int[2];
                child.getLocationOnScreen(childLoc);
                int[] parentLoc = new int[2];
                ((View) child.getParent()).getLocationOnScreen(parentLoc);
                // If the parent is at screen x 100, the child at 130, and the touch at x 20 in the
                // parent, the child receives x −10, inside its expanded rectangle but outside its
                // own bounds.
                event.setLocation(
                        parentLoc[0] + x - childLoc[0],
                        parentLoc[1] + y - childLoc[1]
                );
                boolean handled = child.dispatchTouchEvent(event);
                // The original coordinates are restored so any later handling by the parent sees
                // the event as it arrived.
                event.setLocation(x, y);
                return handled;
            }
            // No matching child returns false, so the parent handles the event itself.
            return false;
        }
    }
}
