/*
 * Runnable posted by notifyCameraUnavailable; it shows a non-cancelable camera-unavailable dialog
 * whose button finishes the page with the error.
 */
package com.ralvirix.camera.customCamera;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

/**
 * 在主线程弹出不可取消的相机不可用提示，用户点确定后结束页面。
 */
public class CameraUnavailableDialog implements Runnable {
    public final CameraActivity activity;
    public final String message;

    public CameraUnavailableDialog(CameraActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Shows nothing if the page is already finishing or destroyed by the time the posted
        // runnable runs.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            // The button listener receives this runnable so it can reuse the activity and the
            // message.
            new AlertDialog.Builder(activity)
                    .setTitle("相机不可用")
                    .setMessage(message + "。请检查相机是否被其他应用占用，或系统已禁用相机（如省电/儿童模式）后重试。")
                    .setCancelable(false)
                    .setPositiveButton("知道了", new DismissErrorListener(this))
                    .show();
        } catch (Throwable t) {
            // 弹窗失败时直接结束页面
            Log.e("CameraApp", "showCameraDialog failed", t);
            activity.finishWithCameraError(message);
        }
    }
}
