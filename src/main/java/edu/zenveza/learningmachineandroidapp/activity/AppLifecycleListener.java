/*
 * Tracks whether the app as a whole is in the foreground and reports page and background events to
 * the server, while also forcing every activity into landscape. It counts activities between
 * onStart and onStop: when the count falls to zero the app is marked as in the background and a
 * background event is posted, and onActivityResumed posts a foreground event whose description is
 * picked from the resumed activity's class. Both kinds of event go through uploadStudyState, which
 * only sends them for a logged-in user with reporting turned on. isAppInForeground exposes the
 * shared isBackground flag to other code.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MineActivity;

import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities that are started but not yet stopped; moving between screens keeps it
     * at one or more, because Android starts the incoming activity before it stops the outgoing
     * one.
     */
    private int countActivity = 0;
    // true: 应用进入后台，false:应用进入前台
    private boolean isBackground = false;
    // 设置 Activity 横屏
    private void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * 判断当前启动任意的Activity
     * @param activity 当前Activity
     * @param className 类名
     * @return true：当前Activity是该类
     */
    private boolean isActivity(Activity activity, String className) {
        // Compares the exact fully qualified runtime class name, so unlike the instanceof checks
        // below, a subclass of a named activity does not match.
        String name3 = activity.getClass().getName();
        return className.equals(name3);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        countActivity++;
        // Only the step from zero to one started activity, after a background period, counts as
        // returning to the foreground; starting a second activity leaves the flag alone.
        if (countActivity == 1 && isBackground) {
            isBackground = false;
            Log.i("ixsApplication", "onActivityStarted: "+"应用进入前台");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        countActivity--;
        // Using <= 0 rather than == 0 also catches a count that has dropped below zero, and the
        // !isBackground check makes the background event go out once per trip rather than once per
        // stopped activity.
        if (countActivity <= 0 && !isBackground) {
            isBackground = true;
            Log.i("ixsApplication", "onActivityPaused:"+"应用进入后台，设备可能正在运行其他应用");
            // The activity being stopped serves as the context for the request; state 2 makes
            // uploadStudyState label the event "background".
            uploadStudyState(activity, 2, "应用进入后台，设备可能正在运行其他应用");
        }
    }

    /**
     * 为 Activity 设置方向
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // onActivityPreCreated is only delivered on Android 10 (Q) and later, so this branch
        // covers older versions and each activity is set to landscape exactly once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            applyOrientation(activity);
        }
    }

    /**
     * 为 Activity 设置方向
     */
    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Runs before the activity's own onCreate, and only on API 29 and above.
        applyOrientation(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Also clears the background flag on resume, in case it is still set when the activity
        // comes back.
        if (isBackground) {
            isBackground = false;
            Log.i("ixsApplication", "onActivityStarted: "+"应用进入前台");
        }

        if (this.isActivity(activity, "edu.zenveza.knowledgegraph.VideoActivity")||this.isActivity(activity, "edu.zenveza.knowledgegraph.StudyPracticeActivity")) {
            // 视频与练习页面不上报状态
        } else {
            final String state;
            // The checks run in order and the first match sets the description; for example,
            // resuming MainActivity or any subclass of it sends "用户处于首页面".
            if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.StartActivity")) {
                state = "正在启动应用";
            } else if (activity instanceof MainActivity) {
                state = "用户处于首页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity")) {
                state = "用户处于精品专题课首页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.QualityExpandActivity")) {
                state = "用户处于素质拓展首页面";
            } else if (activity instanceof MineActivity) {
                state = "用户处于用户管理页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ArticleCorrectActivity")) {
                state = "用户处于作文批改页面";
            } else if (this.isActivity(activity, "edu.zenveza.knowledgegraph.NewKGActivity")) {
                state = "用户处于知识图谱页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity")) {
                state = "用户处于作业批改页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CameraActivity")) {
                state = "用户处于拍照页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CropActivity")) {
                state = "用户处于图谱裁剪页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CropErrorBookActivity")) {
                state = "用户处于错题本裁剪页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.HistoryActivity")) {
                state = "用户处于作业批改历史记录页面";
            } else if (this.isActivity(activity, "edu.zenveza.knowledgegraph.EvaluationReportActivity")) {
                state = "用户处于评测报告页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.GuideStudyActivityNew") || this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.NewGuideStudySelectActivity")) {
                state = "用户处于引导学页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity")) {
                state = "用户处于错题本页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.AnalogyHistoryActivity")) {
                state = "用户处于错题本举一反三打印历史记录页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.AnalogyDetailsActivity")) {
                state = "用户处于错题本举一反三详情页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.SelectGradeActivity") || this.isActivity(activity,"edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity")) {
                state = "用户处于年级选择页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity")) {
                state = "用户处于学情报告页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.SelectTeachingMaterialActivity")) {
                state = "用户处于选择待批改的教辅页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ErrorDownloadActivity")) {
                state = "用户处于错题本打印页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.CourseSelectActivity") || this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.ChapterSelectActivity")) {
                state = "用户处于AI智能测准备页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.AIIntelTestHistoryActivity")) {
                state = "用户处于AI智能测历史记录页面";
            } else if (this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.OldExamTestActivity") || this.isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.PaperDetailsActivity")) {
                state = "用户处于阶段真题测页面";
            } else {
                // Fallback description for any activity not named above.
                state = "用户在线";
            }
            // Every resume outside the video and practice pages sends a foreground event,
            // including plain navigation between screens.
            uploadStudyState(activity, 1, state);
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * 上报状态接口
     */
    private void uploadStudyState(Activity activity, int state, final String resources) {
        // Both conditions must hold; otherwise nothing is built or sent.
        if (AppInfo.isLoggedIn(activity) && AppInfo.isReportEnabled(activity)) {
            try {
                JSONObject json = new JSONObject();
                json.put("userId", AppInfo.getUserId(activity));
                // Back-dates the event by 10,000 ms; a call at 1,000,000 ms records 990,000 ms.
                json.put("eventDate", System.currentTimeMillis() - 10000);
                // A fresh random UUID per call, so two reports of the same screen still get
                // distinct ids.
                json.put("eventInstanceId", UUID.randomUUID());
                // Only state 1 maps to "foreground"/"前台"; any other value, such as the 2 used on
                // stop, maps to "background"/"后台".
                json.put("eventName", state == 1 ? "foreground" : "background");
                json.put("eventDescription", state == 1 ? "前台" : "后台");
                json.put("eventResource", resources);
                // The endpoint receives an array; each call posts a one-element batch.
                JSONArray array = new JSONArray();
                array.put(json);
                // The outcome is only logged; a failed report is not retried or queued.
                ApiClient.request(activity, "POST",
                        "/uni/v3/edu/events",
                        array,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                Log.i("application", "uploadStudyState_onResponse: " +object);
                            }

                            @Override
                            public void onFailure(int code, String errorMessage) {
                                Log.e("application", "uploadStudyState_onFailure: " +errorMessage);
                            }
                        });
            } catch (JSONException e) {
                // A JSONException here means no request is made for this event.
                Log.e("DaldeRa", "exception", e);
            }
        }
    }

    public boolean isAppInForeground() {
        // Reads the same flag that the lifecycle callbacks update.
        return !isBackground;
    }
}
