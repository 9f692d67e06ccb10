/*
 * Adds nothing to TextureView beyond the code and XML constructors. The one-argument form
 * delegates to the two-argument one with null attributes.
 */
package com.ralvirix.camera.customCamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 相机预览用的 TextureView；CameraActivity 通过 setTransform 让预览保持比例。
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
