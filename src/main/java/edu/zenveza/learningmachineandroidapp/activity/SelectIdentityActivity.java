/*
 * Drives a screen where the user picks one identity (student, teacher or parent) and one textbook
 * grade, then confirms to save the identity. A single click listener toggles the identity views
 * and stores the tapped grade in the shared `GradeSelection.selectedGrade` field. On confirm,
 * `saveUserStatus` posts the chosen identity code to the server. On success it writes that code
 * into the cached user info and closes the screen. A status-code-0 failure is routed through
 * `ActivityHandler` to show a `TipDialog` on the main thread, and `onDestroy` clears that handler.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;
import app.ui.TipDialog;
import com.shared.common.util.GradeSelection;
import lib.base.common.util.CommonUtils;
import com.shared.net.http.HttpClient;
import com.shared.net.request.UserStatusRequests;
import platform.board.control.ControlBoard;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectIdentityActivity extends AppCompatActivity {
    public Context context;
    public TextView sevenUpGrade, eightUpGrade, nineUpGrade, sevenDownGrade, eightDownGrade, nineDownGrade;
    public ImageView studentSelectIcon, teacherSelectIcon, parentSelectIcon;
    public RelativeLayout studentLayout, teacherLayout, parentLayout, confirmLayout;
    public TextView studentLabel1, studentLabel2, teacherLabel1, teacherLabel2, parentLabel1, parentLabel2;
    public int selectedIdentity = -1;      //当前用户选择的身份，-1、1、2、3分别表示未选择、学生、教师、家长
    /**
     * Read from the cached user info in `onCreate` and sent as both the request user and the
     * body's "userid"; it stays null if the cache has no user or no "userId" key.
     */
    public String userId;
    /**
     * Created in `onCreate` and set to null in `onDestroy`, so code running after teardown must
     * check it before use.
     */
    public ActivityHandler handler;

    /*** 取消所有用户身份选择 */
    private void resetIdentityViews() {
        // Clears all three identity cards back to the unselected look; the click listener calls it
        // before highlighting a newly chosen card, so at most one card looks selected.
        studentLayout.setSelected(false);
        teacherLayout.setSelected(false);
        parentLayout.setSelected(false);
        studentSelectIcon.setVisibility(View.GONE);
        teacherSelectIcon.setVisibility(View.GONE);
        parentSelectIcon.setVisibility(View.GONE);
        studentLabel1.setTextColor(getColor(R.color.textblack3));
        studentLabel2.setTextColor(getColor(R.color.textblack6));
        teacherLabel1.setTextColor(getColor(R.color.textblack3));
        teacherLabel2.setTextColor(getColor(R.color.textblack6));
        parentLabel1.setTextColor(getColor(R.color.textblack3));
        parentLabel2.setTextColor(getColor(R.color.textblack6));
    }

    /*** 取消所有年级选择 */
    private void resetGradeViews() {
        // Restores all six grade buttons to unselected grey, letting the caller highlight exactly
        // one afterwards.
        sevenUpGrade.setSelected(false);
        eightUpGrade.setSelected(false);
        nineUpGrade.setSelected(false);
        sevenDownGrade.setSelected(false);
        eightDownGrade.setSelected(false);
        nineDownGrade.setSelected(false);
        sevenUpGrade.setTextColor(getColor(R.color.textblack6));
        eightUpGrade.setTextColor(getColor(R.color.textblack6));
        nineUpGrade.setTextColor(getColor(R.color.textblack6));
        sevenDownGrade.setTextColor(getColor(R.color.textblack6));
        eightDownGrade.setTextColor(getColor(R.color.textblack6));
        nineDownGrade.setTextColor(getColor(R.color.textblack6));
    }

    /*** 保存用户选择的身份 */
    public final void saveUserStatus() {
        try {
            // For `selectedIdentity` 2 the body becomes cmd "userStatus", the user id, status [2]
            // and type "update".
            JSONObject body = new JSONObject();
            JSONArray statusArray = new JSONArray();
            statusArray.put(selectedIdentity);
            body.put("cmd", "userStatus");
            body.put("userid", userId);
            body.put("status", statusArray);
            body.put("type", "update");
            // If the builder returns null, no request is sent and the screen simply stays open.
            JSONObject postBody = UserStatusRequests.buildRequest(userId, "", "GeneralAddvalue", "", body);   //获取发送到服务器的身份信息
            if (postBody != null) {
                // The callback's thread is not fixed here, so UI work in it is pushed to the main
                // thread explicitly.
                HttpClient.post(context, postBody, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject userCacheObj = AppInfo.getUserInfo(context);
                            // Updates the first "userStatus" entry if the cache already has one;
                            // otherwise it creates a one-entry array. The code is stored as a
                            // string, e.g. "2", while the request sent the number 2.
                            if (userCacheObj.has("userStatus") && userCacheObj.getJSONArray("userStatus").length() > 0) {
                                userCacheObj.getJSONArray("userStatus").getJSONObject(0).put("status", String.valueOf(selectedIdentity));
                            } else {
                                userCacheObj.put("userStatus", new JSONArray().put(new JSONObject().put("status", String.valueOf(selectedIdentity))));
                            }
                            AppInfo.saveUserInfo(context, userCacheObj.toString());      //将该信息同步到本地用户缓存中
                            // The screen closes only after the cache is saved, so the next screen
                            // that reads the cache sees the new identity.
                            SelectIdentityActivity.this.runOnUiThread(SelectIdentityActivity.this::finish);   //关闭当前页面
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, JSONObject errorResponse) {
                        if (statusCode == 0) {
                            // The field is copied to a local because `onDestroy` may null it; the
                            // local keeps the null check and the send on the same reference.
                            ActivityHandler currentHandler = handler;
                            if (currentHandler != null) {
                                currentHandler.sendEmptyMessage(0);
                            }
                        } else {
                            try {
                                // If the error body has no "cause", `getString` throws and the
                                // exception is only printed.
                                Log.e(ControlBoard.TAG, errorResponse.getString("cause"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*** 在UI线程中取消所有用户身份选择 */
    public final void resetIdentityViewsAsync() {
        // Called from a click on the main thread, `runOnUiThread` runs the reset at once, so it
        // finishes before the caller highlights the new card.
        SelectIdentityActivity.this.runOnUiThread(SelectIdentityActivity.this::resetIdentityViews);
    }

    /*** 在UI线程中取消所有年级选择 */
    public final void resetGradeViewsAsync() {
        SelectIdentityActivity.this.runOnUiThread(SelectIdentityActivity.this::resetGradeViews);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {
            // Identity views toggle: tapping the selected card clears the choice back to -1. Grade
            // buttons only switch, so a tapped grade cannot be cleared by tapping it again.
            switch (v.getId()) {
                case R.id.select_identity_student:   //点击“学生身份按钮”事件
                    // A second tap on the already selected student card deselects it and resets
                    // only its own views.
                    if (studentLayout.isSelected()) {
                        selectedIdentity = -1;
                        studentSelectIcon.setVisibility(View.GONE);
                        studentLayout.setSelected(false);
                        studentLabel1.setTextColor(getColor(R.color.textblack3));
                        studentLabel2.setTextColor(getColor(R.color.textblack6));
                    } else {
                        // All cards are reset first, then `selectedIdentity` is set to 1 and the
                        // student card is highlighted in blue.
                        resetIdentityViewsAsync();
                        selectedIdentity = 1;
                        studentSelectIcon.setVisibility(View.VISIBLE);
                        studentLayout.setSelected(true);
                        studentLabel1.setTextColor(getColor(R.color.textblue));
                        studentLabel2.setTextColor(getColor(R.color.textblue));
                    }
                    break;
                case R.id.select_identity_teacher:   //点击“教师身份按钮”事件
                    if (teacherLayout.isSelected()) {
                        selectedIdentity = -1;
                        teacherSelectIcon.setVisibility(View.GONE);
                        teacherLayout.setSelected(false);
                        teacherLabel1.setTextColor(getColor(R.color.textblack3));
                        teacherLabel2.setTextColor(getColor(R.color.textblack6));
                    } else {
                        resetIdentityViewsAsync();
                        selectedIdentity = 2;
                        teacherSelectIcon.setVisibility(View.VISIBLE);
                        teacherLayout.setSelected(true);
                        teacherLabel1.setTextColor(getColor(R.color.textblue));
                        teacherLabel2.setTextColor(getColor(R.color.textblue));
                    }
                    break;
                case R.id.select_identity_parent:   //点击“家长身份按钮”事件
                    if (parentLayout.isSelected()) {
                        selectedIdentity = -1;
                        parentSelectIcon.setVisibility(View.GONE);
                        parentLayout.setSelected(false);
                        parentLabel1.setTextColor(getColor(R.color.textblack3));
                        parentLabel2.setTextColor(getColor(R.color.textblack6));
                    } else {
                        resetIdentityViewsAsync();
                        selectedIdentity = 3;
                        parentSelectIcon.setVisibility(View.VISIBLE);
                        parentLayout.setSelected(true);
                        parentLabel1.setTextColor(getColor(R.color.textblue));
                        parentLabel2.setTextColor(getColor(R.color.textblue));
                    }
                    break;
                case R.id.select_identity_confirm:   //点击“确认按钮”事件
                    // Saving is allowed only with a chosen identity (1, 2 or 3); with -1 a toast
                    // asks the user to choose first.
                    if (selectedIdentity != -1) {
                        saveUserStatus();
                    } else {
                        Toast.makeText(SelectIdentityActivity.this, "请先选择用户身份", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.seven_up:    //点击“7年级上册”事件
                    // A tap on the grade that is already selected is ignored, so it neither
                    // re-saves nor clears the grade.
                    if (!sevenUpGrade.isSelected()) {
                        resetGradeViewsAsync();
                        // The button's visible text is stored as the grade value; `bindViews`
                        // matches these same strings to restore the highlight, so the layout texts
                        // and those case labels must agree.
                        GradeSelection.selectedGrade = sevenUpGrade.getText().toString();
                        sevenUpGrade.setSelected(true);
                        sevenUpGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.seven_down:    //点击“7年级下册”事件
                    if (!sevenDownGrade.isSelected()) {
                        resetGradeViewsAsync();
                        GradeSelection.selectedGrade = sevenDownGrade.getText().toString();
                        sevenDownGrade.setSelected(true);
                        sevenDownGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.eight_up:    //点击“8年级上册”事件
                    if (!eightUpGrade.isSelected()) {
                        resetGradeViewsAsync();
                        GradeSelection.selectedGrade = eightUpGrade.getText().toString();
                        eightUpGrade.setSelected(true);
                        eightUpGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.eight_down:    //点击“8年级下册”事件
                    if (!eightDownGrade.isSelected()) {
                        resetGradeViewsAsync();
                        GradeSelection.selectedGrade = eightDownGrade.getText().toString();
                        eightDownGrade.setSelected(true);
                        eightDownGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.nine_up:    //点击“9年级上册”事件
                    if (!nineUpGrade.isSelected()) {
                        resetGradeViewsAsync();
                        GradeSelection.selectedGrade = nineUpGrade.getText().toString();
                        nineUpGrade.setSelected(true);
                        nineUpGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                case R.id.nine_down:    //点击“9年级下册”事件
                    if (!nineDownGrade.isSelected()) {
                        resetGradeViewsAsync();
                        GradeSelection.selectedGrade = nineDownGrade.getText().toString();
                        nineDownGrade.setSelected(true);
                        nineDownGrade.setTextColor(getColor(R.color.white));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /*** 为页面控件绑定事件及参数 */
    public final void bindViews() {
        // Must run after `setContentView`, or `findViewById` finds no views and the listener setup
        // fails.
        sevenUpGrade = findViewById(R.id.seven_up);
        sevenUpGrade.setOnClickListener(clickListener);
        eightUpGrade = findViewById(R.id.eight_up);
        eightUpGrade.setOnClickListener(clickListener);
        nineUpGrade = findViewById(R.id.nine_up);
        nineUpGrade.setOnClickListener(clickListener);
        sevenDownGrade = findViewById(R.id.seven_down);
        sevenDownGrade.setOnClickListener(clickListener);
        eightDownGrade = findViewById(R.id.eight_down);
        eightDownGrade.setOnClickListener(clickListener);
        nineDownGrade = findViewById(R.id.nine_down);
        nineDownGrade.setOnClickListener(clickListener);
        confirmLayout = findViewById(R.id.select_identity_confirm);
        confirmLayout.setOnClickListener(clickListener);
        studentLayout = findViewById(R.id.select_identity_student);
        studentLayout.setOnClickListener(clickListener);
        teacherLayout = findViewById(R.id.select_identity_teacher);
        teacherLayout.setOnClickListener(clickListener);
        parentLayout = findViewById(R.id.select_identity_parent);
        parentLayout.setOnClickListener(clickListener);
        studentLabel1 = findViewById(R.id.text_student_1);
        studentLabel2 = findViewById(R.id.text_student_2);
        teacherLabel1 = findViewById(R.id.text_teacher_1);
        teacherLabel2 = findViewById(R.id.text_teacher_2);
        parentLabel1 = findViewById(R.id.text_parent_1);
        parentLabel2 = findViewById(R.id.text_parent_2);
        studentSelectIcon = findViewById(R.id.student_select);
        teacherSelectIcon = findViewById(R.id.teacher_select);
        parentSelectIcon = findViewById(R.id.parent_select);
        // Seven-up is highlighted by default; the grade switch below moves the highlight if a
        // different known grade is stored.
        sevenUpGrade.setSelected(true);
        sevenUpGrade.setTextColor(getColor(R.color.white));
        // Restores the card for a non-default identity code; with -1 or any value outside 1–3 no
        // card is highlighted.
        switch (selectedIdentity) {
            case 1:
                resetIdentityViewsAsync();
                studentSelectIcon.setVisibility(View.VISIBLE);
                studentLayout.setSelected(true);
                studentLabel1.setTextColor(getColor(R.color.textblue));
                studentLabel2.setTextColor(getColor(R.color.textblue));
                break;
            case 2:
                resetIdentityViewsAsync();
                teacherSelectIcon.setVisibility(View.VISIBLE);
                teacherLayout.setSelected(true);
                teacherLabel1.setTextColor(getColor(R.color.textblue));
                teacherLabel2.setTextColor(getColor(R.color.textblue));
                break;
            case 3:
                resetIdentityViewsAsync();
                parentSelectIcon.setVisibility(View.VISIBLE);
                parentLayout.setSelected(true);
                parentLabel1.setTextColor(getColor(R.color.textblue));
                parentLabel2.setTextColor(getColor(R.color.textblue));
                break;
            default:
                break;
        }
        // 根据已选年级高亮对应按钮
        switch (GradeSelection.selectedGrade) {
            case "八年级上册":
                resetGradeViewsAsync();
                eightUpGrade.setSelected(true);
                eightUpGrade.setTextColor(getColor(R.color.white));
                break;
            case "八年级下册":
                resetGradeViewsAsync();
                eightDownGrade.setSelected(true);
                eightDownGrade.setTextColor(getColor(R.color.white));
                break;
            case "七年级上册":
                resetGradeViewsAsync();
                sevenUpGrade.setSelected(true);
                sevenUpGrade.setTextColor(getColor(R.color.white));
                break;
            case "七年级下册":
                resetGradeViewsAsync();
                sevenDownGrade.setSelected(true);
                sevenDownGrade.setTextColor(getColor(R.color.white));
                break;
            case "九年级上册":
                resetGradeViewsAsync();
                nineUpGrade.setSelected(true);
                nineUpGrade.setTextColor(getColor(R.color.white));
                break;
            case "九年级下册":
                resetGradeViewsAsync();
                nineDownGrade.setSelected(true);
                nineDownGrade.setTextColor(getColor(R.color.white));
                break;
            default:
                break;
        }
    }

    public class ActivityHandler extends Handler {
        public final WeakReference<SelectIdentityActivity> activityRef;

        public ActivityHandler(SelectIdentityActivity activity) {
            // Bound to the main looper, so `handleMessage` and the `TipDialog` it creates run on
            // the UI thread even when messages are sent from other threads.
            super(activity.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference does not keep the activity alive; once it has been collected, the
            // message is dropped.
            SelectIdentityActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 0 is the only one handled; it opens a TipDialog for this activity.
            switch (msg.what) {
                case 0:
                    new TipDialog(activity);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_identity);
        // The handler is created before any request can fail, and `context` is set before
        // `saveUserStatus` can use it.
        handler = new ActivityHandler(this);
        context = this;
        bindViews();
        CommonUtils.initWindow(getWindow());
        // `userId` is filled last, after the views are bound; confirm clicks can only happen after
        // `onCreate` returns, so it is set in time.
        JSONObject userObj = AppInfo.getUserInfo(context);
        if (userObj != null) {
            try {
                userId = userObj.getString("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any queued tip-dialog message so none is handled after the screen is gone.
            // Nulling the field makes later failure callbacks skip sending.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
