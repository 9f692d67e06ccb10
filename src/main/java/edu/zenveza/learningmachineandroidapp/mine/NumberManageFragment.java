/*
 * Shows the bound phone number from the locally cached user info and offers logout.
 * showSetUpOrModify reads the cache on every call, so it can be called again to refresh the text
 * after the number changes. logout clears the stored and in-memory account state and restarts
 * MainActivity in a fresh task.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;

import org.json.JSONObject;

/** 账号管理页：绑定的手机号与退出登录。 */
public class NumberManageFragment extends Fragment {
    public Handler handler;
    public View rootView;
    public TextView phoneText, phoneActionText;

    public static NumberManageFragment newInstance(Handler handler) {
        NumberManageFragment fragment = new NumberManageFragment();
        fragment.handler = handler;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_number_manage, container, false);
        phoneText = rootView.findViewById(R.id.tv_account_phone);
        phoneActionText = rootView.findViewById(R.id.tv_account_phone_action);
        rootView.findViewById(R.id.btn_logout).setOnClickListener(v -> logout());
        showSetUpOrModify();
        return rootView;
    }

    /** 没有手机号时显示“设置”，已绑定时显示号码与“修改”。 */
    public void showSetUpOrModify() {
        // rootView is set only in onCreateView, so calls made before it are ignored.
        if (rootView == null) {
            return;
        }
        JSONObject user = AppInfo.getUserInfo(requireContext());
        String phone = user == null ? "" : user.optString("phone");
        // optString gives "" for a missing phone and the text "null" for a JSON null, so both show
        // as unbound.
        if (TextUtils.isEmpty(phone) || "null".equals(phone)) {
            phoneText.setText("手机号：未绑定");
            phoneActionText.setText("设置");
        } else {
            // 中间四位隐藏：13800000001 -> 138****0001
            String shown = phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
            phoneText.setText("手机号：" + shown);
            phoneActionText.setText("修改");
        }
    }

    /** 清除本地账号并回到登录页。 */
    public final void logout() {
        AppInfo.clear(requireContext());
        // The static AppConfig login fields are reset before the new activity is started, so
        // anything that reads them afterwards in this process sees a logged-out user.
        AppConfig.loggedIn = false;
        AppConfig.userInfo = null;
        AppConfig.userStatus = 0;
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the current task. MainActivity then
        // starts alone with the "login" extra, and finish() ends the host activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("login", "login");
        startActivity(intent);
        requireActivity().finish();
    }
}
