/*
 * Handles the server's reply to the wrong-book upload that ErrorLabelDialog posts, reading and
 * writing that dialog's public fields. Every outcome turns the dialog's addEnabled back on, so
 * Finish can upload again, and hides its loading view through runOnUiThread. A failure tells the
 * activity, if it implements ErrorBookListener, and then either dismisses the dialog (code -1) or
 * shows the server message. A success with a non-empty "result" array either records a draft in
 * the quiz session (mode "correct") or confirms, frees cached bitmaps, dismisses, posts a refresh
 * event and finishes the activity.
 */
package app.wrongbook.ui;

import android.util.Log;
import android.view.View;

import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;

import app.upload.ActivityTracker;
import app.upload.ErrorBookListener;
import app.image.BitmapCache;

import lib.log.core.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 添加错题本的回调 */
public class AddWrongBookCallback implements ApiClient.ApiCallback {
    /**
     * The owner's activity, dialog, loadingView, pageMode and suiteHelper are read on each reply,
     * so they must already be set by one of its show methods.
     */
    public AddWrongBookCallback(ErrorLabelDialog owner) { this.owner = owner; }
    private final ErrorLabelDialog owner;

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        // Undoes the guard that the Finish click sets before uploading, so the user can retry.
        owner.addEnabled = true;
        // The view is changed only on the main thread, whichever thread delivers this reply.
        owner.activity.runOnUiThread(() -> hideLoadingOnFailure());
        if (owner.activity instanceof ErrorBookListener) {
            ((ErrorBookListener) owner.activity).onErrorBookAddFailed();
        }
        // For code -1 the listener gets both the add-failed and the network-error call, and the
        // dialog closes with no toast. For any other code the dialog stays open and the server's
        // message is shown.
        if (errorCode == -1) {
            if (owner.activity instanceof ErrorBookListener) {
                ((ErrorBookListener) owner.activity).onErrorBookNetworkError();
            }
            owner.dialog.dismiss();
        } else {
            CommonUtils.showToast(owner.activity, errorMsg);
        }
    }

    private void hideLoadingOnFailure() {
        owner.loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(Object data) {
        // A reply that is not a JSON object stops the loading view and re-enables adding, with no
        // message to the user.
        if (!(data instanceof JSONObject)) {
            owner.activity.runOnUiThread(() -> hideLoadingOnNotJson());
            owner.addEnabled = true;
            return;
        }
        JSONObject json = (JSONObject) data;
        owner.activity.runOnUiThread(() -> hideLoadingOnSuccess());
        owner.addEnabled = true;
        // Stored selections for all questions are dropped as soon as any JSON reply arrives,
        // before "result" is checked, so even a reply without results discards them.
        LabelStorage.clear();
        AppLog.debug("添加错题本：", json.toString());
        try {
            if (json.has("result")) {
                JSONArray result = json.getJSONArray("result");
                if (result.length() > 0) {
                    // In mode "correct" the first id in "result" is stored as a draft under the
                    // session's current score and total pair, and the activity is told of the save
                    // without a cast check.
                    if ("correct".equals(owner.pageMode)) {
                        owner.suiteHelper.addDraft(owner.suiteHelper.getScore(), owner.suiteHelper.getTotal(), result.getString(0));
                        ((ErrorBookListener) owner.activity).onErrorBookSaved();
                    } else {
                        CommonUtils.showToast(owner.activity, "加入错题成功");
                        // Cached bitmaps are released before the dialog and activity go away,
                        // since the questions they belong to have been submitted.
                        BitmapCache.recycleAll();
                        owner.dialog.dismiss();
                        // The refresh event is posted only when an activity named
                        // ErrorBookActivity is in the tracked stack, so an open wrong-book list
                        // can reload.
                        if (ActivityTracker.getActivityStack(owner.activity).contains("ErrorBookActivity")) {
                            EventBus.getDefault().post(new ErrorLabelDialog.RefreshEvent(true));
                        }
                        owner.activity.finish();
                    }
                } else {
                    CommonUtils.showToast(owner.activity, "加入失败，请稍后再试");
                }
            } else {
                CommonUtils.showToast(owner.activity, "加入失败，请稍后再试");
            }
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    private void hideLoadingOnNotJson() {
        owner.loadingView.setVisibility(View.GONE);
    }

    private void hideLoadingOnSuccess() {
        owner.loadingView.setVisibility(View.GONE);
    }
}
