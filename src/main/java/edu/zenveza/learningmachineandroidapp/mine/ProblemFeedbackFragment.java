/*
 * Collects a problem type and a description, posts them with the app version to the feedback
 * endpoint, and after a successful post zips and uploads the log folder. Progress never touches
 * the views directly: submit and uploadLogs report through send to the activity handler, which
 * calls updateUI back. The network and log work use the application context, so they can finish
 * after the fragment is gone.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvirix.common.bean.ComAppInfo;

import app.edu.floatmenu.LogUploadCallback;

import base.app.util.ExecutorHolder;

import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import lib.core.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题反馈页：POST /uni/v3/edu/feedbacks，成功后把 &lt;dataDir&gt;/log 压缩上传。
 * 状态经 MineActivity 的 handler（2-6）回到 updateUI(0-4)：
 * 0 提交中，1 反馈成功、日志上传中，2 内容为空，3 反馈失败，4 日志上传结果。
 */
public class ProblemFeedbackFragment extends Fragment {
    public Handler handler;
    public EditText problemTypeInput, detailsInput;
    public TextView stateText;
    public View submitButton;

    public static ProblemFeedbackFragment newInstance(Handler handler) {
        ProblemFeedbackFragment fragment = new ProblemFeedbackFragment();
        fragment.handler = handler;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_problem_feedback, container, false);
        problemTypeInput = rootView.findViewById(R.id.et_feedback_type);
        detailsInput = rootView.findViewById(R.id.et_feedback_details);
        stateText = rootView.findViewById(R.id.tv_feedback_state);
        submitButton = rootView.findViewById(R.id.btn_feedback_submit);
        submitButton.setOnClickListener(v -> submit());
        return rootView;
    }

    public void updateUI(int state, String message) {
        // stateText is bound in onCreateView; updates that arrive before that are dropped.
        if (stateText == null) {
            return;
        }
        switch (state) {
            case 0:
                // The button stays disabled from submission (state 0) through success (state 1).
                // Only a failure (state 3) or the log upload result (state 4) enables it again.
                submitButton.setEnabled(false);
                stateText.setText("正在提交…");
                break;
            case 1:
                problemTypeInput.setText("");
                detailsInput.setText("");
                stateText.setText("问题反馈成功，正在上传日志…");
                break;
            case 2:
                // In the empty-content case the button is left as it was, because no submission
                // started.
                stateText.setText("请先填写问题类型或问题描述");
                CommonUtils.showToast(getContext(), "请先填写问题类型或问题描述");
                break;
            case 3:
                submitButton.setEnabled(true);
                stateText.setText("问题反馈失败：" + message);
                break;
            case 4:
                submitButton.setEnabled(true);
                stateText.setText(message);
                break;
            default:
                break;
        }
    }

    private void send(int what, String message) {
        // Does nothing without a handler. Because it only posts a message, the executor thread in
        // uploadLogs can call it too.
        if (handler != null) {
            handler.obtainMessage(what, message).sendToTarget();
        }
    }

    public final void submit() {
        String problemType = problemTypeInput.getText().toString().trim();
        String details = detailsInput.getText().toString().trim();
        // Filling in either field is enough. When both are blank the code sent is 4, which the
        // class comment pairs with state 2.
        if (problemType.isEmpty() && details.isEmpty()) {
            send(4, "");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("problemType", problemType);
            json.put("details", details);
            json.put("versionName", ComAppInfo.versionName);
            json.put("versionNum", ComAppInfo.versionCode);
            json.put("pageContext", new JSONObject());
        } catch (JSONException e) {
            Log.e("ProblemFeedback", "exception", e);
            return;
        }
        // Code 2, which is state 0, disables the button while the request is in flight.
        send(2, "");
        Context context = requireContext().getApplicationContext();
        ApiClient.post(context, "/uni/v3/edu/feedbacks", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // On success, code 3 shows state 1 first, and then the log upload starts; the
                // button comes back only with the upload's result.
                send(3, "");
                uploadLogs(context);
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // Code -1 also sends 200. The failure is still reported with code 5, so the button
                // is enabled again.
                if (code == -1 && handler != null) {
                    handler.sendEmptyMessage(200);
                }
                send(5, errorMessage);
            }
        });
    }

    /** 压缩 &lt;dataDir&gt;/log 为 &lt;dataDir&gt;/&lt;应用名&gt;-&lt;时间&gt;.zip 并上传；成功后删除日志与压缩包。 */
    public final void uploadLogs(Context context) {
        String dataDir = context.getDataDir().getAbsolutePath();
        String logDirPath = dataDir + "/log";
        // The zip is written next to the log folder and named from the app name and the current
        // time, formatted by CommonUtils.formatTime.
        String zipFilePath = dataDir + "/" + AppInfo.getAppName(context) + "-" + CommonUtils.formatTime(System.currentTimeMillis()) + ".zip";
        // Zipping and uploading run on the shared executor, not the calling thread. A zip failure
        // reports code 6 and skips the upload.
        ExecutorHolder.getExecutor().submit(() -> {
            try {
                ZipUtils.zipDirectory(logDirPath, zipFilePath);
            } catch (IOException e) {
                Log.e("ProblemFeedback", "exception", e);
                send(6, "日志上传失败：" + e.getMessage());
                return;
            }
            ApiClient.upload(context, "/uni/v3/edu/resources/upLoadAndroidResource", new File(zipFilePath),
                    AppInfo.getAppName(context), new LogUploadCallback(null, logDirPath, zipFilePath) {
                        @Override
                        public void onSuccess(Object data) {
                            // Both super calls keep LogUploadCallback's own handling, which is
                            // given logDirPath and zipFilePath, before the result is reported with
                            // code 6.
                            super.onSuccess(data);
                            send(6, "日志上传成功");
                        }

                        @Override
                        public void onFailure(int code, String errorMessage) {
                            super.onFailure(code, errorMessage);
                            send(6, "日志上传失败：" + errorMessage);
                        }
                    });
        });
    }
}
