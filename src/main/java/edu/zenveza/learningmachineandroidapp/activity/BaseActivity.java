/*
 * Base activity that configures the window after the standard setup and creates one floating menu
 * per instance. The menu is shown while the activity is resumed and hidden when it pauses.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lib.base.common.util.CommonUtils;

import app.edu.floatmenu.FloatMenu;

public class BaseActivity extends AppCompatActivity {
    private FloatMenu floatMenu;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.initWindow(getWindow());
        floatMenu = new FloatMenu(this);
    }

    @Override
    public void onPause() {
        floatMenu.hide();
        super.onPause();
    }

    @Override
    public void onResume() {
        floatMenu.show();
        super.onResume();
    }
}
