/*
 * Wraps one PopupWindow whose view, size, focus, soft-input mode and outside-touch setting are
 * gathered in the Builder and applied once in the private constructor. After create() only
 * showing, dismissing and reading the content view are exposed, so those settings cannot change
 * later. The instance methods pass straight through to the wrapped window.
 */
package lib.core.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow set up through a Builder. The show calls return the window itself, so a caller
 * can build, show and keep it in one expression.
 */
public class CommonPopupWindow {

    private final PopupWindow window;

    private CommonPopupWindow(Builder builder) {
        window = new PopupWindow(builder.view, builder.width, builder.height, builder.focusable);
        window.setSoftInputMode(builder.softInputMode);
        window.setOutsideTouchable(builder.outsideTouchable);
        // A background is needed for outside touches and the back key to reach the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Places the popup below the anchor, shifted by the pixel offsets.
     */
    public CommonPopupWindow showAsDropDown(View anchor, int xOff, int yOff) {
        window.showAsDropDown(anchor, xOff, yOff);
        return this;
    }

    public CommonPopupWindow showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    public View getContentView() {
        return window.getContentView();
    }

    public static class Builder {
        /**
         * Used only to make an empty placeholder view when no view was set.
         */
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * Left at 0, which is the unspecified soft-input state and adjust mode, unless the caller
         * sets one.
         */
        private int softInputMode;
        /**
         * Defaults to true, so the popup takes focus unless the caller turns it off.
         */
        private boolean focusable = true;
        private boolean outsideTouchable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Width and height in pixels, or -1 (match parent) / -2 (wrap content). */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setSoftInputMode(int mode) {
            this.softInputMode = mode;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            // Without a view the popup shows an empty View, so create() always hands the window a
            // content view.
            if (view == null) {
                view = new View(context);
            }
            return new CommonPopupWindow(this);
        }
    }
}
