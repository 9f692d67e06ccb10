package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;

import org.json.JSONObject;

/**
 * 首页：没有已保存的用户，或被要求重新登录（extra "login"）时显示登录，否则显示首页入口。
 */
public class MainActivity extends AppCompatActivity {

    private View loginPanel;
    private View homePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginPanel = findViewById(R.id.login_panel);
        homePanel = findViewById(R.id.home_panel);
        showPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPage();
    }

    private void showPage() {
        JSONObject user = AppInfo.getUserInfo(this);
        if (user == null || "login".equals(getIntent().getStringExtra("login"))) {
            AppConfig.loggedIn = false;
            loginPanel.setVisibility(View.VISIBLE);
            homePanel.setVisibility(View.GONE);
            return;
        }
        AppConfig.loggedIn = true;
        loginPanel.setVisibility(View.GONE);
        homePanel.setVisibility(View.VISIBLE);
        String name = user.optString("nickname", "");
        ((TextView) findViewById(R.id.tv_welcome)).setText(getString(R.string.home_welcome, name.isEmpty() ? "未命名" : name));
    }
}
