/* Stand-in for androidx.percentlayout.widget.PercentRelativeLayout (androidx.percentlayout is not
   served by Maven Central): a RelativeLayout whose children may size themselves and their margins
   as a share of the layout's size (app:layout_widthPercent, layout_heightPercent,
   layout_marginPercent, layout_marginLeft/Top/Right/BottomPercent, written like "50%"; a layout
   that uses them declares those attrs in res/values). Without them it is a plain RelativeLayout. */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) child.getLayoutParams()).apply(width, height);
            }
        }
        // Measures once: the library's PercentRelativeLayout measures a second time when a
        // wrap_content child comes back flagged too small for its percent size, but this stub
        // never does.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) child.getLayoutParams()).restore();
            }
        }
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {

        /** Shares 0..1 of the layout's size; negative: not set. */
        private float widthPercent = -1f;
        private float heightPercent = -1f;
        private float leftMarginPercent = -1f;
        private float topMarginPercent = -1f;
        private float rightMarginPercent = -1f;
        private float bottomMarginPercent = -1f;
        private int[] original;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            if (attrs == null) {
                return;
            }
            // Only width, height and the four side margins are read here. The library also honours
            // layout_aspectRatio, layout_marginStartPercent and layout_marginEndPercent, which
            // this stub ignores.
            widthPercent = percent(attrs, "layout_widthPercent");
            heightPercent = percent(attrs, "layout_heightPercent");
            float margin = percent(attrs, "layout_marginPercent");
            leftMarginPercent = topMarginPercent = rightMarginPercent = bottomMarginPercent = margin;
            float value = percent(attrs, "layout_marginLeftPercent");
            if (value >= 0) leftMarginPercent = value;
            value = percent(attrs, "layout_marginTopPercent");
            if (value >= 0) topMarginPercent = value;
            value = percent(attrs, "layout_marginRightPercent");
            if (value >= 0) rightMarginPercent = value;
            value = percent(attrs, "layout_marginBottomPercent");
            if (value >= 0) bottomMarginPercent = value;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /** "50%" or "50.0%p" (as a fraction resource reads back) gives 0.5. */
        private static float percent(AttributeSet attrs, String name) {
            String value = attrs.getAttributeValue(RES_AUTO, name);
            if (value == null) {
                return -1f;
            }
            value = value.trim();
            if (value.endsWith("%p")) value = value.substring(0, value.length() - 2);
            else if (value.endsWith("%")) value = value.substring(0, value.length() - 1);
            try {
                return Float.parseFloat(value) / 100f;
            } catch (NumberFormatException e) {
                return -1f;
            }
        }

        void apply(int parentWidth, int parentHeight) {
            if (widthPercent < 0 && heightPercent < 0 && leftMarginPercent < 0 && topMarginPercent < 0
                    && rightMarginPercent < 0 && bottomMarginPercent < 0) {
                return;
            }
            original = new int[] {width, height, leftMargin, topMargin, rightMargin, bottomMargin};
            if (widthPercent >= 0) width = Math.round(parentWidth * widthPercent);
            if (heightPercent >= 0) height = Math.round(parentHeight * heightPercent);
            if (leftMarginPercent >= 0) leftMargin = Math.round(parentWidth * leftMarginPercent);
            if (topMarginPercent >= 0) topMargin = Math.round(parentHeight * topMarginPercent);
            if (rightMarginPercent >= 0) rightMargin = Math.round(parentWidth * rightMarginPercent);
            if (bottomMarginPercent >= 0) bottomMargin = Math.round(parentHeight * bottomMarginPercent);
        }

        void restore() {
            if (original == null) {
                return;
            }
            width = original[0];
            height = original[1];
            leftMargin = original[2];
            topMargin = original[3];
            rightMargin = original[4];
            bottomMargin = original[5];
            original = null;
        }
    }
}
