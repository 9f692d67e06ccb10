/*
 * A plain screen whose back text finishes the activity and returns to whichever screen started it;
 * it reads no extras and sets no result.
 */
package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** 账号没有该功能的权限时显示。 */
public class NoPermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_permission);
        findViewById(R.id.tv_no_permission_back).setOnClickListener(v -> finish());
    }
}
