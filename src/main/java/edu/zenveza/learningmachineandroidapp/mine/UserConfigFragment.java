/*
 * Shows and edits the user's profile, kept as a locally cached user JSON. initUser fills the
 * labels and inputs from that cache. saveUserInfo sends the edited nickname, grade and class,
 * merges the server's reply into the cache and signals the handler with 201. identityName is
 * static and works on any user JSON.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息页：身份、昵称、年级、班级。保存时 PUT /uni/v3/edu/users/me，成功后写回本地用户缓存，
 * 再通过 MineActivity 的 handler（201）刷新头部与本页。
 */
public class UserConfigFragment extends Fragment {
    public Handler handler;
    public View rootView;
    public TextView identityText, gradeText, classText;
    public EditText nicknameInput, gradeInput, classInput;

    public static UserConfigFragment newInstance(Handler handler) {
        UserConfigFragment fragment = new UserConfigFragment();
        fragment.handler = handler;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_config, container, false);
        identityText = rootView.findViewById(R.id.tv_user_identity);
        gradeText = rootView.findViewById(R.id.tv_user_grade);
        classText = rootView.findViewById(R.id.tv_user_class);
        nicknameInput = rootView.findViewById(R.id.et_user_nickname);
        gradeInput = rootView.findViewById(R.id.et_user_grade);
        classInput = rootView.findViewById(R.id.et_user_class);
        rootView.findViewById(R.id.btn_save_user_info).setOnClickListener(v -> saveUserInfo());
        initUser();
        return rootView;
    }

    /** 身份：userStatus[0].status，1 学生、2 教师、3 家长。 */
    public static String identityName(JSONObject user) {
        // Only the first entry of userStatus is read. A missing or empty array, a first entry that
        // is not an object, or a status outside 1-3 all give "未选择"; [{"status":2}] gives "教师".
        JSONArray status = user == null ? null : user.optJSONArray("userStatus");
        if (status == null || status.length() == 0) {
            return "未选择";
        }
        switch (status.optJSONObject(0) == null ? 0 : status.optJSONObject(0).optInt("status")) {
            case 1:
                return "学生";
            case 2:
                return "教师";
            case 3:
                return "家长";
            default:
                return "未选择";
        }
    }

    /** 从本地用户缓存刷新页面。 */
    public void initUser() {
        // Nothing happens before onCreateView or when no user is cached, so the views keep their
        // previous text.
        if (rootView == null) {
            return;
        }
        JSONObject user = AppInfo.getUserInfo(requireContext());
        if (user == null) {
            return;
        }
        identityText.setText("身份：" + identityName(user));
        // Through orNone, the labels show "未设置" for empty or "null" values, while the inputs below
        // are left blank instead.
        gradeText.setText("年级：" + orNone(user.optString("grade")));
        classText.setText("班级：" + orNone(user.optString("className")));
        String nickname = user.optString("nickname");
        nicknameInput.setText("null".equals(nickname) ? "" : nickname);
        // isNull is true for a missing key and for a JSON null, so neither case puts the text
        // "null" into an input. The nickname gets the same effect by comparing with "null".
        gradeInput.setText(user.isNull("grade") ? "" : user.optString("grade"));
        classInput.setText(user.isNull("className") ? "" : user.optString("className"));
    }

    /** true：正常背景；false：头像蒙层打开时的暗背景。 */
    public void mineSmegmaSetBackGroud(boolean normal) {
        if (rootView != null) {
            rootView.setBackgroundColor(normal ? Color.WHITE : Color.parseColor("#FFDDDDDD"));
        }
    }

    private static String orNone(String value) {
        return TextUtils.isEmpty(value) || "null".equals(value) ? "未设置" : value;
    }

    public final void saveUserInfo() {
        String nickname = nicknameInput.getText().toString().trim();
        // Only the nickname is required; an empty grade or class is sent as an empty string.
        if (nickname.isEmpty()) {
            CommonUtils.showToast(getContext(), "昵称不能为空");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("nickname", nickname);
            body.put("grade", gradeInput.getText().toString().trim());
            body.put("className", classInput.getText().toString().trim());
        } catch (JSONException e) {
            Log.e("UserConfigFragment", "exception", e);
            return;
        }
        ApiClient.update(requireContext(), "/uni/v3/edu/users/me", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // The reply can arrive after the fragment is detached. In that case the cache is
                // left as it was and no toast or 201 is sent.
                if (getContext() == null) {
                    return;
                }
                JSONObject user = AppInfo.getUserInfo(getContext());
                if (user != null && data instanceof JSONObject) {
                    try {
                        JSONObject updated = (JSONObject) data;
                        // Each key in the reply overwrites the cached value of the same name, and
                        // all other cached keys stay. A reply of {"nickname":"Li"} changes only
                        // the nickname. If a put fails partway, the keys copied so far are still
                        // saved.
                        Iterator<String> keys = updated.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            user.put(key, updated.get(key));
                        }
                    } catch (JSONException e) {
                        Log.e("UserConfigFragment", "exception", e);
                    }
                    AppInfo.saveUserInfo(getContext(), user.toString());
                    if (AppConfig.userInfo != null) {
                        // The in-memory AppConfig.userInfo name is kept in step with the saved
                        // nickname.
                        AppConfig.userInfo.name = user.optString("nickname");
                    }
                }
                // The toast and 201 are sent even when the reply is not a JSONObject or no user is
                // cached; the cache is then unchanged.
                CommonUtils.showToast(getContext(), "保存成功");
                if (handler != null) {
                    handler.sendEmptyMessage(201);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // -1：网络不通，由 MineActivity 弹出网络提示
                if (code == -1 && handler != null) {
                    handler.sendEmptyMessage(200);
                } else {
                    CommonUtils.showToast(getContext(), message);
                }
            }
        });
    }
}
