/*
 * Declares only the two constructors a View needs for code and XML inflation. The one-argument
 * form delegates with null attributes.
 */
package com.ralvirix.camera.crop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 裁剪页上叠在图片之上的多边形选区层；矩形裁剪由 CropImageView 完成，这一层不画内容。
 */
public class PolygonView extends View {

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
