package base.ui.widget.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells when the soft keyboard opens and closes in an activity: the window's visible frame
 * shrinking by more than a sixth of the root view's height counts as an open keyboard.
 * <pre>
 * KeyboardUtils.attach(activity).setKeyboardVisibilityListener(listener);
 * </pre>
 * There is one watcher per activity; setting a listener replaces the one before, so attaching
 * again (e.g. from every list item bind) adds no further watchers.
 */
public final class KeyboardUtils {

    public interface KeyboardVisibilityListener {
        void onKeyboardShow();

        void onKeyboardHide();
    }

    private static final Map<Activity, KeyboardUtils> attached = new WeakHashMap<>();

    private final Rect visibleFrame = new Rect();
    private KeyboardVisibilityListener listener;
    private boolean keyboardShown;

    private KeyboardUtils() {
    }

    /** The activity's watcher, created on first use. A null activity gets one that never reports. */
    public static KeyboardUtils attach(Activity activity) {
        if (activity == null) {
            return new KeyboardUtils();
        }
        synchronized (attached) {
            KeyboardUtils helper = attached.get(activity);
            if (helper == null) {
                helper = new KeyboardUtils();
                helper.watch(activity.getWindow().getDecorView());
                attached.put(activity, helper);
            }
            return helper;
        }
    }

    public KeyboardUtils setKeyboardVisibilityListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
        return this;
    }

    private void watch(final View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = root.getRootView().getHeight();
                if (rootHeight <= 0) return;
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int hidden = rootHeight - visibleFrame.bottom;
                boolean shown = hidden > rootHeight / 6;
                if (shown == keyboardShown) return;
                keyboardShown = shown;
                KeyboardVisibilityListener l = listener;
                if (l == null) return;
                if (shown) {
                    l.onKeyboardShow();
                } else {
                    l.onKeyboardHide();
                }
            }
        });
    }
}
