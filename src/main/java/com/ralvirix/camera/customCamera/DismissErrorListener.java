/*
 * Confirm button of the unavailable dialog: finishes the page with RESULT_CANCELED and the
 * dialog's message as the camera_error extra.
 */
package com.ralvirix.camera.customCamera;

import android.content.DialogInterface;

/**
 * 相机不可用Dialog的按钮回调。
 */
public class DismissErrorListener implements DialogInterface.OnClickListener {
    public final CameraUnavailableDialog dialog;

    public DismissErrorListener(CameraUnavailableDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.activity.finishWithCameraError(dialog.message);
    }
}
